/*
 * Draws the top bar of the page: a brand pill on the left, two round action buttons on the right,
 * and a title, in either a compact mode or a large "fancy" mode. setFancy and setTopInset change
 * state and request layout. onMeasure then sizes the children and the bar from that state, and
 * onLayout places them, with topInset always added above the content. In fancy mode, gradient
 * shaders sized to the view are built by setFancy or onSizeChanged and painted in layers by
 * onDraw; compact mode paints only a flat fill. Both modes finish with a hairline along the bottom
 * edge.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.drararen.blackboxa.R;

public final class HeaderView extends FrameLayout {
    private static final float GUTTER_DP = 24f;
    private static final float COMPACT_HEIGHT_DP = 76f;
    private static final float CONTROL_DP = 36f;
    private static final float CONTROL_GAP_DP = 6f;
    private static final float BRAND_ART_DP = 47f;
    private static final float BRAND_MARK_DP = 29f;
    private static final float COMPACT_TITLE_SP = 22f;
    private static final float HERO_TITLE_SP = 48f;
    private static final float COMPACT_TITLE_GAP_DP = 10f;
    private static final float HERO_TOP_SPACE_DP = 24f;
    private static final float HERO_TITLE_GAP_DP = 14f;
    private static final float HERO_BOTTOM_SPACE_DP = 22f;
    private static final float ACTION_ICON_DP = 14f;
    /**
     * Angles for createDirectionalGradient, where 0 runs bottom to top, 90 runs left to right and
     * 180 runs top to bottom.
     */
    private static final float BASE_ANGLE_DEGREES = 110f;
    private static final float SHEEN_ANGLE_DEGREES = 128f;
    private static final float FADE_ANGLE_DEGREES = 194f;
    /**
     * Fractions of the view height where bodyFadeShader starts and where it reaches the solid
     * canvas color.
     */
    private static final float BODY_FADE_START = .64f;
    private static final float BODY_FADE_END = .9f;
    /**
     * Tile size, paint alpha (out of 255) and seed for the grain layer that is drawn only in fancy
     * mode.
     */
    private static final int NOISE_SIZE = 128;
    private static final int NOISE_ALPHA = 12;
    private static final int NOISE_SEED = 5904323;

    private final LinearLayout brand;
    private final TextView title;
    private final UiKit.IconView supportButton;
    private final UiKit.IconView infoButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint texturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * fancy selects the hero layout, the large title and the gradient background; topInset is
     * extra height reserved above the content in both modes.
     */
    private boolean fancy;
    private int topInset;
    /**
     * Built by createFancyShaders for the current pixel size; they stay null until the view first
     * has a size in fancy mode, and drawShader skips null ones.
     */
    private Shader baseShader;
    private Shader highlightShader;
    private Shader diagonalSheenShader;
    private Shader curveShadowShader;
    private Shader edgeSheenShader;
    private Shader fadeShader;
    private Shader bodyFadeShader;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so without this neither the background nor the
        // separator would be painted.
        setWillNotDraw(false);
        // Being clickable makes the bar consume touches that miss its buttons, so they do not fall
        // through to views behind it.
        setClickable(true);
        separatorPaint.setColor(UiKit.HAIRLINE);
        separatorPaint.setStrokeWidth(UiKit.dp(context, 1));

        brand = createBrand(context);
        title = UiKit.text(context, "Games.", COMPACT_TITLE_SP, UiKit.INK, UiKit.display());
        title.setLetterSpacing(-0.045f);
        title.setSingleLine(true);

        supportButton = createAction(context, UiKit.Icon.SUPPORT, context.getString(R.string.support));
        infoButton = createAction(context, UiKit.Icon.INFO, context.getString(R.string.legal));

        addView(brand);
        addView(title);
        addView(supportButton);
        addView(infoButton);
    }

    public void setTitle(CharSequence value) {
        title.setText(value);
    }

    public void setTopInset(int value) {
        // Negative insets are clamped to zero, and an unchanged value returns early so repeated
        // inset callbacks do not force a relayout.
        value = Math.max(0, value);
        if (topInset == value) {
            return;
        }
        topInset = value;
        requestLayout();
    }

    public void setOnSupportClickListener(OnClickListener listener) {
        supportButton.setOnClickListener(listener);
    }

    public void setOnInfoClickListener(OnClickListener listener) {
        infoButton.setOnClickListener(listener);
    }

    void setFancy(boolean value) {
        if (fancy == value) {
            return;
        }
        fancy = value;
        // Text size and letter spacing both switch with the mode; the compact values match the
        // ones set in the constructor.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, value ? HERO_TITLE_SP : COMPACT_TITLE_SP);
        title.setLetterSpacing(value ? -0.065f : -0.045f);
        // The noise shader does not depend on the view size, so it is made once on the first
        // switch into fancy mode and then kept.
        if (value && texturePaint.getShader() == null) {
            texturePaint.setShader(UiKit.noiseShader(NOISE_SIZE, NOISE_SEED));
            texturePaint.setAlpha(NOISE_ALPHA);
        }
        // With no width yet, the shaders are left for onSizeChanged. Otherwise they are built now,
        // and onSizeChanged rebuilds them if the requested layout changes the height.
        if (value && getWidth() > 0) {
            createFancyShaders(getWidth(), getHeight());
        }
        requestLayout();
        invalidate();
    }

    boolean isFancy() {
        return fancy;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The 320 fallback width is used only when the parent spec is UNSPECIFIED; resolveSize
        // otherwise takes an EXACTLY size or caps the value at an AT_MOST size.
        int width = resolveSize(UiKit.dp(getContext(), 320), widthMeasureSpec);
        int control = UiKit.dp(getContext(), CONTROL_DP);
        int gutter = UiKit.dp(getContext(), GUTTER_DP);
        // The brand may use at most the width left after both gutters and two controls, and its
        // height is fixed to one control.
        brand.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, width - gutter * 2 - control * 2), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(control, MeasureSpec.EXACTLY));

        supportButton.measure(
                MeasureSpec.makeMeasureSpec(control, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(control, MeasureSpec.EXACTLY));
        infoButton.measure(
                MeasureSpec.makeMeasureSpec(control, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(control, MeasureSpec.EXACTLY));

        // Fancy titles are left-aligned and may span the width inside the gutters. Compact titles
        // are centered, so the same side width is reserved on both sides: the wider of the brand
        // and the two-button cluster, plus a gutter, doubled, minus a further 20 dp value.
        // Example, for a 1080 px bar with gutter 72, control 108, gap 18, brand 300 and 60 px for
        // the 20 dp: max(300, 234) = 300, (300 + 72) * 2 = 744, and 1080 - 744 - 60 = 276 px.
        int titleWidth = fancy
                ? Math.max(0, width - gutter * 2)
                : Math.max(0, width - (Math.max(brand.getMeasuredWidth(),
                        control * 2 + UiKit.dp(getContext(), CONTROL_GAP_DP)) + gutter) * 2
                        - UiKit.dp(getContext(), 20));
        title.measure(
                MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Fancy height stacks the top space, the control row, the title gap, the measured title
        // and the bottom space. Compact height is a fixed band. Both add topInset, and the parent
        // spec can still override the result through resolveSize.
        int height = topInset + (fancy
                ? UiKit.dp(getContext(), HERO_TOP_SPACE_DP + CONTROL_DP + HERO_TITLE_GAP_DP + HERO_BOTTOM_SPACE_DP)
                + title.getMeasuredHeight()
                : UiKit.dp(getContext(), COMPACT_HEIGHT_DP));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int gutter = UiKit.dp(getContext(), GUTTER_DP);
        int control = UiKit.dp(getContext(), CONTROL_DP);
        int gap = UiKit.dp(getContext(), CONTROL_GAP_DP);
        // In compact mode the controls are centered vertically within the fixed band that begins
        // below topInset.
        int actionTop = topInset + (fancy ? UiKit.dp(getContext(), HERO_TOP_SPACE_DP)
                : (UiKit.dp(getContext(), COMPACT_HEIGHT_DP) - control) / 2);
        brand.layout(gutter, actionTop, gutter + brand.getMeasuredWidth(), actionTop + control);

        // The buttons are placed from the right edge: info sits against the right gutter, and
        // support sits one control plus one gap to its left.
        int infoLeft = width - gutter - control;
        int supportLeft = infoLeft - gap - control;
        supportButton.layout(supportLeft, actionTop, supportLeft + control, actionTop + control);
        infoButton.layout(infoLeft, actionTop, infoLeft + control, actionTop + control);

        int titleTop;
        int titleLeft;
        if (fancy) {
            titleTop = actionTop + control + UiKit.dp(getContext(), HERO_TITLE_GAP_DP);
            titleLeft = gutter;
        } else {
            // Compact centering uses the band height rather than getHeight(), so a taller height
            // forced by the parent does not move the title.
            titleTop = topInset + (UiKit.dp(getContext(), COMPACT_HEIGHT_DP) - title.getMeasuredHeight()) / 2;
            titleLeft = (width - title.getMeasuredWidth()) / 2;
        }
        title.layout(titleLeft, titleTop, titleLeft + title.getMeasuredWidth(),
                titleTop + title.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The shaders use absolute pixel coordinates, so they must be rebuilt for each new size;
        // none are built in compact mode.
        if (fancy) {
            createFancyShaders(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(UiKit.CANVAS);
        if (fancy) {
            drawFancyBackground(canvas);
        }
        float inset = UiKit.dp(getContext(), GUTTER_DP);
        // The line is raised by half its stroke width so the whole stroke falls inside the view
        // and is not half clipped at the bottom edge.
        float y = getHeight() - separatorPaint.getStrokeWidth() * .5f;
        canvas.drawLine(inset, y, getWidth() - inset, y, separatorPaint);
    }

    private void drawFancyBackground(Canvas canvas) {
        // Layers are painted back to front over the full view. The grain is drawn under the two
        // fades, which end in the solid canvas color, so the grain is covered toward the bottom.
        bounds.set(0, 0, getWidth(), getHeight());
        drawShader(canvas, baseShader);
        drawShader(canvas, highlightShader);
        drawShader(canvas, diagonalSheenShader);
        drawShader(canvas, curveShadowShader);
        drawShader(canvas, edgeSheenShader);
        canvas.drawRect(bounds, texturePaint);
        drawShader(canvas, fadeShader);
        drawShader(canvas, bodyFadeShader);
    }

    private void createFancyShaders(int width, int height) {
        baseShader = createDirectionalGradient(width, height, BASE_ANGLE_DEGREES, new int[] {
                UiKit.withAlpha(UiKit.ACCENT_MUTED, .76f), UiKit.withAlpha(UiKit.ACCENT, .28f),
                UiKit.withAlpha(UiKit.ACCENT_MUTED, .82f)
        }, new float[] {0f, .56f, 1f});
        // The elliptical layers are centered above the top edge (negative y), so only the lower
        // part of each ellipse shows inside the bar.
        highlightShader = createEllipticalGradient(width * .8f, -height * .24f,
                width * 1.08f, height * 1.28f, new int[] {UiKit.withAlpha(UiKit.ACCENT_BRIGHT, .14f), 0},
                new float[] {0f, .68f});
        diagonalSheenShader = createDirectionalGradient(width, height, SHEEN_ANGLE_DEGREES, new int[] {
                0x00000000, 0x0BFFFFFF, 0x00000000
        }, new float[] {.12f, .31f, .49f});
        curveShadowShader = createEllipticalGradient(width * .62f, -height * .46f,
                width * 1.3f, height * 1.7f, new int[] {0x00000000, 0x4708090A, 0x00000000},
                new float[] {.3f, .42f, .56f});
        edgeSheenShader = createEllipticalGradient(width, -height * .42f,
                width * 1.05f, height * 1.5f, new int[] {0x00000000, 0x10FFFFFF, 0x00000000},
                new float[] {.25f, .36f, .48f});
        fadeShader = createDirectionalGradient(width, height, FADE_ANGLE_DEGREES, new int[] {
                0x00000000, 0x00000000, 0xD008090A, UiKit.CANVAS
        }, new float[] {0f, .2f, .44f, .72f});
        // Vertical fade from transparent at 64% of the height to solid canvas at 90%; CLAMP keeps
        // the last tenth solid.
        bodyFadeShader = new LinearGradient(0, height * BODY_FADE_START, 0, height * BODY_FADE_END,
                0x00000000, UiKit.CANVAS, Shader.TileMode.CLAMP);
    }

    private void drawShader(Canvas canvas, Shader shader) {
        if (shader == null) {
            return;
        }
        // The shared paint has its shader cleared after each rectangle so that one layer does not
        // carry over into a later use of the paint.
        paint.setShader(shader);
        canvas.drawRect(bounds, paint);
        paint.setShader(null);
    }

    private Shader createDirectionalGradient(int width, int height, float degrees, int[] colors,
                                             float[] stops) {
        // Subtracting 90 makes 0 degrees point up in screen coordinates, where y grows downward.
        // The gradient line passes through the center and reaches half the diagonal each way, so
        // every corner lies within its span. Example: 180 degrees gives pi/2 radians, so dx is 0
        // and dy equals the radius, and the gradient runs from top to bottom.
        double radians = Math.toRadians(degrees - 90f);
        float cx = width * .5f;
        float cy = height * .5f;
        float radius = (float) Math.hypot(width, height) * .5f;
        float dx = (float) Math.cos(radians) * radius;
        float dy = (float) Math.sin(radians) * radius;
        return new LinearGradient(cx - dx, cy - dy, cx + dx, cy + dy, colors, stops,
                Shader.TileMode.CLAMP);
    }

    private Shader createEllipticalGradient(float cx, float cy, float rx, float ry, int[] colors,
                                            float[] stops) {
        // A unit-radius radial gradient at the origin is scaled to radii rx and ry and then moved
        // to (cx, cy). Scaling before translating leaves the center unscaled, which gives an
        // ellipse centered exactly on (cx, cy).
        RadialGradient shader = new RadialGradient(0, 0, 1f, colors, stops, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(rx, ry);
        matrix.postTranslate(cx, cy);
        shader.setLocalMatrix(matrix);
        return shader;
    }

    private LinearLayout createBrand(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(UiKit.dp(context, 3), UiKit.dp(context, 3), UiKit.dp(context, 11), UiKit.dp(context, 3));
        view.setBackground(UiKit.outlined(context, UiKit.HEADER_CONTROL, UiKit.HAIRLINE_STRONG, 1, 18));
        view.setContentDescription(context.getString(R.string.brand_name));

        FrameLayout mark = new FrameLayout(context);
        // The mark clips its content to an oval the size of the mark itself.
        mark.setClipToOutline(true);
        mark.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View target, Outline outline) {
                outline.setOval(0, 0, target.getWidth(), target.getHeight());
            }
        });
        ImageView markImage = new ImageView(context);
        markImage.setImageResource(R.drawable.aimengine_icon_round_adaptive);
        markImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is hidden from accessibility because the pill already carries the brand name
        // as its content description.
        markImage.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The art is BRAND_ART_DP square but is centered in a BRAND_MARK_DP frame, so its outer
        // margin falls outside the oval clip and only the middle shows.
        mark.addView(markImage, new FrameLayout.LayoutParams(
                UiKit.dp(context, BRAND_ART_DP), UiKit.dp(context, BRAND_ART_DP), Gravity.CENTER));
        view.addView(mark, new LinearLayout.LayoutParams(
                UiKit.dp(context, BRAND_MARK_DP), UiKit.dp(context, BRAND_MARK_DP)));

        TextView wordmark = UiKit.text(context, UiKit.brandWordmark(context), 11, UiKit.INK_SECONDARY,
                UiKit.medium(context));
        wordmark.setLetterSpacing(-.025f);
        LinearLayout.LayoutParams wordmarkParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wordmarkParams.leftMargin = UiKit.dp(context, 6);
        view.addView(wordmark, wordmarkParams);
        return view;
    }

    /**
     * Builds a focusable, clickable round icon button with the given glyph and spoken description;
     * click listeners are attached later through setOnSupportClickListener and
     * setOnInfoClickListener.
     */
    private UiKit.IconView createAction(Context context, UiKit.Icon icon, String description) {
        UiKit.IconView button = new UiKit.IconView(context, icon);
        button.setIconColor(UiKit.INK_SECONDARY);
        button.setGlyphSizeDp(ACTION_ICON_DP);
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(description);
        button.setBackground(UiKit.circleRipple(context, UiKit.HEADER_CONTROL,
                UiKit.withAlpha(UiKit.INK, .10f), UiKit.HAIRLINE_STRONG, 1));
        UiKit.applyPressScale(button);
        return button;
    }
}
