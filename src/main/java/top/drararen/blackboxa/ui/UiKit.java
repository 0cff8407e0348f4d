/*
 * Provides the app's shared UI toolkit: a fixed dark palette, density conversion, cached
 * typefaces, factory methods that build styled TextViews and rounded or oval ripple backgrounds,
 * touch and window-inset helpers, colour arithmetic, a tiled grey noise shader and a vector-style
 * icon view. Everything is static except IconView, and the factories build on each other; button,
 * for example, goes through text, medium, roundedRipple, outlined and rounded, then
 * applyPressScale. The three typefaces are cached in static fields on first use and reused for
 * every later call, whatever Context is passed. IconView draws each glyph on a 24-unit grid that
 * onDraw scales and centres before dispatching to one draw method per Icon value.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import top.drararen.blackboxa.R;

/**
 * A non-instantiable holder of static helpers; the nested Icon enum and IconView class share its
 * palette constants and dp conversion.
 */
public final class UiKit {
    /**
     * Palette as packed ARGB ints, usable directly with setColor, GradientDrawable and Color
     * channel accessors.
     */
    public static final int CANVAS = 0xFF08090A;
    public static final int SURFACE = 0xFF111315;
    public static final int RAISED = 0xFF181A1D;
    public static final int ACCENT = 0xFF7468A6;
    public static final int ACCENT_BRIGHT = 0xFF9A90C8;
    public static final int ACCENT_MUTED = 0xFF252238;
    public static final int INK = 0xFFF0EEE9;
    public static final int INK_SECONDARY = 0xFF9A9995;
    public static final int INK_MUTED = 0xFF73767A;
    public static final int HAIRLINE = 0x13FFFFFF;
    public static final int HAIRLINE_STRONG = 0x21FFFFFF;
    public static final int HEADER_CONTROL = 0x0CFFFFFF;
    public static final int NAV_SURFACE = 0xE60D0F11;
    public static final int SUCCESS = 0xFF86A48B;
    public static final int DANGER = 0xFFD26A60;

    /**
     * Asset paths inside the APK's assets folder, loaded through loadTypeface and replaced by a
     * system family if loading throws.
     */
    private static final String REGULAR_FONT = "fonts/source_sans_3_regular.ttf";
    private static final String MEDIUM_FONT = "fonts/source_sans_3_medium.ttf";
    /**
     * Scale applied to both axes while a view is pressed; 1.0 restores it.
     */
    private static final float PRESS_SCALE = 0.96f;
    /**
     * Duration used for the press and release animations; public so callers can match their own
     * transitions to it.
     */
    public static final long MOTION_FAST_MS = 140;
    /**
     * Shape the noise tone: weave adds a diagonal sine ripple of amplitude 8, the mask keeps the
     * low 6 bits of the random state (0 to 63), and the base tone lifts the result.
     */
    private static final float NOISE_WEAVE_FREQUENCY = 0.19f;
    private static final float NOISE_WEAVE_STRENGTH = 8.0f;
    private static final int NOISE_VARIANCE_MASK = 0x3F;
    private static final int NOISE_BASE_TONE = 0x5C;

    /**
     * Lazily filled caches; once set they are never cleared, so the Context of the first call
     * decides which assets are used.
     */
    private static Typeface regularTypeface;
    private static Typeface mediumTypeface;
    private static Typeface displayTypeface;

    private UiKit() {
    }

    /**
     * Converts dp to whole pixels using the context's display density, rounding to nearest; at
     * density 2.0, 1.8dp becomes 3.6 and rounds to 4 px.
     */
    public static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Unlike dp this returns the unrounded float, since text sizes accept fractional pixels and
     * scale with the user's font-size setting as well as density.
     */
    public static float sp(Context context, float value) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the cached regular face, loading it from assets on the first call only.
     */
    public static Typeface regular(Context context) {
        if (regularTypeface == null) {
            regularTypeface = loadTypeface(context, REGULAR_FONT, "sans-serif", Typeface.NORMAL);
        }
        return regularTypeface;
    }

