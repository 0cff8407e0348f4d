/*
 * Draws a thin horizontal progress bar for GMS setup: a full-width track, then a fill on top whose
 * width follows progress and whose colour marks error states. setState stores both values and
 * invalidates, and onDraw reads them on the next draw.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import top.drararen.blackboxa.gms.GmsSetupController;

final class SetupProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Starts in CHECKING with progress 0, so an empty track is drawn until setState is called.
     */
    private GmsSetupController.State state = GmsSetupController.State.CHECKING;
    private int progress;

    SetupProgressView(Context context) {
        super(context);
    }

    void setState(GmsSetupController.State state, int progress) {
        this.state = state;
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float thickness = UiKit.dp(getContext(), TRACK_HEIGHT_DP);
        // Centres the 3dp bar vertically, whatever height the view is given.
        float top = (getHeight() - thickness) * 0.5f;
        bounds.set(0f, top, getWidth(), top + thickness);
        paint.setColor(UiKit.HAIRLINE_STRONG);
        canvas.drawRoundRect(bounds, thickness * 0.5f, thickness * 0.5f, paint);

        // Negative progress means indeterminate: show a fixed partial fill.
        float ratio = progress < 0 ? 0.24f : UiKit.clamp(progress / 100f);
        // Reuses the track rectangle and moves only its right edge: progress 50 on a 200px-wide
        // bar puts the right edge at 100px.
        bounds.right = bounds.left + bounds.width() * ratio;
        // Both error states draw the fill in the danger colour; every other state uses the accent
        // colour.
        paint.setColor(state == GmsSetupController.State.ERROR
                || state == GmsSetupController.State.REMOVE_ERROR
                ? UiKit.DANGER : UiKit.ACCENT_BRIGHT);
        canvas.drawRoundRect(bounds, thickness * 0.5f, thickness * 0.5f, paint);
    }

    private static final float TRACK_HEIGHT_DP = 3f;
}
