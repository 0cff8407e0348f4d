/*
 * Builds the leaderboard screen as a vertical layout whose scrolling body is rebuilt from a
 * LeaderboardSnapshot whenever the data, the mode or the chosen category changes. render()
 * compares an incoming snapshot field by field with the last one and skips the rebuild when they
 * match. Otherwise renderCurrent() clears the body and picks a ready, empty, error or loading
 * layout from the snapshot state. A ready snapshot is shown either as a podium plus ranked list or
 * as a seller directory grouped by SellerDirectoryIndex categories. Taps on the header, retry
 * button and seller cards go to an optional Listener, and setSystemInsets() pads the header and
 * body around system bars.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.leaderboard.LeaderboardSnapshot;
import top.drararen.blackboxa.leaderboard.SellerDirectoryIndex;

public final class LeaderboardView extends LinearLayout implements SystemInsetAware {
    /**
     * Horizontal padding of the body. setSystemInsets reapplies it, so both places must use these
     * same constants.
     */
    private static final float GUTTER_DP = 20f;
    private static final float BODY_TOP_DP = 14f;
    /**
     * Base bottom padding of the body; setSystemInsets adds the bottom system inset on top of this
     * value.
     */
    private static final float BODY_BOTTOM_DP = 96f;

    /**
     * Opaque ARGB accent colours for podium places 1, 2 and 3. placeColor returns THIRD_PLACE for
     * any place other than 1 or 2.
     */
    private static final int FIRST_PLACE = 0xffe0b84f;
    private static final int SECOND_PLACE = 0xffc2c8d0;
    private static final int THIRD_PLACE = 0xffbe856b;
    /**
     * Code point of the regional indicator for 'A'; regionalIndicator offsets from it to build
     * two-letter flag emoji.
     */
    private static final int REGIONAL_INDICATOR_A = 0x1F1E6;

    private enum Mode { RANKING, SELLERS }

    private final HeaderView header;
    private final LinearLayout body;
    /**
     * Holds the mode buttons of the selector currently on screen; renderCurrent clears it before
     * each rebuild so it never keeps references to detached views.
     */
    private final List<TextView> modeButtons = new ArrayList<>();

    /**
     * May be null; every dispatch method checks for null before forwarding, so events are dropped
     * until setListener is called.
     */
    private Listener listener;
    /**
     * Last snapshot passed through render, used both to rebuild on mode or category changes and to
     * skip equal snapshots. It is null only until the constructor's first render call.
     */
    private LeaderboardSnapshot renderedSnapshot;
    private Mode selectedMode = Mode.SELLERS;
    /**
     * Key of the highlighted directory category. renderDirectory overwrites it with the key of the
     * category the index actually returns.
     */
    private String selectedCategoryKey = SellerDirectoryIndex.ALL_KEY;

    /**
     * Callbacks for user actions; each is called on the thread that handles the click.
     */
    public interface Listener {
        void onSupport();

        void onInfo();

        void onRetry();

        void onSellerProfile(LeaderboardSnapshot.Row row);
    }

    public LeaderboardView(Context context) {
        // Children are stacked vertically: a single PageScrollView that holds the header and the
        // body.
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(UiKit.CANVAS);

        header = new HeaderView(context);
        header.setTitle(context.getString(R.string.leaderboard_title));
        // Header clicks go through the dispatch methods so a missing listener is tolerated.
        header.setOnSupportClickListener(ignored -> dispatchSupport());
        header.setOnInfoClickListener(ignored -> dispatchInfo());

        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(GUTTER_DP), dp(BODY_TOP_DP), dp(GUTTER_DP), dp(BODY_BOTTOM_DP));

        // Zero height with weight 1 lets the scroll view take all remaining vertical space of this
        // layout.
        addView(new PageScrollView(context, header, body), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        // renderedSnapshot is still null here, so the equality check is bypassed and the idle
        // snapshot is always drawn, giving the loading card until real data arrives.
        render(LeaderboardSnapshot.idle());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null snapshot is treated as idle. The rebuild is skipped only when a previous snapshot
     * exists and snapshotsEqual finds state, timestamp, message and every row identical, so
     * re-posting the same data does not reset scroll content or recreate views.
     */
    public void render(LeaderboardSnapshot snapshot) {
        final LeaderboardSnapshot next = snapshot != null ? snapshot : LeaderboardSnapshot.idle();
        final LeaderboardSnapshot current = renderedSnapshot;
        if (current != null && snapshotsEqual(current, next)) {
            return;
        }
        renderedSnapshot = next;
        renderCurrent();
    }

    @Override
    public void setSystemInsets(int topInsetPx, int bottomInsetPx) {
        header.setTopInset(topInsetPx);
        body.setPadding(
                dp(GUTTER_DP),
                dp(BODY_TOP_DP),
                dp(GUTTER_DP),
                dp(BODY_BOTTOM_DP) + Math.max(0, bottomInsetPx)
        );
    }

    /**
     * Full rebuild of the body: all children and mode buttons are discarded first, then the layout
     * is chosen by state. READY, EMPTY and ERROR are checked in that order, and any other state,
     * such as idle, falls through to the loading card.
     */
    private void renderCurrent() {
        body.removeAllViews();
        modeButtons.clear();
        final LeaderboardSnapshot snapshot =
                renderedSnapshot != null ? renderedSnapshot : LeaderboardSnapshot.idle();

        if (snapshot.getState() == LeaderboardSnapshot.State.READY) {
            // The mode selector is only shown with ready data; the other states show a single
            // card.
            addBodyView(createModeSelector(), 0f);
            if (selectedMode == Mode.RANKING) {
                renderRanking(snapshot.getRows());
            } else {
                renderDirectory(snapshot.getRows());
            }
            return;
        }
        if (snapshot.getState() == LeaderboardSnapshot.State.EMPTY) {
            addBodyView(createStateCard(
                    R.string.leaderboard_empty_title,
                    R.string.leaderboard_empty_body,
                    false,
                    ""
            ), 0f);
            return;
        }
        if (snapshot.getState() == LeaderboardSnapshot.State.ERROR) {
            addBodyView(createStateCard(
                    R.string.leaderboard_error_title,
                    R.string.leaderboard_error_body,
                    true,
                    snapshot.getMessage()
            ), 0f);
            return;
        }
        addBodyView(createStateCard(
                R.string.leaderboard_loading,
                R.string.leaderboard_loading_body,
                false,
                ""
        ), 0f);
    }

    /**
     * Creates a rounded outlined container and fills it with mode buttons; updateModeButtons must
     * run after the buttons are added because it only styles what is already in modeButtons.
     */
    private View createModeSelector() {
        final LinearLayout selector = new LinearLayout(getContext());
        selector.setOrientation(HORIZONTAL);
        selector.setPadding(dp(4), dp(4), dp(4), dp(4));
        selector.setBackground(UiKit.outlined(
                getContext(),
                UiKit.CANVAS,
                UiKit.HAIRLINE,
                1f,
                20f
        ));
        addModeButton(selector, Mode.SELLERS, R.string.leaderboard_mode_sellers);
        updateModeButtons();
        return selector;
    }

    /**
     * Each button gets equal weight and a 48dp height, so several buttons would share the selector
     * width evenly. The button is registered in modeButtons for later restyling.
     */
    private void addModeButton(LinearLayout selector, Mode mode, int labelRes) {
        final TextView button = UiKit.text(
                getContext(),
                getContext().getString(labelRes),
                13f,
                UiKit.INK_MUTED,
                UiKit.medium(getContext())
        );
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(v -> selectMode(mode));
        UiKit.applyPressScale(button);
        selector.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1f));
        modeButtons.add(button);
    }

    /**
     * Sets selected state, text colour and background for each registered button. A selected
     * button gets an accent fill and a 1dp stroke; otherwise fill and stroke are 0, leaving only
     * the ripple.
     */
    private void updateModeButtons() {
        for (int i = 0; i < modeButtons.size(); i++) {
            final boolean selected = (selectedMode == Mode.SELLERS);
            final TextView button = modeButtons.get(i);
            button.setSelected(selected);
            button.setTextColor(selected ? UiKit.INK : UiKit.INK_MUTED);
            button.setBackground(UiKit.roundedRipple(
                    getContext(),
                    selected ? UiKit.ACCENT_MUTED : 0,
                    UiKit.withAlpha(UiKit.INK, 0.08f),
                    selected ? UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.32f) : 0,
                    selected ? 1f : 0f,
                    16f
            ));
        }
    }

    /**
     * Ignores taps on the mode already shown, so a repeated tap does not rebuild the body.
     */
    private void selectMode(Mode mode) {
        if (selectedMode == mode) {
            return;
        }
        selectedMode = mode;
        renderCurrent();
    }

    /**
     * Shows a header and podium for the top three ranks, then lists the rows at positions 3 and
     * onward with a rank badge. With three or fewer rows only the podium appears.
     */
    private void renderRanking(List<LeaderboardSnapshot.Row> rows) {
        addBodyView(createSectionHeader(
                getContext().getString(R.string.leaderboard_winners),
                getContext().getString(R.string.leaderboard_directory_count, rows.size())
        ), 24f);
        addBodyView(createPodium(rows), 12f);
        if (rows.size() > 3) {
            addBodyView(createSectionHeader(
                    getContext().getString(R.string.leaderboard_ranking),
                    getContext().getString(R.string.leaderboard_directory_count, rows.size())
            ), 28f);
            for (int i = 3; i < rows.size(); i++) {
                // The first listed row gets a 12dp top margin so it sits closer to its section
                // header than the 10dp gap between later rows would suggest.
                addBodyView(createSellerRow(rows.get(i), true), i == 3 ? 12f : 10f);
            }
        }
    }

    /**
     * Cards are added in the order 2, 1, 3 so first place sits in the middle. Bottom gravity lines
     * up cards of different heights at their base, and turning off baseline alignment stops the
     * text inside them from shifting cards vertically.
     */
    private View createPodium(List<LeaderboardSnapshot.Row> rows) {
        final LinearLayout podium = new LinearLayout(getContext());
        podium.setOrientation(HORIZONTAL);
        podium.setGravity(Gravity.BOTTOM);
        podium.setBaselineAligned(false);

        // The first card added gets no left margin; later cards get 8dp between them.
        addPodiumCard(podium, findRank(rows, 2), 2, 0f);
        addPodiumCard(podium, findRank(rows, 1), 1, 8f);
        addPodiumCard(podium, findRank(rows, 3), 3, 8f);
        return podium;
    }

    /**
     * Skips a place with no matching row, so a list with fewer than three ranked sellers still
     * draws the places it has.
     */
    private void addPodiumCard(LinearLayout podium, LeaderboardSnapshot.Row row, int place, float leftMarginDp) {
        if (row == null) {
            return;
        }
        // Place 1 gets the widest share of the podium width: with all three cards the widths are
        // split in the ratio 1.0 : 1.16 : 0.92.
        final float weight = place == 1 ? 1.16f : place == 2 ? 1.0f : 0.92f;
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        params.leftMargin = dp(leftMarginDp);
        podium.addView(createPodiumCard(row, place), params);
    }

    /**
     * Builds a vertical card whose size, avatar and type scale with the place: for example place 1
     * uses a 76dp avatar and 220dp minimum height, place 2 uses 61dp and 182dp, and place 3 uses
     * 54dp and 164dp. Every colour on the card derives from the place accent.
     */
    private View createPodiumCard(LeaderboardSnapshot.Row row, int place) {
        final int accent = placeColor(place);
        final boolean first = place == 1;
        final Context context = getContext();
        final float avatarSize = first ? 76f : place == 2 ? 61f : 54f;

        final LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setMinimumHeight(dp(first ? 220f : place == 2 ? 182f : 164f));
        card.setPadding(dp(8f), dp(first ? 16f : 13f), dp(8f), dp(14f));
        card.setBackground(UiKit.roundedRipple(
                getContext(),
                UiKit.withAlpha(accent, first ? 0.100f : 0.055f),
                UiKit.withAlpha(accent, 0.14f),
                UiKit.withAlpha(accent, first ? 0.48f : 0.28f),
                1f,
                first ? 25f : 21f
        ));
        // Makes the whole card one click target that opens the seller profile.
        bindSeller(card, row);

        final TextView placePill = UiKit.text(
                getContext(),
                first ? "♛  1" : Integer.toString(place),
                first ? 12f : 11f,
                accent,
                UiKit.medium(getContext())
        );
        placePill.setGravity(Gravity.CENTER);
        placePill.setPadding(dp(10f), dp(5f), dp(10f), dp(5f));
        placePill.setBackground(UiKit.rounded(getContext(), UiKit.withAlpha(accent, 0.16f), 12f));
        card.addView(placePill, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        final SellerAvatarView avatar = new SellerAvatarView(getContext());
        avatar.setStrokeColor(accent);
        avatar.setStrokeWidthDp(first ? 2f : 1.5f);
        avatar.bind(displayName(row), row.getAvatarUrl());
        final LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(avatarSize), dp(avatarSize));
        avatarParams.topMargin = dp(first ? 12f : 10f);
        card.addView(avatar, avatarParams);

        final TextView name = UiKit.text(
                getContext(),
                displayName(row),
                first ? 15f : 13f,
                UiKit.INK,
                UiKit.medium(getContext())
        );
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        final LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        nameParams.topMargin = dp(10f);
        card.addView(name, nameParams);

        final TextView territories = UiKit.text(
                getContext(),
                territoryPreview(row, first ? 2 : 1),
                first ? 10f : 9f,
                UiKit.INK_MUTED,
                UiKit.regular(getContext())
        );
        territories.setGravity(Gravity.CENTER);
        territories.setSingleLine(true);
        territories.setEllipsize(TextUtils.TruncateAt.END);
        final LinearLayout.LayoutParams territoryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        territoryParams.topMargin = dp(4f);
        card.addView(territories, territoryParams);

        final TextView amount = UiKit.text(
                getContext(),
                amountText(row),
                first ? 12f : 10f,
                accent,
                UiKit.medium(getContext())
        );
        amount.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        amountParams.topMargin = dp(9f);
        card.addView(amount, amountParams);

        final TextView sold = UiKit.text(
                getContext(),
                soldText(row),
                first ? 10f : 9f,
                UiKit.INK_MUTED,
                UiKit.regular(getContext())
        );
        sold.setGravity(Gravity.CENTER);
        card.addView(sold, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        return card;
    }

    /**
     * Builds the directory view from the rows. An empty list shows the empty state card instead of
     * the hero and the category chips.
     */
    private void renderDirectory(List<LeaderboardSnapshot.Row> rows) {
        if (rows.isEmpty()) {
            addBodyView(createStateCard(
                    R.string.leaderboard_empty_title,
                    R.string.leaderboard_empty_body,
                    false,
                    ""
            ), 0f);
            return;
        }

        // A new index is built on every rebuild, so categories always reflect the current rows.
        final SellerDirectoryIndex index = new SellerDirectoryIndex(rows);
        final SellerDirectoryIndex.Category category = index.find(selectedCategoryKey);
        // Storing the key of the category the index returned keeps selectedCategoryKey in step
        // with the list actually shown, so createCategories highlights that same chip.
        selectedCategoryKey = category.getKey();

        addBodyView(createDirectoryHero(rows.size()), 24f);
        addBodyView(createCategories(index), 20f);
        addBodyView(createSectionHeader(
                category.getLabel(),
                getContext().getString(R.string.leaderboard_directory_count, category.getSellerCount())
        ), 22f);

        // A category with no rows shows an inline message, while the hero and chips stay visible
        // so the user can pick another category.
        if (category.getRows().isEmpty()) {
            final TextView empty = UiKit.text(
                    getContext(),
                    getContext().getString(R.string.leaderboard_directory_empty),
                    14f,
                    UiKit.INK_SECONDARY,
                    UiKit.regular(getContext())
            );
            empty.setPadding(dp(16f), dp(18f), dp(16f), dp(18f));
            empty.setBackground(UiKit.outlined(getContext(), UiKit.SURFACE, UiKit.HAIRLINE, 1f, 20f));
            addBodyView(empty, 12f);
            return;
        }
        for (LeaderboardSnapshot.Row row : category.getRows()) {
            addBodyView(createSellerRow(row, false), 10f);
        }
    }

    /**
     * The eyebrow repeats the total seller count passed in, which is the size of the full row list
     * rather than of the selected category.
     */
    private View createDirectoryHero(int sellerCount) {
        final LinearLayout hero = new LinearLayout(getContext());
        hero.setOrientation(VERTICAL);
        hero.setPadding(dp(18f), dp(18f), dp(18f), dp(18f));
        hero.setBackground(UiKit.outlined(
                getContext(),
                UiKit.ACCENT_MUTED,
                UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.34f),
                1f,
                24f
        ));

        final TextView eyebrow = UiKit.text(
                getContext(),
                getContext().getString(R.string.leaderboard_directory_count, sellerCount),
                10f,
                UiKit.ACCENT_BRIGHT,
                UiKit.medium(getContext())
        );
        eyebrow.setLetterSpacing(0.12f);
        hero.addView(eyebrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView title = UiKit.text(
                getContext(),
                getContext().getString(R.string.leaderboard_network_title),
                21f,
                UiKit.INK,
                UiKit.display()
        );
        final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(9f);
        hero.addView(title, titleParams);

        final TextView body = UiKit.text(
                getContext(),
                getContext().getString(R.string.leaderboard_network_body),
                13f,
                UiKit.INK_SECONDARY,
                UiKit.regular(getContext())
        );
        final LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        bodyParams.topMargin = dp(7f);
        hero.addView(body, bodyParams);
        return hero;
    }

    /**
     * Builds a horizontally scrolling strip of category chips, one per category in index order.
     * Each chip's label is an optional flag plus the localized label with its seller count.
     */
    private View createCategories(SellerDirectoryIndex index) {
        final HorizontalScrollView scroller = new HorizontalScrollView(getContext());
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);

        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        scroller.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(48)
        ));

        for (SellerDirectoryIndex.Category category : index.getCategories()) {
            // Compares against selectedCategoryKey, which renderDirectory has already normalized,
            // so exactly the chip for the shown category is styled as selected.
            final boolean selected = category.getKey().equals(selectedCategoryKey);
            // A category with a country code gets that country's flag; one without a code gets a
            // globe only if it is the global category, and nothing otherwise.
            final String flag = category.getCountryCode().isEmpty()
                    ? (category.getKey().equals(SellerDirectoryIndex.GLOBAL_KEY) ? "🌐 " : "")
                    : countryFlag(category.getCountryCode()) + " ";
            final TextView label = UiKit.text(
                    getContext(),
                    flag + getContext().getString(
                            R.string.leaderboard_category_count,
                            category.getLabel(),
                            category.getSellerCount()
                    ),
                    12f,
                    selected ? UiKit.INK : UiKit.INK_MUTED,
                    UiKit.medium(getContext())
            );
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(14f), 0, dp(14f), 0);
            label.setMinHeight(dp(48));
            label.setClickable(true);
            label.setFocusable(true);
            label.setSelected(selected);
            label.setBackground(UiKit.roundedRipple(
                    getContext(),
                    selected ? UiKit.ACCENT_MUTED : UiKit.SURFACE,
                    UiKit.withAlpha(UiKit.INK, 0.08f),
                    selected ? UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.34f) : UiKit.HAIRLINE,
                    1f,
                    20f
            ));
            // The lambda captures this loop's category, so each chip selects its own key.
            label.setOnClickListener(v -> selectCategory(category.getKey()));
            UiKit.applyPressScale(label);

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dp(48)
            );
            // Only chips after the first get an 8dp left gap, so the strip starts flush with the
            // body gutter.
            if (row.getChildCount() > 0) {
                params.leftMargin = dp(8);
            }
            row.addView(label, params);
        }
        return scroller;
    }

    /**
     * TextUtils.equals handles null keys; tapping the chip already selected does nothing, and any
     * other key rebuilds the body.
     */
    private void selectCategory(String categoryKey) {
        if (TextUtils.equals(selectedCategoryKey, categoryKey)) {
            return;
        }
        selectedCategoryKey = categoryKey;
        renderCurrent();
    }

    /**
     * Builds a horizontal card of optional rank, avatar and a details column. The details column
     * takes the remaining width through weight 1, so long names and territory lists are ellipsized
     * instead of pushing the card wider.
     */
    private View createSellerRow(LeaderboardSnapshot.Row row, boolean showRank) {
        final LinearLayout item = new LinearLayout(getContext());
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setMinimumHeight(dp(82f));
        item.setPadding(dp(12f), dp(10f), dp(10f), dp(10f));
        item.setBackground(UiKit.roundedRipple(
                getContext(),
                UiKit.SURFACE,
                UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.10f),
                UiKit.HAIRLINE_STRONG,
                1f,
                21f
        ));
        bindSeller(item, row);

        if (showRank) {
            final TextView rank = UiKit.text(
                    getContext(),
                    "#" + row.getRank(),
                    12f,
                    UiKit.INK_MUTED,
                    UiKit.medium(getContext())
            );
            rank.setGravity(Gravity.CENTER);
            // A fixed 38dp rank column keeps avatars lined up across rows whatever the number of
            // digits in the rank.
            item.addView(rank, new LinearLayout.LayoutParams(dp(38f), ViewGroup.LayoutParams.MATCH_PARENT));
        }

        final SellerAvatarView avatar = new SellerAvatarView(getContext());
        avatar.bind(displayName(row), row.getAvatarUrl());
        avatar.setStrokeColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.58f));
        item.addView(avatar, new LinearLayout.LayoutParams(dp(52f), dp(52f)));

        final LinearLayout details = new LinearLayout(getContext());
        details.setOrientation(VERTICAL);
        final LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        detailParams.leftMargin = dp(12f);
        item.addView(details, detailParams);

        final TextView name = UiKit.text(getContext(), displayName(row), 15f, UiKit.INK, UiKit.medium(getContext()));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(name, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        final TextView territories = UiKit.text(
                getContext(),
                territoryPreview(row, 3),
                11f,
                UiKit.INK_MUTED,
                UiKit.regular(getContext())
        );
        territories.setSingleLine(true);
        territories.setEllipsize(TextUtils.TruncateAt.END);
        final LinearLayout.LayoutParams territoryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        territoryParams.topMargin = dp(4f);
        details.addView(territories, territoryParams);
        return item;
    }

    /**
     * The title takes all the spare width through weight 1, which pushes the subtitle to the right
     * edge.
     */
    private View createSectionHeader(String title, String subtitle) {
        final LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);

        final TextView label = UiKit.text(getContext(), title, 10f, UiKit.INK_MUTED, UiKit.medium(getContext()));
        label.setLetterSpacing(0.16f);
        header.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final TextView count = UiKit.text(getContext(), subtitle, 10f, UiKit.INK_MUTED, UiKit.regular(getContext()));
        header.addView(count, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return header;
    }

    /**
     * Builds a titled card. A non-blank detail, trimmed, replaces the body resource text, and
     * showRetry adds a full-width 48dp button that calls dispatchRetry.
     */
    private View createStateCard(int titleRes, int bodyRes, boolean showRetry, String detail) {
        final LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(18f), dp(20f), dp(18f), dp(20f));
        card.setBackground(UiKit.outlined(getContext(), UiKit.SURFACE, UiKit.HAIRLINE, 1f, 22f));

        final TextView title = UiKit.text(getContext(), getContext().getString(titleRes), 19f, UiKit.INK,
                UiKit.display());
        card.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Both null and whitespace-only details count as absent, so a message of "  " still shows
        // the default body.
        final String bodyText = detail == null || detail.trim().isEmpty()
                ? getContext().getString(bodyRes)
                : detail.trim();
        final TextView body = UiKit.text(getContext(), bodyText, 13f, UiKit.INK_SECONDARY, UiKit.regular(getContext()));
        final LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        bodyParams.topMargin = dp(8f);
        card.addView(body, bodyParams);

        if (showRetry) {
            final TextView action = UiKit.button(getContext(), getContext().getString(R.string.leaderboard_retry));
            action.setOnClickListener(v -> dispatchRetry());
            final LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(48f)
            );
            actionParams.topMargin = dp(16f);
            card.addView(action, actionParams);
        }
        return card;
    }

    /**
     * Linear search that returns the first row with the given rank, or null when no row has it;
     * rows are searched by rank value, not by list position.
     */
    private LeaderboardSnapshot.Row findRank(List<LeaderboardSnapshot.Row> rows, int rank) {
        for (LeaderboardSnapshot.Row row : rows) {
            if (row.getRank() == rank) {
                return row;
            }
        }
        return null;
    }

    /**
     * Every body child fills the width, wraps its height and gets its gap from the top margin, so
     * spacing between sections is set only by topDp.
     */
    private void addBodyView(View view, float topDp) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(topDp);
        body.addView(view, params);
    }

    /**
     * Sets click handling, focusability and a content description naming the seller, so
     * accessibility services announce which profile the view opens.
     */
    private void bindSeller(View view, LeaderboardSnapshot.Row row) {
        view.setClickable(true);
        view.setFocusable(true);
        view.setContentDescription(getContext().getString(R.string.leaderboard_view_seller_profile, displayName(row)));
        view.setOnClickListener(v -> dispatchSellerProfile(row));
        UiKit.applyPressScale(view);
    }

    /**
     * Null, empty and whitespace-only names fall back to the localized unknown-seller text; other
     * names are trimmed.
     */
    private String displayName(LeaderboardSnapshot.Row row) {
        final String name = row.getDisplayName();
        return name == null || name.trim().isEmpty()
                ? getContext().getString(R.string.leaderboard_unknown_seller)
                : name.trim();
    }

    /**
     * Joins up to maxCountries country labels with " · ", after a globe entry when the row is
     * global or has no countries, and ends with "+n" for the rest. For four countries and
     * maxCountries 3, shown is 3 and hidden is 1, giving three labels then "+1"; a global row with
     * no countries gives only the globe entry.
     */
    private String territoryPreview(LeaderboardSnapshot.Row row, int maxCountries) {
        final List<String> values = new ArrayList<>();
        if (row.isGlobal() || row.getCountries().isEmpty()) {
            values.add("🌐 Global");
        }
        int shown = 0;
        for (LeaderboardSnapshot.Country country : row.getCountries()) {
            if (shown >= maxCountries) {
                break;
            }
            values.add(countryLabel(country));
            shown++;
        }
        // hidden is the total minus the countries shown, so it is zero whenever the list fits
        // within maxCountries.
        final int hidden = row.getCountries().size() - shown;
        if (hidden > 0) {
            values.add("+" + hidden);
        }
        return TextUtils.join("  ·  ", values);
    }

    /**
     * Null name or code count as empty. The code is trimmed and uppercased with Locale.ROOT before
     * the two-letter check, so " us " gets a flag while a three-letter or empty code gives the
     * name alone.
     */
    private String countryLabel(LeaderboardSnapshot.Country country) {
        final String name = country.getName() == null ? "" : country.getName().trim();
        final String code = country.getCode() == null
                ? ""
                : country.getCode().trim().toUpperCase(Locale.ROOT);
        return code.matches("^[A-Z]{2}$")
                ? countryFlag(code) + " " + name
                : name;
    }

    /**
     * Returns "" for any code that is not exactly two ASCII letters after trimming and
     * uppercasing, so callers can prepend the result without checking.
     */
    private String countryFlag(String countryCode) {
        final String code = countryCode == null
                ? ""
                : countryCode.trim().toUpperCase(Locale.ROOT);
        if (!code.matches("^[A-Z]{2}$")) {
            return "";
        }
        return regionalIndicator(code.charAt(0)) + regionalIndicator(code.charAt(1));
    }

    // Maps an ASCII capital letter to its Unicode regional indicator symbol.
    private String regionalIndicator(char letter) {
        // For 'U', the offset is 20 and the code point is 0x1F1E6 + 20 = 0x1F1FA; code points
        // above 0xFFFF need two chars, which Character.toChars returns as a surrogate pair.
        return new String(Character.toChars(REGIONAL_INDICATOR_A + letter - 'A'));
    }

    /**
     * The count picks the plural form and is also passed as the format argument, so the number
     * appears in the chosen string.
     */
    private String soldText(LeaderboardSnapshot.Row row) {
        return getResources().getQuantityString(
                R.plurals.leaderboard_sold_count,
                row.getKeysSold(),
                row.getKeysSold()
        );
    }

    private String amountText(LeaderboardSnapshot.Row row) {
        // Gross sales are held in cents and shown as US dollars, for example 123456 cents becomes
        // 1234.56 and formats as "$1,234.56", whatever the device locale.
        return NumberFormat.getCurrencyInstance(Locale.US).format(row.getGrossSalesCents() / 100.0);
    }

    private int placeColor(int place) {
        if (place == 1) return FIRST_PLACE;
        if (place == 2) return SECOND_PLACE;
        return THIRD_PLACE;
    }

    private void dispatchSupport() {
        if (listener != null) listener.onSupport();
    }

    private void dispatchInfo() {
        if (listener != null) listener.onInfo();
    }

    private void dispatchRetry() {
        if (listener != null) listener.onRetry();
    }

    private void dispatchSellerProfile(LeaderboardSnapshot.Row row) {
        if (listener != null) listener.onSellerProfile(row);
    }

    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }

    /**
     * Compares state, generatedAt and message with null-safe equality, then the rows pairwise in
     * order, so the same rows in a different order count as a change.
     */
    private boolean snapshotsEqual(LeaderboardSnapshot a, LeaderboardSnapshot b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null
                || a.getState() != b.getState()
                || !TextUtils.equals(a.getGeneratedAt(), b.getGeneratedAt())
                || !TextUtils.equals(a.getMessage(), b.getMessage())) {
            return false;
        }
        final List<LeaderboardSnapshot.Row> firstRows = a.getRows();
        final List<LeaderboardSnapshot.Row> secondRows = b.getRows();
        if (firstRows.size() != secondRows.size()) {
            return false;
        }
        for (int i = 0; i < firstRows.size(); i++) {
            if (!rowsEqual(firstRows.get(i), secondRows.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares every row field, including keysActivated and the contact URLs, which this view
     * never displays, so a change in any of them still triggers a rebuild. Countries are compared
     * pairwise by code and name, in order.
     */
    private boolean rowsEqual(LeaderboardSnapshot.Row a, LeaderboardSnapshot.Row b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null
                || a.getRank() != b.getRank()
                || a.isGlobal() != b.isGlobal()
                || a.getKeysSold() != b.getKeysSold()
                || a.getKeysActivated() != b.getKeysActivated()
                || a.getGrossSalesCents() != b.getGrossSalesCents()
                || !TextUtils.equals(a.getDisplayName(), b.getDisplayName())
                || !TextUtils.equals(a.getAvatarUrl(), b.getAvatarUrl())
                || !TextUtils.equals(a.getTelegramUrl(), b.getTelegramUrl())
                || !TextUtils.equals(a.getWhatsappUrl(), b.getWhatsappUrl())) {
            return false;
        }
        final List<LeaderboardSnapshot.Country> firstCountries = a.getCountries();
        final List<LeaderboardSnapshot.Country> secondCountries = b.getCountries();
        if (firstCountries.size() != secondCountries.size()) {
            return false;
        }
        for (int i = 0; i < firstCountries.size(); i++) {
            final LeaderboardSnapshot.Country first = firstCountries.get(i);
            final LeaderboardSnapshot.Country second = secondCountries.get(i);
            if (!TextUtils.equals(first.getCode(), second.getCode())
                    || !TextUtils.equals(first.getName(), second.getName())) {
                return false;
            }
        }
        return true;
    }
}
