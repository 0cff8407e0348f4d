package top.drararen.blackboxa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.core.MicrogRuntime;
import top.drararen.blackboxa.config.AppConfig;
import top.drararen.blackboxa.logs.LogDumpManager;
import top.drararen.blackboxa.ui.ActivationView;
import top.drararen.blackboxa.ui.AppShellView;
import top.drararen.blackboxa.ui.BottomDockView;
import top.drararen.blackboxa.ui.HomeView;
import top.drararen.blackboxa.ui.LeaderboardView;
import top.drararen.blackboxa.ui.SellerDirectoryView;
import top.drararen.blackboxa.ui.SellerProfileView;
import top.drararen.blackboxa.ui.SettingsView;
import top.drararen.blackboxa.ui.ShowcaseCarouselView;
import top.drararen.blackboxa.ui.SubscriptionView;
import top.drararen.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.drararen.blackboxa.LauncherTesting.described;
import static top.drararen.blackboxa.LauncherTesting.find;
import static top.drararen.blackboxa.LauncherTesting.idle;
import static top.drararen.blackboxa.LauncherTesting.open;
import static top.drararen.blackboxa.LauncherTesting.press;
import static top.drararen.blackboxa.LauncherTesting.server;
import static top.drararen.blackboxa.LauncherTesting.shows;
import static top.drararen.blackboxa.LauncherTesting.tap;
import static top.drararen.blackboxa.LauncherTesting.waitFor;

