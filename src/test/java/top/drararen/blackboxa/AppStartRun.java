/*
 * Starts the launcher activity under Robolectric against a local StubServer and lets the main
 * looper run the results the controllers post. It then reports what is on screen in two ways.
 * collectText walks the activity window, and the latest dialog's window when one is showing,
 * gathering visible text. paint walks the same trees, drawing backgrounds, resource bitmaps and
 * text onto an AWT image that is saved as a PNG. The server is static, shared state: it is started
 * and pointed at before the activity is built, and stopped once after the test.
 */
package top.drararen.blackboxa;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import top.drararen.stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the host's part of opening the app. It starts the stand-in server,
 * points the app at it, launches the launcher activity as a user opens the app, prints the text
 * the screen shows and writes a picture of it to target/app-start.png.
 *
 * Surefire's default run takes only *Test classes, so this runs only when named:
 * mvn -q test -Dtest=AppStartRun -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Robolectric's native graphics has no library for every machine (none for Linux on Arm), so the
 * picture is drawn here from the laid-out views: their background colours and their text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
public class AppStartRun {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Before the app is created, so every client it builds reads the stand-in's origin.
        server = StubServer.start(null);
        server.pointAppHere();
        System.out.println("Stand-in server: " + server.origin());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The controllers answer from their own threads; their results arrive through the main
        // looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is included; a latest dialog that was dismissed is
        // ignored.
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;

