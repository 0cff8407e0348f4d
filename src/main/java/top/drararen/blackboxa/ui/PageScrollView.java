package top.drararen.blackboxa.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Vertical page scroller: the header in its large title mode over the page body, scrolling
 * together. The body takes any height the viewport leaves below the header.
 */
final class PageScrollView extends ScrollView {
    PageScrollView(Context context, HeaderView header, LinearLayout body) {
        super(context);
        // fillViewport stretches the page to the viewport, so a weighted spacer in a short body
        // still pushes its last views to the bottom.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        header.setFancy(true);

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        page.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
