/*
 * Draws a small status glyph for the GMS setup flow: three spokes from the center to the upper
 * left, the upper right and straight down, with a dot at the center and at each spoke's end, on an
 * outlined rounded background. setState stores a GmsSetupController.State and invalidates the
 * view, and onDraw picks the color from that state, so the glyph recolors on the next frame.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;

import top.drararen.blackboxa.gms.GmsSetupController;

final class ServiceGlyphView extends View {
    private static final float OFFSET_DP = 8f;
    private static final float NODE_RADIUS_DP = 2.4f;
    private static final float STROKE_DP = 1.5f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at CHECKING, which draws in the accent color until setState is called.
     */
    private GmsSetupController.State state = GmsSetupController.State.CHECKING;

    ServiceGlyphView(@NonNull Context context) {
        super(context);
        setBackground(UiKit.outlined(context, UiKit.withAlpha(UiKit.ACCENT, .09f),
                UiKit.HAIRLINE_STRONG, 1f, 20f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(UiKit.dp(context, STROKE_DP));
    }

    void setState(@NonNull GmsSetupController.State state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(stateColor());
        // Spokes start at the view's center; the diagonal ones reach offset on both axes, so they
        // are about 1.41 times as long as the downward one, roughly 11.3dp against 8dp.
        float cx = getWidth() * 0.5f, cy = getHeight() * 0.5f;
        float offset = UiKit.dp(getContext(), OFFSET_DP);
        canvas.drawLine(cx, cy, cx - offset, cy - offset, paint);
        canvas.drawLine(cx, cy, cx + offset, cy - offset, paint);
        canvas.drawLine(cx, cy, cx, cy + offset, paint);
        // The dots are filled, and the style is set back to STROKE afterwards because the next
        // onDraw draws the lines first with the same paint.
        paint.setStyle(Paint.Style.FILL);
        float radius = UiKit.dp(getContext(), NODE_RADIUS_DP);
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.drawCircle(cx - offset, cy - offset, radius, paint);
        canvas.drawCircle(cx + offset, cy - offset, radius, paint);
        canvas.drawCircle(cx, cy + offset, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Error and removal-error states draw in DANGER; every other state, READY included, uses
     * ACCENT_BRIGHT.
     */
    private int stateColor() {
        if (state == GmsSetupController.State.READY) return UiKit.ACCENT_BRIGHT;
        if (state == GmsSetupController.State.ERROR || state == GmsSetupController.State.REMOVE_ERROR) {
            return UiKit.DANGER;
        }
        return UiKit.ACCENT_BRIGHT;
    }
}
