/*
 * Hero card laid out as a `FrameLayout`: the mark sits top-end, the kicker top-start, and a column
 * with the state and detail text bottom-start, all over the activation plate background. The
 * constructor builds these children once and calls `render(null)`, so the card shows the inactive
 * state until `render` is called with an active profile. `render` changes only the mark's icon and
 * color and the two text lines; layout and background stay fixed.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.access.AccessStore;

/**
 * Pass hero of the subscription screen: the activation plate with the pass name, its state and
 * one line on what the state means.
 */
final class PremiumPassView extends FrameLayout {
    private static final float PADDING_DP = 22f;
    private static final float MARK_DP = 44f;

    private final UiKit.IconView mark;
    private final TextView state;
    private final TextView detail;

    PremiumPassView(Context context) {
        super(context);
        setBackground(new ActivationPlateDrawable(context));
        // Equal padding on all sides keeps the corner-anchored children 22 dp from the plate's
        // edges.
        setPadding(dp(PADDING_DP), dp(PADDING_DP), dp(PADDING_DP), dp(PADDING_DP));

        mark = new UiKit.IconView(context, UiKit.Icon.LOCK);
        mark.setGlyphSizeDp(22f);
        // A corner radius of half the 44 dp mark size (22 dp) makes the outline a circle.
        mark.setBackground(UiKit.outlined(context, UiKit.ACCENT_MUTED, UiKit.HAIRLINE_STRONG, 1f, MARK_DP / 2f));
        // The mark is decorative, because the state text says the same thing.
        mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The mark is anchored top-end, opposite the kicker at top-start.
        addView(mark, new LayoutParams(dp(MARK_DP), dp(MARK_DP), Gravity.TOP | Gravity.END));

        TextView kicker = UiKit.text(context, context.getString(R.string.premium_pass), 11f,
                UiKit.ACCENT_BRIGHT, UiKit.medium(context));
        // Wide tracking on the small 11 sp kicker label.
        kicker.setLetterSpacing(0.14f);
        addView(kicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));

        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(LinearLayout.VERTICAL);
        // The text column is anchored bottom-start, so the plate's height separates it from the
        // kicker and mark at the top.
        addView(copy, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));

        state = UiKit.text(context, "", 40f, UiKit.INK, UiKit.display());
        // Negative tracking tightens the large 40 sp display text.
        state.setLetterSpacing(-0.05f);
        copy.addView(state, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        detail = UiKit.text(context, "", 13f, UiKit.INK_SECONDARY, UiKit.regular(context));
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // An 8 dp gap separates the detail line from the state.
        detailParams.topMargin = dp(8f);
        copy.addView(detail, detailParams);
        // Starts in the inactive look, the same as an inactive profile.
        render(null);
    }

    /**
     * A null profile reads as inactive, like an inactive one.
     */
    void render(AccessStore.Profile profile) {
        // Null and inactive profiles both take the inactive branch.
        boolean active = profile != null && profile.isActive();
        mark.setIcon(active ? UiKit.Icon.BRAND : UiKit.Icon.LOCK);
        // Inactive shows a muted lock; active shows the brand mark in the bright accent.
        mark.setIconColor(active ? UiKit.ACCENT_BRIGHT : UiKit.INK_MUTED);
        state.setText(active ? R.string.premium_pass_active : R.string.premium_pass_inactive);
        detail.setText(active ? R.string.premium_pass_active_body : R.string.premium_pass_inactive_body);
    }

    /**
     * Converts density-independent pixels to pixels through `UiKit`.
     */
    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }
}
