/*
 * Builds a card for a single game with an icon, a title, a status line with a colored dot, an
 * overflow button and a full-width primary action button. The constructor creates every widget
 * once. render(Snapshot) then maps the snapshot's state onto the title, the status text, the dot
 * color, the action label and icon, the action's enabled state, the overflow button's availability
 * and a pulsing dot while loading or busy. Clicks reach the Listener only through enabled
 * controls. The overflow menu is a PopupWindow rebuilt from the latest snapshot each time it
 * opens. Detaching from the window dismisses the menu and stops the pulse.
 */
package top.drararen.blackboxa.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.game.CarromRuntime;

public final class GameCardView extends LinearLayout implements SystemInsetAware {
    private static final float CARD_RADIUS_DP = 24f;
    private static final float ICON_SIZE_DP = 68f;
    private static final float ICON_RADIUS_DP = 18f;
    private static final float ACTION_HEIGHT_DP = 48f;
    private static final float ACTION_RADIUS_DP = 16f;
    private static final float MENU_WIDTH_DP = 184f;
    /**
     * The dot's alpha runs from 0.35 to 1 in 620 ms and then back, so one full pulse lasts 1240
     * ms.
     */
    private static final long STATUS_PULSE_DURATION_MS = 620L;
    private static final float STATUS_PULSE_MIN_ALPHA = 0.35f;

    /**
     * onPrimaryAction fires only while the action button is enabled. The three menu callbacks fire
     * only from menu rows that were enabled when the menu was built.
     */
    public interface Listener {
        void onPrimaryAction();

        void onClearData();

        void onAppInfo();

        void onUninstall();
    }

    private final ImageView gameIcon;
    private final TextView gameTitle;
    private final TextView statusText;
    private final View statusDot;
    private final UiKit.IconView moreButton;
    private final LinearLayout actionButton;
    private final TextView actionLabel;
    private final UiKit.IconView actionIcon;
    /**
     * Holds the snapshot last passed to render; null means nothing has arrived yet and is treated
     * as LOADING. The menu code reads it, so the menu always reflects the latest render.
     */
    private CarromRuntime.Snapshot snapshot;
    private Listener listener;
    /**
     * Non-null only while the menu is showing. It is cleared both by dismissMenu and by the
     * popup's own dismiss listener.
     */
    private PopupWindow popupWindow;
    /**
     * Non-null only while the pulse runs. Repeated renders in a working state check it so that a
     * second animator is never started.
     */
    private ObjectAnimator statusAnimator;