        List<String> texts = new ArrayList<>();
        collectText(screen, texts);
        if (dialogView != null) {
            texts.add("-- dialog --");
            collectText(dialogView, texts);
        }
        System.out.println("The screen shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }

        // Headless mode is set before the first image is made, so drawing needs no display.
        System.setProperty("java.awt.headless", "true");
        // The image takes the decor view's size in pixels. The config's 393dp by 852dp screen at
        // xhdpi's factor of 2 is 786 by 1704 pixels.
        BufferedImage image = new BufferedImage(screen.getWidth(), screen.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Rectangle whole = new Rectangle(0, 0, screen.getWidth(), screen.getHeight());
        paint(graphics, screen, 0, 0, 1f, whole, whole);
        if (dialogView != null) {
            // The dialog window is centred over the dimmed activity window.
            graphics.setColor(new Color(0x99000000, true));
            graphics.fill(whole);
            // For example, a 786-pixel-wide screen and a 700-pixel-wide dialog give a left edge of
            // (786 - 700) / 2 = 43.
            Rectangle window = new Rectangle((screen.getWidth() - dialogView.getWidth()) / 2,
                    (screen.getHeight() - dialogView.getHeight()) / 2, dialogView.getWidth(),
                    dialogView.getHeight());
            // Dialog views report locations inside their own window, so the window's corner is
            // passed as the offset. The window rectangle serves as both the clip and the text
            // bound.
            paint(graphics, dialogView, window.x, window.y, 1f, window, window);
        }
        graphics.dispose();
        File png = new File("target/app-start.png");
        // mkdirs creates target when it is missing, so ImageIO.write has a folder to write into.
        png.getParentFile().mkdirs();
        ImageIO.write(image, "png", png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first in child order. A view that isn't shown, or has no visible rectangle, is
     * skipped along with its whole subtree. Text is trimmed, empty text is dropped, and newlines
     * become spaces so each entry prints on one line.
     */
    private static void collectText(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) texts.add(text.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Paints a view's background and text, then its children. Backgrounds are clipped to the
     * parents; text only to the window, since without native graphics the text views that wrap
     * their content are measured narrower than their text. Views drawn only in code (icons and
     * gradients) are left out.
     */
    private static void paint(Graphics2D canvas, View view, int windowLeft, int windowTop, float alpha,
                              Rectangle clip, Rectangle window) throws IOException {
        // Opacity compounds down the tree: a child at 0.5 inside a parent at 0.5 paints at 0.25.
        alpha *= view.getAlpha();
        // An invisible or fully transparent view returns before reaching its children, so they are
        // skipped too.
        if (view.getVisibility() != View.VISIBLE || alpha <= 0f) return;
        int[] at = new int[2];
        // Locations are relative to the view's own window. Adding the window's corner turns them
        // into image coordinates.
        view.getLocationInWindow(at);
        Rectangle bounds = new Rectangle(windowLeft + at[0], windowTop + at[1], view.getWidth(), view.getHeight());
        // Each copy carries its own clip, translation and composite, so none of them leak into
        // siblings or the parent's canvas.
        Graphics2D graphics = (Graphics2D) canvas.create();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        graphics.clip(clip.intersection(bounds));
        graphics.translate(bounds.x, bounds.y);
        fill(graphics, view.getBackground(), view.getWidth(), view.getHeight());
        if (view instanceof ImageView) {
            drawImage(graphics, (ImageView) view);
        }
        graphics.dispose();
        if (view instanceof TextView) {
            graphics = (Graphics2D) canvas.create();
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            graphics.clip(window);
            graphics.translate(bounds.x, bounds.y);
            drawText(graphics, (TextView) view);
            graphics.dispose();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children draw on the untranslated canvas because their bounds are already
                // absolute. Each child gets this view's clip narrowed to this view's bounds.
                paint(canvas, group.getChildAt(i), windowLeft, windowTop, alpha,
                        clip.intersection(bounds), window);
            }
        }
    }

    /**
     * Draws a bitmap that came from a resource, read again from the app's resources, scaled as the
     * view's scale type (crop or fit) says.
     */
    private static void drawImage(Graphics2D graphics, ImageView view) throws IOException {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return;
        // Robolectric records the resource a bitmap was decoded from. A value of 0 means the
        // bitmap did not come from a resource, and such images are skipped.
        int resource = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
        if (resource == 0) return;
        BufferedImage image;
        try (InputStream input = view.getResources().openRawResource(resource)) {
            image = ImageIO.read(input);
        }
        // ImageIO.read returns null when no reader handles the format, and that image is then left
        // out.
        if (image == null) return;
        float scaleX = (float) view.getWidth() / image.getWidth();
        float scaleY = (float) view.getHeight() / image.getHeight();
        // Take a 200 by 100 view and a 400 by 400 image, so scaleX is 0.5 and scaleY is 0.25.
        // CENTER_CROP takes 0.5, giving a 200 by 200 image at y = -50 whose overflow the clip
        // removes. Every other scale type takes 0.25, giving a 100 by 100 image at x = 50.
        float scale = view.getScaleType() == ImageView.ScaleType.CENTER_CROP
                ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        int width = Math.round(image.getWidth() * scale);
        int height = Math.round(image.getHeight() * scale);
        graphics.drawImage(image, (view.getWidth() - width) / 2, (view.getHeight() - height) / 2,
                width, height, null);
    }

    /**
     * Only four drawable kinds paint: wrappers unwrap, layers recurse, and colours and
     * solid-colour shapes fill. Any other drawable, including null, draws nothing. Every fill
     * covers the whole view and ignores insets and drawable bounds.
     */
    private static void fill(Graphics2D graphics, Drawable drawable, int width, int height) {
        if (drawable instanceof DrawableWrapper) {
            fill(graphics, ((DrawableWrapper) drawable).getDrawable(), width, height);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                // Layers paint in order, each later one over the earlier ones. The mask layer is
                // skipped because it only bounds a ripple and is not drawn itself.
                if (layers.getId(i) != android.R.id.mask) fill(graphics, layers.getDrawable(i), width, height);
            }
        } else if (drawable instanceof ColorDrawable) {
            graphics.setColor(new Color(((ColorDrawable) drawable).getColor(), true));
            graphics.fillRect(0, 0, width, height);
        } else if (drawable instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) drawable;
            // A shape without a solid colour, such as one with only gradient colours, is skipped.
            if (shape.getColor() == null) return;
            graphics.setColor(new Color(shape.getColor().getDefaultColor(), true));
            if (shape.getShape() == GradientDrawable.OVAL) {
                graphics.fillOval(0, 0, width, height);
            } else {
                // The arc is the corner diameter capped at the shorter side. A radius of 30 on a
                // 200 by 48 view gives min(60, 48) = 48, which makes fully rounded ends.
                float arc = Math.min(shape.getCornerRadius() * 2f, Math.min(width, height));
                graphics.fill(new RoundRectangle2D.Float(0, 0, width, height, arc, arc));
            }
        }
    }

    /**
     * Lines are broken at newlines and, in views of a set width, at spaces where they overflow;
     * they are placed by the view's gravity.
     */
    private static void drawText(Graphics2D graphics, TextView view) {
        // Empty text falls back to the hint, drawn in the hint colour.
        boolean hint = view.getText().length() == 0;
        CharSequence value = hint ? view.getHint() : view.getText();
        if (value == null || value.length() == 0) return;
        // Weights of 500 or more count as bold, because the AWT font here is only plain or bold.
        boolean bold = view.getTypeface() != null && (view.getTypeface().isBold()
                || view.getTypeface().getWeight() >= 500);
        graphics.setFont(new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN,
                Math.round(view.getTextSize())));
        graphics.setColor(new Color(hint ? view.getCurrentHintTextColor() : view.getCurrentTextColor(), true));
        FontMetrics metrics = graphics.getFontMetrics();
        int left = view.getCompoundPaddingLeft();
        // Kept at least 1 so that a view narrower than its padding still gives a positive width.
        int available = Math.max(1, view.getWidth() - left - view.getCompoundPaddingRight());
        // Lines wrap unless the view is limited to one line or its width wraps its content.
        boolean wraps = view.getMaxLines() != 1
                && view.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT;
        List<String> lines = new ArrayList<>();
        // Java's split drops trailing empty strings, so a final newline adds no empty line, while
        // empty lines in the middle stay.
        for (String paragraph : value.toString().split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // Greedy fill: a word starts a new line only when adding it to a non-empty line
                // would pass the width. A word wider than the view therefore still sits alone on
                // its own line.
                if (wraps && line.length() > 0 && metrics.stringWidth(line + " " + word) > available) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        int gravity = view.getGravity();
        int textHeight = lines.size() * metrics.getHeight();
        int top = view.getCompoundPaddingTop();
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        // space is negative when the text is taller than the view, and centring then moves the
        // text up. For example, a height of 100, paddings of 10 each and two 20-pixel lines leave
        // 40, so centred text starts at 10 + 20 = 30.
        int space = view.getHeight() - top - view.getCompoundPaddingBottom() - textHeight;
        if (vertical == Gravity.CENTER_VERTICAL) top += space / 2;
        else if (vertical == Gravity.BOTTOM) top += space;
        // Resolving against the layout direction turns START and END into LEFT or RIGHT. Any line
        // that is neither centred nor right-aligned is drawn at the left padding.
        int horizontal = Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < lines.size(); i++) {
            int width = metrics.stringWidth(lines.get(i));
            int x = left;
            if (horizontal == Gravity.CENTER_HORIZONTAL) x += (available - width) / 2;
            else if (horizontal == Gravity.RIGHT) x += available - width;
            // drawString takes a baseline, so each line's top is shifted down by the font's
            // ascent.
            graphics.drawString(lines.get(i), x, top + i * metrics.getHeight() + metrics.getAscent());
        }
    }
}
