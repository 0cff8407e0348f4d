/*
 * Shows the state of Google services setup as a card with a status glyph, a title, a one-line
 * detail text, a single action control and a thin progress bar. render(Snapshot) stores the state
 * and derives from it the detail text, the action's label, color and enabled state, and whether
 * the progress bar shows. The one action view serves two purposes: a click goes to the remove
 * listener in READY or REMOVE_ERROR and to the setup listener otherwise. The last rendered state
 * therefore decides which callback runs.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.gms.GmsSetupController;

final class GmsSetupCard extends LinearLayout {
    private static final float CARD_RADIUS_DP = 24f;
    private static final float CARD_PADDING_DP = 16f;
    private static final float ICON_SIZE_DP = 40f;
    private static final float COPY_GAP_DP = 12f;
    private static final float ACTION_WIDTH_DP = 84f;
    private static final float ACTION_HEIGHT_DP = 48f;
    private static final float PROGRESS_TOP_DP = 12f;
    private static final float PROGRESS_HEIGHT_DP = 3f;

    private final ServiceGlyphView icon;
    private final TextView detail;
    private final TextView action;
    private final SetupProgressView progress;
    private View.OnClickListener setupListener;
    private View.OnClickListener removeListener;
    /**
     * Starts as CHECKING until the first render. dispatchAction reads it to choose a listener.
     */
    private GmsSetupController.State state = GmsSetupController.State.CHECKING;

    GmsSetupCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(CARD_PADDING_DP), dp(CARD_PADDING_DP),
                dp(CARD_PADDING_DP), dp(CARD_PADDING_DP));
        setBackground(UiKit.outlined(context, UiKit.SURFACE,
                UiKit.HAIRLINE_STRONG, 1f, CARD_RADIUS_DP));

        LinearLayout summary = new LinearLayout(context);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        addView(summary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        icon = new ServiceGlyphView(context);
        summary.addView(icon, new LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP)));

        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(VERTICAL);
        copy.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams copyParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        copyParams.leftMargin = dp(COPY_GAP_DP);
        summary.addView(copy, copyParams);

        TextView title = UiKit.text(context, context.getString(R.string.google_services),
                17f, UiKit.INK, UiKit.medium(context));
        title.setSingleLine(true);
        copy.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        detail = UiKit.text(context, "", 10f, UiKit.INK_SECONDARY, UiKit.regular(context));
        detail.setSingleLine(true);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams detailParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(2f);
        copy.addView(detail, detailParams);

        action = UiKit.text(context, "", 13f, UiKit.ACCENT_BRIGHT, UiKit.medium(context));
        action.setGravity(Gravity.CENTER);
        action.setOnClickListener(this::dispatchAction);
        summary.addView(action, new LayoutParams(dp(ACTION_WIDTH_DP), dp(ACTION_HEIGHT_DP)));
        UiKit.applyPressScale(action);

        progress = new SetupProgressView(context);
        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(PROGRESS_HEIGHT_DP));
        progressParams.topMargin = dp(PROGRESS_TOP_DP);
        addView(progress, progressParams);
    }

    void setOnSetupClickListener(View.OnClickListener listener) {
        setupListener = listener;
    }

    void setOnRemoveClickListener(View.OnClickListener listener) {
        removeListener = listener;
    }

    void render(GmsSetupController.Snapshot value) {
        // A null snapshot is replaced by the controller's initial snapshot, so the steps below
        // never see null.
        GmsSetupController.Snapshot snapshot = value == null
                ? GmsSetupController.Snapshot.initial()
                : value;
        state = snapshot.getState();
        // READY and REQUIRED show fixed installed and not-installed strings. Every other state
        // shows the controller's own message.
        detail.setText(state == GmsSetupController.State.READY
                ? getContext().getString(R.string.installed)
                : (state == GmsSetupController.State.REQUIRED
                ? getContext().getString(R.string.not_installed)
                : snapshot.getMessage()));
        icon.setState(state);
        progress.setState(state, snapshot.getProgress());
        // The bar is shown only while DOWNLOADING. GONE also removes its 3 dp height and 12 dp top
        // margin from the card's layout.
        progress.setVisibility(state == GmsSetupController.State.DOWNLOADING
                ? VISIBLE : GONE);

        if (state == GmsSetupController.State.READY) {
            setAction(getContext().getString(R.string.remove), true, UiKit.ACCENT_BRIGHT);
        } else if (state == GmsSetupController.State.REQUIRED) {
            // In REQUIRED, a progress value of exactly 100 picks the install label, and any other
            // value picks set up.
            setAction(getContext().getString(snapshot.getProgress() == 100
                    ? R.string.install
                    : R.string.set_up), true, UiKit.ACCENT_BRIGHT);
        } else if (state == GmsSetupController.State.ERROR
                || state == GmsSetupController.State.REMOVE_ERROR) {
            // Both error states get an enabled retry action in the danger color. REMOVE_ERROR
            // still routes the click to the remove listener.
            setAction(getContext().getString(R.string.retry), true, UiKit.DANGER);
        } else if (state == GmsSetupController.State.DOWNLOADING) {
            // The label is built from the progress value, so 42 becomes "42%", and it stays
            // disabled while downloading.
            setAction(snapshot.getProgress() + "%", false, UiKit.INK_MUTED);
        } else {
            // CHECKING and any other unlisted state show a disabled working label.
            setAction(getContext().getString(R.string.working), false, UiKit.INK_MUTED);
        }
    }

    private void dispatchAction(View view) {
        // READY and REMOVE_ERROR route to removal. Every other state, including the initial
        // CHECKING, routes to setup.
        View.OnClickListener listener = state == GmsSetupController.State.READY
                || state == GmsSetupController.State.REMOVE_ERROR
                ? removeListener
                : setupListener;
        if (listener != null) {
            listener.onClick(view);
        }
    }

    /**
     * A disabled action gets no background, cannot be clicked or focused, and is shown at 82%
     * opacity. An enabled one gets a rounded ripple with a muted accent fill and stroke.
     */
    private void setAction(CharSequence text, boolean enabled, int color) {
        action.setText(text);
        action.setEnabled(enabled);
        action.setClickable(enabled);
        action.setFocusable(enabled);
        action.setTextColor(color);
        action.setAlpha(enabled ? 1f : 0.82f);
        int defaultFill = UiKit.ACCENT_MUTED;
        int defaultStroke = UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.32f);
        int pressedColor = UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.12f);
        action.setBackground(enabled ? UiKit.roundedRipple(getContext(), defaultFill,
                pressedColor, defaultStroke, 1f, 24f) : null);
    }

    /**
     * Converts a dp value to pixels for this view's context through UiKit.
     */
    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }
}
