/*
 * Draws one ledger row: a hairline divider on top, then a horizontal line holding an optional
 * framed icon, a label that fills the free width, and a value area on the right. The value area
 * shows one of three things: up to two texts joined by a middle dot, a rounded placeholder bar of
 * a chosen width, or an accessory view supplied by the caller. setValues, showSkeleton and
 * setAccessory switch between these by changing the visibility of the same child views.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LedgerRowView extends LinearLayout {
    private static final float SKELETON_RADIUS_DP = 4f;
    private static final float SKELETON_HEIGHT_DP = 8f;

    private final LinearLayout content;
    private final View divider;
    private final TextView firstValue;
    private final TextView separator;
    private final TextView secondValue;
    private final View skeletonValue;

    LedgerRowView(Context context, CharSequence label) {
        this(context, label, null);
    }

    LedgerRowView(Context context,
                  CharSequence label,
                  UiKit.Icon icon) {
        super(context);
        setOrientation(VERTICAL);
        setBackground(UiKit.roundedRipple(context, 0, 0x0CFFFFFF, 0, 0f, 0f));

        divider = new View(context);
        divider.setBackgroundColor(UiKit.HAIRLINE);
        LayoutParams dividerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, UiKit.dp(context, 1));
        addView(divider, dividerParams);

        content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // The divider keeps its fixed height, and the content line takes the rest of the row's
        // height through weight 1.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        if (icon != null) {
            FrameLayout iconFrame = new FrameLayout(context);
            iconFrame.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            iconFrame.setBackground(UiKit.outlined(context,
                    UiKit.withAlpha(UiKit.ACCENT, .13f),
                    UiKit.withAlpha(UiKit.ACCENT_BRIGHT, .24f), 1, 12));
            UiKit.IconView iconView = new UiKit.IconView(context, icon);
            iconView.setIconColor(UiKit.ACCENT_BRIGHT);
            iconView.setGlyphSizeDp(16);
            iconView.setStrokeWidthDp(1.6f);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                    UiKit.dp(context, 24), UiKit.dp(context, 24), Gravity.CENTER);
            iconFrame.addView(iconView, iconParams);
            content.addView(iconFrame, new LinearLayout.LayoutParams(
                    UiKit.dp(context, 32), UiKit.dp(context, 32)));
        }

        TextView labelView = UiKit.text(context, label, 15, UiKit.INK, UiKit.medium(context));
        labelView.setSingleLine(true);
        // Width 0 with weight 1 lets the label take all the width the values do not need, which
        // pushes the values to the right edge.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f);
        if (icon != null) {
            labelParams.leftMargin = UiKit.dp(context, 12);
        }
        content.addView(labelView, labelParams);

        firstValue = UiKit.text(context, "", 13, UiKit.INK_MUTED, UiKit.regular(context));
        firstValue.setSingleLine(true);
        content.addView(firstValue, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The middle-dot separator is shown only when both values are non-empty.
        separator = UiKit.text(context, "\u00b7", 13, UiKit.INK_MUTED, UiKit.regular(context));
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        separatorParams.leftMargin = UiKit.dp(context, 8);
        separatorParams.rightMargin = UiKit.dp(context, 8);
        content.addView(separator, separatorParams);

        secondValue = UiKit.text(context, "", 13, UiKit.INK_MUTED, UiKit.regular(context));
        secondValue.setSingleLine(true);
        content.addView(secondValue, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The placeholder bar starts hidden with width 0; showSkeleton gives it a width.
        skeletonValue = new View(context);
        skeletonValue.setBackground(UiKit.rounded(context, UiKit.withAlpha(UiKit.INK, .09f),
                SKELETON_RADIUS_DP));
        skeletonValue.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        skeletonValue.setVisibility(GONE);
        content.addView(skeletonValue, new LinearLayout.LayoutParams(
                0, UiKit.dp(context, SKELETON_HEIGHT_DP)));
        // Runs the empty-value case so that the first value, the separator and the second value
        // all start hidden.
        setValues("", UiKit.INK_MUTED, "", UiKit.INK_MUTED);
    }

    /**
     * The same inset is applied to the content padding and to the divider margins, so the divider
     * lines up with the row's content.
     */
    void setHorizontalInset(float horizontalInsetDp) {
        int inset = UiKit.dp(getContext(), horizontalInsetDp);
        content.setPadding(inset, 0, inset, 0);
        LayoutParams dividerParams = (LayoutParams) divider.getLayoutParams();
        dividerParams.leftMargin = inset;
        dividerParams.rightMargin = inset;
        divider.setLayoutParams(dividerParams);
    }

    /**
     * Hides every value view, including the skeleton, and appends the accessory at the end of the
     * line; width and height are used directly as layout params.
     */
    void setAccessory(View accessory, int width, int height) {
        firstValue.setVisibility(GONE);
        separator.setVisibility(GONE);
        secondValue.setVisibility(GONE);
        skeletonValue.setVisibility(GONE);
        content.addView(accessory, new LinearLayout.LayoutParams(width, height));
    }

    void setValues(CharSequence first, int firstColor,
                   CharSequence second, int secondColor) {
        skeletonValue.setVisibility(GONE);
        // Null is treated as empty. Example: setValues("12", c, null, c) shows only firstValue;
        // with "12" and "3" both values show, with the dot between them.
        CharSequence safeFirst = first == null ? "" : first;
        CharSequence safeSecond = second == null ? "" : second;
        firstValue.setText(safeFirst);
        firstValue.setTextColor(firstColor);
        secondValue.setText(safeSecond);
        secondValue.setTextColor(secondColor);
        boolean firstVisible = safeFirst.length() > 0;
        boolean secondVisible = safeSecond.length() > 0;
        firstValue.setVisibility(firstVisible ? VISIBLE : GONE);
        separator.setVisibility(firstVisible && secondVisible ? VISIBLE : GONE);
        secondValue.setVisibility(secondVisible ? VISIBLE : GONE);
    }

    /**
     * Hides the texts and shows the bar at widthDp; a later setValues call hides the bar again.
     */
    void showSkeleton(float widthDp) {
        firstValue.setVisibility(GONE);
        separator.setVisibility(GONE);
        secondValue.setVisibility(GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                skeletonValue.getLayoutParams();
        params.width = UiKit.dp(getContext(), widthDp);
        skeletonValue.setLayoutParams(params);
        skeletonValue.setVisibility(VISIBLE);
    }
}
