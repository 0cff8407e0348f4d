/*
 * Paints a static decorative background: two sets of faint diagonal lines, a curved route through
 * three ringed nodes with an offset echo copy, and a tiled noise grain over everything. All
 * geometry is rebuilt in onSizeChanged, which must run before onDraw can use the paths and node
 * coordinates. onDraw only replays the cached paths with paints set up once in the constructor.
 * Node positions are fractions of the view size, so the motif scales with the view, while stroke
 * widths and curve offsets stay in dp.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Quiet activation-only surface: weaving grain and a subtle signal route. */
final class ActivationBackdropView extends View {
    /**
     * Spacing between weave lines in dp; the cross weave uses one and a half times this gap, so it
     * is sparser.
     */
    private static final float WEAVE_GAP_DP = 18f;
    private static final float WEAVE_WIDTH_DP = 0.55f;
    private static final float MOTIF_WIDTH_DP = 1.1f;
    private static final float MOTIF_NODE_DP = 5f;
    /**
     * Radius of each node ring; it is also the offset that starts the route just off the left
     * edge, below the first node.
     */
    private static final float MOTIF_RING_DP = 34f;
    /**
     * Offset applied on both axes to the echo copy of the route, which shifts it down and to the
     * right of the main route.
     */
    private static final float MOTIF_ECHO_DP = 12f;
    private static final int NOISE_SIZE = 128;
    private static final int NOISE_ALPHA = 18;
    private static final int NOISE_SEED = 7454878;

    /**
     * No anti-alias flag is set because this paint only fills the full view rectangle with the
     * noise shader.
     */
    private final Paint grainPaint = new Paint();
    private final Paint weavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossWeavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint motifPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint motifNodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path weavePath = new Path();
    private final Path crossWeavePath = new Path();
    private final Path motifPath = new Path();
    private final Path motifEchoPath = new Path();
    private float firstNodeX;
    private float firstNodeY;
    private float secondNodeX;
    private float secondNodeY;
    private float thirdNodeX;
    private float thirdNodeY;

    ActivationBackdropView(Context context) {
        super(context);
        grainPaint.setShader(UiKit.noiseShader(NOISE_SIZE, NOISE_SEED));
        // The paint alpha scales the shader output, so the noise tile is always drawn at this
        // fixed faint opacity.
        grainPaint.setAlpha(NOISE_ALPHA);
        weavePaint.setColor(UiKit.withAlpha(UiKit.INK, 0.035f));
        weavePaint.setStyle(Paint.Style.STROKE);
        weavePaint.setStrokeWidth(dp(WEAVE_WIDTH_DP));
        crossWeavePaint.setColor(UiKit.withAlpha(UiKit.INK, 0.018f));
        crossWeavePaint.setStyle(Paint.Style.STROKE);
        crossWeavePaint.setStrokeWidth(dp(WEAVE_WIDTH_DP));
        // One stroke paint serves the route, its echo and the node rings; the round cap and join
        // soften the open ends of the curves.
        motifPaint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.090f));
        motifPaint.setStyle(Paint.Style.STROKE);
        motifPaint.setStrokeWidth(dp(MOTIF_WIDTH_DP));
        motifPaint.setStrokeCap(Paint.Cap.ROUND);
        motifPaint.setStrokeJoin(Paint.Join.ROUND);
        motifNodePaint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.110f));
        motifNodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        buildWeave(w, h);
        buildMotif(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers draw back to front: the canvas colour, both weaves, the echo beneath the main
        // route, the nodes above the routes, and the grain last so it textures every layer.
        canvas.drawColor(UiKit.CANVAS);
        canvas.drawPath(weavePath, weavePaint);
        canvas.drawPath(crossWeavePath, crossWeavePaint);
        canvas.drawPath(motifEchoPath, motifPaint);
        canvas.drawPath(motifPath, motifPaint);
        drawNode(canvas, firstNodeX, firstNodeY);
        drawNode(canvas, secondNodeX, secondNodeY);
        drawNode(canvas, thirdNodeX, thirdNodeY);
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), grainPaint);
    }

    /**
     * Each weave line runs from (x, 0) down and right to (x + height, height), a 45-degree
     * diagonal. Starting x at -height lets lines that begin left of the view still cover the
     * lower-left area. For a 1080 by 1920 view, x runs from -1920 up to just below 3000.
     */
    private void buildWeave(int width, int height) {
        weavePath.reset();
        crossWeavePath.reset();
        float gap = dp(WEAVE_GAP_DP);
        for (float x = -height; x < width + height; x += gap) {
            weavePath.moveTo(x, 0f);
            weavePath.lineTo(x + height, height);
        }
        // Cross lines slope the other way, from (x, 0) to (x - height, height), 1.5 gaps apart. x
        // runs well past the right edge, so lines whose tops lie off-screen still cross the
        // lower-right part.
        for (float x = 0f; x < width + height * 2f; x += gap * 1.5f) {
            crossWeavePath.moveTo(x, 0f);
            crossWeavePath.lineTo(x - height, height);
        }
    }

    private void buildMotif(int width, int height) {
        // Nodes climb from lower left to upper right; for a 1080 by 1920 view the first node sits
        // at (108, 1305.6). These fields must be set before appendMotif runs, because it reads
        // them.
        firstNodeX = width * 0.10f;
        firstNodeY = height * 0.68f;
        secondNodeX = width * 0.48f;
        secondNodeY = height * 0.51f;
        thirdNodeX = width * 0.92f;
        thirdNodeY = height * 0.27f;
        motifPath.reset();
        appendMotif(motifPath, 0f, 0f);
        motifEchoPath.reset();
        // The echo is the same route shifted by MOTIF_ECHO_DP on both axes.
        appendMotif(motifEchoPath, dp(MOTIF_ECHO_DP), dp(MOTIF_ECHO_DP));
    }

    /**
     * Adds one open route to the path. It starts a ring radius left of the view and below the
     * first node, runs through all three nodes with cubic curves whose control points are fixed dp
     * offsets, and ends beyond the right edge above the third node. Every point is shifted by (dx,
     * dy).
     */
    private void appendMotif(Path path, float dx, float dy) {
        path.moveTo(-dp(MOTIF_RING_DP) + dx, firstNodeY + dp(MOTIF_RING_DP) + dy);
        path.cubicTo(firstNodeX + dx, firstNodeY + dy,
                secondNodeX - dp(44f) + dx, secondNodeY + dp(40f) + dy,
                secondNodeX + dx, secondNodeY + dy);
        path.cubicTo(secondNodeX + dp(62f) + dx, secondNodeY - dp(12f) + dy,
                thirdNodeX - dp(58f) + dx, thirdNodeY + dp(72f) + dy,
                thirdNodeX + dx, thirdNodeY + dy);
        path.cubicTo(getWidth() + dp(28f) + dx, thirdNodeY - dp(28f) + dy,
                getWidth() + dp(46f) + dx, thirdNodeY - dp(72f) + dy,
                getWidth() + dp(52f) + dx, thirdNodeY - dp(92f) + dy);
    }

    /**
     * Each node is a stroked ring of MOTIF_RING_DP radius around a filled dot of MOTIF_NODE_DP
     * radius.
     */
    private void drawNode(Canvas canvas, float x, float y) {
        canvas.drawCircle(x, y, dp(MOTIF_RING_DP), motifPaint);
        canvas.drawCircle(x, y, dp(MOTIF_NODE_DP), motifNodePaint);
    }

    private float dp(float value) {
        return UiKit.dp(getContext(), value);
    }
}
