/*
 * Drives UpdateController against a StubServer that serves release.json and app.apk from a
 * temporary folder. Every snapshot the controller reports is appended to seen, and the helpers
 * poll that list while running the main looper. The tests cover check outcomes, restoring state
 * after a restart, the unknown-sources gate, a digest mismatch, the installer session and the
 * confirmation step.
 */
package top.drararen.blackboxa.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.drararen.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds all snapshots in the order they were reported; await only looks at entries added after
     * it starts.
     */
    private final List<UpdateSnapshot> seen = new ArrayList<>();
    private Application app;
    private StubServer server;
    private UpdateController controller;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(folder.getRoot());
        server.pointAppHere();
        // 300 KiB, so the download reports several progress steps.
        byte[] apk = new byte[300 * 1024];
        // Multiplying by 31 and casting to byte gives a repeating pattern. The bytes matter only
        // through their hash when a digest is published.
        for (int index = 0; index < apk.length; index++) apk[index] = (byte) (index * 31);
        try (FileOutputStream output = new FileOutputStream(new File(folder.getRoot(), "app.apk"))) {
            output.write(apk);
        }
        controller = new UpdateController(app, seen::add);
    }

    @After
    public void tearDown() {
        controller.close();
        server.stop();
        // These properties are cleared after every test so the next one starts without them.
        for (String name : new String[] {"aimengine.gateway", "aimengine.access", "aimengine.sellers",
                "aimengine.gms.primary", "aimengine.gms.secondary"}) {
            System.clearProperty(name);
        }
    }

    @Test
    public void checkSaysUpToDateOrAvailable() throws Exception {
        // No release published: the gateway answers 404 NO_RELEASE.
        assertEquals(UpdateSnapshot.State.IDLE, check().getState());
        // The test expects versionCode 1 not to count as newer, which leaves IDLE with no release
        // attached.
        publish(1, true, null);
        UpdateSnapshot same = check();
        assertEquals(UpdateSnapshot.State.IDLE, same.getState());
        assertNull(same.getRelease());
        // A zero version code gives CHECK_ERROR rather than being treated as an older release.
        publish(0, false, null);
        assertEquals(UpdateSnapshot.State.CHECK_ERROR, check().getState());
        publish(2, true, null);
        UpdateSnapshot newer = check();
        assertEquals(UpdateSnapshot.State.AVAILABLE, newer.getState());
        assertEquals(2L, newer.getRelease().getVersionCode());
        assertTrue(newer.getRelease().isRequired());
        // A restarted controller shows the stored release until the user acts.
        controller.close();
        controller = new UpdateController(app, seen::add);
        // Matching anything returns the first snapshot the new controller reports, which must
        // already come from the stored release.
        UpdateSnapshot restored = await(s -> true);
        assertEquals(UpdateSnapshot.State.AVAILABLE, restored.getState());
        assertTrue(restored.getRelease().isRequired());
    }

    @Test
    public void downloadNeedsUnknownSourcesAndRejectsDigestMismatch() throws Exception {
        // Without the install-packages permission the download cannot start.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // This is a well-formed 64-character hex digest that does not match app.apk.
        publish(2, false, "00000000000000000000000000000000000000000000000000000000000000ff");
        act(s -> s.getState() == UpdateSnapshot.State.AVAILABLE);
        assertEquals(UpdateSnapshot.State.NEEDS_UNKNOWN_SOURCE,
                act(s -> s.getState() != UpdateSnapshot.State.DOWNLOADING).getState());
        // In that state the action opens the system screen where the user allows installs from
        // this app.
        controller.onAction();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The third action downloads the whole file and then fails the digest check.
        UpdateSnapshot failed = act(s -> s.getState() == UpdateSnapshot.State.ERROR);
        assertEquals("Downloaded update did not pass verification", failed.getMessage());
        // Progress reached 100, so the mismatch is caught only after the full file has arrived.
        assertTrue(seen.stream().anyMatch(s -> s.getState() == UpdateSnapshot.State.DOWNLOADING
                && s.getProgress() == 100));
        // On a failed check no installer session is opened and the downloaded file is deleted.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertFalse(new File(app.getCacheDir(), "aimengine-update/update.apk").exists());
    }

    @Test
    public void matchingDownloadReachesInstallerAndConfirmationSurvivesRestart() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        publish(2, false, null);
        act(s -> s.getState() == UpdateSnapshot.State.AVAILABLE);
        // With no sha256 published, the download goes straight on to the package installer.
        controller.onAction();
        // Robolectric's installer answers at once without a status extra, which reads as a failure.
        await(s -> s.getState() == UpdateSnapshot.State.ERROR);
        assertTrue(seen.stream().anyMatch(s -> s.getState() == UpdateSnapshot.State.INSTALLING));
        List<PackageInstaller.SessionInfo> sessions =
                app.getPackageManager().getPackageInstaller().getAllSessions();
        // Exactly one session is opened, and it is for this app's own package.
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());

        // A real installer first asks the user to confirm.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The status broadcast uses the action package name + ".UPDATE_INSTALL_STATUS", is limited
        // to this package, and carries the confirm intent the controller has to launch.
        app.sendBroadcast(new Intent(app.getPackageName() + ".UPDATE_INSTALL_STATUS")
                .setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        await(s -> s.getState() == UpdateSnapshot.State.PENDING_USER_ACTION);
        assertEquals(confirm.getAction(), awaitStartedActivity().getAction());

        controller.close();
        controller = new UpdateController(app, seen::add);
        // After a restart the pending confirmation is restored, and the action launches the same
        // confirm intent again.
        assertEquals(UpdateSnapshot.State.PENDING_USER_ACTION, await(s -> true).getState());
        controller.onAction();
        assertEquals(confirm.getAction(), awaitStartedActivity().getAction());
    }

    /**
     * Writes the release description the stub gateway serves. Its file field names the APK in the
     * same folder, and sha256 is left out when null.
     */
    private void publish(int versionCode, boolean required, String sha256) throws Exception {
        JSONObject release = new JSONObject()
                .put("versionCode", versionCode)
                .put("versionName", versionCode + ".0")
                .put("releaseNotes", "Fixes")
                .put("required", required)
                .put("publishedAt", "2026-12-01T00:00:00Z")
                .put("file", "app.apk");
        if (sha256 != null) release.put("sha256", sha256);
        Files.write(new File(folder.getRoot(), "release.json").toPath(),
                release.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * CHECKING is only passed through, so this returns the first snapshot that follows it.
     */
    private UpdateSnapshot check() throws InterruptedException {
        return act(s -> s.getState() != UpdateSnapshot.State.CHECKING);
    }

    /**
     * await counts snapshots from after onAction returns, so any snapshot reported during onAction
     * itself is never tested.
     */
    private UpdateSnapshot act(Predicate<UpdateSnapshot> done) throws InterruptedException {
        controller.onAction();
        return await(done);
    }

    /**
     * Each round runs the tasks queued on the main looper and then scans the new snapshots. It
     * gives up after about 10 s (1000 × 10 ms).
     */
    private UpdateSnapshot await(Predicate<UpdateSnapshot> done) throws InterruptedException {
        int start = seen.size();
        for (int attempt = 0; attempt < 1000; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int index = start; index < seen.size(); index++) {
                if (done.test(seen.get(index))) return seen.get(index);
            }
            Thread.sleep(10);
        }
        fail("No matching update state; saw " + seen.size() + " snapshots");
        // fail throws, so this return is only there because Java requires the method to return a
        // value.
        return null;
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        for (int attempt = 0; attempt < 1000; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes one recorded intent off the list, so a later call sees only
            // activities started after it.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(10);
        }
        fail("No activity started");
        return null;
    }
}
