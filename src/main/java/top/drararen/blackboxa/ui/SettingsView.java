package top.drararen.blackboxa.ui;

import android.content.Context;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.config.AppConfig;
import top.drararen.blackboxa.gms.GmsSetupController;
import top.drararen.blackboxa.logs.LogDumpManager;
import top.drararen.blackboxa.update.UpdateSnapshot;

public final class SettingsView extends LinearLayout implements SystemInsetAware {
    /**
     * Null until setListener is called; every dispatch method checks for null before forwarding.
     */
    private Listener listener;
    private final HeaderView header;
    private final LinearLayout body;
    private final LedgerRowView updateRow;
    private final LedgerRowView dumpLogsRow;
    /**
     * Only reflects log state pushed through renderLogs; clicking the row asks the listener to
     * toggle and does not change the switch itself.
     */
    private final SettingsToggleView dumpLogsToggle;
    private final LedgerRowView clearLogsRow;
    private final GmsSetupCard gmsCard;

    public SettingsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(UiKit.CANVAS);

        header = new HeaderView(context);
        header.setTitle(context.getString(R.string.settings_title));
        header.setOnSupportClickListener(this::onSupportClicked);
        header.setOnInfoClickListener(this::onInfoClicked);
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(GUTTER_DP), dp(CONTENT_TOP_DP), dp(GUTTER_DP), dp(CONTENT_BOTTOM_DP));
        // Height 0 with weight 1 lets the scroll page take all the height this vertical layout
        // has, with the header and body both handed to it.
        addView(new PageScrollView(context, header, body), new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));

        gmsCard = new GmsSetupCard(context);
        gmsCard.setOnSetupClickListener(this::onSetupGmsClicked);
        gmsCard.setOnRemoveClickListener(this::onRemoveGmsClicked);
        // The GMS card is added first, with no top margin, so it sits directly under the body's
        // top padding.
        body.addView(gmsCard, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView updates = createSectionLabel(R.string.updates);
        LayoutParams updatesLabelParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each section label keeps a 28dp gap from what comes before it, while its card sits 12dp
        // below the label.
        updatesLabelParams.topMargin = dp(SECTION_GAP_DP);
        body.addView(updates, updatesLabelParams);

        LinearLayout updatesCard = createCard();
        LayoutParams updatesCardParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        updatesCardParams.topMargin = dp(CARD_GAP_DP);
        body.addView(updatesCard, updatesCardParams);
        updateRow = addRow(updatesCard, R.string.app_updates, UiKit.Icon.VERSION);
        updateRow.setOnClickListener(this::onCheckUpdateClicked);

        TextView details = createSectionLabel(R.string.app_details);
        LayoutParams detailsLabelParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsLabelParams.topMargin = dp(SECTION_GAP_DP);
        body.addView(details, detailsLabelParams);

        LinearLayout detailsCard = createCard();
        LayoutParams detailsCardParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsCardParams.topMargin = dp(CARD_GAP_DP);
        body.addView(detailsCard, detailsCardParams);
        // The details rows get their values once, here, and never again; the empty second value
        // leaves that slot blank.
        addRow(detailsCard, R.string.version, UiKit.Icon.VERSION)
                .setValues(AppConfig.versionName(context), UiKit.INK_MUTED,
                        "", UiKit.INK_MUTED);
        addRow(detailsCard, R.string.architecture, UiKit.Icon.ARCHITECTURE)
                .setValues(AppConfig.RUNTIME_NAME, UiKit.INK_MUTED,
                        "", UiKit.INK_MUTED);
        LedgerRowView legalRow = addRow(detailsCard, R.string.legal, UiKit.Icon.INFO);
        // Shares onInfoClicked with the header's info button, so both reach listener.onInfo.
        makeOpenable(legalRow, this::onInfoClicked);

        TextView logs = createSectionLabel(R.string.logs);
        LayoutParams logsLabelParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logsLabelParams.topMargin = dp(SECTION_GAP_DP);
        body.addView(logs, logsLabelParams);

        LinearLayout logsCard = createCard();
        LayoutParams logsCardParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logsCardParams.topMargin = dp(CARD_GAP_DP);
        body.addView(logsCard, logsCardParams);

        dumpLogsRow = addRow(logsCard, R.string.dump_logs, UiKit.Icon.LOGS);
        dumpLogsToggle = new SettingsToggleView(context);
        // The switch is fitted as a 44dp by 24dp accessory, the size its drawing code assumes when
        // it places the knob.
        dumpLogsRow.setAccessory(dumpLogsToggle, dp(TOGGLE_WIDTH_DP), dp(TOGGLE_HEIGHT_DP));
        dumpLogsRow.setOnClickListener(this::onToggleLogsClicked);

        LedgerRowView shareRow = addRow(logsCard, R.string.share_logs, UiKit.Icon.SHARE);
        makeOpenable(shareRow, this::onShareLogsClicked);

        clearLogsRow = addRow(logsCard, R.string.clear_logs, UiKit.Icon.CLEAR);
        clearLogsRow.setOnClickListener(this::onClearLogsClicked);

        View spacer = new View(context);
        body.addView(spacer, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));

        TextView copyright = UiKit.text(context, context.getString(R.string.copyright_notice),
                11f, UiKit.INK_MUTED, UiKit.regular(context));
        copyright.setGravity(Gravity.CENTER);
        LayoutParams copyrightParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        copyrightParams.topMargin = dp(GUTTER_DP);
        body.addView(copyright, copyrightParams);

        // These three calls must come after all the rows exist, because each render method writes
        // into the row fields.
        render(GmsSetupController.Snapshot.initial());
        renderLogs(null);
        renderUpdate(UpdateSnapshot.idle());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void render(GmsSetupController.Snapshot snapshot) {
        gmsCard.render(snapshot);
    }

    /**
     * A null snapshot counts as disabled, not running and zero bytes. The label is "off" when
     * disabled, "on" when enabled and running, and the error string when enabled but not running;
     * the switch is checked only in the second case.
     */
    public void renderLogs(LogDumpManager.Snapshot snapshot) {
        boolean enabled = snapshot != null && snapshot.isEnabled();
        boolean running = snapshot != null && snapshot.isRunning();
        int stateTextRes = !enabled
                ? R.string.off
                : running ? R.string.on : R.string.game_status_error;
        long sizeBytes = snapshot == null ? 0L : snapshot.getSizeBytes();
        // Animation is requested, but on the constructor's null call progress is already 0 and the
        // target is 0, so setChecked just redraws.
        dumpLogsToggle.setChecked(enabled && running, true);
        dumpLogsRow.setContentDescription(
                getContext().getString(R.string.dump_logs_state, getContext().getString(stateTextRes)));
        // The clear row shows the current log size, formatted with the platform's short file-size
        // formatter; a null snapshot shows the formatted value of 0 bytes.
        clearLogsRow.setValues(
                Formatter.formatShortFileSize(getContext(), sizeBytes),
                UiKit.INK_MUTED,
                "",
                UiKit.INK_MUTED);
    }

    public void renderUpdate(UpdateSnapshot snapshot) {
        // Null is treated like the idle snapshot, so callers may clear the row by passing null.
        if (snapshot == null) snapshot = UpdateSnapshot.idle();
        String status;
        int statusColor;
        if (snapshot.getState() == UpdateSnapshot.State.CHECKING) {
            status = getContext().getString(R.string.update_checking);
            statusColor = UiKit.INK_MUTED;
        } else if (snapshot.getState() == UpdateSnapshot.State.DOWNLOADING) {
            status = getContext().getString(R.string.update_downloading, snapshot.getProgress());
            statusColor = UiKit.ACCENT_BRIGHT;
        } else if (snapshot.getState() == UpdateSnapshot.State.INSTALLING) {
            status = getContext().getString(R.string.update_installing);
            statusColor = UiKit.ACCENT_BRIGHT;
        } else if (snapshot.getState() == UpdateSnapshot.State.AVAILABLE
                || snapshot.getState() == UpdateSnapshot.State.NEEDS_UNKNOWN_SOURCE
                || snapshot.getState() == UpdateSnapshot.State.PENDING_USER_ACTION) {
            // The three "waiting" states share one label, which reads "required" only when a
            // release is present and marks itself required; without a release it reads
            // "available".
            status = snapshot.getRelease() != null && snapshot.getRelease().isRequired()
                    ? getContext().getString(R.string.update_required)
                    : getContext().getString(R.string.update_available);
            statusColor = UiKit.ACCENT_BRIGHT;
        } else if (snapshot.getState() == UpdateSnapshot.State.ERROR
                || snapshot.getState() == UpdateSnapshot.State.CHECK_ERROR) {
            status = getContext().getString(R.string.update_error);
            statusColor = UiKit.DANGER;
        } else {
            status = getContext().getString(R.string.update_up_to_date);
            statusColor = UiKit.INK_MUTED;
        }
        // A release with version name 1.4 shows as "v1.4"; with no release the value slot is left
        // empty.
        String value = snapshot.getRelease() == null
                ? "" : "v" + snapshot.getRelease().getVersionName();
        updateRow.setValues(value, UiKit.INK_MUTED, status, statusColor);
        // The description joins the row title and status, so the state reaches screen readers even
        // though the row draws it as a separate value.
        updateRow.setContentDescription(getContext().getString(R.string.app_updates) + ", " + status);
    }

    @Override
    public void setSystemInsets(int top, int bottom) {
        header.setTopInset(top);
        // A negative bottom inset is treated as 0. With a 48-pixel inset the bottom padding
        // becomes the pixels for 88dp plus 48, while the gutters and top padding are set again
        // unchanged.
        int safeBottom = Math.max(0, bottom);
        body.setPadding(dp(GUTTER_DP), dp(CONTENT_TOP_DP), dp(GUTTER_DP),
                dp(CONTENT_BOTTOM_DP) + safeBottom);
    }

    private TextView createSectionLabel(int textRes) {
        TextView label = UiKit.text(getContext(), getContext().getString(textRes), 11f,
                UiKit.INK_MUTED, UiKit.medium(getContext()));
        label.setLetterSpacing(0.14f);
        return label;
    }

    /**
     * Every card is a vertical stack of rows on an outlined background; clipping to the outline
     * keeps row drawing inside the background's shape.
     */
    private LinearLayout createCard() {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setBackground(UiKit.outlined(getContext(), UiKit.SURFACE, UiKit.HAIRLINE,
                1f, 24f));
        card.setClipToOutline(true);
        return card;
    }

    /**
     * Rows are always full width and a fixed 56dp high with a 16dp side inset; the row is returned
     * so the caller can add values, an accessory or a click listener.
     */
    private LedgerRowView addRow(LinearLayout parent, int textRes, UiKit.Icon icon) {
        LedgerRowView row = new LedgerRowView(getContext(),
                getContext().getString(textRes), icon);
        row.setHorizontalInset(ROW_INSET_DP);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ROW_HEIGHT_DP));
        parent.addView(row, params);
        return row;
    }

    /**
     * The chevron is hidden from accessibility because the row itself takes the click and carries
     * the spoken label.
     */
    private void makeOpenable(LedgerRowView row, OnClickListener listener) {
        UiKit.IconView chevron = new UiKit.IconView(getContext(), UiKit.Icon.CHEVRON);
        chevron.setIconColor(UiKit.INK_MUTED);
        chevron.setGlyphSizeDp(16f);
        chevron.setStrokeWidthDp(1.6f);
        chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.setAccessory(chevron, dp(CHEVRON_SIZE_DP), dp(CHEVRON_SIZE_DP));
        row.setOnClickListener(listener);
    }

    private void onSupportClicked(View view) {
        dispatchSupport();
    }

    private void onInfoClicked(View view) {
        dispatchInfo();
    }

    private void onSetupGmsClicked(View view) {
        dispatchSetupGms();
    }

    private void onRemoveGmsClicked(View view) {
        dispatchRemoveGms();
    }

    private void onWebsiteClicked(View view) {
        dispatchWebsite();
    }

    private void onTelegramClicked(View view) {
        dispatchTelegram();
    }

    private void onToggleLogsClicked(View view) {
        dispatchToggleLogs();
    }

    private void onShareLogsClicked(View view) {
        dispatchShareLogs();
    }

    private void onClearLogsClicked(View view) {
        dispatchClearLogs();
    }

    private void onCheckUpdateClicked(View view) {
        dispatchCheckUpdate();
    }

    /**
     * Every dispatch method follows the same pattern: forward one callback when a listener is set,
     * otherwise do nothing.
     */
    private void dispatchSupport() {
        if (listener != null) listener.onSupport();
    }

    private void dispatchInfo() {
        if (listener != null) listener.onInfo();
    }

    private void dispatchSetupGms() {
        if (listener != null) listener.onSetupGms();
    }

    private void dispatchRemoveGms() {
        if (listener != null) listener.onRemoveGms();
    }

    private void dispatchWebsite() {
        if (listener != null) listener.onWebsite();
    }

    private void dispatchTelegram() {
        if (listener != null) listener.onTelegram();
    }

    private void dispatchToggleLogs() {
        if (listener != null) listener.onToggleLogs();
    }

    private void dispatchShareLogs() {
        if (listener != null) listener.onShareLogs();
    }

    private void dispatchClearLogs() {
        if (listener != null) listener.onClearLogs();
    }

    private void dispatchCheckUpdate() {
        if (listener != null) listener.onCheckUpdate();
    }

    /**
     * Converts a dp value to whole pixels through UiKit for this view's context.
     */
    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }

    /**
     * One callback for each action the screen can trigger; the screen never acts on a click
     * itself.
     */
    public interface Listener {
        void onSupport();

        void onInfo();

        void onSetupGms();

        void onRemoveGms();

        void onToggleLogs();

        void onShareLogs();

        void onClearLogs();

        void onCheckUpdate();

        void onWebsite();

        void onTelegram();
    }

    /**
     * All sizes are in dp and pass through dp() before use.
     */
    private static final float ROW_HEIGHT_DP = 56f;
    private static final float ROW_INSET_DP = 16f;
    private static final float GUTTER_DP = 24f;
    private static final float CONTENT_TOP_DP = 16f;
    private static final float CONTENT_BOTTOM_DP = 88f;
    private static final float SECTION_GAP_DP = 28f;
    private static final float CARD_GAP_DP = 12f;
    private static final float CHEVRON_SIZE_DP = 24f;
    private static final float TOGGLE_WIDTH_DP = 44f;
    private static final float TOGGLE_HEIGHT_DP = 24f;
}
