/*
 * Renders a read-only profile page for one leaderboard row: an avatar card with name, role badge
 * and two sales stats, then chips for the row's territories and a clickable row for each contact
 * channel it has. The row is passed to the constructor and drawn once by render, which fills the
 * body inside a PageScrollView shared with the header. Contact rows hand their raw URL to the
 * Listener's onContact, while back, support and info taps go to the other callbacks; nothing is
 * sent while no listener is set. setSystemInsets gives the top inset to the header and adds the
 * bottom inset to the body padding.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.text.NumberFormat;
import java.util.Locale;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.leaderboard.LeaderboardSnapshot;

public final class SellerProfileView extends LinearLayout implements SystemInsetAware {
    public interface Listener {
        void onBack();
        void onSupport();
        void onInfo();
        void onContact(@NonNull String url);
    }

    private static final float GUTTER_DP = 24f;
    /**
     * Unicode regional indicator symbol for the letter A; regionalIndicator offsets from it by
     * letter.
     */
    private static final int REGIONAL_INDICATOR_A = 0x1F1E6;
    private final HeaderView header;
    private final LinearLayout body;
    private Listener listener;

    public SellerProfileView(@NonNull Context context, @NonNull LeaderboardSnapshot.Row row) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(UiKit.CANVAS);
        header = new HeaderView(context);
        header.setTitle(context.getString(R.string.seller_profile_page_title));
        header.setOnSupportClickListener(view -> dispatchSupport());
        header.setOnInfoClickListener(view -> dispatchInfo());
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(GUTTER_DP), dp(14f), dp(GUTTER_DP), dp(40f));
        // Zero height with weight 1 lets the scroll view fill the space this layout receives.
        addView(new PageScrollView(context, header, body), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // render runs once here, and the view keeps no reference to the row afterwards.
        render(row);
    }

    /**
     * Replaces any earlier listener; passing null silences every callback.
     */
    public void setListener(@Nullable Listener listener) { this.listener = listener; }

    @Override
    public void setSystemInsets(int top, int bottom) {
        header.setTopInset(top);
        // Rebuilds the constructor's padding with the bottom inset added, with a negative inset
        // counted as 0.
        body.setPadding(dp(GUTTER_DP), dp(14f), dp(GUTTER_DP), dp(40f) + Math.max(0, bottom));
    }

    private void render(@NonNull LeaderboardSnapshot.Row row) {
        // Clearing first means a repeated render replaces the content instead of stacking a second
        // copy.
        body.removeAllViews();
        UiKit.IconView back = new UiKit.IconView(getContext(), UiKit.Icon.BACK);
        back.setIconColor(UiKit.INK_SECONDARY);
        back.setGlyphSizeDp(18f);
        back.setClickable(true);
        back.setFocusable(true);
        back.setContentDescription(getContext().getString(R.string.back));
        back.setBackground(UiKit.circleRipple(getContext(), UiKit.HEADER_CONTROL,
                UiKit.withAlpha(UiKit.INK, .10f), UiKit.HAIRLINE_STRONG, 1f));
        back.setOnClickListener(view -> dispatchBack());
        UiKit.applyPressScale(back);
        body.addView(back, new LayoutParams(dp(48f), dp(48f)));

        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(20f), dp(24f), dp(20f), dp(22f));
        card.setBackground(UiKit.outlined(getContext(), UiKit.SURFACE,
                UiKit.withAlpha(UiKit.ACCENT_BRIGHT, .30f), 1f, 28f));
        LayoutParams cardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(16f);
        body.addView(card, cardParams);

        SellerAvatarView avatar = new SellerAvatarView(getContext());
        avatar.setStrokeColor(UiKit.ACCENT_BRIGHT);
        avatar.setStrokeWidthDp(2f);
        avatar.bind(row.getDisplayName(), row.getAvatarUrl());
        card.addView(avatar, new LayoutParams(dp(96f), dp(96f)));

        TextView name = UiKit.text(getContext(), row.getDisplayName(), 25, UiKit.INK, UiKit.display());
        name.setGravity(Gravity.CENTER);
        // Long names wrap to at most two lines and end in an ellipsis.
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(14f);
        card.addView(name, nameParams);

        TextView role = UiKit.text(getContext(), getContext().getString(R.string.seller_official_role), 12,
                UiKit.ACCENT_BRIGHT, UiKit.medium(getContext()));
        role.setGravity(Gravity.CENTER);
        role.setPadding(dp(12f), dp(7f), dp(12f), dp(7f));
        role.setBackground(UiKit.rounded(getContext(), UiKit.ACCENT_MUTED, 14f));
        LayoutParams roleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        roleParams.topMargin = dp(10f);
        card.addView(role, roleParams);

        LinearLayout stats = new LinearLayout(getContext());
        stats.setOrientation(HORIZONTAL);
        // Baseline alignment is turned off so the two stat boxes line up by their tops rather than
        // by their first text baselines.
        stats.setBaselineAligned(false);
        LayoutParams statsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statsParams.topMargin = dp(18f);
        card.addView(stats, statsParams);
        // The first stat gets no left margin and the second gets 10dp, so the gap falls only
        // between them; addStat gives both equal width through weight 1.
        addStat(stats, amountText(row), getContext().getString(R.string.seller_amount_sold), 0f);
        addStat(stats, Integer.toString(row.getKeysSold()), getContext().getString(R.string.seller_keys_sold), 10f);

        addSectionLabel(R.string.leaderboard_territories, 26f);
        ChipFlowLayout territories = new ChipFlowLayout(getContext(), 8f, 8f);
        // The global chip appears when the row is global or lists no countries, so the territory
        // area is never empty; a global row that also has countries shows the global chip followed
        // by each country.
        if (row.isGlobal() || row.getCountries().isEmpty()) {
            territories.addView(createTerritoryChip("\uD83C\uDF10 " + getContext().getString(R.string.leaderboard_global)));
        }
        for (LeaderboardSnapshot.Country country : row.getCountries()) {
            territories.addView(createTerritoryChip(countryLabel(country)));
        }
        // The chip flow goes straight into the body, directly below the section label added above
        // it.
        body.addView(territories, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addSectionLabel(R.string.leaderboard_contact_channels, 26f);
        // hasContact records whether a contact row was already added; it spaces the WhatsApp row
        // 10dp below a Telegram row and triggers the empty message when neither URL is present.
        boolean hasContact = false;
        // isEmpty is called directly on the URLs, so both getters must return non-null strings; an
        // empty string means the channel is absent.
        if (!row.getTelegramUrl().isEmpty()) {
            addContact(R.string.telegram, contactLabel(row.getTelegramUrl(), true), UiKit.Icon.TELEGRAM,
                    0xFF4EA4DD, row.getTelegramUrl(), 0f);
            hasContact = true;
        }
        if (!row.getWhatsappUrl().isEmpty()) {
            addContact(R.string.whatsapp, contactLabel(row.getWhatsappUrl(), false), UiKit.Icon.SUPPORT,
                    0xFF4CAF77, row.getWhatsappUrl(), hasContact ? 10f : 0f);
            hasContact = true;
        }
        if (!hasContact) {
            TextView empty = UiKit.text(getContext(), getContext().getString(R.string.leaderboard_no_contacts), 14,
                    UiKit.INK_SECONDARY, UiKit.regular(getContext()));
            body.addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Adds one equal-width box to the stats row, with the value above a small caption; leftDp sets
     * the gap from the previous box.
     */
    private void addStat(@NonNull LinearLayout stats, @NonNull String value, @NonNull String label, float leftDp) {
        LinearLayout stat = new LinearLayout(getContext());
        stat.setOrientation(VERTICAL);
        stat.setGravity(Gravity.CENTER_HORIZONTAL);
        stat.setPadding(dp(10f), dp(12f), dp(10f), dp(12f));
        stat.setBackground(UiKit.outlined(getContext(), UiKit.RAISED, UiKit.HAIRLINE, 1f, 18f));
        stat.addView(UiKit.text(getContext(), value, 17, UiKit.INK, UiKit.medium(getContext())));
        TextView caption = UiKit.text(getContext(), label, 11, UiKit.INK_MUTED, UiKit.regular(getContext()));
        LayoutParams captionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        captionParams.topMargin = dp(4f);
        stat.addView(caption, captionParams);
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(leftDp);
        stats.addView(stat, params);
    }

    /**
     * Adds a small spaced-out heading to the body, with topDp above it and a fixed 12dp below it
     * before the section's content.
     */
    private void addSectionLabel(@StringRes int label, float topDp) {
        TextView section = UiKit.text(getContext(), getContext().getString(label), 10, UiKit.INK_MUTED,
                UiKit.medium(getContext()));
        section.setLetterSpacing(.16f);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        params.bottomMargin = dp(12f);
        body.addView(section, params);
    }

    private TextView createTerritoryChip(@NonNull String label) {
        TextView chip = UiKit.text(getContext(), label, 12, UiKit.INK_SECONDARY, UiKit.medium(getContext()));
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(12f), dp(8f), dp(12f), dp(8f));
        chip.setBackground(UiKit.outlined(getContext(), UiKit.SURFACE, UiKit.HAIRLINE_STRONG, 1f, 16f));
        return chip;
    }

    /**
     * The whole row is one click target that passes url unchanged to dispatchContact. Its content
     * description combines the channel label and the shown value, and the icon is hidden from
     * accessibility so it is not announced separately.
     */
    private void addContact(@StringRes int label, @NonNull String value, @NonNull UiKit.Icon icon,
                            int accent, @NonNull String url, float topDp) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14f), dp(10f), dp(12f), dp(10f));
        row.setMinimumHeight(dp(70f));
        row.setClickable(true);
        row.setFocusable(true);
        row.setBackground(UiKit.roundedRipple(getContext(), UiKit.SURFACE,
                UiKit.withAlpha(accent, .14f), UiKit.withAlpha(accent, .34f), 1f, 20f));
        row.setOnClickListener(view -> dispatchContact(url));
        row.setContentDescription(getContext().getString(R.string.seller_open_contact,
                getContext().getString(label), value));
        UiKit.applyPressScale(row);

        UiKit.IconView iconView = new UiKit.IconView(getContext(), icon);
        iconView.setIconColor(accent);
        iconView.setGlyphSizeDp(21f);
        iconView.setBackground(UiKit.oval(UiKit.withAlpha(accent, .14f)));
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(iconView, new LayoutParams(dp(46f), dp(46f)));

        LinearLayout text = new LinearLayout(getContext());
        text.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the text column take the space between the icon and the
        // open label, so a long value ellipsizes instead of pushing the label off the row.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(12f);
        row.addView(text, textParams);
        text.addView(UiKit.text(getContext(), getContext().getString(label), 15, UiKit.INK,
                UiKit.medium(getContext())),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView valueView = UiKit.text(getContext(), value, 11, UiKit.INK_MUTED, UiKit.regular(getContext()));
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams valueParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = dp(3f);
        text.addView(valueView, valueParams);

        TextView openLabel = UiKit.text(getContext(), getContext().getString(R.string.seller_open), 10, accent,
                UiKit.medium(getContext()));
        openLabel.setLetterSpacing(.12f);
        row.addView(openLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        body.addView(row, params);
    }

    @NonNull
    private String contactLabel(@NonNull String rawUrl, boolean telegram) {
        String path = Uri.parse(rawUrl).getPath();
        String handle = path == null ? "" : path.replace("/", "").trim();
        if (handle.isEmpty()) {
            return telegram ? getContext().getString(R.string.telegram) : getContext().getString(R.string.whatsapp);
        }
        return telegram ? "@" + handle : "+" + handle;
    }

    @NonNull
    private String amountText(@NonNull LeaderboardSnapshot.Row row) {
        // Formats in US currency whatever the device locale, after turning cents into dollars:
        // 123456 cents becomes 1234.56 and prints as $1,234.56.
        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
        return formatter.format(row.getGrossSalesCents() / 100.0);
    }

    @NonNull
    private String countryLabel(@NonNull LeaderboardSnapshot.Country country) {
        // A null name or code counts as empty; the code is trimmed and uppercased, so " de " and
        // "DE" give the same flag.
        String name = country.getName() == null ? "" : country.getName().trim();
        String code = country.getCode() == null ? "" : country.getCode().trim().toUpperCase(Locale.ROOT);
        // Anything other than exactly two ASCII letters, including an empty code, returns only the
        // name, which may itself be empty.
        if (!code.matches("^[A-Z]{2}$")) {
            return name;
        }
        // The two regional indicators together form the flag, followed by a space and the name.
        return regionalIndicator(code.charAt(0)) + regionalIndicator(code.charAt(1)) + " " + name;
    }

    // Maps an uppercase letter to its Unicode regional indicator symbol; two of them form a flag emoji.
    @NonNull
    private String regionalIndicator(char letter) {
        // For 'C' this is 0x1F1E6 + 2 = 0x1F1E8; the value lies above U+FFFF, so Character.toChars
        // returns a surrogate pair and the resulting string has length 2.
        int codePoint = REGIONAL_INDICATOR_A + letter - 'A';
        return new String(Character.toChars(codePoint));
    }

    /**
     * Each callback is dropped when no listener is set.
     */
    private void dispatchBack() { if (listener != null) listener.onBack(); }
    private void dispatchSupport() { if (listener != null) listener.onSupport(); }
    private void dispatchInfo() { if (listener != null) listener.onInfo(); }
    private void dispatchContact(@NonNull String url) { if (listener != null) listener.onContact(url); }
    private int dp(float value) { return UiKit.dp(getContext(), value); }
}
