/*
 * Draws a full-screen launch overlay that grows out of a tapped source view, plays a rocket
 * takeoff, and runs caller-supplied prepare, launch and restore actions at set points. A single
 * progress value drives every drawing step. ValueAnimators move it through an intro from 0 to
 * 0.44, then a waiting pulse until preparation is reported finished, then flight to 0.88, and then
 * an endless cruise loop that moves cruisePhase instead. start must come first, and
 * onPreparationFinished lets the flight begin. restore, or detaching, hides the overlay, puts back
 * the source's alpha and enabled state and runs the restore action. When system animations are
 * off, the intro and flight are shortened and only a fading panel with text is drawn.
 */
package top.drararen.blackboxa.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class LaunchAnimationView extends View {

    private static final String TAG = "LaunchAnimation";
    private static final String STATUS = "LAUNCHING";

    /**
     * With reduced motion the intro and flight both shrink to REDUCED_PHASE_DURATION_MS, while the
     * waiting pulse keeps its length.
     */
    private static final long INTRO_DURATION_MS = 460L;
    private static final long WAIT_PULSE_DURATION_MS = 420L;
    private static final long FLIGHT_DURATION_MS = 850L;
    private static final long CRUISE_CYCLE_DURATION_MS = 720L;
    private static final long REDUCED_PHASE_DURATION_MS = 90L;

    /**
     * Checkpoints on the progress scale: the intro ends at TAKEOFF_PROGRESS, the pulse swings up
     * to WAIT_PULSE_PROGRESS and back, and flight stops at CRUISE_PROGRESS. MORPH_END and the
     * FIELD pair bound the growth to full size and the fade-in of the gradients.
     */
    private static final float TAKEOFF_PROGRESS = 0.44f;
    private static final float WAIT_PULSE_PROGRESS = 0.455f;
    private static final float CRUISE_PROGRESS = 0.88f;
    private static final float MORPH_END = 0.30f;
    private static final float FIELD_START = 0.05f;
    private static final float FIELD_END = 0.31f;

    /**
     * Converted from dp to pixels at draw time, except ROCKET_BODY_HEIGHT, which is in the
     * rocket's own path units and scales with the drawing.
     */
    private static final float SOURCE_RADIUS_DP = 16f;
    private static final float SCREEN_RADIUS_DP = 38f;
    private static final float ELEVATION_DP = 16f;
    private static final float ROCKET_WIDTH_DP = 78f;
    private static final float ROCKET_BODY_HEIGHT = 136f;
    private static final float STATUS_BOTTOM_DP = 46f;
    private static final float STATUS_LINE_DP = 22f;
    private static final float STATUS_GAP_DP = 10f;
    private static final float STATUS_LETTER_GAP_DP = 1.8f;
    private static final float CRUISE_BOB_DP = 3f;
    private static final float CRUISE_SWAY_DP = 1.5f;
    private static final float CRUISE_FLAME_CYCLES = 4f;
    private static final float CRUISE_STREAK_CYCLES = 2f;
    private static final float ARC_STROKE_DP = 1f;

    /**
     * One entry per streak in each array, so the three must stay the same length: x as a fraction
     * of width, a staggering phase offset, and length in dp.
     */
    private static final float[] STREAK_X = {0.11f, 0.23f, 0.37f, 0.48f, 0.63f, 0.74f, 0.86f, 0.94f};
    private static final float[] STREAK_PHASE = {0.02f, 0.18f, 0.07f, 0.25f, 0.12f, 0.29f, 0.04f, 0.21f};
    private static final float[] STREAK_LENGTH_DP = {38f, 58f, 30f, 52f, 42f, 64f, 34f, 48f};

    /**
     * Reused by every draw helper, so each helper sets the style, color or shader it needs before
     * drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * sourceBounds is the source view in this view's coordinates, fullBounds the whole view, and
     * animatedBounds the clip for the current frame; workBounds is scratch space for arcs, rings
     * and the exhaust.
     */
    private final RectF sourceBounds = new RectF();
    private final RectF fullBounds = new RectF();
    private final RectF animatedBounds = new RectF();
    private final RectF workBounds = new RectF();
    private final int[] sourceLocation = new int[2];
    private final int[] overlayLocation = new int[2];

    private ValueAnimator animator;
    private View source;
    private Runnable restoreAction;
    private Runnable prepareAction;
    private Runnable launchAction;
    /**
     * Kept so restore can remove the retry before it runs.
     */
    private Runnable pendingStart;

    /**
     * The source's state from before begin changed it; restoreSource writes it back.
     */
    private float sourceAlpha;
    private boolean sourceEnabled;
    /**
     * preparationFinished and launchStarted make onPreparationFinished ignore repeat calls and
     * calls made after the launch.
     */
    private boolean reducedMotion;
    private boolean preparationFinished;
    private boolean launchStarted;
    private boolean cruising;
    /**
     * progress drives the intro, waiting and flight frames; in cruise it stays at CRUISE_PROGRESS
     * while cruisePhase loops from 0 to 1 every CRUISE_CYCLE_DURATION_MS.
     */
    private float progress;
    private float cruisePhase;
    private Shader fieldShader;
    private Shader fieldGlowShader;
    private Shader exhaustShader;

    public LaunchAnimationView(Context context) {
        this(context, null);
    }

    /**
     * Hidden until begin shows it; being clickable, the shown overlay takes taps instead of the
     * views beneath it.
     */
    public LaunchAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
        setElevation(UiKit.dp(context, ELEVATION_DP));
        setClickable(true);
        setContentDescription("Launching");
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(UiKit.INK_SECONDARY);
        textPaint.setTypeface(UiKit.medium(context));
        textPaint.setTextSize(UiKit.sp(context, 12f));
        // Spans y 116 to 230 in rocket path units, the space drawRocketBody draws the exhaust in
        // after its translate and scale, so the gradient moves with the rocket.
        exhaustShader = new LinearGradient(
                0f,
                116f,
                0f,
                230f,
                new int[]{UiKit.INK, UiKit.ACCENT_BRIGHT, Color.TRANSPARENT},
                new float[]{0f, 0.34f, 1f},
                Shader.TileMode.CLAMP
        );
    }

    /**
     * restore ends any earlier run first and runs that run's restore action before the new one is
     * stored. With no attached source, the launch runs at once without animation or a prepare
     * step, and the new restore action waits for the next restore or detach.
     */
    public void start(View source, Runnable prepareAction, Runnable launchAction, Runnable restoreAction) {
        restore();
        this.restoreAction = restoreAction;
        if (source == null || !source.isAttachedToWindow()) {
            runDirect(launchAction);
            return;
        }
        // Bounds are not ready yet. Retry once after the next layout pass, and fall back to a
        // plain launch there. A restore() before then removes the retry.
        if (!isLaidOut() || getWidth() == 0 || getHeight() == 0 || source.getWidth() == 0 || source.getHeight() == 0) {
            pendingStart = () -> startAfterLayout(source, prepareAction, launchAction);
            post(pendingStart);
            return;
        }
        begin(source, prepareAction, launchAction);
    }

    /**
     * If the intro has already reached TAKEOFF_PROGRESS, as during the waiting pulse, flight
     * starts now. Otherwise only the flag is set, and the intro's end listener starts the flight.
     */
    public void onPreparationFinished() {
        if (getVisibility() != VISIBLE || preparationFinished || launchStarted) {
            return;
        }
        preparationFinished = true;
        if (progress >= TAKEOFF_PROGRESS) {
            startFlight();
        }
    }

    /**
     * restoreAction is read and cleared first, so a restore action that calls restore again does
     * not run twice. The action runs last, after the view is hidden and the source is back to its
     * saved state.
     */
    public void restore() {
        Runnable action = restoreAction;
        restoreAction = null;
        removeCallbacks(pendingStart);
        pendingStart = null;
        stopAnimator();
        restoreSource();
        prepareAction = null;
        launchAction = null;
        preparationFinished = false;
        launchStarted = false;
        progress = 0f;
        cruisePhase = 0f;
        cruising = false;
        setAlpha(1f);
        setVisibility(INVISIBLE);
        invalidate();
        if (action != null) {
            action.run();
        }
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    /**
     * Keeps the current frame and the flags. A later onPreparationFinished still starts flight if
     * progress had reached TAKEOFF_PROGRESS, but an intro frozen earlier only records the flag,
     * because its end listener is gone.
     */
    public void freeze() {
        if (getVisibility() == VISIBLE) {
            stopAnimator();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Updated even at zero size; with a zero side the shaders are dropped, and drawShader
        // skips null shaders.
        fullBounds.set(0f, 0f, w, h);
        if (w <= 0 || h <= 0) {
            fieldShader = null;
            fieldGlowShader = null;
            return;
        }
        // The top and bottom tints mix the muted accent and the canvas color by factors 0.58 and
        // 0.72, with plain canvas at 56% of the height.
        int top = UiKit.lerpColor(UiKit.ACCENT_MUTED, UiKit.CANVAS, 0.58f);
        int middle = UiKit.CANVAS;
        int bottom = UiKit.lerpColor(UiKit.ACCENT_MUTED, UiKit.CANVAS, 0.72f);
        fieldShader = new LinearGradient(
                0f,
                0f,
                0f,
                h,
                new int[]{top, middle, bottom},
                new float[]{0f, 0.56f, 1f},
                Shader.TileMode.CLAMP
        );
        fieldGlowShader = new RadialGradient(
                w * 0.50f,
                h * 0.76f,
                Math.max(w, h) * 0.58f,
                new int[]{UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.28f), Color.TRANSPARENT},
                new float[]{0f, 1f},
                Shader.TileMode.CLAMP
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (reducedMotion) {
            drawReduced(canvas);
            return;
        }

        // Grows from the source rect to full size over progress 0 to MORPH_END. At progress 0.15,
        // range gives 0.5 and easeOutCubic gives 0.875, so each edge is 87.5% of the way out and
        // the radius is 16 + 22 × 0.875 = 35.25 dp.
        float morph = easeOutCubic(range(progress, 0f, MORPH_END));
        animatedBounds.set(
                lerp(sourceBounds.left, fullBounds.left, morph),
                lerp(sourceBounds.top, fullBounds.top, morph),
                lerp(sourceBounds.right, fullBounds.right, morph),
                lerp(sourceBounds.bottom, fullBounds.bottom, morph)
        );
        float radius = lerp(UiKit.dp(getContext(), SOURCE_RADIUS_DP), UiKit.dp(getContext(), SCREEN_RADIUS_DP), morph);

        // Every later layer is clipped to the growing rounded rect; the final canvas.restore
        // undoes this save.
        canvas.save();
        path.reset();
        path.addRoundRect(animatedBounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawColor(UiKit.ACCENT);

        // Gradients fade in over progress 0.05 to 0.31. The calls below paint back to front, so
        // the arcs and streaks lie under the rings, the rocket and the status line.
        float field = smooth(range(progress, FIELD_START, FIELD_END));
        drawShader(canvas, fieldShader, field);
        drawShader(canvas, fieldGlowShader, field);
        drawArcs(canvas);
        drawStreaks(canvas);
        drawShockwaves(canvas);
        drawRocket(canvas);
        drawStatus(canvas);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the run like a normal restore, so the source is put back and the restore action
        // runs.
        restore();
        super.onDetachedFromWindow();
    }

    /**
     * Runs from the posted retry. If either view has left the window or this view still has no
     * size, the launch runs directly and the prepare action is skipped.
     */
    private void startAfterLayout(View source, Runnable prepareAction, Runnable launchAction) {
        if (!isAttachedToWindow() || !source.isAttachedToWindow() || getWidth() == 0 || getHeight() == 0) {
            runDirect(launchAction);
            return;
        }
        begin(source, prepareAction, launchAction);
    }

    /**
     * A source lying fully outside this view clips to an empty rect, and the launch then runs
     * without animation.
     */
    private void begin(View source, Runnable prepareAction, Runnable launchAction) {
        captureSourceBounds(source);
        if (sourceBounds.width() <= 0f || sourceBounds.height() <= 0f) {
            runDirect(launchAction);
            return;
        }

        this.source = source;
        this.prepareAction = prepareAction;
        this.launchAction = launchAction;
        sourceAlpha = source.getAlpha();
        sourceEnabled = source.isEnabled();
        preparationFinished = false;
        launchStarted = false;
        // Read once per run, so a settings change during the run does not switch drawing modes.
        reducedMotion = shouldReduceMotion();
        progress = 0f;
        cruisePhase = 0f;
        cruising = false;

        source.setEnabled(false);
        source.setAlpha(0f);
        setAlpha(1f);
        setVisibility(VISIBLE);
        bringToFront();
        invalidate();

        // The intro starts before the prepare action. If preparation reports finished inside
        // startPreparation, progress is still 0, so the flight waits for the intro's end.
        startIntro();
        startPreparation();
    }

    /**
     * The end listener acts only if its animator is still current, so a replaced animator cannot
     * chain a phase. clearAnimator then drops it before flight or the pulse starts.
     */
    private void startIntro() {
        animator = createAnimator(0f, TAKEOFF_PROGRESS, reducedMotion ? REDUCED_PHASE_DURATION_MS : INTRO_DURATION_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator completed) {
                if (animator != completed) {
                    return;
                }
                clearAnimator();
                if (preparationFinished) {
                    startFlight();
                } else {
                    startWaiting();
                }
            }
        });
        animator.start();
    }

    /**
     * Swings forever with no end listener; only startFlight (through onPreparationFinished),
     * restore or freeze end this phase.
     */
    private void startWaiting() {
        animator = createAnimator(TAKEOFF_PROGRESS, WAIT_PULSE_PROGRESS, WAIT_PULSE_DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    /**
     * from is read before stopping, so flight resumes where the pulse was and never below
     * TAKEOFF_PROGRESS. Stopped at 0.45, flight runs from 0.45 to 0.88 over the full 850 ms.
     */
    private void startFlight() {
        float from = Math.max(progress, TAKEOFF_PROGRESS);
        stopAnimator();
        // The launch runs at the start of flight. If the action is missing or throws, startLaunch
        // calls restore and the view is hidden, so the check below returns without animating.
        startLaunch();
        if (!launchStarted || getVisibility() != VISIBLE) {
            return;
        }

        animator = createAnimator(from, CRUISE_PROGRESS, reducedMotion ? REDUCED_PHASE_DURATION_MS : FLIGHT_DURATION_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator completed) {
                if (animator != completed) {
                    return;
                }
                // With reduced motion the overlay holds still at CRUISE_PROGRESS with no animator,
                // so isRunning then reports false.
                if (reducedMotion) {
                    clearAnimator();
                    progress = CRUISE_PROGRESS;
                    invalidate();
                } else {
                    startCruise();
                }
            }
        });
        animator.start();
    }

    /**
     * progress is pinned so the rocket keeps its flight pose; only cruisePhase moves, driving bob,
     * sway, flame flicker and streaks.
     */
    private void startCruise() {
        clearAnimator();
        progress = CRUISE_PROGRESS;
        cruisePhase = 0f;
        cruising = true;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CRUISE_CYCLE_DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(valueAnimator -> {
            cruisePhase = (float) valueAnimator.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * A null prepare action, or one that throws a RuntimeException (logged), counts as finished,
     * so the launch still goes ahead.
     */
    private void startPreparation() {
        if (prepareAction == null) {
            onPreparationFinished();
            return;
        }
        try {
            prepareAction.run();
        } catch (RuntimeException error) {
            Log.e(TAG, "Runtime preparation failed", error);
            onPreparationFinished();
        }
    }

    /**
     * Linear in time; each draw helper applies its own easing to progress.
     */
    private ValueAnimator createAnimator(float from, float to, long duration) {
        ValueAnimator created = ValueAnimator.ofFloat(from, to);
        created.setDuration(duration);
        created.setInterpolator(new LinearInterpolator());
        created.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        return created;
    }

    /**
     * Subtracting the window positions gives local coordinates, which are then clipped to this
     * view. A 200 × 100 source at (40, 300), with this view at (0, 80), gives (40, 220, 240, 320).
     */
    private void captureSourceBounds(View view) {
        view.getLocationInWindow(sourceLocation);
        getLocationInWindow(overlayLocation);
        float left = sourceLocation[0] - overlayLocation[0];
        float top = sourceLocation[1] - overlayLocation[1];
        float right = left + view.getWidth();
        float bottom = top + view.getHeight();
        sourceBounds.set(
                Math.max(0f, left),
                Math.max(0f, top),
                Math.min(getWidth(), right),
                Math.min(getHeight(), bottom)
        );
    }

    /**
     * Set before the action runs, so onPreparationFinished calls made during the launch are
     * ignored.
     */
    private void startLaunch() {
        launchStarted = true;
        Runnable action = launchAction;
        if (action == null) {
            restore();
            return;
        }
        try {
            action.run();
        } catch (RuntimeException error) {
            Log.e(TAG, "Launch failed", error);
            restore();
        }
    }

    /**
     * On these paths the source was never hidden, so a failure is only logged.
     */
    private void runDirect(Runnable action) {
        if (action == null) {
            return;
        }
        try {
            action.run();
        } catch (RuntimeException error) {
            Log.e(TAG, "Launch failed", error);
        }
    }

    /**
     * Listeners are detached before the reference is dropped, so an old animator no longer writes
     * progress or fires end callbacks.
     */
    private void clearAnimator() {
        if (animator == null) {
            return;
        }
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator = null;
    }

    /**
     * Listeners go first because cancel reports the end to listeners, which would otherwise start
     * the next phase.
     */
    private void stopAnimator() {
        ValueAnimator running = animator;
        if (running == null) {
            return;
        }
        clearAnimator();
        running.cancel();
    }

    /**
     * source is cleared first, so a second call does nothing.
     */
    private void restoreSource() {
        View target = source;
        if (target == null) {
            return;
        }
        source = null;
        target.setAlpha(sourceAlpha);
        target.setEnabled(sourceEnabled);
    }

    /**
     * From API 26 on, the platform reports whether animators are enabled. Older versions read the
     * animator duration scale, where 0 means off. If that read fails, the view falls back to full
     * motion.
     */
    private boolean shouldReduceMotion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return !ValueAnimator.areAnimatorsEnabled();
        }
        try {
            return Settings.Global.getFloat(
                    getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f
            ) == 0f;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Fades a panel and centered text in over progress 0 to 0.42. Subtracting half of ascent plus
     * descent centers the glyphs vertically, since ascent is negative. Alignment and alpha are
     * reset because the paints are shared.
     */
    private void drawReduced(Canvas canvas) {
        float alphaProgress = smooth(range(progress, 0f, 0.42f));
        int alpha = Math.round(alphaProgress * 255f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(UiKit.CANVAS);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(fullBounds, UiKit.dp(getContext(), SCREEN_RADIUS_DP), UiKit.dp(getContext(), SCREEN_RADIUS_DP), paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha(alpha);
        float baseline = getHeight() * 0.5f - (textPaint.ascent() + textPaint.descent()) * 0.5f;
        canvas.drawText(STATUS, getWidth() * 0.5f, baseline, textPaint);
        textPaint.setAlpha(255);
        textPaint.setTextAlign(Paint.Align.LEFT);
        paint.setAlpha(255);
    }

    /**
     * The shader is removed afterward so later fills are not drawn with the gradient.
     */
    private void drawShader(Canvas canvas, Shader shader, float alpha) {
        if (shader == null || alpha <= 0f) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);
        paint.setAlpha(Math.round(UiKit.clamp(alpha) * 255f));
        canvas.drawRect(fullBounds, paint);
        paint.setShader(null);
        paint.setAlpha(255);
    }

    /**
     * Two thin arcs fade in one after the other and turn a few degrees as they appear. Their rects
     * reach 86 dp and 148 dp below the bottom edge, so only their upper parts show. The back arc's
     * alpha peaks at 0.10 × 0.72 = 0.072.
     */
    private void drawArcs(Canvas canvas) {
        float front = easeOutCubic(range(progress, 0.15f, 0.68f));
        float back = easeOutCubic(range(progress, 0.19f, 0.74f));
        if (front <= 0f && back <= 0f) {
            return;
        }
        float centerX = getWidth() * 0.5f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiKit.dp(getContext(), ARC_STROKE_DP));

        float frontWidth = Math.min(UiKit.dp(getContext(), 320f), getWidth() * 0.92f);
        float frontHeight = UiKit.dp(getContext(), 500f);
        workBounds.set(
                centerX - frontWidth * 0.5f,
                getHeight() - frontHeight + UiKit.dp(getContext(), 86f),
                centerX + frontWidth * 0.5f,
                getHeight() + UiKit.dp(getContext(), 86f)
        );
        paint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, 0.28f * front));
        canvas.save();
        canvas.rotate(lerp(-18f, -12f, front), centerX, workBounds.centerY());
        canvas.drawArc(workBounds, 202f, 252f, false, paint);
        canvas.restore();

        float backWidth = Math.min(UiKit.dp(getContext(), 430f), getWidth() * 1.14f);
        float backHeight = UiKit.dp(getContext(), 590f);
        workBounds.set(
                centerX - backWidth * 0.5f,
                getHeight() - backHeight + UiKit.dp(getContext(), 148f),
                centerX + backWidth * 0.5f,
                getHeight() + UiKit.dp(getContext(), 148f)
        );
        paint.setColor(UiKit.withAlpha(UiKit.INK, 0.10f * back * 0.72f));
        canvas.save();
        canvas.rotate(lerp(21f, 14f, back), centerX, workBounds.centerY());
        canvas.drawArc(workBounds, -68f, 250f, false, paint);
        canvas.restore();
    }

    /**
     * Outside cruise, the streaks fade in over progress 0.42 to 0.54 and out over 0.88 to 0.96; in
     * cruise they stay fully on.
     */
    private void drawStreaks(Canvas canvas) {
        float intro = smooth(range(progress, 0.42f, 0.54f)) * (1f - smooth(range(progress, 0.88f, 0.96f)));
        float alphaMultiplier = cruising ? 1f : intro;
        if (alphaMultiplier <= 0f) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiKit.dp(getContext(), ARC_STROKE_DP));
        for (int index = 0; index < STREAK_X.length; index++) {
            float phaseOffset = cruising ? cruisePhase * CRUISE_STREAK_CYCLES : 0f;
            // Phase wraps from 1 to 0, carrying a streak from above the top edge to below the
            // bottom, and sin(phase × π) is 0 at the jump. For the first streak at progress 0.69:
            // 0.5 × 2.1 + 0.02 = 1.07, so the phase is 0.07 and the alpha factor is about 0.218.
            float phase = (range(progress, 0.42f, 0.96f) * 2.1f + phaseOffset + STREAK_PHASE[index]) % 1f;
            float length = UiKit.dp(getContext(), STREAK_LENGTH_DP[index]) * lerp(0.5f, 1.8f, phase);
            float y = lerp(-length - UiKit.dp(getContext(), 70f), getHeight() + length, phase);
            float alpha = (float) Math.sin(phase * Math.PI) * alphaMultiplier * 0.56f;
            paint.setColor(UiKit.withAlpha(UiKit.INK, alpha));
            float x = getWidth() * STREAK_X[index];
            canvas.drawLine(x, y, x, y + length, paint);
        }
    }

    /**
     * The two rings start 0.07 apart in progress, and each is skipped outside its window,
     * including at its exact ends.
     */
    private void drawShockwaves(Canvas canvas) {
        drawShockwave(canvas, range(progress, 0.35f, 0.70f));
        drawShockwave(canvas, range(progress, 0.42f, 0.82f));
    }

    /**
     * The 41 × 13 dp half-sizes grow from 0.35 to 3.8 times with ease-out, while alpha falls
     * linearly from 0.42 to 0.
     */
    private void drawShockwave(Canvas canvas, float time) {
        if (time <= 0f || time >= 1f) {
            return;
        }
        float eased = easeOutCubic(time);
        float width = UiKit.dp(getContext(), 41f) * lerp(0.35f, 3.8f, eased);
        float height = UiKit.dp(getContext(), 13f) * lerp(0.35f, 3.8f, eased);
        float centerY = getHeight() - UiKit.dp(getContext(), 125f);
        workBounds.set(getWidth() * 0.5f - width, centerY - height, getWidth() * 0.5f + width, centerY + height);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiKit.dp(getContext(), ARC_STROKE_DP));
        paint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, (1f - time) * 0.42f));
        canvas.drawOval(workBounds, paint);
    }

    /**
     * takeoff maps progress 0.27 to 0.94 onto 0 to 1, across four segments: fade up into place,
     * settle 8 dp higher, climb to 72 dp, then leave the top while shrinking. During the pulse
     * takeoff is about 0.25 to 0.28, inside the settle segment. At CRUISE_PROGRESS it is about
     * 0.91, so the last segment's eased value is about 0.49, and the rocket holds there during
     * cruise.
     */
    private void drawRocket(Canvas canvas) {
        float takeoff = range(progress, 0.27f, 0.94f);
        if (takeoff <= 0f) {
            return;
        }
        float yOffset;
        float scale;
        float alpha = 1f;
        if (takeoff < 0.20f) {
            float eased = easeOutCubic(takeoff / 0.20f);
            yOffset = lerp(UiKit.dp(getContext(), 72f), 0f, eased);
            scale = lerp(0.72f, 0.96f, eased);
            alpha = eased;
        } else if (takeoff < 0.36f) {
            float settle = smooth(range(takeoff, 0.20f, 0.36f));
            yOffset = lerp(0f, -UiKit.dp(getContext(), 8f), settle);
            scale = lerp(0.96f, 1f, settle);
        } else if (takeoff < 0.58f) {
            float rise = accelerate(range(takeoff, 0.36f, 0.58f));
            yOffset = lerp(-UiKit.dp(getContext(), 8f), -UiKit.dp(getContext(), 72f), rise);
            scale = lerp(1f, 0.98f, rise);
        } else {
            float rise = accelerate(range(takeoff, 0.58f, 1f));
            yOffset = lerp(-UiKit.dp(getContext(), 72f), -getHeight() - UiKit.dp(getContext(), 220f), rise);
            scale = lerp(0.98f, 0.58f, rise);
        }

        // 80 path units span ROCKET_WIDTH_DP. The origin is placed so the point ROCKET_BODY_HEIGHT
        // units below it sits 118 dp above the bottom edge. Sway runs at twice the bob rate,
        // tracing a figure-eight each cruise cycle.
        float visualScale = UiKit.dp(getContext(), ROCKET_WIDTH_DP) / 80f * scale;
        float x = getWidth() * 0.5f;
        float y = getHeight() - UiKit.dp(getContext(), 118f) - ROCKET_BODY_HEIGHT * visualScale + yOffset;
        if (cruising) {
            float wave = cruisePhase * (float) Math.PI * 2f;
            x += (float) Math.sin(2f * wave) * UiKit.dp(getContext(), CRUISE_SWAY_DP);
            y += (float) Math.sin(wave) * UiKit.dp(getContext(), CRUISE_BOB_DP);
        }
        drawRocketBody(canvas, x, y, visualScale, alpha);
    }

    /**
     * The nose is near y 3 and the nozzle ends at y 116, where the flames start. flameScale ranges
     * from 0.76 to 1.00 and stretches only the flame tips: five cycles across the whole progress
     * range, or four per cruise cycle.
     */
    private void drawRocketBody(Canvas canvas, float x, float y, float scale, float alpha) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        float flameScale = (float) Math.sin((cruising ? cruisePhase * CRUISE_FLAME_CYCLES : progress * 5f) * Math.PI * 2.0) * 0.12f + 0.88f;

        paint.setShader(exhaustShader);
        paint.setStyle(Paint.Style.FILL);
        // With a shader set, the paint's alpha scales the gradient, which peaks at 72% of the
        // rocket's alpha.
        paint.setAlpha(Math.round(255f * alpha * 0.72f));
        workBounds.set(-34f, 116f, 34f, 224f * flameScale);
        canvas.drawOval(workBounds, paint);
        paint.setShader(null);

        path.reset();
        path.moveTo(-15f, 116f);
        path.lineTo(15f, 116f);
        path.lineTo(24f, 166f * flameScale);
        path.lineTo(0f, 214f * flameScale);
        path.lineTo(-24f, 166f * flameScale);
        path.close();
        paint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, alpha));
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(-6f, 116f);
        path.lineTo(6f, 116f);
        path.lineTo(10f, 150f * flameScale);
        path.lineTo(0f, 183f * flameScale);
        path.lineTo(-10f, 150f * flameScale);
        path.close();
        paint.setColor(UiKit.withAlpha(UiKit.INK, alpha));
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(-15f, 68f);
        path.lineTo(-31f, 99f);
        path.lineTo(-10f, 89f);
        path.close();
        paint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, alpha));
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(15f, 68f);
        path.lineTo(31f, 99f);
        path.lineTo(10f, 89f);
        path.close();
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(0f, 3f);
        path.cubicTo(-13f, 17f, -19f, 42f, -17f, 80f);
        path.lineTo(-10f, 105f);
        path.lineTo(10f, 105f);
        path.lineTo(17f, 80f);
        path.cubicTo(19f, 42f, 13f, 17f, 0f, 3f);
        path.close();
        paint.setColor(UiKit.withAlpha(UiKit.INK, alpha));
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(0f, 3f);
        path.cubicTo(9f, 20f, 12f, 43f, 9f, 79f);
        path.lineTo(4f, 105f);
        path.lineTo(10f, 105f);
        path.lineTo(17f, 80f);
        path.cubicTo(19f, 42f, 13f, 17f, 0f, 3f);
        path.close();
        paint.setColor(UiKit.withAlpha(UiKit.lerpColor(UiKit.INK, UiKit.CANVAS, 0.22f), alpha));
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(0f, 3f);
        path.cubicTo(-5f, 9f, -9f, 16f, -12f, 24f);
        path.lineTo(12f, 24f);
        path.cubicTo(9f, 16f, 5f, 9f, 0f, 3f);
        path.close();
        paint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, alpha));
        canvas.drawPath(path, paint);

        paint.setColor(UiKit.withAlpha(UiKit.RAISED, alpha));
        canvas.drawCircle(0f, 46f, 11f, paint);
        paint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, alpha));
        canvas.drawCircle(0f, 46f, 6f, paint);

        // The 1.5 stroke is in path units, so it scales with the rocket.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(UiKit.withAlpha(UiKit.CANVAS, 0.42f * alpha));
        canvas.drawLine(-8f, 72f, 8f, 72f, paint);
        canvas.drawLine(-6f, 82f, 6f, 82f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(UiKit.withAlpha(UiKit.RAISED, alpha));
        canvas.drawRect(-8f, 104f, 8f, 116f, paint);
        canvas.restore();
    }

    /**
     * Fades in over progress 0.20 to 0.34 and out over 0.67 to 0.80, so it is gone before cruise.
     * The dash, gap and text are centered as one group, with the dash at the text's vertical
     * middle.
     */
    private void drawStatus(Canvas canvas) {
        float visible = smooth(range(progress, 0.20f, 0.34f)) * (1f - smooth(range(progress, 0.67f, 0.80f)));
        if (visible <= 0f) {
            return;
        }

        float letterGap = UiKit.dp(getContext(), STATUS_LETTER_GAP_DP);
        float textWidth = measureSpacedText(STATUS, letterGap);
        float lineWidth = UiKit.dp(getContext(), STATUS_LINE_DP);
        float gap = UiKit.dp(getContext(), STATUS_GAP_DP);
        float totalWidth = lineWidth + gap + textWidth;
        float left = (getWidth() - totalWidth) * 0.5f;
        float baseline = getHeight() - UiKit.dp(getContext(), STATUS_BOTTOM_DP) - textPaint.descent();
        float centerY = baseline + (textPaint.ascent() + textPaint.descent()) * 0.5f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiKit.dp(getContext(), ARC_STROKE_DP));
        paint.setColor(UiKit.withAlpha(UiKit.ACCENT_BRIGHT, visible));
        canvas.drawLine(left, centerY, left + lineWidth, centerY, paint);

        textPaint.setAlpha(Math.round(visible * 255f));
        drawSpacedText(canvas, STATUS, left + lineWidth + gap, baseline, letterGap);
        textPaint.setAlpha(255);
    }

    /**
     * Each character's width plus one gap between neighbours: "LAUNCHING" has 9 characters, so 8
     * gaps of 1.8 dp add 14.4 dp. drawSpacedText must step the same way, or the group sits
     * off-center.
     */
    private float measureSpacedText(String text, float gap) {
        if (text.isEmpty()) {
            return 0f;
        }
        float width = gap * (text.length() - 1);
        for (int index = 0; index < text.length(); index++) {
            width += textPaint.measureText(text, index, index + 1);
        }
        return width;
    }

    private void drawSpacedText(Canvas canvas, String text, float left, float baseline, float gap) {
        float x = left;
        for (int index = 0; index < text.length(); index++) {
            canvas.drawText(text, index, index + 1, x, baseline, textPaint);
            x += textPaint.measureText(text, index, index + 1) + gap;
        }
    }

    /**
     * Gives the position of value between min and max. When max is not above min, it acts as a
     * step at max. For example, range(0.69, 0.42, 0.96) = 0.27 / 0.54 = 0.5.
     */
    private float range(float value, float min, float max) {
        if (max <= min) {
            return value >= max ? 1f : 0f;
        }
        return UiKit.clamp((value - min) / (max - min));
    }

    private float lerp(float from, float to, float amount) {
        return from + (to - from) * UiKit.clamp(amount);
    }

    /**
     * Smoothstep 3t² − 2t³, flat at both ends; 0.25 gives 0.15625.
     */
    private float smooth(float value) {
        float amount = UiKit.clamp(value);
        return amount * amount * (3f - 2f * amount);
    }

    /**
     * Fast start, slow finish: 0.5 gives 1 − 0.5³ = 0.875.
     */
    private float easeOutCubic(float amount) {
        float value = 1f - UiKit.clamp(amount);
        return 1f - value * value * value;
    }

    /**
     * Slow start, fast finish, used for the rocket's climbs: 0.5 gives 0.125.
     */
    private float accelerate(float amount) {
        float value = UiKit.clamp(amount);
        return value * value * value;
    }
}
