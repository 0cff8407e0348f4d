/*
 * Draws a rounded card background in four layers: a filled rounded rectangle, a faint diagonal
 * hatch over its right part, a short bar on the left edge, and an outline on top. Sizes are
 * converted to pixels once in the constructor. onBoundsChange rebuilds the inset rectangle, clip
 * path, hatch path and bar rectangle, and draw only replays them, so bounds must be set before any
 * drawing. setAlpha and setColorFilter push their values to all four paints and then invalidate.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Rounded plate with a diagonal hatch and a vertical accent bar on the left edge. */
final class ActivationPlateDrawable extends Drawable {
    private static final float CORNER_RADIUS_DP = 28f;
    private static final float STROKE_WIDTH_DP = 1f;
    private static final float ACCENT_WIDTH_DP = 2f;
    private static final float ACCENT_HEIGHT_DP = 52f;
    private static final float PATTERN_WIDTH_DP = 0.7f;
    private static final float PATTERN_GAP_DP = 9f;
    private static final float PATTERN_ALPHA = 0.070f;

    private final float radius;
    private final float accentWidth;
    private final float accentHeight;
    private final float patternGap;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF surfaceBounds = new RectF();
    private final RectF accentBounds = new RectF();
    private final Path clipPath = new Path();
    private final Path patternPath = new Path();

    ActivationPlateDrawable(Context context) {
        radius = UiKit.dp(context, CORNER_RADIUS_DP);
        accentWidth = UiKit.dp(context, ACCENT_WIDTH_DP);
        accentHeight = UiKit.dp(context, ACCENT_HEIGHT_DP);
        patternGap = UiKit.dp(context, PATTERN_GAP_DP);
        fillPaint.setColor(UiKit.SURFACE);
        strokePaint.setColor(UiKit.HAIRLINE_STRONG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(UiKit.dp(context, STROKE_WIDTH_DP));
        patternPaint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, PATTERN_ALPHA));
        patternPaint.setStyle(Paint.Style.STROKE);
        patternPaint.setStrokeWidth(UiKit.dp(context, PATTERN_WIDTH_DP));
        accentPaint.setColor(UiKit.ACCENT_BRIGHT);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Half the stroke width is inset on each side so the outline, which is centered on its
        // edge, stays inside the bounds.
        float inset = strokePaint.getStrokeWidth() * 0.5f;
        surfaceBounds.set(bounds.left + inset, bounds.top + inset,
                bounds.right - inset, bounds.bottom - inset);
        clipPath.reset();
        clipPath.addRoundRect(surfaceBounds, radius, radius, Path.Direction.CW);
        patternPath.reset();
        // Hatch lines start at 55% of the width, and each one slopes down-left by the full height.
        // x continues to right + height so lines starting past the right edge still cross the
        // lower part. For a surface from 1.5 to 898.5 that is 597 tall, x runs from 494.85 to just
        // below 1495.5.
        for (float x = surfaceBounds.left + surfaceBounds.width() * 0.55f;
                x < surfaceBounds.right + surfaceBounds.height();
                x += patternGap) {
            patternPath.moveTo(x, surfaceBounds.top);
            patternPath.lineTo(x - surfaceBounds.height(), surfaceBounds.bottom);
        }
        // The bar begins one corner radius below the top, so it sits on the straight part of the
        // left edge.
        float top = surfaceBounds.top + radius;
        accentBounds.set(surfaceBounds.left, top,
                surfaceBounds.left + accentWidth, top + accentHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        // Fill first, then the hatch and bar under a rounded-rect clip so they are cut off at the
        // corners. The clip is removed before the outline so the stroke itself is not clipped.
        canvas.drawRoundRect(surfaceBounds, radius, radius, fillPaint);
        int restore = canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawPath(patternPath, patternPaint);
        // Using the bar width as the corner radius fully rounds the ends of the bar.
        canvas.drawRoundRect(accentBounds, accentWidth, accentWidth, accentPaint);
        canvas.restoreToCount(restore);
        canvas.drawRoundRect(surfaceBounds, radius, radius, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Fill and bar take the drawable alpha directly. At 255, the hatch alpha is
        // Math.round(0.070 * 255) = 18.
        fillPaint.setAlpha(alpha);
        // The stroke and hatch keep their own faint alpha, scaled by the drawable's.
        strokePaint.setAlpha(Color.alpha(UiKit.HAIRLINE_STRONG) * alpha / 255);
        patternPaint.setAlpha(Math.round(PATTERN_ALPHA * alpha));
        accentPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
        patternPaint.setColorFilter(colorFilter);
        accentPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave parts of the bounds undrawn, so the drawable never reports
        // itself as opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
