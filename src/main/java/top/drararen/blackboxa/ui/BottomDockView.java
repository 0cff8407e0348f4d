/*
 * Draws a pill-shaped dock with one icon button per Destination and a highlight pill behind the
 * selected one. Buttons share the inner width equally. The highlight's left edge is computed in
 * onDraw from selectionPosition, a float in ordinal units that a ValueAnimator moves between
 * slots. Taps go through choose, which notifies the listener only on a real change, while
 * setDestination from code updates the selection silently.
 */
package top.drararen.blackboxa.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.PathInterpolator;

/** Floating dock with one animated selected destination. */
public final class BottomDockView extends ViewGroup {
    /**
     * Declaration order sets button order left to right, and the ordinals drive both the highlight
     * position and the slide direction AppShellView uses.
     */
    public enum Destination {
        HOME(UiKit.Icon.HOME, "Home"),
        SUBSCRIPTION(UiKit.Icon.SUBSCRIPTION, "Subscription"),
        LEADERBOARD(UiKit.Icon.LEADERBOARD, "Leaderboard"),
        SETTINGS(UiKit.Icon.SETTINGS, "Settings");

        private final UiKit.Icon icon;
        private final String description;

        Destination(UiKit.Icon icon, String description) {
            this.icon = icon;
            this.description = description;
        }
    }

    private static final Destination[] DESTINATIONS = Destination.values();
    /**
     * Preferred size, used by resolveSize when the parent's measure spec allows it.
     */
    private static final float WIDTH_DP = 288f;
    private static final float HEIGHT_DP = 58f;
    private static final float INSET_DP = 5f;
    private static final float ICON_DP = 21f;
    private static final float BORDER_DP = 1f;
    private static final float ELEVATION_DP = 8f;
    private static final long SELECTION_DURATION_MS = 180L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final UiKit.IconView[] buttons = new UiKit.IconView[DESTINATIONS.length];
    private final PathInterpolator selectionInterpolator =
            new PathInterpolator(0.2f, 0f, 0f, 1f);
    private Destination destination = Destination.HOME;
    private OnDestinationChangedListener listener;
    /**
     * Position in slot units: 0 puts the highlight under the first button, 1.5 halfway between the
     * second and third. It starts at 0 to match the initial HOME.
     */
    private float selectionPosition;
    private ValueAnimator selectionAnimator;

    public interface OnDestinationChangedListener {
        void onDestinationChanged(Destination destination);
    }

    public BottomDockView(Context context) {
        this(context, null);
    }

