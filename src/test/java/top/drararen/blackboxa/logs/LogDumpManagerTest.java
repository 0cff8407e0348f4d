package top.drararen.blackboxa.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import top.drararen.blackboxa.telemetry.TelemetryManager;

@RunWith(RobolectricTestRunner.class)
public class LogDumpManagerTest {
    @Test
    public void crashIsSharedAndQueuedThenClearEmptiesEverything() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The process-wide parts were set up by an earlier test's application; this one starts
        // them again as a fresh process would.
        Field instance = LogDumpManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field installed = TelemetryManager.class.getDeclaredField("CRASH_CAPTURE_INSTALLED");
        installed.setAccessible(true);
        ((AtomicBoolean) installed.get(null)).set(false);
        Field pathStrategies = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        pathStrategies.setAccessible(true);
        ((java.util.Map<?, ?>) pathStrategies.get(null)).clear();

        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            TelemetryManager.installCrashCapture(app);
            crash(Thread.getDefaultUncaughtExceptionHandler(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        JSONArray events = new JSONArray(new String(Files.readAllBytes(
                new File(app.getFilesDir(), "telemetry/events.json").toPath()),
                StandardCharsets.UTF_8));
        JSONObject event = events.getJSONObject(0);
        assertEquals("crash", event.getString("type"));
        assertEquals(Thread.currentThread().getName() + ":IllegalStateException",
                event.getString("errorCode"));

        // This host has no logcat, so the capture's file is written as the reader would.
        File logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "aimengine.log").toPath(),
                "12-19 05:00:00.000  1  1 I Test: hello\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(app.getPackageName())
                        .setPid(4242)
                        .setReason(ApplicationExitInfo.REASON_CRASH)
                        .setTimestamp(System.currentTimeMillis() - 1000L)
                        .build());

        LogDumpManager manager = LogDumpManager.get(app);
        File zip = manager.createShareFile();
        Map<String, String> entries = read(zip);
        assertTrue(entries.containsKey("manifest.txt"));
        assertTrue(entries.get("logcat/aimengine.log").contains("Test: hello"));
        assertTrue(entries.get("crashes/java/java-crashes.log")
                .contains("exception=java.lang.IllegalStateException"));
        assertTrue(entries.keySet().stream()
                .anyMatch(name -> name.startsWith("process-exits/summaries/")));
        Uri uri = LogShareProvider.uriForFile(app, zip);
        assertEquals(app.getPackageName() + ".logs", uri.getAuthority());
        assertTrue(manager.snapshot().getSizeBytes() > 0);

        assertTrue(manager.clear());
        assertEquals(0L, manager.snapshot().getSizeBytes());
        assertFalse(zip.exists());
        // Share collects exits again, but those from before the clear stay out.
        try {
            manager.createShareFile();
            fail("Nothing should be left to share");
        } catch (LogDumpManager.NoLogsException expected) {
            assertEquals(0L, manager.snapshot().getSizeBytes());
        }
    }

    private static void crash(Thread.UncaughtExceptionHandler handler, Throwable throwable) {
        // The handler ends the process after recording; the exit is refused here.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), throwable);
            fail("The crash handler returned without ending the process");
        } catch (SecurityException expected) {
            assertEquals("exit 10", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static Map<String, String> read(File zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                entries.put(entry.getName(), new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