/**
 * The app as a user reaches it from its start: each test opens the launcher activity and goes
 * through the screens it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startShowsHomeAndTheLegalNoticeOnce() throws Exception {
        LauncherActivity activity = open();
        waitFor("the game card", () -> shows(activity, "Locked"));
        assertTrue(screen(activity) instanceof HomeView);
        assertTrue(shows(activity, "Games"));
        assertNotNull(find(activity, view -> view instanceof ShowcaseCarouselView));
        assertTrue(shows(activity, "Carrom Pool"));
        assertTrue(shows(activity, "Unlock"));
        assertTrue(shows(activity, "Get premium"));
        assertEquals(View.VISIBLE, find(activity, view -> view instanceof BottomDockView).getVisibility());

        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(activity.getString(R.string.legal_notice), shadowOf(notice).getMessage().toString());
        assertTrue(notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
        assertFalse(notice.isShowing());

        // Acknowledged: the next start shows none, and the header's Info shows it again.
        LauncherActivity next = open();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        press(next, "Legal");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dockOpensEachScreenAndHeaderSupportOpensTelegram() throws Exception {
        LauncherActivity activity = open();
        press(activity, "Subscription");
        assertTrue(screen(activity) instanceof SubscriptionView);
        press(activity, "Leaderboard");
        assertTrue(screen(activity) instanceof LeaderboardView);
        press(activity, "Settings");
        assertTrue(screen(activity) instanceof SettingsView);
        press(activity, "Support");
        assertEquals(Uri.parse(AppConfig.SUPPORT_TELEGRAM_URL), nextStarted(activity).getData());
        press(activity, "Home");
        assertTrue(screen(activity) instanceof HomeView);
    }

    @Test
    public void accessKeyIsRefusedByTheServerOnTheActivationScreen() throws Exception {
        LauncherActivity activity = open();
        waitFor("the locked card", () -> shows(activity, "Unlock"));
        tap(activity, "Unlock");
        assertTrue(screen(activity) instanceof ActivationView);

        // An empty key never leaves the screen: the button is off and Done says it is needed.
        EditText key = (EditText) find(activity, view -> view instanceof EditText);
        assertFalse(described(activity, "Activate").isEnabled());
        key.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertTrue(shows(activity, activity.getString(R.string.access_key_required)));

        key.setText("AIME-0000-TEST-KEY1");
        press(activity, "Activate");
        waitFor("the server's refusal", () -> shows(activity, "Access key is not valid"));

        tap(activity, "Go back");
        assertTrue(screen(activity) instanceof HomeView);
        assertTrue(shows(activity, "Locked"));

        press(activity, "Subscription");
        tap(activity, "Log in");
        assertTrue(screen(activity) instanceof ActivationView);
        tap(activity, "Go back");
        assertTrue(screen(activity) instanceof SubscriptionView);
        assertTrue(shows(activity, "Locked"));

        press(activity, "Home");
        tap(activity, "Get premium");
        assertTrue(screen(activity) instanceof ActivationView);
    }

    @Test
    public void leaderboardListsTheServersSellersByCategoryAndOpensAProfile() throws Exception {
        LauncherActivity activity = open();
        press(activity, "Leaderboard");
        waitFor("the sellers", () -> shows(activity, "Northwind Keys"));
        assertTrue(shows(activity, "Striker Store"));

        View india = find(activity, view -> view instanceof TextView
                && ((TextView) view).getText().toString().contains("India ·"));
        assertTrue(india.performClick());
        idle();
        assertTrue(shows(activity, "Lotus Access"));
        assertFalse(shows(activity, "Striker Store"));

        press(activity, "View Northwind Keys's profile");
        assertTrue(screen(activity) instanceof SellerProfileView);
        assertNull(find(activity, view -> view instanceof BottomDockView));
        assertTrue(shows(activity, "$18,600.00"));
        assertTrue(shows(activity, "1240"));
        press(activity, "Open Telegram: @northwind_keys");
        Intent contact = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(Uri.parse("https://t.me/northwind_keys"), contact.getData());

        press(activity, "Back");
        assertTrue(screen(activity) instanceof LeaderboardView);
        assertTrue(shows(activity, "Lotus Access"));
    }

    @Test
    public void leaderboardWithNoSellersListsTheOfficialCatalog() throws Exception {
        File data = folder.newFolder();
        Files.write(new File(data, "sellers.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        StubServer empty = StubServer.start(data);
        try {
            LauncherActivity activity = open(empty);
            press(activity, "Leaderboard");
            waitFor("the catalog", () -> shows(activity, "AimAi Engine Official"));
            assertTrue(screen(activity) instanceof SellerDirectoryView);
            assertTrue(shows(activity, "Contact pending"));
            press(activity, "Back");
            assertTrue(screen(activity) instanceof HomeView);
        } finally {
            empty.stop();
            server();
        }
    }

    @Test
    public void leaderboardShowsItsErrorCardAndRetryLoadsOnceTheServerIsBack() throws Exception {
        StubServer stand = server();
        InetSocketAddress address;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            address = new InetSocketAddress(free.getInetAddress(), free.getLocalPort());
        }
        System.setProperty("aimengine.gateway", "http://127.0.0.1:" + address.getPort());
        HttpServer gateway = null;
        try {
            LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            press(activity, "Leaderboard");
            waitFor("the error card", () -> shows(activity, "Leaderboard unavailable"));

            // The gateway comes back on the same port, passing requests on to the stand-in.
            gateway = HttpServer.create(address, 0);
            gateway.createContext("/", exchange -> {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(stand.origin() + exchange.getRequestURI()).openConnection();
                int status = connection.getResponseCode();
                byte[] body;
                try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    body = input.readAllBytes();
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            gateway.start();
            tap(activity, "Retry");
            waitFor("the sellers", () -> shows(activity, "Northwind Keys"));
        } finally {
            if (gateway != null) gateway.stop(0);
            server();
        }
    }

    @Test
    public void settingsReachGoogleServicesUpdatesLogsAndDetails() throws Exception {
        // LogDumpManager keeps one instance per process; this test's app is a new process, so the
        // instance an earlier test's app made is dropped.
        Field instance = LogDumpManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LauncherActivity activity = open();
        File log = new File(activity.getFilesDir(), "logs/aimengine.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "a line from an earlier capture\n".getBytes(StandardCharsets.UTF_8));
        press(activity, "Settings");
        assertTrue(shows(activity, AppConfig.versionName(activity)));
        assertTrue(shows(activity, AppConfig.RUNTIME_NAME));
        assertFalse(shows(activity, "0 B"));

        waitFor("Google services checked", () -> shows(activity, "Set up"));
        tap(activity, "Set up");
        waitFor("Google services ready", () -> shows(activity, "Remove"));
        tap(activity, "Remove");
        waitFor("Google services removed", () -> shows(activity, "Set up"));

        // The capture follows the device log through the logcat stand-in in stubs/bin.
        tap(activity, "Dump logs");
        waitFor("the capture", () -> described(activity, "Dump logs: On") != null);

        tap(activity, "Share logs");
        waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        assertEquals("top.drararen.blackboxa.logs", zip.getAuthority());
        tap(activity, "Dump logs");
        waitFor("the capture stopped", () -> described(activity, "Dump logs: Off") != null);
        tap(activity, "Clear logs");
        waitFor("the logs cleared", () -> shows(activity, "0 B"));
        assertFalse(log.exists());

        // A newer release on the server shows as available.
        File releases = folder.newFolder();
        Files.write(new File(releases, "aimengine-2.0.apk").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(releases, "release.json").toPath(), ("{\"versionCode\":2,\"versionName\":\"2.0\","
                + "\"releaseNotes\":\"\",\"required\":false,\"publishedAt\":\"2026-12-01T00:00:00Z\","
                + "\"file\":\"aimengine-2.0.apk\"}").getBytes(StandardCharsets.UTF_8));
        StubServer releaseServer = StubServer.start(releases);
        try {
            releaseServer.pointAppHere();
            tap(activity, "App updates");
            waitFor("the update check", () -> shows(activity, "Update available"));
            assertTrue(shows(activity, "v2.0"));
        } finally {
            releaseServer.stop();
            server();
        }

        tap(activity, "Legal");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void googleServicesSetupRefusesADownloadThatFailsItsPin() throws Exception {
        LauncherActivity activity = open();
        // The repository serves a companion of the pinned size with one byte changed.
        try (RandomAccessFile companion = new RandomAccessFile(
                new File(LauncherTesting.repository, "com.android.vending-84022630.apk"), "rw")) {
            companion.seek(1000);
            int value = companion.read();
            companion.seek(1000);
            companion.write(value ^ 1);
        }
        try {
            press(activity, "Settings");
            waitFor("Google services checked", () -> shows(activity, "Set up"));
            tap(activity, "Set up");
            waitFor("the setup failed", () -> shows(activity, "Retry"));
            assertTrue(shows(activity, "Downloaded runtime did not pass verification"));
            assertFalse(BlackBoxCore.get().isInstalled("com.google.android.gms", 0));
            assertFalse(BlackBoxCore.get().isInstalled("com.android.vending", 0));
            assertFalse(new File(activity.getFilesDir(), "aimengine-gms/com.android.vending-84022630.apk").exists());
        } finally {
            MicrogRuntime.writeArtifacts(LauncherTesting.repository);
        }
    }

    private static View screen(LauncherActivity activity) {
        return ((AppShellView) find(activity, view -> view instanceof AppShellView)).getCurrentScreen();
    }

    private static Intent nextStarted(LauncherActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
