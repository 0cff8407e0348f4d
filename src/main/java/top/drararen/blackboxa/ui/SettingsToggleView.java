/*
 * Draws a pill-shaped on/off switch whose fill colour, outline colour and knob position all follow
 * one progress value, from 0 for off to 1 for on. setChecked either sets progress straight to its
 * target or starts a ValueAnimator that writes progress and calls invalidate on each frame; onDraw
 * only reads progress. Each call to setChecked cancels any running animator first, so only one
 * animator owns progress at a time. The view is hidden from accessibility, so the row that hosts
 * it must describe its state.
 */
package top.drararen.blackboxa.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class SettingsToggleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    /**
     * Lies between 0 (off) and 1 (on) and passes through in-between values while an animation
     * runs.
     */
    private float progress;
    private ValueAnimator animator;

    SettingsToggleView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setChecked(boolean checked, boolean animateChange) {
        float target = checked ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // A jump also happens when progress is already within 0.001 of the target, so a repeated
        // call with the same state starts no animation.
        if (!animateChange || Math.abs(progress - target) < 0.001f) {
            progress = target;
            invalidate();
            return;
        }
        // Starts from the current progress rather than from 0 or 1, so reversing the switch
        // mid-animation carries on from where the knob is.
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(UiKit.MOTION_FAST_MS);
        animator.setInterpolator(new DecelerateInterpolator(1.5f));
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float trackInset = UiKit.dp(getContext(), TRACK_INSET_DP);
        float knobInset = UiKit.dp(getContext(), KNOB_INSET_DP);
        // The knob fills the height less its inset on each side: a 24dp-high view with 3dp insets
        // gives a 9dp radius.
        float knobRadius = (getHeight() - 2f * knobInset) * 0.5f;
        track.set(trackInset, trackInset, getWidth() - trackInset, getHeight() - trackInset);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(UiKit.lerpColor(UiKit.RAISED, UiKit.ACCENT, progress));
        canvas.drawRoundRect(track, track.height() * 0.5f, track.height() * 0.5f, paint);

        // The outline is drawn over the fill using the same rectangle and corner radius.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiKit.dp(getContext(), STROKE_DP));
        paint.setColor(UiKit.lerpColor(UiKit.HAIRLINE_STRONG, UiKit.ACCENT_BRIGHT, progress));
        canvas.drawRoundRect(track, track.height() * 0.5f, track.height() * 0.5f, paint);

        // With a 44dp by 24dp view, startX = 3 + 9 = 12dp and endX = 44 - 3 - 9 = 32dp, so
        // progress 0.5 puts the knob centre at 22dp, the middle.
        float startX = knobInset + knobRadius;
        float endX = getWidth() - knobInset - knobRadius;
        float knobX = startX + (endX - startX) * progress;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(UiKit.lerpColor(UiKit.INK_SECONDARY, UiKit.INK, progress));
        canvas.drawCircle(knobX, getHeight() * 0.5f, knobRadius, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop the animator so it no longer invalidates a view that has left the window. Ending it,
        // not cancelling, leaves the knob at its target.
        if (animator != null) {
            animator.end();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    private static final float STROKE_DP = 1f;
    private static final float TRACK_INSET_DP = 0.5f;
    private static final float KNOB_INSET_DP = 3f;
}
