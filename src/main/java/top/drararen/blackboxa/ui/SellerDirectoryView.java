/*
 * Builds a scrollable seller directory screen with a back button, an intro line, a horizontal row
 * of region tabs built from SellerCatalog's categories, and a card list for the selected region.
 * Tapping a tab calls showRegion, which looks up that region's category, records it as selected,
 * restyles every tab and rebuilds the card list from scratch. Back, header support and info taps,
 * and each seller's contact button, are forwarded to an optional Listener; with no listener set
 * they do nothing. Bottom system insets are added to the body's padding so the last card can
 * scroll clear of system bars.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.sellers.SellerCatalog;

public final class SellerDirectoryView extends LinearLayout implements SystemInsetAware {
    private static final float GUTTER_DP = 24f;
    private static final float BODY_TOP_DP = 16f;
    /**
     * Base bottom padding of the body; setSystemInsets adds the bottom inset on top of it rather
     * than replacing it.
     */
    private static final float BODY_BOTTOM_DP = 32f;

    /**
     * Callbacks for the screen's user actions; the view only reports them and leaves navigation
     * and opening contacts to the host.
     */
    public interface Listener {
        void onBack();

        void onSupport();

        void onInfo();

        void onContact(@NonNull SellerCatalog.Seller seller);
    }

    private final HeaderView header;
    private final LinearLayout body;
    private final LinearLayout sellerContent;
    /**
     * One tab per region, keyed by region so updateRegionButtons can restyle each tab by comparing
     * its key with selectedRegion; EnumMap iterates in the enum's declared order.
     */
    private final Map<SellerCatalog.Region, TextView> regionButtons = new EnumMap<>(SellerCatalog.Region.class);
    private Listener listener;
    /**
     * Starts as GLOBAL and changes only when showRegion finds a category for the region it is
     * asked to show.
     */
    private SellerCatalog.Region selectedRegion = SellerCatalog.Region.GLOBAL;

    public SellerDirectoryView(@NonNull Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(UiKit.CANVAS);

        header = new HeaderView(context);
        header.setTitle(context.getString(R.string.sellers_title));
        header.setOnSupportClickListener(view -> dispatchSupport());
        header.setOnInfoClickListener(view -> dispatchInfo());

        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        // The same padding is rebuilt in setSystemInsets, so changes to these values must be kept
        // in step there.
        body.setPadding(dp(GUTTER_DP), dp(BODY_TOP_DP), dp(GUTTER_DP), dp(BODY_BOTTOM_DP));
        // PageScrollView is given both the header and the body; this view adds only the scroll
        // view itself.
        PageScrollView scrollView = new PageScrollView(context, header, body);
        // Zero height with weight 1 makes the scroll view take all the vertical space the parent
        // gives this layout.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        UiKit.IconView backButton = new UiKit.IconView(context, UiKit.Icon.BACK);
        backButton.setGlyphSizeDp(18f);
        backButton.setIconColor(UiKit.INK_SECONDARY);
        backButton.setClickable(true);
        backButton.setFocusable(true);
        backButton.setContentDescription(context.getString(R.string.back));
        backButton.setBackground(UiKit.circleRipple(context, UiKit.HEADER_CONTROL, UiKit.withAlpha(UiKit.INK, .10f),
                UiKit.HAIRLINE_STRONG, 1f));
        backButton.setOnClickListener(view -> dispatchBack());
        UiKit.applyPressScale(backButton);
        body.addView(backButton, new LayoutParams(dp(40f), dp(40f)));

        TextView intro = UiKit.text(context, context.getString(R.string.seller_intro), 15, UiKit.INK_SECONDARY,
                UiKit.regular(context));
        LayoutParams introParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        introParams.topMargin = dp(16f);
        body.addView(intro, introParams);

        HorizontalScrollView tabScroll = new HorizontalScrollView(context);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        LayoutParams tabScrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(44f));
        tabScrollParams.topMargin = dp(20f);
        body.addView(tabScroll, tabScrollParams);

        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(HORIZONTAL);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabScroll.addView(tabs, new HorizontalScrollView.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
        // Tabs follow the order returned by getCategories; each tab's click handler captures its
        // region and calls showRegion.
        for (SellerCatalog.Category category : SellerCatalog.getCategories()) {
            TextView button = createRegionButton(category.getRegion());
            LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(38f));
            // Only tabs after the first get the 8dp gap, so the row starts flush with the body's
            // left padding.
            if (tabs.getChildCount() > 0) {
                buttonParams.leftMargin = dp(8f);
            }
            tabs.addView(button, buttonParams);
            regionButtons.put(category.getRegion(), button);
        }

        // sellerContent must exist before the showRegion call below, because renderCategory writes
        // the cards into it.
        sellerContent = new LinearLayout(context);
        sellerContent.setOrientation(VERTICAL);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = dp(20f);
        body.addView(sellerContent, contentParams);

        // Renders the GLOBAL category and highlights its tab; if the catalog has no GLOBAL
        // category, no cards are shown and every tab keeps the unselected text color with no
        // background set.
        showRegion(SellerCatalog.Region.GLOBAL);
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @NonNull
    public SellerCatalog.Region getSelectedRegion() {
        return selectedRegion;
    }

    /**
     * Unknown regions, where findCategory returns null, are ignored and leave the selection, tab
     * styling and card list as they were. Otherwise the selection is stored before
     * updateRegionButtons runs, since that method reads selectedRegion.
     */
    public void showRegion(@NonNull SellerCatalog.Region region) {
        SellerCatalog.Category category = SellerCatalog.findCategory(region);
        if (category == null) {
            return;
        }
        selectedRegion = region;
        updateRegionButtons();
        renderCategory(category);
    }

    @Override
    public void setSystemInsets(int top, int bottom) {
        header.setTopInset(top);
        body.setPadding(dp(GUTTER_DP), dp(BODY_TOP_DP), dp(GUTTER_DP), dp(BODY_BOTTOM_DP) + Math.max(0, bottom));
    }

    /**
     * Builds a tab in unselected colors with no background; its selected or unselected background
     * is applied later by updateRegionButtons.
     */
    private TextView createRegionButton(@NonNull SellerCatalog.Region region) {
        TextView button = UiKit.text(getContext(), region.getDisplayName(), 13, UiKit.INK_MUTED,
                UiKit.medium(getContext()));
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16f), 0, dp(16f), 0);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(view -> showRegion(region));
        UiKit.applyPressScale(button);
        return button;
    }

    /**
     * Restyles every tab on each selection change rather than only the old and new ones, so the
     * result depends only on selectedRegion.
     */
    private void updateRegionButtons() {
        for (Map.Entry<SellerCatalog.Region, TextView> entry : regionButtons.entrySet()) {
            boolean selected = entry.getKey() == selectedRegion;
            TextView button = entry.getValue();
            button.setTextColor(selected ? UiKit.ACCENT_BRIGHT : UiKit.INK_MUTED);
            button.setBackground(UiKit.roundedRipple(getContext(), selected ? UiKit.ACCENT_MUTED : 0x0CFFFFFF,
                    UiKit.withAlpha(UiKit.INK, .08f),
                    selected ? UiKit.withAlpha(UiKit.ACCENT_BRIGHT, .36f) : UiKit.HAIRLINE,
                    1f, 19f));
        }
    }

    private void renderCategory(@NonNull SellerCatalog.Category category) {
        // Clears the previous region's cards first so that switching tabs replaces the list
        // instead of appending to it.
        sellerContent.removeAllViews();
        // A region with no sellers shows a single placeholder card in place of the list.
        if (category.getSellers().isEmpty()) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            sellerContent.addView(createEmptyCard(), params);
            return;
        }
        for (SellerCatalog.Seller seller : category.getSellers()) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The 12dp gap is added only between cards, never above the first.
            if (sellerContent.getChildCount() > 0) {
                params.topMargin = dp(12f);
            }
            sellerContent.addView(createSellerCard(seller), params);
        }
    }

    /**
     * isAvailable drives the whole card: the badge text and color, whether the subtitle shows the
     * channel name or a pending-contact string, and whether a contact button is added.
     */
    private LinearLayout createSellerCard(@NonNull SellerCatalog.Seller seller) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(18f), dp(18f), dp(18f), dp(18f));
        card.setBackground(UiKit.outlined(getContext(), UiKit.SURFACE, UiKit.HAIRLINE, 1f, 24f));

        TextView badge = UiKit.text(getContext(), getContext().getString(seller.isAvailable()
                        ? R.string.verified_seller
                        : R.string.official_network),
                11, seller.isAvailable() ? UiKit.SUCCESS : UiKit.INK_MUTED,
                UiKit.medium(getContext()));
        badge.setLetterSpacing(.12f);
        card.addView(badge, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView name = UiKit.text(getContext(), seller.getName(), 20, UiKit.INK,
                UiKit.medium(getContext()));
        LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(12f);
        card.addView(name, nameParams);

        String supportText = seller.isAvailable()
                ? seller.getChannel().getDisplayName()
                : getContext().getString(R.string.contact_pending);
        TextView support = UiKit.text(getContext(), supportText, 14, UiKit.INK_SECONDARY,
                UiKit.regular(getContext()));
        LayoutParams supportParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        supportParams.topMargin = dp(6f);
        card.addView(support, supportParams);

        // Unavailable sellers get no button, so dispatchContact can only be reached for available
        // sellers.
        if (seller.isAvailable()) {
            TextView contactButton = UiKit.button(getContext(), seller.getChannel().getDisplayName());
            contactButton.setOnClickListener(view -> dispatchContact(seller));
            LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(48f));
            buttonParams.topMargin = dp(18f);
            card.addView(contactButton, buttonParams);
        }
        return card;
    }

    private LinearLayout createEmptyCard() {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(20f), dp(22f), dp(20f), dp(22f));
        card.setBackground(UiKit.outlined(getContext(), UiKit.SURFACE, UiKit.HAIRLINE, 1f, 24f));
        TextView title = UiKit.text(getContext(), getContext().getString(R.string.no_seller_title), 18, UiKit.INK,
                UiKit.medium(getContext()));
        card.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView message = UiKit.text(getContext(), getContext().getString(R.string.no_seller_body), 14,
                UiKit.INK_SECONDARY, UiKit.regular(getContext()));
        LayoutParams messageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(8f);
        card.addView(message, messageParams);
        return card;
    }

    /**
     * Each dispatch method checks for a listener at click time, so taps made before setListener,
     * or after it is given null, are dropped.
     */
    private void dispatchBack() {
        if (listener != null) {
            listener.onBack();
        }
    }

    private void dispatchSupport() {
        if (listener != null) {
            listener.onSupport();
        }
    }

    private void dispatchInfo() {
        if (listener != null) {
            listener.onInfo();
        }
    }

    private void dispatchContact(@NonNull SellerCatalog.Seller seller) {
        if (listener != null) {
            listener.onContact(seller);
        }
    }

    /**
     * Converts density-independent pixels to pixels through UiKit.dp using this view's context.
     */
    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }
}
