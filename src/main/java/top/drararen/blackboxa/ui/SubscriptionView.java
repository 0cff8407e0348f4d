/*
 * Builds the subscription screen: a scrolling page with a header, a premium pass card, a details
 * card of four ledger rows, and an account button at the end. render(profile) is the data entry
 * point. It decides whether access is active, fills the rows or shows skeleton placeholders, and
 * switches the button between sign-out and login. Header and button taps go to a Listener, and
 * setBusy disables the account button while an action is pending.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.access.AccessStore;

public final class SubscriptionView extends LinearLayout implements SystemInsetAware {
    private static final float GUTTER_DP = 24f;
    private static final float BODY_TOP_DP = 16f;
    private static final float BODY_BOTTOM_DP = 96f;
    private static final float HERO_HEIGHT_DP = 216f;
    private static final float SECTION_TOP_DP = 28f;
    private static final float CARD_TOP_DP = 12f;
    private static final float ACTION_TOP_DP = 12f;
    private static final float ACTION_HEIGHT_DP = 50f;
    private static final float DATE_SKELETON_WIDTH_DP = 82f;
    private static final float KEY_SKELETON_WIDTH_DP = 96f;
    private static final float SELLER_SKELETON_WIDTH_DP = 72f;
    private static final String EMPTY_VALUE = "—";

    /**
     * Any listener may be absent, because each dispatch method checks for null before calling it.
     */
    public interface Listener {
        void onSupport();

        void onInfo();

        void onLogin();

        void onSignOut();
    }

    private final HeaderView header;
    private final LinearLayout body;
    private final PremiumPassView passView;
    private final TextView detailsLabel;
    private final LinearLayout detailsCard;
    private final LedgerRowView activationRow;
    private final LedgerRowView expiryRow;
    private final LedgerRowView keyRow;
    private final LedgerRowView sellerRow;
    private final TextView accountButton;
    private Listener listener;
    /**
     * Cached by render so a button tap can choose sign-out or login without the profile.
     */
    private boolean activeAccess;
    private boolean busy;

    public SubscriptionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(UiKit.CANVAS);

        header = new HeaderView(context);
        header.setTitle(context.getString(R.string.subscription_title));
        header.setOnSupportClickListener(view -> dispatchSupport());
        header.setOnInfoClickListener(view -> dispatchInfo());

        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        // Matches what setSystemInsets builds for a zero bottom inset, so change both together.
        body.setPadding(dp(GUTTER_DP), dp(BODY_TOP_DP), dp(GUTTER_DP), dp(BODY_BOTTOM_DP));
        // Zero height with weight 1 lets the scroll area take the remaining height of this
        // vertical layout.
        addView(new PageScrollView(context, header, body), new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        passView = new PremiumPassView(context);
        body.addView(passView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(HERO_HEIGHT_DP)
        ));

        detailsLabel = createSectionLabel(R.string.subscription_details);
        LayoutParams labelParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.topMargin = dp(SECTION_TOP_DP);
        body.addView(detailsLabel, labelParams);

        detailsCard = createCard();
        LayoutParams cardParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.topMargin = dp(CARD_TOP_DP);
        body.addView(detailsCard, cardParams);

        activationRow = addRow(detailsCard, R.string.subscription_activated);
        expiryRow = addRow(detailsCard, R.string.expiry);
        keyRow = addRow(detailsCard, R.string.key_id);
        sellerRow = addRow(detailsCard, R.string.seller);

        // The weighted spacer absorbs any extra height body is given, which places the account
        // button after it.
        View spacer = new View(context);
        body.addView(spacer, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        accountButton = UiKit.text(context, "", 14f, UiKit.INK, UiKit.medium(context));
        accountButton.setGravity(Gravity.CENTER);
        accountButton.setClickable(true);
        accountButton.setFocusable(true);
        accountButton.setOnClickListener(view -> dispatchAccountAction());
        UiKit.applyPressScale(accountButton);
        LayoutParams actionParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(ACTION_HEIGHT_DP)
        );
        actionParams.topMargin = dp(ACTION_TOP_DP);
        body.addView(accountButton, actionParams);

        // Starts in the no-profile state: skeleton rows and a login button.
        render(null);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null profile and an inactive one are handled alike, with skeleton rows and a login button.
     * The pass view gets the profile as given, null included. Both branches finish by restyling
     * the button and reapplying busy, so a render during a busy period does not re-enable the
     * button.
     */
    public void render(AccessStore.Profile profile) {
        activeAccess = profile != null && profile.isActive();
        passView.render(profile);

        if (activeAccess) {
            activationRow.setValues(formatDate(profile.getActivatedAt()), UiKit.INK_MUTED, "", UiKit.INK_MUTED);
            expiryRow.setValues(formatDate(profile.getExpiresAt()), UiKit.INK_MUTED, "", UiKit.INK_MUTED);
            keyRow.setValues(profile.getMaskedKey(), UiKit.INK_MUTED, "", UiKit.INK_MUTED);
            sellerRow.setValues(ScreenValues.valueOrDash(profile.getSellerName()), UiKit.INK_MUTED, "",
                    UiKit.INK_MUTED);
        } else {
            activationRow.showSkeleton(DATE_SKELETON_WIDTH_DP);
            expiryRow.showSkeleton(DATE_SKELETON_WIDTH_DP);
            keyRow.showSkeleton(KEY_SKELETON_WIDTH_DP);
            sellerRow.showSkeleton(SELLER_SKELETON_WIDTH_DP);
        }

        renderAccountAction();
        updateEnabledState();
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        updateEnabledState();
    }

    @Override
    public void setSystemInsets(int top, int bottom) {
        header.setTopInset(top);
        body.setPadding(
                dp(GUTTER_DP),
                dp(BODY_TOP_DP),
                dp(GUTTER_DP),
                dp(BODY_BOTTOM_DP) + Math.max(0, bottom)
        );
    }

    private TextView createSectionLabel(int resId) {
        TextView label = UiKit.text(
                getContext(),
                getContext().getString(resId),
                11f,
                UiKit.INK_MUTED,
                UiKit.medium(getContext())
        );
        label.setLetterSpacing(0.14f);
        return label;
    }

    private LinearLayout createCard() {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(16f), 0, dp(16f), 0);
        card.setBackground(UiKit.outlined(
                getContext(),
                UiKit.SURFACE,
                UiKit.HAIRLINE,
                1f,
                24f
        ));
        return card;
    }

    private LedgerRowView addRow(LinearLayout card, int labelResId) {
        LedgerRowView row = new LedgerRowView(
                getContext(),
                getContext().getString(labelResId)
        );
        card.addView(row, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56f)
        ));
        return row;
    }

    /**
     * A non-positive timestamp means no date and yields the dash. Other values are read as epoch
     * milliseconds and formatted in the default locale's medium date style.
     */
    private String formatDate(long timestamp) {
        if (timestamp <= 0L) {
            return EMPTY_VALUE;
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timestamp));
    }

    /**
     * Only the account button is affected; the header's support and info actions still dispatch
     * while busy.
     */
    private void updateEnabledState() {
        accountButton.setEnabled(!busy);
        accountButton.setAlpha(busy ? 0.55f : 1f);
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

    /**
     * Checks busy here too, so a tap that arrives while busy never reaches the listener.
     */
    private void dispatchAccountAction() {
        if (busy || listener == null) {
            return;
        }
        if (activeAccess) {
            listener.onSignOut();
        } else {
            listener.onLogin();
        }
    }

    /**
     * With active access, the button shows sign-out in the danger colour on the canvas colour;
     * otherwise it shows login on an accent fill.
     */
    private void renderAccountAction() {
        accountButton.setText(activeAccess ? R.string.sign_out : R.string.login);
        accountButton.setTextColor(activeAccess ? UiKit.DANGER : UiKit.INK);
        accountButton.setBackground(activeAccess
                ? UiKit.roundedRipple(
                getContext(),
                UiKit.CANVAS,
                UiKit.withAlpha(UiKit.DANGER, 0.12f),
                UiKit.withAlpha(UiKit.DANGER, 0.48f),
                1f,
                16f
        )
                : UiKit.roundedRipple(
                getContext(),
                UiKit.ACCENT,
                UiKit.withAlpha(UiKit.INK, 0.16f),
                UiKit.ACCENT_BRIGHT,
                1f,
                16f
        ));
    }

    /**
     * Converts a dp value to whole pixels for this view's context.
     */
    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }
}
