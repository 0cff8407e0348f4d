/*
 * Places children left to right and wraps to a new row when the next child would pass the content
 * width, with fixed gaps between children and between rows. onMeasure and onLayout walk the
 * children in the same order with the same wrap rule, skipping GONE children, so the measured
 * height matches the laid-out rows.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Minimal wrapping container that flows children into rows. */
final class ChipFlowLayout extends ViewGroup {
    private final int horizontalGap;
    private final int verticalGap;

    ChipFlowLayout(Context context, float horizontalGapDp, float verticalGapDp) {
        super(context);
        horizontalGap = UiKit.dp(context, horizontalGapDp);
        verticalGap = UiKit.dp(context, verticalGapDp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = Math.max(0, availableWidth - getPaddingLeft() - getPaddingRight());
        // AT_MOST caps each child at the content width, so no single child is wider than a row.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int rowWidth = 0;
        int rowHeight = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(childWidthSpec, childHeightSpec);
            int childWidth = child.getMeasuredWidth();
            // The gap is added only between children, never before the first one in a row.
            int nextWidth = rowWidth == 0 ? childWidth : rowWidth + horizontalGap + childWidth;
            // A child that starts a row stays there even if it is too wide. For example, with
            // content width 300, gap 8 and widths 120, 150, 60, the rows are 120+8+150 = 278, then
            // 60, because 346 > 300.
            if (rowWidth > 0 && nextWidth > contentWidth) {
                totalHeight += rowHeight + verticalGap;
                rowWidth = childWidth;
                rowHeight = child.getMeasuredHeight();
            } else {
                rowWidth = nextWidth;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
        }
        // The last row is never closed inside the loop, so its height is added here along with the
        // vertical padding.
        totalHeight += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(availableWidth, widthMeasureSpec),
                resolveSize(totalHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentRight = right - left - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // x already includes the gap after the previous child, so this is the same test as in
            // onMeasure when the laid-out width equals the measured width.
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > contentRight) {
                x = getPaddingLeft();
                y += rowHeight + verticalGap;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + horizontalGap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
