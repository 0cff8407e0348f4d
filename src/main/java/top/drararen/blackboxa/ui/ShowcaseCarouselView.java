/*
 * Shows a rounded card that cycles through a fixed list of three showcase slides every three
 * seconds, fading and sliding between them. Two stacked SlideView children take turns. advance
 * binds the next slide into the hidden one and animates both. finishTransition then swaps their
 * roles, updates the index and posts the next advance. Attach, detach and visibility callbacks
 * call scheduleNextSlide or stopCarousel, so the timer runs only while the view is attached and
 * shown. The transitioning flag keeps a second transition from starting while one is running.
 */
package top.drararen.blackboxa.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.drararen.blackboxa.R;

public final class ShowcaseCarouselView extends FrameLayout {
    private static final float CORNER_RADIUS_DP = 20f;
    private static final float SLIDE_DISTANCE_DP = 12f;
    private static final long SLIDE_DELAY_MS = 3_000L;
    private static final long TRANSITION_DURATION_MS = 220L;
    /**
     * Array order sets the display sequence. slideIndex indexes into it and wraps modulo its
     * length, and each SlideView sizes its indicator row from this length.
     */
    private static final Slide[] SLIDES = {
            new Slide(
                    R.drawable.showcase_drawings,
                    R.string.showcase_drawings_kicker,
                    R.string.showcase_drawings_title
            ),
            new Slide(
                    R.drawable.showcase_automation,
                    R.string.showcase_automation_kicker,
                    R.string.showcase_automation_title
            ),
            new Slide(
                    R.drawable.showcase_skins,
                    R.string.showcase_skins_kicker,
                    R.string.showcase_skins_title
            )
    };

    private final PathInterpolator motion;
    /**
     * Kept in one field so removeCallbacks can cancel the exact Runnable that postDelayed queued;
     * a fresh method reference would not match the pending one.
     */
    private final Runnable advanceAction;
    /**
     * The two children swap roles after each transition: visibleSlide is the one showing
     * slideIndex, and hiddenSlide is the spare that receives the next slide.
     */
    private SlideView visibleSlide;
    private SlideView hiddenSlide;
    private int slideIndex;
    /**
     * Set from the start of advance until finishTransition or resetTransition. While it is set,
     * advance returns early and scheduleNextSlide posts nothing, so only the running animation's
     * end action schedules the next slide.
     */
    private boolean transitioning;

