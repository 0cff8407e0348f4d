package top.drararen.blackboxa;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import top.drararen.stubs.DeviceKeyStore;
import top.drararen.stubs.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the app the way a user does and finds what its screen shows. One stand-in server serves
 * every test of a run; each open points the app at it first.
 */
final class LauncherTesting {
    private static StubServer server;
    /** The folder whose Google-services files the shared server's repository serves. */
    static File repository;

    private LauncherTesting() {
    }

    static synchronized StubServer server() throws IOException {
        if (server == null) {
            // The repository serves the Google-services files written for this run; the sellers
            // come from stubs/data.
            repository = java.nio.file.Files.createTempDirectory("stand-in-files").toFile();
            top.drararen.blackbox.core.MicrogRuntime.writeArtifacts(repository);
            server = StubServer.start(repository);
        }
        server.pointAppHere();
        return server;
    }

    static LauncherActivity open() throws IOException {
        return open(server());
    }

    /** Opens the app pointed at this stand-in server. */
    static LauncherActivity open(StubServer stand) {
        stand.pointAppHere();
        // The device's part: its keystore and its own ANDROID_ID, which the access check binds to.
        DeviceKeyStore.install();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3a9c0e7b1d2468");
        // FileProvider keeps its roots per process; each Robolectric test has its own data folder.
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs posted main-thread work, letting the screen transitions finish. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Runs main-thread work until the condition holds, giving the app's background threads time to
     * answer; fails after ten seconds.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    /** The shown view of the activity's screen that matches, or null. */
    static View find(Activity activity, Predicate<View> match) {
        return find(activity.getWindow().getDecorView(), match);
    }

    private static View find(View view, Predicate<View> match) {
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        return text(activity, text) != null;
    }

    static View text(Activity activity, String text) {
        return find(activity, view -> view instanceof TextView
                && ((TextView) view).getText().toString().equals(text));
    }

    static View described(Activity activity, String description) {
        return find(activity, view -> view.getContentDescription() != null
                && view.getContentDescription().toString().equals(description));
    }

    /** Taps the shown text. */
    static void tap(Activity activity, String text) {
        click(text, text(activity, text));
    }

    /** Taps the shown view with this description, as an icon button is found. */
    static void press(Activity activity, String description) {
        click(description, described(activity, description));
    }

    /** Clicks the clickable view at or around the view, as a tap there would. */
    private static void click(String what, View view) {
        assertNotNull("Nothing shows " + what, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(what + " is not enabled", view.isEnabled());
        assertTrue(view.performClick());
        idle();
    }
}
