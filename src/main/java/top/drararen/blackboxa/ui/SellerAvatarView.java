package top.drararen.blackboxa.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Round seller avatar: the seller's initials on an accent disc until the image at the bound URL
 * has loaded, then the image cropped to the circle. A ring in the stroke color is drawn on top.
 */
final class SellerAvatarView extends View {
    private static final float DEFAULT_STROKE_DP = 1f;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * One daemon thread loads every avatar in bind order, so a long list never opens many
     * connections at once.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AimEngine-Avatars");
        thread.setDaemon(true);
        return thread;
    });

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix imageMatrix = new Matrix();
    private String initials = "";
    private String url = "";
    private Bitmap image;

    SellerAvatarView(Context context) {
        super(context);
        fillPaint.setColor(UiKit.ACCENT_MUTED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(UiKit.HAIRLINE_STRONG);
        strokePaint.setStrokeWidth(UiKit.dp(context, DEFAULT_STROKE_DP));
        textPaint.setColor(UiKit.INK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(UiKit.medium(context));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    void setStrokeWidthDp(float widthDp) {
        strokePaint.setStrokeWidth(UiKit.dp(getContext(), widthDp));
        invalidate();
    }

    /**
     * Shows the initials at once and starts loading the image off the main thread. A result for a
     * URL that is no longer bound is dropped.
     */
    void bind(String name, String avatarUrl) {
        initials = initialsOf(name);
        url = avatarUrl == null ? "" : avatarUrl.trim();
        image = null;
        imagePaint.setShader(null);
        invalidate();
        if (url.isEmpty()) {
            return;
        }
        String requested = url;
        LOADER.execute(() -> {
            Bitmap loaded = load(requested);
            if (loaded != null) {
                post(() -> {
                    if (requested.equals(url)) {
                        image = loaded;
                        imagePaint.setShader(new BitmapShader(loaded, Shader.TileMode.CLAMP,
                                Shader.TileMode.CLAMP));
                        invalidate();
                    }
                });
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = strokePaint.getStrokeWidth();
        float cx = getWidth() * 0.5f;
        float cy = getHeight() * 0.5f;
        // The ring is centred on the edge of the disc, so the disc is inset by half the stroke.
        float radius = Math.max(0f, Math.min(cx, cy) - stroke * 0.5f);
        if (image != null) {
            // Centre crop: the shorter side of the image fills the circle's diameter.
            float scale = radius * 2f / Math.min(image.getWidth(), image.getHeight());
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(cx - image.getWidth() * scale * 0.5f,
                    cy - image.getHeight() * scale * 0.5f);
            imagePaint.getShader().setLocalMatrix(imageMatrix);
            canvas.drawCircle(cx, cy, radius, imagePaint);
        } else {
            canvas.drawCircle(cx, cy, radius, fillPaint);
            textPaint.setTextSize(radius * 0.72f);
            // Baseline placed so the cap height is centred on the disc.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) * 0.5f;
            canvas.drawText(initials, cx, baseline, textPaint);
        }
        if (stroke > 0f) {
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }

    /**
     * Up to two letters: the first letter of the first two words, upper-cased. A blank name gives
     * "?".
     */
    private static String initialsOf(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return "?";
        }
        StringBuilder result = new StringBuilder();
        for (String word : TextUtils.split(trimmed, "\\s+")) {
            if (word.isEmpty()) continue;
            result.appendCodePoint(word.codePointAt(0));
            if (result.length() >= 2) break;
        }
        return result.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * Returns null for any failure, so the initials simply stay.
     */
    private static Bitmap load(String avatarUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(avatarUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
