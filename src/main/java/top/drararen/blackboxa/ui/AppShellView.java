/*
 * Hosts the app's screens in a container, swaps them with one of three animated transitions, keeps
 * a floating dock in step, and layers a full-screen launch animation above both. showScreen
 * reparents the incoming screen, picks a transition from the dock state, the destination order and
 * the screen types, and tags it with a generation number so that end actions of a transition that
 * has been replaced do nothing. Whether the dock shows follows from two flags: what the caller
 * requested, and whether a launch is running. startLaunch and its completion callback switch the
 * second flag. Window insets are cached and pushed into SystemInsetAware screens and into the
 * dock's bottom margin.
 */
package top.drararen.blackboxa.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

/**
 * Owns the app-wide shell: destination tabs, the screen container, the floating dock, and the
 * full-screen launch transition.
 */
public final class AppShellView extends FrameLayout {
    /**
     * Exits are shorter than enters, so the outgoing screen finishes and is removed while the
     * incoming one is still settling.
     */
    private static final long SCREEN_ENTER_MS = 180L;
    private static final long SCREEN_EXIT_MS = 150L;
    private static final long DOCK_SHOW_MS = 160L;
    private static final long DOCK_HIDE_MS = 120L;
    /**
     * Offsets are in dp and converted with UiKit.dp where used. The incoming screen always travels
     * further than the outgoing one moves away.
     */
    private static final float DETAIL_ENTER_OFFSET_DP = 14f;
    private static final float DETAIL_EXIT_OFFSET_DP = 5f;
    private static final float DETAIL_ENTER_ALPHA = 0.78f;
    /**
     * Unlike the dock and depth exits, which fade to 0, a detail exit only dims the outgoing
     * screen to this alpha before removeOutgoing detaches it.
     */
    private static final float DETAIL_EXIT_ALPHA = 0.72f;
    private static final float DEPTH_ENTER_SCALE = 0.992f;
    private static final float DEPTH_EXIT_SCALE = 0.985f;
    private static final float DEPTH_ENTER_ALPHA = 0.68f;
    private static final float SCREEN_ENTER_OFFSET_DP = 16f;
    private static final float SCREEN_EXIT_OFFSET_DP = 8f;
    private static final float SCREEN_ENTER_ALPHA = 0.82f;
    private static final float DOCK_OFFSET_DP = 6f;
    private static final float DOCK_BOTTOM_DP = 8f;

    private final FrameLayout screenContainer;
    private final BottomDockView dock;
    private final LaunchAnimationView launchAnimation;
    /**
     * The control points give a decelerating curve for views that arrive and an accelerating curve
     * for views that leave.
     */
    private final PathInterpolator enterInterpolator = new PathInterpolator(0.2f, 0f, 0f, 1f);
    private final PathInterpolator exitInterpolator = new PathInterpolator(0.4f, 0f, 1f, 1f);
    /**
     * Null until the first showScreen, and that null is what makes the first screen appear without
     * animation.
     */
    private View currentScreen;
    private BottomDockView.Destination currentDestination = BottomDockView.Destination.HOME;
    /**
     * What the caller asked for. The dock is actually shown only when this is true and no launch
     * is active.
     */
    private boolean dockRequestedVisible;
    /**
     * True from startLaunch until the launch animation's completion callback runs.
     */
    private boolean launchActive;
    /**
     * Set only by freezeLaunch, so restoreCoveredLaunch restores just a launch that was frozen.
     */
    private boolean launchCovered;
    /**
     * Cached so that screens shown later receive the same insets without waiting for another inset
     * pass.
     */
    private int topInset;
    private int bottomInset;
    /**
     * Incremented on every real screen change. Animation end actions capture the value and do
     * nothing if it has moved on.
     */
    private long transitionGeneration;

    public AppShellView(Context context) {
        this(context, null);
    }

    public AppShellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(UiKit.CANVAS);
        setClipChildren(false);