    public BottomDockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
        setElevation(UiKit.dp(context, ELEVATION_DP));
        // A round rect with radius half the height gives a stadium outline for the elevation
        // shadow, matching the pill drawn in onDraw.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() * 0.5f);
            }
        });

        for (int i = 0; i < DESTINATIONS.length; i++) {
            Destination item = DESTINATIONS[i];
            UiKit.IconView button = createButton(context, item.icon, item.description);
            button.setOnClickListener(view -> choose(item));
            buttons[i] = button;
            addView(button);
        }
        // Colors the initial HOME button, since setDestination ignores a destination equal to the
        // current one.
        updateIconColors();
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination newDestination) {
        // Null and repeat values are ignored, so no animation restarts and no colors are redrawn.
        if (newDestination == null || destination == newDestination) return;
        destination = newDestination;
        animateSelection(newDestination.ordinal());
        updateIconColors();
    }

    public void setOnDestinationChangedListener(
            OnDestinationChangedListener changedListener) {
        listener = changedListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(UiKit.dp(getContext(), WIDTH_DP), widthMeasureSpec);
        int height = resolveSize(UiKit.dp(getContext(), HEIGHT_DP), heightMeasureSpec);
        int buttonInset = UiKit.dp(getContext(), INSET_DP) * 2;
        // Measurement floors the share. For example, with a 576 px width and 10 px insets, each
        // button is (576 - 20) / 4 = 139 px wide.
        int buttonWidth = Math.max(0, (width - buttonInset) / DESTINATIONS.length);
        int buttonHeight = Math.max(0, height - buttonInset);
        int childWidth = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY);
        for (UiKit.IconView button : buttons) button.measure(childWidth, childHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        int inset = UiKit.dp(getContext(), INSET_DP);
        int usableWidth = Math.max(0, (right - left) - inset * 2);
        for (int i = 0; i < buttons.length; i++) {
            // Edges come from proportional integer division, so rounding is spread out and the
            // last button ends exactly at inset + usableWidth. With a usable width of 557, the
            // edges fall at 0, 139, 278, 417 and 557 past the inset.
            int buttonLeft = inset + usableWidth * i / buttons.length;
            int buttonRight = inset + usableWidth * (i + 1) / buttons.length;
            buttons[i].layout(buttonLeft, inset, buttonRight, height - inset);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float border = UiKit.dp(getContext(), BORDER_DP);
        float radius = getHeight() * 0.5f;
        // The rect is inset by half the stroke width so the border stroke stays inside the view.
        bounds.set(border * 0.5f, border * 0.5f,
                getWidth() - border * 0.5f, getHeight() - border * 0.5f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(UiKit.NAV_SURFACE);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(UiKit.HAIRLINE_STRONG);
        canvas.drawRoundRect(bounds, radius, radius, paint);

        float inset = UiKit.dp(getContext(), INSET_DP);
        // One slot width, matching the button layout. The highlight is drawn before children, so
        // the icons sit on top of it.
        float itemWidth = (getWidth() - inset * 2f) / DESTINATIONS.length;
        float selectionLeft = inset + selectionPosition * itemWidth;
        bounds.set(selectionLeft, inset, selectionLeft + itemWidth, getHeight() - inset);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(UiKit.ACCENT_MUTED);
        canvas.drawRoundRect(bounds, bounds.height() * 0.5f, bounds.height() * 0.5f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.24f));
        canvas.drawRoundRect(bounds, bounds.height() * 0.5f, bounds.height() * 0.5f, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator from invalidating a detached view, and puts the pill under the
        // selected destination it was moving to.
        cancelSelectionAnimator();
        selectionPosition = destination.ordinal();
        super.onDetachedFromWindow();
    }

    private UiKit.IconView createButton(
            Context context,
            UiKit.Icon icon,
            String accessibilityLabel) {
        UiKit.IconView button = new UiKit.IconView(context, icon);
        button.setGlyphSizeDp(ICON_DP);
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(accessibilityLabel);
        UiKit.applyPressScale(button);
        return button;
    }

    private void choose(Destination clicked) {
        // Checked before setDestination, which overwrites destination, so a tap on the selected
        // button sends no callback.
        boolean changed = destination != clicked;
        setDestination(clicked);
        if (changed && listener != null) listener.onDestinationChanged(clicked);
    }

    private void animateSelection(float newPosition) {
        cancelSelectionAnimator();
        // Before the first layout there is nothing to animate, so the highlight jumps to the new
        // slot.
        if (!isLaidOut()) {
            selectionPosition = newPosition;
            invalidate();
            return;
        }
        // Starting from the current float value lets an interrupted move continue from mid-way
        // instead of jumping.
        selectionAnimator = ValueAnimator.ofFloat(selectionPosition, newPosition);
        selectionAnimator.setDuration(SELECTION_DURATION_MS);
        selectionAnimator.setInterpolator(selectionInterpolator);
        selectionAnimator.addUpdateListener(animation -> {
            selectionPosition = (Float) animation.getAnimatedValue();
            invalidate();
        });
        selectionAnimator.start();
    }

    private void updateIconColors() {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setIconColor(destination == DESTINATIONS[i]
                    ? UiKit.ACCENT_BRIGHT
                    : UiKit.INK_MUTED);
        }
    }

    private void cancelSelectionAnimator() {
        if (selectionAnimator == null) return;
        selectionAnimator.cancel();
        selectionAnimator = null;
    }
}