    public ShowcaseCarouselView(Context context) {
        super(context);

        motion = new PathInterpolator(0.22f, 1f, 0.36f, 1f);
        advanceAction = this::advance;
        setBackground(UiKit.rounded(context, UiKit.SURFACE, CORNER_RADIUS_DP));
        setForeground(UiKit.outlined(context, Color.TRANSPARENT, UiKit.HAIRLINE_STRONG, 1f, CORNER_RADIUS_DP));
        // Clips both children to the rounded outline, so slides shifted sideways never draw past
        // the corners.
        setClipToOutline(true);
        visibleSlide = new SlideView(context);
        hiddenSlide = new SlideView(context);
        addView(visibleSlide, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        addView(hiddenSlide, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Starts on slide 0 without animation; the hidden child stays unbound until the first
        // advance binds it.
        visibleSlide.bind(SLIDES[0], 0);
        hiddenSlide.setVisibility(INVISIBLE);
        updateContentDescription();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Returns the slides to their resting state before the timer starts, so a transition cut
        // short earlier never resumes half-faded.
        resetTransition();
        scheduleNextSlide();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopCarousel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            scheduleNextSlide();
        } else {
            stopCarousel();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also checks ancestors, so hiding any parent stops the carousel, and showing it
        // again restarts the full delay.
        if (isShown()) {
            scheduleNextSlide();
        } else {
            stopCarousel();
        }
    }

    private void advance() {
        // The delayed Runnable can fire after these conditions have changed. A run that returns
        // here schedules nothing, so the carousel stays stopped until a callback calls
        // scheduleNextSlide.
        if (!isAttachedToWindow() || !isShown() || transitioning) {
            return;
        }

        transitioning = true;
        // Wraps around: with three slides, index 2 gives (2 + 1) % 3 = 0, back to the first.
        int nextIndex = (slideIndex + 1) % SLIDES.length;
        float distance = UiKit.dp(getContext(), SLIDE_DISTANCE_DP);

        // The incoming slide starts transparent and shifted right by distance. The outgoing one
        // moves left by the same amount, so both travel the same way.
        hiddenSlide.bind(SLIDES[nextIndex], nextIndex);
        hiddenSlide.setAlpha(0f);
        hiddenSlide.setTranslationX(distance);
        hiddenSlide.setVisibility(VISIBLE);

        // With animations off, the slide changes at once and finishTransition sets the final state
        // directly.
        if (!animationsEnabled()) {
            finishTransition(nextIndex);
            return;
        }

        visibleSlide.animate()
                .alpha(0f)
                .translationX(-distance)
                .setDuration(TRANSITION_DURATION_MS)
                .setInterpolator(motion)
                .start();
        // Only the incoming animation carries the end action. Both share one duration, and
        // finishTransition cancels whatever is left of the outgoing one.
        hiddenSlide.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(TRANSITION_DURATION_MS)
                .setInterpolator(motion)
                .withEndAction(() -> finishTransition(nextIndex))
                .start();
    }

    /**
     * Cancelling first stops a still-running outgoing animation from writing alpha or translation
     * after the final values below.
     */
    private void finishTransition(int nextIndex) {
        visibleSlide.animate().cancel();
        hiddenSlide.animate().cancel();
        visibleSlide.setAlpha(0f);
        visibleSlide.setTranslationX(0f);
        visibleSlide.setVisibility(INVISIBLE);
        hiddenSlide.setAlpha(1f);
        hiddenSlide.setTranslationX(0f);

        // Swap roles so the incoming slide becomes the visible one.
        SlideView oldVisibleSlide = visibleSlide;
        visibleSlide = hiddenSlide;
        hiddenSlide = oldVisibleSlide;
        slideIndex = nextIndex;
        transitioning = false;
        updateContentDescription();
        // Each completed transition posts the next advance, which is what keeps the carousel
        // cycling.
        scheduleNextSlide();
    }

    /**
     * Attach and both visibility callbacks can call this repeatedly. Removing first keeps at most
     * one advance pending, and each call restarts the full three-second wait.
     */
    private void scheduleNextSlide() {
        removeCallbacks(advanceAction);
        if (isAttachedToWindow() && isShown() && !transitioning) {
            postDelayed(advanceAction, SLIDE_DELAY_MS);
        }
    }

    private void stopCarousel() {
        removeCallbacks(advanceAction);
        resetTransition();
    }

    /**
     * Undoes an interrupted transition: the previous slide shows again and slideIndex is
     * unchanged, so the next advance rebinds the hidden slide and starts over. A cancelled
     * animation does not run its end action, so finishTransition is not reached. The null check
     * covers callbacks that arrive before both slides exist.
     */
    private void resetTransition() {
        if (visibleSlide == null || hiddenSlide == null) {
            return;
        }
        visibleSlide.animate().cancel();
        hiddenSlide.animate().cancel();
        visibleSlide.setAlpha(1f);
        visibleSlide.setTranslationX(0f);
        visibleSlide.setVisibility(VISIBLE);
        hiddenSlide.setAlpha(0f);
        hiddenSlide.setTranslationX(0f);
        hiddenSlide.setVisibility(INVISIBLE);
        transitioning = false;
    }

    /**
     * Gives the whole carousel one spoken label, built from the current slide's kicker and title
     * through a format string. The artwork, scrim and indicators are excluded from accessibility.
     */
    private void updateContentDescription() {
        Slide slide = SLIDES[slideIndex];
        setContentDescription(getContext().getString(
                R.string.showcase_content_description,
                getContext().getString(slide.kicker),
                getContext().getString(slide.title)
        ));
    }

    /**
     * ValueAnimator.areAnimatorsEnabled exists only from API 26 (O), so older versions count as
     * enabled. When it returns false, as with a system animator duration scale of zero, advance
     * jumps straight to finishTransition.
     */
    private boolean animationsEnabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Resource ids for one slide's image and its two strings.
     */
    private static final class Slide {
        private final int image;
        private final int kicker;
        private final int title;

        private Slide(int image, int kicker, int title) {
            this.image = image;
            this.kicker = kicker;
            this.title = title;
        }
    }

    /**
     * Full-bleed artwork under a gradient scrim, a text block on the start side, and its own
     * indicator row with one indicator per slide. Because each SlideView carries its own
     * indicators, they fade and slide along with the slide they mark.
     */
    private static final class SlideView extends FrameLayout {
        private static final float INDICATOR_ACTIVE_WIDTH_DP = 14f;
        private static final float INDICATOR_BOTTOM_DP = 12f;
        private static final float INDICATOR_HEIGHT_DP = 3f;
        private static final float INDICATOR_GAP_DP = 5f;
        private static final float INDICATOR_IDLE_WIDTH_DP = 4f;
        private static final float COPY_HORIZONTAL_DP = 18f;
        private static final float COPY_WIDTH_DP = 205f;

        private final ImageView artwork;
        private final TextView kicker;
        private final TextView title;
        private final View[] indicators;

        private SlideView(Context context) {
            super(context);

            indicators = new View[SLIDES.length];

            artwork = new ImageView(context);
            artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
            artwork.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(artwork, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            View scrim = new View(context);
            scrim.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xF208090A, 0xC708090A, 0x5C08090A, 0x0008090A}
            ));
            scrim.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(scrim, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            // A fixed 205 dp width keeps the text on the start side with 18 dp of inner padding,
            // centred vertically.
            LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(LinearLayout.VERTICAL);
            copy.setGravity(Gravity.CENTER_VERTICAL);
            copy.setPadding(UiKit.dp(context, COPY_HORIZONTAL_DP), 0, 0, 0);
            addView(copy, new LayoutParams(
                    UiKit.dp(context, COPY_WIDTH_DP),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.START
            ));

            kicker = UiKit.text(context, "", 9f, UiKit.ACCENT_BRIGHT, UiKit.medium(context));
            kicker.setLetterSpacing(0.18f);
            kicker.setSingleLine(true);
            copy.addView(kicker, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            title = UiKit.text(context, "", 25f, UiKit.INK, UiKit.display());
            title.setLetterSpacing(-0.035f);
            title.setLineSpacing(0f, 0.92f);
            // Long titles stop at two lines, tightened by the 0.92 line-spacing multiplier above.
            title.setMaxLines(2);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            titleParams.topMargin = UiKit.dp(context, 5f);
            copy.addView(title, titleParams);

            LinearLayout indicatorRow = new LinearLayout(context);
            indicatorRow.setGravity(Gravity.CENTER);
            LayoutParams rowParams = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    UiKit.dp(context, INDICATOR_HEIGHT_DP),
                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM
            );
            rowParams.bottomMargin = UiKit.dp(context, INDICATOR_BOTTOM_DP);
            addView(indicatorRow, rowParams);

            // Only indices after 0 get a left gap, so n indicators have n - 1 gaps. Three idle
            // indicators span 3 × 4 + 2 × 5 = 22 dp, and with one active the row spans 14 + 4 + 4
            // + 10 = 32 dp.
            for (int index = 0; index < indicators.length; index++) {
                View indicator = new View(context);
                indicator.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                        UiKit.dp(context, INDICATOR_IDLE_WIDTH_DP),
                        UiKit.dp(context, INDICATOR_HEIGHT_DP)
                );
                if (index > 0) {
                    dotParams.leftMargin = UiKit.dp(context, INDICATOR_GAP_DP);
                }
                indicatorRow.addView(indicator, dotParams);
                indicators[index] = indicator;
            }
        }

        /**
         * Fills the image and texts, then widens the indicator at selectedIndex to 14 dp in the
         * accent colour while the rest stay 4 dp and dim. The existing layout params are changed
         * in place and set back so the row is measured again.
         */
        private void bind(Slide slide, int selectedIndex) {
            artwork.setImageResource(slide.image);
            kicker.setText(slide.kicker);
            title.setText(slide.title);

            for (int index = 0; index < indicators.length; index++) {
                boolean selected = index == selectedIndex;
                View indicator = indicators[index];
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) indicator.getLayoutParams();
                params.width = UiKit.dp(
                        getContext(),
                        selected ? INDICATOR_ACTIVE_WIDTH_DP : INDICATOR_IDLE_WIDTH_DP
                );
                indicator.setLayoutParams(params);
                indicator.setBackground(UiKit.rounded(
                        getContext(),
                        selected ? UiKit.ACCENT_BRIGHT : UiKit.withAlpha(UiKit.INK, 0.24f),
                        1.5f
                ));
            }
        }
    }
}