        screenContainer = new FrameLayout(context);
        // Child order sets drawing order: screens at the bottom, the dock above them, the launch
        // overlay on top.
        addView(screenContainer, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dock = new BottomDockView(context);
        LayoutParams dockParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dockParams.bottomMargin = UiKit.dp(context, DOCK_BOTTOM_DP);
        addView(dock, dockParams);
        // Hidden until a showScreen call requests the dock.
        dock.setVisibility(GONE);

        launchAnimation = new LaunchAnimationView(context);
        addView(launchAnimation, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnApplyWindowInsetsListener(this::applyInsets);
    }

    /**
     * The screen must be non-null; destination may repeat. The dock selection and visibility are
     * updated even when the same screen is passed again.
     */
    public void showScreen(
            View screen,
            boolean dockVisible,
            BottomDockView.Destination destination) {
        if (screen == null) throw new IllegalArgumentException("Screen is required");
        // Done before attaching, so the screen's first layout already uses the cached insets.
        applyInsetsToScreen(screen);

        BottomDockView.Destination previousDestination = currentDestination;
        boolean previousDockVisible = dockRequestedVisible;
        currentDestination = destination;
        dock.setDestination(destination);
        dockRequestedVisible = dockVisible;
        // The dock animates only when a screen was already showing and the requested visibility
        // actually flips. The first call sets the dock state directly.
        updateDockVisibility(currentScreen != null && previousDockVisible != dockVisible);

        View previous = currentScreen;
        // Re-showing the current screen stops after the dock update, with no transition and no
        // generation bump.
        if (screen == previous) {
            return;
        }

        // Bumping the generation voids the end actions of any transition still running.
        long generation = ++transitionGeneration;
        prepareScreenTransition(previous, screen);
        currentScreen = screen;

        // Transition choice: none for the first screen or when animators are off; a horizontal
        // slide between two dock screens; depth for any ActivationView on either side; a detail
        // slide when the dock appears or disappears; depth otherwise.
        if (previous == null || !animationsEnabled()) {
            showImmediately(previous, screen);
        } else if (previousDockVisible && dockVisible) {
            // Integer.compare yields -1, 0 or 1. From HOME (0) to LEADERBOARD (2) it gives 1, so
            // the new screen enters from the right; the reverse gives -1. A repeat destination
            // gives 0, which is forced to 1 so the screen still moves.
            int delta = Integer.compare(
                    destination.ordinal(),
                    previousDestination.ordinal());
            animateDockTransition(previous, screen, delta == 0 ? 1 : delta, generation);
        } else if (previous instanceof ActivationView || screen instanceof ActivationView) {
            animateDepthTransition(previous, screen, generation);
        } else if (previousDockVisible != dockVisible) {
            // Going to a screen without the dock gives direction 1, entering from the right;
            // returning to a dock screen gives -1, entering from the left.
            animateDetailTransition(previous, screen, dockVisible ? -1 : 1, generation);
        } else {
            animateDepthTransition(previous, screen, generation);
        }
        // Keeps the launch overlay above the screen container and the dock after the swap.
        launchAnimation.bringToFront();
    }

    public void setOnDestinationChangedListener(
            BottomDockView.OnDestinationChangedListener listener) {
        dock.setOnDestinationChangedListener(listener);
    }

    /**
     * Marks the launch active and hides the dock at once. The completion lambda clears both launch
     * flags and shows the dock with animation, if it is still requested.
     */
    public void startLaunch(
            View sourceVisual,
            Runnable prepare,
            Runnable launch) {
        launchActive = true;
        launchCovered = false;
        updateDockVisibility(false);
        launchAnimation.start(sourceVisual, prepare, launch,
                () -> {
                    launchActive = false;
                    launchCovered = false;
                    updateDockVisibility(true);
                });
    }

    public void finishLaunchPreparation() {
        launchAnimation.onPreparationFinished();
    }

    public void restoreLaunch() {
        launchCovered = false;
        launchAnimation.restore();
    }

    /**
     * Does nothing without an active launch, so launchCovered never becomes true outside a launch.
     */
    public void freezeLaunch() {
        if (!launchActive) return;
        launchCovered = true;
        launchAnimation.freeze();
    }

    public void restoreCoveredLaunch() {
        if (launchCovered) restoreLaunch();
    }

    public boolean isLaunchActive() {
        return launchActive;
    }

    public View getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Reads system bars plus display cutout on API 30+, and the legacy system-window getters below
     * that. Left and right become container padding; top and bottom are stored for the screens and
     * the dock. The insets are returned unchanged.
     */
    private WindowInsets applyInsets(View view, WindowInsets insets) {
        int left;
        int right;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            left = systemInsets.left;
            topInset = systemInsets.top;
            right = systemInsets.right;
            bottomInset = systemInsets.bottom;
        } else {
            left = insets.getSystemWindowInsetLeft();
            topInset = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottomInset = insets.getSystemWindowInsetBottom();
        }
        // Top and bottom stay 0 here because screens handle them through SystemInsetAware.
        screenContainer.setPadding(left, 0, right, 0);
        applyInsetsToScreen(currentScreen);

        LayoutParams dockParams = (LayoutParams) dock.getLayoutParams();
        // The dock sits its usual 8dp above the bottom system inset rather than the raw window
        // edge.
        dockParams.bottomMargin = bottomInset + UiKit.dp(getContext(), DOCK_BOTTOM_DP);
        dock.setLayoutParams(dockParams);
        return insets;
    }

