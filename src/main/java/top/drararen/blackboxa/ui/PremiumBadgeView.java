/*
 * Pill whose icon, label, colors and background are switched between two states by `render`. The
 * constructor builds the icon and label once and renders the inactive state, so a caller calls
 * `render(true)` once access is known to be active. The whole pill is clickable and focusable,
 * with press scaling, and reads its state aloud through its content description.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.drararen.blackboxa.R;

/**
 * Small pill under the game card: a lock and an invitation while access is inactive, the brand
 * mark and "active" once it is.
 */
final class PremiumBadgeView extends LinearLayout {
    private static final float ICON_DP = 14f;
    private static final float GAP_DP = 6f;

    private final UiKit.IconView icon;
    private final TextView label;

    PremiumBadgeView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(10f), 0, dp(12f), 0);
        setClickable(true);
        setFocusable(true);

        icon = new UiKit.IconView(context, UiKit.Icon.LOCK);
        icon.setGlyphSizeDp(ICON_DP);
        // The icon is hidden from accessibility because the pill's content description already
        // carries the state.
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The icon box is 2 dp larger than the glyph: 16 dp square for the 14 dp glyph.
        addView(icon, new LayoutParams(dp(ICON_DP + 2f), dp(ICON_DP + 2f)));

        label = UiKit.text(context, "", 12f, UiKit.INK_SECONDARY, UiKit.medium(context));
        label.setSingleLine(true);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = dp(GAP_DP);
        addView(label, labelParams);
        UiKit.applyPressScale(this);
        // The pill starts inactive until the caller knows the access state.
        render(false);
    }

    void render(boolean active) {
        int accent = active ? UiKit.ACCENT_BRIGHT : UiKit.INK_SECONDARY;
        icon.setIcon(active ? UiKit.Icon.BRAND : UiKit.Icon.LOCK);
        icon.setIconColor(accent);
        label.setText(active ? R.string.premium_badge_active : R.string.premium_badge_inactive);
        label.setTextColor(accent);
        // Set after `setText` so the description matches the label just shown, for either state.
        setContentDescription(label.getText());
        // The background is rebuilt on every render: an accent fill with a 36% accent border when
        // active, the fixed fill color with the strong hairline when inactive, and in both states
        // a 10% ink ripple, 1 dp stroke and 14 dp corners.
        setBackground(UiKit.roundedRipple(getContext(),
                active ? UiKit.ACCENT_MUTED : 0x0CFFFFFF,
                UiKit.withAlpha(UiKit.INK, .10f),
                active ? UiKit.withAlpha(UiKit.ACCENT_BRIGHT, .36f) : UiKit.HAIRLINE_STRONG,
                1f, 14f));
    }

    /**
     * Converts density-independent pixels to pixels through `UiKit`.
     */
    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }
}