    public GameCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(12f), dp(16f), dp(12f), dp(16f));
        setMinimumHeight(dp(176f));
        setBackground(UiKit.outlined(context, UiKit.SURFACE, UiKit.HAIRLINE, 1f, CARD_RADIUS_DP));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, dp(72f)));

        FrameLayout icon = new FrameLayout(context);
        icon.setBackground(UiKit.outlined(context, UiKit.RAISED, UiKit.HAIRLINE_STRONG, 1f, ICON_RADIUS_DP));
        // Clipping to a rounded outline keeps the center-cropped app icon inside the frame's
        // rounded corners. The outline reads the view's current size, so it follows layout
        // changes.
        icon.setClipToOutline(true);
        icon.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(ICON_RADIUS_DP));
            }
        });
        content.addView(icon, new LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP)));
        gameIcon = new ImageView(context);
        gameIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        gameIcon.setImageResource(R.drawable.ic_carrom);
        gameIcon.setContentDescription(context.getString(R.string.game_icon));
        // The 1 dp inset keeps the image inside the frame's 1 dp stroke, so the border stays
        // visible around the icon.
        int iconInset = dp(1f);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        iconParams.setMargins(iconInset, iconInset, iconInset, iconInset);
        icon.addView(gameIcon, iconParams);

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(VERTICAL);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the text column whatever space is left between the icon
        // and the more button. Long titles therefore ellipsize instead of pushing the button out.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        textParams.leftMargin = dp(12f);
        content.addView(textColumn, textParams);

        gameTitle = UiKit.text(context, context.getString(R.string.carrom_pool), 18f, UiKit.INK,
                UiKit.medium(context));
        gameTitle.setSingleLine(true);
        gameTitle.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(gameTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout statusLine = new LinearLayout(context);
        statusLine.setOrientation(HORIZONTAL);
        statusLine.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(7f);
        textColumn.addView(statusLine, statusParams);
        statusDot = new View(context);
        statusDot.setBackground(UiKit.oval(UiKit.INK_MUTED));
        statusLine.addView(statusDot, new LayoutParams(dp(7f), dp(7f)));
        statusText = UiKit.text(context, context.getString(R.string.game_checking), 13f, UiKit.INK_SECONDARY,
                UiKit.regular(context));
        statusText.setSingleLine(true);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams statusTextParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        statusTextParams.leftMargin = dp(8f);
        statusLine.addView(statusText, statusTextParams);

        moreButton = new UiKit.IconView(context, UiKit.Icon.MORE);
        moreButton.setGlyphSizeDp(20f);
        moreButton.setIconColor(UiKit.INK_SECONDARY);
        moreButton.setClickable(true);
        moreButton.setFocusable(true);
        moreButton.setContentDescription(context.getString(R.string.game_options));
        moreButton.setBackground(UiKit.circleRipple(context, 0x0CFFFFFF,
                UiKit.withAlpha(UiKit.INK, 0.10f), UiKit.HAIRLINE, 1f));
        // showMenu checks the button's enabled state again itself, so a click that arrives while
        // disabled opens nothing.
        moreButton.setOnClickListener(view -> showMenu());
        UiKit.applyPressScale(moreButton);
        content.addView(moreButton, new LayoutParams(dp(48f), dp(48f)));

        actionButton = new LinearLayout(context);
        actionButton.setOrientation(HORIZONTAL);
        actionButton.setGravity(Gravity.CENTER_VERTICAL);
        actionButton.setPadding(dp(16f), 0, dp(14f), 0);
        actionButton.setClickable(true);
        actionButton.setFocusable(true);
        actionButton.setContentDescription(context.getString(R.string.launch_action));
        actionButton.setBackground(UiKit.roundedRipple(context, UiKit.ACCENT, UiKit.withAlpha(UiKit.INK, 0.16f),
                UiKit.ACCENT_BRIGHT, 1f, ACTION_RADIUS_DP));
        actionButton.setOnClickListener(view -> dispatchPrimaryAction());
        UiKit.applyPressScale(actionButton);
        LayoutParams actionParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(ACTION_HEIGHT_DP));
        actionParams.topMargin = dp(16f);
        addView(actionButton, actionParams);

        actionLabel = UiKit.text(context, context.getString(R.string.launch_carrom), 14f, UiKit.INK,
                UiKit.medium(context));
        actionButton.addView(actionLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        actionIcon = new UiKit.IconView(context, UiKit.Icon.ARROW);
        actionIcon.setGlyphSizeDp(16f);
        actionIcon.setIconColor(UiKit.INK);
        actionButton.addView(actionIcon, new LayoutParams(dp(20f), dp(20f)));
        // render(null) sets the LOADING presentation, so before the first snapshot the card shows
        // the checking status, a disabled action and a pulsing dot.
        render(null);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null icon restores the bundled drawable rather than leaving the previous app's icon in
     * place.
     */
    public void setAppIcon(Drawable icon) {
        if (icon == null) {
            gameIcon.setImageResource(R.drawable.ic_carrom);
            return;
        }
        gameIcon.setImageDrawable(icon);
    }

    public void render(CarromRuntime.Snapshot value) {
        // The field is assigned first because updateMenuAvailability below reads the field, not
        // the parameter.
        snapshot = value;
        CarromRuntime.State state = value == null ? CarromRuntime.State.LOADING : value.getState();
        String label = value == null ? "" : value.getAppLabel();
        // A null snapshot, a null label or a blank label such as "  " all fall back to the default
        // game title.
        gameTitle.setText(label == null || label.trim().isEmpty()
                ? getContext().getString(R.string.carrom_pool)
                : label);
        statusText.setText(statusTextResource(state));
        statusDot.setBackground(UiKit.oval(statusColor(state)));

        int actionText = actionText(state);
        actionLabel.setText(actionText);
        // The accessibility description follows the visible label, so a LOCKED card is announced
        // as unlock rather than as launch.
        actionButton.setContentDescription(getContext().getString(actionText));
        actionIcon.setIcon(state == CarromRuntime.State.LOCKED ? UiKit.Icon.LOCK : UiKit.Icon.ARROW);
        setActionEnabled(actionEnabled(state));
        updateMenuAvailability();
        updateStatusPulse(state);
    }

    /**
     * Returns the action button itself so callers can treat it as the launch source view.
     */
    public View getLaunchSourceView() {
        return actionButton;
    }

    /**
     * Running view-property animations on the label and icon are cancelled first, so a pending
     * fade cannot overwrite the alpha set here.
     */
    public void setLaunchActionContentVisible(boolean visible) {
        float alpha = visible ? 1f : 0f;
        actionLabel.animate().cancel();
        actionIcon.animate().cancel();
        actionLabel.setAlpha(alpha);
        actionIcon.setAlpha(alpha);
    }

    public void dismissMenu() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void setSystemInsets(int top, int bottom) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pulse repeats forever, so it is cancelled here; otherwise it would keep running
        // after the card leaves the window.
        dismissMenu();
        stopStatusPulse();
        super.onDetachedFromWindow();
    }

    private void dispatchPrimaryAction() {
        // The enabled check repeats the button's own state, so no primary action reaches the
        // listener in LOADING, BUSY or any unlisted state.
        if (actionButton.isEnabled() && listener != null) {
            listener.onPrimaryAction();
        }
    }

    /**
     * Maps a state to the action label. For example, DEVICE_MISSING gives install_from_store.
     * LOADING and BUSY share preparing, and any state not named here falls through to unavailable.
     */
    private int actionText(CarromRuntime.State state) {
        if (state == CarromRuntime.State.LOCKED) {
            return R.string.unlock;
        }
        if (state == CarromRuntime.State.VIRTUAL_MISSING) {
            return R.string.prepare;
        }
        if (state == CarromRuntime.State.DEVICE_MISSING) {
            return R.string.install_from_store;
        }
        if (state == CarromRuntime.State.READY) {
            return R.string.launch_carrom;
        }
        if (state == CarromRuntime.State.ERROR) {
            return R.string.try_again;
        }
        return state == CarromRuntime.State.LOADING || state == CarromRuntime.State.BUSY
                ? R.string.preparing
                : R.string.unavailable;
    }

    /**
     * Maps a state to the status line text. Each known state has its own string, and any other
     * state shows unavailable.
     */
    private int statusTextResource(CarromRuntime.State state) {
        if (state == CarromRuntime.State.LOADING) {
            return R.string.game_status_checking;
        }
        if (state == CarromRuntime.State.LOCKED) {
            return R.string.game_status_locked;
        }
        if (state == CarromRuntime.State.DEVICE_MISSING) {
            return R.string.game_status_not_installed;
        }
        if (state == CarromRuntime.State.VIRTUAL_MISSING) {
            return R.string.game_status_not_prepared;
        }
        if (state == CarromRuntime.State.READY) {
            return R.string.game_status_ready;
        }
        if (state == CarromRuntime.State.BUSY) {
            return R.string.game_status_working;
        }
        if (state == CarromRuntime.State.ERROR) {
            return R.string.game_status_error;
        }
        return R.string.unavailable;
    }

    /**
     * The action is usable only in LOCKED, DEVICE_MISSING, VIRTUAL_MISSING, READY and ERROR.
     * LOADING, BUSY and any other state leave it disabled.
     */
    private boolean actionEnabled(CarromRuntime.State state) {
        return state == CarromRuntime.State.LOCKED
                || state == CarromRuntime.State.DEVICE_MISSING
                || state == CarromRuntime.State.VIRTUAL_MISSING
                || state == CarromRuntime.State.READY
                || state == CarromRuntime.State.ERROR;
    }

    /**
     * READY is shown in the success color. LOCKED and VIRTUAL_MISSING use the bright accent, and
     * LOADING and BUSY use muted ink. ERROR, DEVICE_MISSING and anything else fall to the danger
     * color.
     */
    private int statusColor(CarromRuntime.State state) {
        if (state == CarromRuntime.State.READY) {
            return UiKit.SUCCESS;
        }
        if (state == CarromRuntime.State.LOCKED || state == CarromRuntime.State.VIRTUAL_MISSING) {
            return UiKit.ACCENT_BRIGHT;
        }
        if (state == CarromRuntime.State.LOADING || state == CarromRuntime.State.BUSY) {
            return UiKit.INK_MUTED;
        }
        return UiKit.DANGER;
    }

    private void setActionEnabled(boolean enabled) {
        actionButton.setEnabled(enabled);
        // A disabled button stays visible but is dimmed to 58% opacity.
        actionButton.setAlpha(enabled ? 1f : 0.58f);
    }

    private void updateMenuAvailability() {
        CarromRuntime.State state = snapshot == null ? CarromRuntime.State.LOADING : snapshot.getState();
        // While loading or busy, any open menu is closed, so no menu action can start in the
        // middle of other work.
        boolean busy = state == CarromRuntime.State.LOADING || state == CarromRuntime.State.BUSY;
        if (busy) {
            dismissMenu();
        }

        boolean virtualInstalled = snapshot != null && snapshot.isVirtualInstalled();
        boolean deviceInstalled = snapshot != null && snapshot.isDeviceInstalled();
        // Every menu item needs either the virtual or the device install. The button is therefore
        // enabled only when the card is not busy and at least one of the two is present.
        moreButton.setEnabled(!busy && (deviceInstalled || virtualInstalled));
        moreButton.setAlpha(moreButton.isEnabled() ? 1f : 0.50f);
    }

    private void updateStatusPulse(CarromRuntime.State state) {
        boolean working = state == CarromRuntime.State.LOADING || state == CarromRuntime.State.BUSY;
        // The pulse is skipped outside LOADING and BUSY, and also when system animations are
        // turned off. That query exists only from API 26, hence the version check.
        if (!working || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled())) {
            stopStatusPulse();
            return;
        }
        // If a pulse is already running it is kept rather than restarted, so repeated renders do
        // not make the dot jump.
        if (statusAnimator != null) {
            return;
        }

        statusAnimator = ObjectAnimator.ofFloat(statusDot, View.ALPHA, STATUS_PULSE_MIN_ALPHA, 1f);
        statusAnimator.setDuration(STATUS_PULSE_DURATION_MS);
        // INFINITE repeats combined with REVERSE mode make the alpha go up and down instead of
        // snapping back to 0.35.
        statusAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        statusAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        statusAnimator.start();
    }

    private void stopStatusPulse() {
        if (statusAnimator != null) {
            statusAnimator.cancel();
            statusAnimator = null;
        }
        // Cancelling can leave the dot at an in-between alpha, so it is reset to fully opaque.
        statusDot.setAlpha(1f);
    }

    private void showMenu() {
        if (!moreButton.isEnabled()) {
            return;
        }
        // Any earlier popup is closed before a new one is built, so at most one menu is on screen.
        dismissMenu();
        Context context = getContext();
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(VERTICAL);
        menu.setPadding(dp(6f), dp(6f), dp(6f), dp(6f));
        menu.setBackground(UiKit.outlined(context, 0xE60D0F11, UiKit.HAIRLINE_STRONG, 1f, 18f));

        boolean virtualInstalled = snapshot != null && snapshot.isVirtualInstalled();
        boolean deviceInstalled = snapshot != null && snapshot.isDeviceInstalled();
        // Clear data and uninstall need the virtual install, while app info needs the device
        // install. These lambdas call the listener directly, and the row's click handler runs them
        // only when a listener is set.
        menu.addView(createMenuItem(R.drawable.ic_clear_data, R.string.clear_data, UiKit.INK_SECONDARY,
                virtualInstalled, () -> listener.onClearData()));
        menu.addView(createMenuItem(R.drawable.ic_app_info, R.string.app_info, UiKit.INK_SECONDARY,
                deviceInstalled, () -> listener.onAppInfo()));
        menu.addView(createMenuItem(R.drawable.ic_uninstall, R.string.uninstall, UiKit.DANGER,
                virtualInstalled, () -> listener.onUninstall()));

        // Passing true makes the popup focusable, so it takes touches and the back key while it is
        // shown.
        popupWindow = new PopupWindow(menu, dp(MENU_WIDTH_DP), LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        // Outside-touch dismissal relies on a background drawable being set. A transparent one
        // lets the menu's own rounded background show through.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setElevation(dp(16f));
        popupWindow.setOnDismissListener(() -> popupWindow = null);
        // The x offset of -136 dp equals the 184 dp menu width minus the 48 dp button width, so
        // the menu's right edge lines up with the button's right edge. The menu opens 8 dp below
        // the button.
        popupWindow.showAsDropDown(moreButton, dp(-136f), dp(8f));
    }

    private View createMenuItem(int icon, int text, int color, boolean enabled, Runnable action) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12f), 0, dp(12f), 0);
        // A disabled row is still shown, at 40% opacity, but it cannot be clicked or focused.
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : 0.40f);
        row.setClickable(enabled);
        row.setFocusable(enabled);
        row.setBackground(UiKit.roundedRipple(context, Color.TRANSPARENT,
                UiKit.withAlpha(UiKit.INK, 0.08f), Color.TRANSPARENT, 0f, 12f));
        row.setOnClickListener(view -> {
            // The menu is dismissed before the action runs, so anything the action opens is not
            // left underneath the popup.
            dismissMenu();
            if (listener != null) {
                action.run();
            }
        });

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(color));
        row.addView(iconView, new LayoutParams(dp(18f), dp(18f)));
        TextView label = UiKit.text(context, context.getString(text), 14f, color,
                UiKit.regular(context));
        LayoutParams labelParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        labelParams.leftMargin = dp(12f);
        row.addView(label, labelParams);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(48f)));
        return row;
    }

    /**
     * Converts a dp value to pixels for this view's context through UiKit.
     */
    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }
}