    private void applyInsetsToScreen(View screen) {
        if (screen instanceof SystemInsetAware) {
            ((SystemInsetAware) screen).setSystemInsets(topInset, bottomInset);
        }
    }

    /**
     * Cancelling drops any pending end actions, so leftovers from an interrupted transition are
     * removed here. Every child except the current previous screen goes. The loop runs backwards
     * so removeViewAt indices stay valid.
     */
    private void prepareScreenTransition(View previous, View next) {
        for (int i = screenContainer.getChildCount() - 1; i >= 0; i--) {
            View child = screenContainer.getChildAt(i);
            child.animate().cancel();
            if (child != previous) {
                screenContainer.removeViewAt(i);
            }
        }
        next.animate().cancel();
        ViewParent parent = next.getParent();
        // A view can have only one parent, so the screen is detached before it is added below.
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(next);
        normalizeScreen(next);
        next.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // Added last, so the incoming screen draws above the outgoing one.
        screenContainer.addView(next, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void showImmediately(View previous, View next) {
        if (previous != null && previous.getParent() == screenContainer) {
            screenContainer.removeView(previous);
        }
        normalizeScreen(next);
    }

    /**
     * With direction 1, next starts 16dp to the right at 0.82 alpha and slides to 0. Meanwhile
     * previous moves 8dp left and fades fully out. Direction -1 mirrors both.
     */
    private void animateDockTransition(
            View previous,
            View next,
            int direction,
            long generation) {
        float incomingDistance = UiKit.dp(getContext(), SCREEN_ENTER_OFFSET_DP) * direction;
        float exitingDistance = -UiKit.dp(getContext(), SCREEN_EXIT_OFFSET_DP) * direction;
        next.setAlpha(SCREEN_ENTER_ALPHA);
        next.setTranslationX(incomingDistance);
        // Hides the outgoing screen's content from accessibility while it animates out.
        // removeOutgoing restores the flag.
        previous.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        next.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(SCREEN_ENTER_MS)
                .setInterpolator(enterInterpolator)
                .withLayer()
                .withEndAction(() -> finishIncoming(next, generation))
                .start();
        previous.animate()
                .alpha(0f)
                .translationX(exitingDistance)
                .setDuration(SCREEN_EXIT_MS)
                .setInterpolator(exitInterpolator)
                .withLayer()
                .withEndAction(() -> removeOutgoing(previous, generation))
                .start();
    }

    /**
     * Same shape as the dock slide, with smaller offsets (14dp in, 5dp out), and the outgoing
     * screen only dims instead of vanishing.
     */
    private void animateDetailTransition(
            View previous,
            View next,
            int direction,
            long generation) {
        float incomingDistance = UiKit.dp(getContext(), DETAIL_ENTER_OFFSET_DP) * direction;
        float exitingDistance = -UiKit.dp(getContext(), DETAIL_EXIT_OFFSET_DP) * direction;
        next.setAlpha(DETAIL_ENTER_ALPHA);
        next.setTranslationX(incomingDistance);
        previous.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        next.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(SCREEN_ENTER_MS)
                .setInterpolator(enterInterpolator)
                .withLayer()
                .withEndAction(() -> finishIncoming(next, generation))
                .start();
        previous.animate()
                .alpha(DETAIL_EXIT_ALPHA)
                .translationX(exitingDistance)
                .setDuration(SCREEN_EXIT_MS)
                .setInterpolator(exitInterpolator)
                .withLayer()
                .withEndAction(() -> removeOutgoing(previous, generation))
                .start();
    }

    /**
     * No translation: the incoming screen grows from 0.992 scale while the outgoing one shrinks to
     * 0.985 and fades out.
     */
    private void animateDepthTransition(
            View previous,
            View next,
            long generation) {
        next.setAlpha(DEPTH_ENTER_ALPHA);
        next.setScaleX(DEPTH_ENTER_SCALE);
        next.setScaleY(DEPTH_ENTER_SCALE);
        previous.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        next.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(SCREEN_ENTER_MS)
                .setInterpolator(enterInterpolator)
                .withLayer()
                .withEndAction(() -> finishIncoming(next, generation))
                .start();
        previous.animate()
                .alpha(0f)
                .scaleX(DEPTH_EXIT_SCALE)
                .scaleY(DEPTH_EXIT_SCALE)
                .setDuration(SCREEN_EXIT_MS)
                .setInterpolator(exitInterpolator)
                .withLayer()
                .withEndAction(() -> removeOutgoing(previous, generation))
                .start();
    }

    private void finishIncoming(View next, long generation) {
        // Skipped if a newer transition started or the screen is no longer current. The newer
        // transition then owns the view's state.
        if (generation != transitionGeneration || next != currentScreen) return;
        normalizeScreen(next);
        next.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    private void removeOutgoing(View previous, long generation) {
        // Also skipped if the outgoing view became current again, so a screen that was quickly
        // re-shown is not detached.
        if (generation != transitionGeneration || previous == currentScreen) return;
        if (previous.getParent() == screenContainer) {
            screenContainer.removeView(previous);
        }
        normalizeScreen(previous);
        previous.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * Resets every property the transitions change, so a reused screen never keeps a half-finished
     * offset, fade or scale.
     */
    private void normalizeScreen(View screen) {
        screen.setAlpha(1f);
        screen.setTranslationX(0f);
        screen.setTranslationY(0f);
        screen.setScaleX(1f);
        screen.setScaleY(1f);
    }

    private boolean animationsEnabled() {
        // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older versions are treated
        // as enabled.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * The non-animated path sets the final state and resets alpha and translation. A hidden dock
     * that is shown starts 6dp low and transparent, then rises in.
     */
    private void updateDockVisibility(boolean animated) {
        boolean visible = dockRequestedVisible && !launchActive;
        dock.animate().cancel();
        if (!animated || !animationsEnabled()) {
            dock.setVisibility(visible ? VISIBLE : GONE);
            dock.setAlpha(1f);
            dock.setTranslationY(0f);
            return;
        }
        float dockOffset = UiKit.dp(getContext(), DOCK_OFFSET_DP);
        if (visible) {
            if (dock.getVisibility() != VISIBLE) {
                dock.setAlpha(0f);
                dock.setTranslationY(dockOffset);
                dock.setVisibility(VISIBLE);
            }
            dock.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(DOCK_SHOW_MS)
                    .setInterpolator(enterInterpolator)
                    .withLayer()
                    .start();
        } else if (dock.getVisibility() == VISIBLE) {
            dock.animate()
                    .alpha(0f)
                    .translationY(dockOffset)
                    .setDuration(DOCK_HIDE_MS)
                    .setInterpolator(exitInterpolator)
                    .withLayer()
                    .withEndAction(() -> {
                        // Rechecked because the dock may have been requested again during the 120
                        // ms hide. Hiding it then would leave it gone while it is wanted.
                        if (dockRequestedVisible && !launchActive) return;
                        dock.setVisibility(GONE);
                        dock.setAlpha(1f);
                        dock.setTranslationY(0f);
                    })
                    .start();
        }
    }
}