    /**
     * Same lazy pattern as regular, with a medium-weight system family as fallback.
     */
    public static Typeface medium(Context context) {
        if (mediumTypeface == null) {
            mediumTypeface = loadTypeface(context, MEDIUM_FONT, "sans-serif-medium", Typeface.NORMAL);
        }
        return mediumTypeface;
    }

    /**
     * Needs no Context because it only asks the system for a named family and never reads assets.
     */
    public static Typeface display() {
        if (displayTypeface == null) {
            displayTypeface = Typeface.create("sans-serif-black", Typeface.NORMAL);
        }
        return displayTypeface;
    }

    /**
     * Font padding is turned off so the text box hugs the glyphs and layouts using these views
     * align by their own margins; the size is given in sp.
     */
    public static TextView text(Context context, CharSequence value, float sizeSp, int color, Typeface typeface) {
        TextView view = new TextView(context);
        view.setIncludeFontPadding(false);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTypeface(typeface);
        return view;
    }

    /**
     * Colours the part of the brand name from the last occurrence of the engine string to the end
     * of the name with ACCENT_BRIGHT. If the name is "A B" and the engine string is "B",
     * lastIndexOf gives 2, so characters 2 to 3 are tinted. If the engine string does not occur,
     * the plain name is returned without a span.
     */
    public static CharSequence brandWordmark(Context context) {
        String brandName = context.getString(R.string.brand_name);
        int engineStart = brandName.lastIndexOf(context.getString(R.string.brand_engine));
        if (engineStart < 0) {
            return brandName;
        }
        SpannableString wordmark = new SpannableString(brandName);
        // Exclusive-exclusive bounds keep the span from growing if text is later inserted at
        // either edge.
        wordmark.setSpan(
                new ForegroundColorSpan(ACCENT_BRIGHT),
                engineStart,
                brandName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return wordmark;
    }

    /**
     * Builds a clickable, focusable centred label with 14sp medium INK text, an ACCENT fill with a
     * 1dp ACCENT_BRIGHT outline and 16dp corners, a ripple of INK at 16% alpha, and the
     * press-scale animation.
     */
    public static TextView button(Context context, CharSequence label) {
        TextView view = text(context, label, 14, INK, medium(context));
        view.setClickable(true);
        view.setFocusable(true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(roundedRipple(context, ACCENT, withAlpha(INK, 0.16f), ACCENT_BRIGHT, 1, 16));
        applyPressScale(view);
        return view;
    }

    /**
     * Radius is converted through dp, so it is rounded to whole pixels before being set.
     */
    public static GradientDrawable rounded(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Stroke width is converted to whole pixels by dp; a 1dp stroke at density 1.5 rounds from 1.5
     * to 2 px.
     */
    public static GradientDrawable outlined(
            Context context,
            int fillColor,
            int strokeColor,
            float strokeDp,
            float radiusDp) {
        GradientDrawable drawable = rounded(context, fillColor, radiusDp);
        drawable.setStroke(dp(context, strokeDp), strokeColor);
        return drawable;
    }

    /**
     * Takes no Context because an oval has no radius or stroke to convert; the shape fills
     * whatever bounds the view gives it.
     */
    public static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    /**
     * Wraps an outlined shape in a RippleDrawable whose mask has the same corner radius, so the
     * ripple is clipped to the rounded outline instead of spreading over the view's full
     * rectangle.
     */
    public static RippleDrawable roundedRipple(
            Context context,
            int fillColor,
            int rippleColor,
            int strokeColor,
            float strokeDp,
            float radiusDp) {
        GradientDrawable content = outlined(context, fillColor, strokeColor, strokeDp, radiusDp);
        // Only the mask's shape and alpha matter to the ripple, which is why a plain opaque white
        // is used.
        GradientDrawable mask = rounded(context, Color.WHITE, radiusDp);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, mask);
    }

    /**
     * Circular counterpart of roundedRipple; the oval mask keeps the ripple inside the circle.
     */
    public static RippleDrawable circleRipple(
            Context context,
            int fillColor,
            int rippleColor,
            int strokeColor,
            float strokeDp) {
        GradientDrawable content = oval(fillColor);
        content.setStroke(dp(context, strokeDp), strokeColor);
        GradientDrawable mask = oval(Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, mask);
    }

    /**
     * Sets the view's touch listener, replacing any listener set earlier. The listener only
     * animates scale and always returns false, so the view still handles the event itself and its
     * clicks and ripple keep working.
     */
    public static void applyPressScale(View view) {
        view.setOnTouchListener((target, event) -> {
            // A disabled view gets no scale animation; returning false still leaves the event to
            // the view.
            if (!target.isEnabled()) {
                return false;
            }
            // Each new animate() call replaces the running scale animation, so a quick tap that
            // releases mid-press animates back to 1.0 from wherever the shrink had reached.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                target.animate()
                        .scaleX(PRESS_SCALE)
                        .scaleY(PRESS_SCALE)
                        .setDuration(MOTION_FAST_MS)
                        .start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                target.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(MOTION_FAST_MS)
                        .start();
            }
            return false;
        });
    }

    /**
     * Adds the system window insets to the padding the view has when this is called, optionally
     * only at the top or bottom. The base padding is captured once, outside the listener, so
     * repeated inset dispatches replace the inset rather than stacking it: base top 16 with a 24px
     * inset gives 40 each time, never 64.
     */
    public static void applySystemInsets(View view, boolean top, boolean bottom) {
        int left = view.getPaddingLeft();
        int basePaddingTop = view.getPaddingTop();
        int right = view.getPaddingRight();
        int basePaddingBottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            int topInset = top ? insets.getSystemWindowInsetTop() : 0;
            int bottomInset = bottom ? insets.getSystemWindowInsetBottom() : 0;
            target.setPadding(left, basePaddingTop + topInset, right, basePaddingBottom + bottomInset);
            // The insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // Asks the framework to dispatch insets now, so the listener runs even if the view is
        // already attached.
        view.requestApplyInsets();
    }

    /**
     * Replaces the colour's alpha rather than multiplying it; alpha is clamped to 0 to 1 and
     * rounded, so 0.16 becomes 40.8 and then 41.
     */
    public static int withAlpha(int color, float alpha) {
        int channel = Math.round(clamp(alpha) * 255f);
        return Color.argb(channel, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Interpolates each ARGB channel linearly in 8-bit space, with progress clamped to 0 to 1.
     * Halfway from a channel of 0 to 255 gives 127.5, which rounds to 128.
     */
    public static int lerpColor(int from, int to, float progress) {
        float amount = clamp(progress);
        int alpha = Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * amount);
        int red = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount);
        int green = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount);
        int blue = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Builds a size-by-size opaque grey bitmap and returns it as a shader that repeats in both
     * directions. A xorshift generator seeded with seed supplies the random part, so the same size
     * and seed always give the same pattern.
     */
    public static Shader noiseShader(int size, int seed) {
        if (size <= 0) {
            throw new IllegalArgumentException("Noise size must be positive");
        }
        int[] pixels = new int[size * size];
        // State carries across every pixel in row-major order, so each pixel depends on all the
        // steps before it.
        int state = seed;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // The three xorshift steps use 13, 17 and 5; the unsigned right shift keeps the
                // sign bit from spreading through the state.
                state ^= state << 13;
                state ^= state >>> 17;
                state ^= state << 5;
                // Weave depends only on x + y, so it forms diagonal bands; at x + y = 0 it is 0,
                // and at x + y = 8 the sine of 1.52 is about 0.999, which scales to 8.
                int weave = Math.round((float) Math.sin((x + y) * NOISE_WEAVE_FREQUENCY)
                        * NOISE_WEAVE_STRENGTH);
                // With a variance of 0 to 63, a base of 92 and a weave of -8 to 8, tone spans 84
                // to 163 before clamping to the 0 to 255 byte range.
                int tone = Math.max(0, Math.min(255,
                        (state & NOISE_VARIANCE_MASK) + NOISE_BASE_TONE + weave));
                pixels[y * size + x] = Color.rgb(tone, tone, tone);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A stride equal to size matches the row-major layout of the pixels array.
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /**
     * Limits a value to the closed range 0 to 1; the colour helpers use it so out-of-range
     * progress or alpha cannot produce channels outside 0 to 255.
     */
    public static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Loads a font from assets and, if createFromAsset throws a RuntimeException, returns the
     * named system family in the given style.
     */
    private static Typeface loadTypeface(
            Context context,
            String assetPath,
            String fallbackFamily,
            int fallbackStyle) {
        try {
            return Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (RuntimeException ignored) {
            return Typeface.create(fallbackFamily, fallbackStyle);
        }
    }

    /**
     * Glyphs IconView can draw; each value maps to one draw method in onDraw.
     */
    public enum Icon {
        BRAND,
        SUPPORT,
        INFO,
        HOME,
        SUBSCRIPTION,
        LEADERBOARD,
        SETTINGS,
        EYE,
        ARROW,
        LOCK,
        MORE,
        BACK,
        VERSION,
        ARCHITECTURE,
        WEBSITE,
        TELEGRAM,
        LOGS,
        SHARE,
        CHEVRON,
        CLEAR
    }

    /**
     * Custom view that draws one Icon as line art on a 24-unit grid, scaled to glyphSize pixels
     * and centred in the view's bounds. Paint and Path are allocated once and reused on every
     * draw.
     */
    public static final class IconView extends View {
        /**
         * Side of the square grid every draw method's coordinates are written in.
         */
        private static final float VIEW_BOX = 24f;
        private static final float DEFAULT_GLYPH_DP = 20f;
        private static final float DEFAULT_STROKE_DP = 1.8f;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Starts muted; setIconColor changes it and triggers a redraw.
         */
        private int iconColor = INK_MUTED;
        private Icon icon;
        /**
         * Glyph size and stroke width are stored in pixels, already converted from dp.
         */
        private float glyphSize;
        private float strokeWidth;

        /**
         * Round caps and joins are set once here; onDraw sets colour, width and style on every
         * pass because several draw methods change them.
         */
        public IconView(Context context, Icon icon) {
            super(context);
            this.icon = icon;
            this.glyphSize = dp(context, DEFAULT_GLYPH_DP);
            this.strokeWidth = dp(context, DEFAULT_STROKE_DP);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Not focusable, so it is skipped in keyboard and D-pad navigation.
            setFocusable(false);
        }

        /**
         * Skips invalidate when the icon is unchanged, avoiding a needless redraw.
         */
        public void setIcon(Icon value) {
            if (icon == value) {
                return;
            }
            icon = value;
            invalidate();
        }

        public void setIconColor(int value) {
            if (iconColor == value) {
                return;
            }
            iconColor = value;
            invalidate();
        }

        /**
         * Only invalidates; the view's measured size is not changed.
         */
        public void setGlyphSizeDp(float sizeDp) {
            glyphSize = dp(getContext(), sizeDp);
            invalidate();
        }

        public void setStrokeWidthDp(float strokeDp) {
            strokeWidth = dp(getContext(), strokeDp);
            invalidate();
        }

        /**
         * Translates so the glyph square is centred, then scales the 24-unit grid up to glyphSize.
         * Stroke width is divided by the scale so it stays at strokeWidth pixels after scaling: a
         * 40px glyph gives a scale of about 1.667, and a 4px stroke becomes 2.4 units.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // This calls View's default drawing before the glyph is drawn.
            super.onDraw(canvas);
            float scale = glyphSize / VIEW_BOX;
            float left = (getWidth() - glyphSize) * 0.5f;
            float top = (getHeight() - glyphSize) * 0.5f;
            // The save and restore pair around the transform keeps the translate and scale from
            // leaking into anything drawn on this canvas afterwards.
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            paint.setColor(iconColor);
            paint.setStrokeWidth(strokeWidth / scale);
            paint.setStyle(Paint.Style.STROKE);
            // The shared path is cleared each pass so the previous glyph's segments are not drawn
            // again.
            path.reset();

            // A null icon, or any value not listed, matches no branch and draws nothing.
            if (icon == Icon.BRAND) {
                drawBrand(canvas);
            } else if (icon == Icon.SUPPORT) {
                drawSupport(canvas);
            } else if (icon == Icon.INFO) {
                drawInfo(canvas);
            } else if (icon == Icon.HOME) {
                drawHome(canvas);
            } else if (icon == Icon.SUBSCRIPTION) {
                drawSubscription(canvas);
            } else if (icon == Icon.LEADERBOARD) {
                drawLeaderboard(canvas);
            } else if (icon == Icon.SETTINGS) {
                drawSettings(canvas);
            } else if (icon == Icon.EYE) {
                drawEye(canvas);
            } else if (icon == Icon.ARROW) {
                drawArrow(canvas);
            } else if (icon == Icon.LOCK) {
                drawLock(canvas);
            } else if (icon == Icon.MORE) {
                drawMore(canvas);
            } else if (icon == Icon.BACK) {
                drawBack(canvas);
            } else if (icon == Icon.VERSION) {
                drawVersion(canvas);
            } else if (icon == Icon.ARCHITECTURE) {
                drawArchitecture(canvas);
            } else if (icon == Icon.WEBSITE) {
                drawWebsite(canvas);
            } else if (icon == Icon.TELEGRAM) {
                drawTelegram(canvas);
            } else if (icon == Icon.LOGS) {
                drawLogs(canvas);
            } else if (icon == Icon.SHARE) {
                drawShare(canvas);
            } else if (icon == Icon.CHEVRON) {
                drawChevron(canvas);
            } else if (icon == Icon.CLEAR) {
                drawClear(canvas);
            }
            canvas.restore();
        }

        /**
         * Draws an open polyline, then three circles at its points: a filled one in the icon
         * colour, a filled one in INK, and a stroked one.
         */
        private void drawBrand(Canvas canvas) {
            path.moveTo(3.5f, 19.5f);
            path.lineTo(9.5f, 13.5f);
            path.lineTo(15.5f, 11.5f);
            path.lineTo(20.0f, 4.5f);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(3.5f, 19.5f, 2.4f, paint);
            paint.setColor(INK);
            canvas.drawCircle(15.5f, 11.5f, 2.1f, paint);
            // Style and colour are set back here because the final circle must be a stroked
            // outline in iconColor, not a filled INK disc.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(iconColor);
            canvas.drawCircle(20.0f, 4.5f, 3.0f, paint);
        }

        /**
         * A closed speech-bubble outline whose tail runs to the lower left, with two text lines of
         * different lengths.
         */
        private void drawSupport(Canvas canvas) {
            path.moveTo(5.0f, 5.0f);
            path.lineTo(19.0f, 5.0f);
            path.lineTo(19.0f, 15.0f);
            path.lineTo(9.0f, 15.0f);
            path.lineTo(5.0f, 19.0f);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawLine(9.0f, 9.0f, 15.0f, 9.0f, paint);
            canvas.drawLine(9.0f, 12.0f, 13.0f, 12.0f, paint);
        }

        /**
         * The circle and stem are stroked before the style switches to FILL for the dot; onDraw
         * restores STROKE on the next pass.
         */
        private void drawInfo(Canvas canvas) {
            canvas.drawCircle(12.0f, 12.0f, 8.0f, paint);
            canvas.drawLine(12.0f, 11.0f, 12.0f, 16.0f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(12.0f, 8.0f, 0.9f, paint);
        }

        /**
         * A five-point closed outline with a peaked roof.
         */
        private void drawHome(Canvas canvas) {
            path.moveTo(4.0f, 11.5f);
            path.lineTo(12.0f, 5.0f);
            path.lineTo(20.0f, 11.5f);
            path.lineTo(20.0f, 20.0f);
            path.lineTo(4.0f, 20.0f);
            path.close();
            canvas.drawPath(path, paint);
        }

        /**
         * A closed crown outline with three peaks and a band line across its lower part.
         */
        private void drawSubscription(Canvas canvas) {
            path.moveTo(4.0f, 7.5f);
            path.lineTo(8.4f, 11.4f);
            path.lineTo(12.0f, 5.0f);
            path.lineTo(15.6f, 11.4f);
            path.lineTo(20.0f, 7.5f);
            path.lineTo(18.0f, 18.0f);
            path.lineTo(6.0f, 18.0f);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawLine(7.0f, 15.0f, 17.0f, 15.0f, paint);
        }

        /**
         * Cup body first, then the path is reset and reused for two handle curves that moveTo
         * keeps as separate open subpaths, then the stem and base lines.
         */
        private void drawLeaderboard(Canvas canvas) {
            path.moveTo(7.0f, 5.0f);
            path.lineTo(17.0f, 5.0f);
            path.lineTo(16.2f, 10.2f);
            path.cubicTo(15.8f, 12.8f, 14.2f, 14.0f, 12.0f, 14.0f);
            path.cubicTo(9.8f, 14.0f, 8.2f, 12.8f, 7.8f, 10.2f);
            path.close();
            canvas.drawPath(path, paint);
            // Without this reset the cup outline would be stroked again with the handles.
            path.reset();
            path.moveTo(7.5f, 7.0f);
            path.lineTo(4.5f, 7.0f);
            path.lineTo(4.5f, 8.5f);
            path.cubicTo(4.5f, 11.2f, 6.3f, 13.0f, 9.0f, 13.4f);
            path.moveTo(16.5f, 7.0f);
            path.lineTo(19.5f, 7.0f);
            path.lineTo(19.5f, 8.5f);
            path.cubicTo(19.5f, 11.2f, 17.7f, 13.0f, 15.0f, 13.4f);
            canvas.drawPath(path, paint);
            canvas.drawLine(12.0f, 14.0f, 12.0f, 18.0f, paint);
            canvas.drawLine(9.0f, 19.0f, 15.0f, 19.0f, paint);
        }

        /**
         * A stroked centre circle plus one gear outline of straight tooth edges joined by short
         * curves; the path ends at its start point, so it is never explicitly closed.
         */
        private void drawSettings(Canvas canvas) {
            canvas.drawCircle(12.0f, 12.0f, 3.0f, paint);
            path.moveTo(19.0f, 12.0f);
            path.cubicTo(19.0f, 11.56f, 18.96f, 11.13f, 18.88f, 10.71f);
            path.lineTo(20.88f, 9.15f);
            path.lineTo(18.88f, 5.69f);
            path.lineTo(16.38f, 6.69f);
            path.cubicTo(15.73f, 5.99f, 14.97f, 5.42f, 14.14f, 5.0f);
            path.lineTo(13.8f, 2.0f);
            path.lineTo(9.8f, 2.0f);
            path.lineTo(9.46f, 5.0f);
            path.cubicTo(8.63f, 5.42f, 7.87f, 5.99f, 7.22f, 6.69f);
            path.lineTo(4.72f, 5.69f);
            path.lineTo(2.72f, 9.15f);
            path.lineTo(4.72f, 10.71f);
            path.cubicTo(4.64f, 11.13f, 4.6f, 11.56f, 4.6f, 12.0f);
            path.cubicTo(4.6f, 12.44f, 4.64f, 12.87f, 4.72f, 13.29f);
            path.lineTo(2.72f, 14.85f);
            path.lineTo(4.72f, 18.31f);
            path.lineTo(7.22f, 17.31f);
            path.cubicTo(7.87f, 18.01f, 8.63f, 18.58f, 9.46f, 19.0f);
            path.lineTo(9.8f, 22.0f);
            path.lineTo(13.8f, 22.0f);
            path.lineTo(14.14f, 19.0f);
            path.cubicTo(14.97f, 18.58f, 15.73f, 18.01f, 16.38f, 17.31f);
            path.lineTo(18.88f, 18.31f);
            path.lineTo(20.88f, 14.85f);
            path.lineTo(18.88f, 13.29f);
            path.cubicTo(18.96f, 12.87f, 19.0f, 12.44f, 19.0f, 12.0f);
            canvas.drawPath(path, paint);
        }

        /**
         * Two cubic curves form a lens shape, with a stroked circle for the pupil.
         */
        private void drawEye(Canvas canvas) {
            path.moveTo(3.0f, 12.0f);
            path.cubicTo(7.2f, 5.8f, 16.8f, 5.8f, 21.0f, 12.0f);
            path.cubicTo(16.8f, 18.2f, 7.2f, 18.2f, 3.0f, 12.0f);
            canvas.drawPath(path, paint);
            canvas.drawCircle(12.0f, 12.0f, 3.0f, paint);
        }

        /**
         * Right-pointing arrow: a shaft plus an open two-segment head, so the tip is not closed
         * into a triangle.
         */
        private void drawArrow(Canvas canvas) {
            canvas.drawLine(4.0f, 12.0f, 19.0f, 12.0f, paint);
            path.moveTo(14.0f, 7.0f);
            path.lineTo(19.0f, 12.0f);
            path.lineTo(14.0f, 17.0f);
            canvas.drawPath(path, paint);
        }

        /**
         * Open shackle arc, rounded body rectangle, then a filled keyhole dot drawn last because
         * it changes the style.
         */
        private void drawLock(Canvas canvas) {
            path.moveTo(8.0f, 10.0f);
            path.lineTo(8.0f, 8.5f);
            path.cubicTo(8.0f, 3.8f, 16.0f, 3.8f, 16.0f, 8.5f);
            path.lineTo(16.0f, 10.0f);
            canvas.drawPath(path, paint);
            canvas.drawRoundRect(6.0f, 10.0f, 18.0f, 20.0f, 2.0f, 2.0f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(12.0f, 15.0f, 1.2f, paint);
        }

        /**
         * Three filled dots; their radius alone sets the size, so the stroke width has no effect
         * here.
         */
        private void drawMore(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(5.0f, 12.0f, 1.5f, paint);
            canvas.drawCircle(12.0f, 12.0f, 1.5f, paint);
            canvas.drawCircle(19.0f, 12.0f, 1.5f, paint);
        }

        /**
         * Mirror of drawArrow, with the head at the left.
         */
        private void drawBack(Canvas canvas) {
            canvas.drawLine(5.0f, 12.0f, 19.0f, 12.0f, paint);
            path.moveTo(10.0f, 6.0f);
            path.lineTo(4.0f, 12.0f);
            path.lineTo(10.0f, 18.0f);
            canvas.drawPath(path, paint);
        }

        /**
         * Page outline whose top-right corner is cut at 45 degrees, with two text lines.
         */
        private void drawVersion(Canvas canvas) {
            path.moveTo(6.0f, 3.0f);
            path.lineTo(15.0f, 3.0f);
            path.lineTo(19.0f, 7.0f);
            path.lineTo(19.0f, 21.0f);
            path.lineTo(6.0f, 21.0f);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawLine(9.0f, 11.0f, 16.0f, 11.0f, paint);
            canvas.drawLine(9.0f, 15.0f, 16.0f, 15.0f, paint);
        }

        /**
         * Chip outline with an inner square and two pins on each side, each pin a 3-unit line out
         * to the 3 or 21 edge.
         */
        private void drawArchitecture(Canvas canvas) {
            canvas.drawRoundRect(6.0f, 6.0f, 18.0f, 18.0f, 2.0f, 2.0f, paint);
            canvas.drawRect(10.0f, 10.0f, 14.0f, 14.0f, paint);
            canvas.drawLine(9.0f, 3.0f, 9.0f, 6.0f, paint);
            canvas.drawLine(15.0f, 3.0f, 15.0f, 6.0f, paint);
            canvas.drawLine(9.0f, 18.0f, 9.0f, 21.0f, paint);
            canvas.drawLine(15.0f, 18.0f, 15.0f, 21.0f, paint);
            canvas.drawLine(3.0f, 9.0f, 6.0f, 9.0f, paint);
            canvas.drawLine(3.0f, 15.0f, 6.0f, 15.0f, paint);
            canvas.drawLine(18.0f, 9.0f, 21.0f, 9.0f, paint);
            canvas.drawLine(18.0f, 15.0f, 21.0f, 15.0f, paint);
        }

        /**
         * Globe: outer circle, a narrow vertical ellipse and two horizontal lines spanning the
         * circle.
         */
        private void drawWebsite(Canvas canvas) {
            canvas.drawCircle(12.0f, 12.0f, 8.0f, paint);
            canvas.drawOval(8.0f, 4.0f, 16.0f, 20.0f, paint);
            canvas.drawLine(4.8f, 9.0f, 19.2f, 9.0f, paint);
            canvas.drawLine(4.8f, 15.0f, 19.2f, 15.0f, paint);
        }

        /**
         * Closed paper-plane outline plus a crease line from the inner fold toward the upper
         * right.
         */
        private void drawTelegram(Canvas canvas) {
            path.moveTo(3.0f, 11.0f);
            path.lineTo(21.0f, 4.0f);
            path.lineTo(15.0f, 20.0f);
            path.lineTo(11.0f, 14.0f);
            path.lineTo(8.0f, 17.0f);
            path.lineTo(8.0f, 13.0f);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawLine(8.0f, 13.0f, 18.0f, 7.0f, paint);
        }

        /**
         * Terminal window: rounded frame, an open prompt chevron and a short cursor line.
         */
        private void drawLogs(Canvas canvas) {
            canvas.drawRoundRect(3.0f, 5.0f, 21.0f, 19.0f, 2.0f, 2.0f, paint);
            path.moveTo(7.0f, 9.0f);
            path.lineTo(10.0f, 12.0f);
            path.lineTo(7.0f, 15.0f);
            canvas.drawPath(path, paint);
            canvas.drawLine(13.0f, 15.0f, 17.0f, 15.0f, paint);
        }

        /**
         * The connecting lines are drawn before the three nodes; their ends stop short of the node
         * centres.
         */
        private void drawShare(Canvas canvas) {
            canvas.drawLine(8.5f, 10.8f, 15.5f, 6.4f, paint);
            canvas.drawLine(8.5f, 13.2f, 15.5f, 17.6f, paint);
            canvas.drawCircle(6.0f, 12.0f, 2.5f, paint);
            canvas.drawCircle(18.0f, 5.0f, 2.5f, paint);
            canvas.drawCircle(18.0f, 19.0f, 2.5f, paint);
        }

        /**
         * Single open right-pointing chevron, narrower than the arrow head.
         */
        private void drawChevron(Canvas canvas) {
            path.moveTo(9.0f, 7.0f);
            path.lineTo(14.0f, 12.0f);
            path.lineTo(9.0f, 17.0f);
            canvas.drawPath(path, paint);
        }

        /**
         * Bin shape: lid line, handle line, an open body whose top edge is the lid, and two slats.
         */
        private void drawClear(Canvas canvas) {
            canvas.drawLine(5.0f, 7.0f, 19.0f, 7.0f, paint);
            canvas.drawLine(9.0f, 4.0f, 15.0f, 4.0f, paint);
            path.moveTo(7.0f, 7.0f);
            path.lineTo(8.0f, 20.0f);
            path.lineTo(16.0f, 20.0f);
            path.lineTo(17.0f, 7.0f);
            canvas.drawPath(path, paint);
            canvas.drawLine(11.0f, 10.0f, 11.0f, 17.0f, paint);
            canvas.drawLine(14.0f, 10.0f, 14.0f, 17.0f, paint);
        }
    }

}
