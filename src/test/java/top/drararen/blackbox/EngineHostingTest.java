/*
 * Robolectric tests for the hosting engine using the CARROM package, which setUp places on the
 * device before each test. They drive BlackBoxCore through install, launch, clear and uninstall,
 * and check that activities and services start through ProxyActivity and ProxyService slots. They
 * also check that a hosted window gets a proxy callback, that a hosted service's foreground and
 * settings calls pass as the host, and that a hosted crash is recorded under the hosted package
 * and handed to the previous handler. The nested classes act as the device settings provider and
 * as the hosted app's components.
 */
package top.drararen.blackbox;

import android.app.Activity;
import android.app.Application;
import android.app.IActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import top.drararen.blackbox.core.system.am.BActivityManagerService;
import top.drararen.blackbox.diagnostics.CrashDiagnostics;
import top.drararen.blackbox.proxy.ProxyActivity;
import top.drararen.blackbox.proxy.ProxyService;
import top.drararen.blackboxa.game.CarromRuntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static top.drararen.blackbox.EngineTesting.CARROM;
import static top.drararen.blackbox.EngineTesting.CARROM_MAIN;

/**
 * Robolectric supplies the Android framework, so the engine runs inside the JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineHostingTest {
    private Application app;
    private BlackBoxCore core;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        core = BlackBoxCore.get();
        // Each test starts with CARROM on the device, declaring CARROM_MAIN and HostedService;
        // whether it is installed in the engine is left to each test.
        EngineTesting.installOnDevice(CARROM, new String[] {CARROM_MAIN}, HostedService.class.getName());
    }

    @Test
    public void carromActionsAreLockedAndTheEngineInstallsLaunchesClearsAndRemoves() throws Exception {
        CarromRuntime runtime = new CarromRuntime(app);
        // Behind the access check the launcher's actions leave the runtime untouched.
        CarromRuntime.ActionResult install = runtime.install();
        assertFalse(install.isSuccess());
        assertEquals(CarromRuntime.State.LOCKED, install.getSnapshot().getState());
        assertFalse(core.isInstalled(CARROM, 0));

        // The core API is not behind the runtime's access check: installing for user 0 succeeds
        // and leaves user 1 without the package, while a package absent from the device cannot be
        // installed.
        assertTrue(core.installPackageAsUser(CARROM, 0).success);
        assertTrue(core.isInstalled(CARROM, 0));
        assertFalse(core.isInstalled(CARROM, 1));
        assertFalse(core.installPackageAsUser("com.example.absent", 0).success);
        Intent launch = BlackBoxCore.getBPackageManager().getLaunchIntentForPackage(CARROM, 0);
        assertEquals(new ComponentName(CARROM, CARROM_MAIN), launch.getComponent());
        ActivityInfo activityInfo = BlackBoxCore.getBPackageManager().getActivityInfo(launch.getComponent(), 0, 0);
        // initProcess returns a process record only for a package the engine holds.
        assertNotNull(BlackBoxCore.getBActivityManager().initProcess(CARROM, activityInfo.processName, 0));
        assertNull(BlackBoxCore.getBActivityManager().initProcess("com.example.absent", "com.example.absent", 0));

        // Launch opens a proxy slot carrying the target, and the slot starts the target.
        assertTrue(core.launchApk(CARROM, 0));
        // The launch starts ProxyActivity.P0 on the host, and creating that activity shows it
        // starting CARROM_MAIN.
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyActivity.P0.class.getName(), proxyIntent.getComponent().getClassName());
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.P0.class, proxyIntent).create().get();
        assertEquals(launch.getComponent(), shadowOf(proxy).getNextStartedActivity().getComponent());

        File data = new File(BlackBoxCore.getBPackageManager().dataDir(CARROM, 0), "save.dat");
        assertTrue(data.createNewFile());
        // clearData and uninstall through the locked runtime also fail, so the file and the
        // install both remain.
        assertFalse(runtime.clearData().isSuccess());
        assertFalse(runtime.uninstall().isSuccess());
        assertTrue(data.exists());
        assertTrue(core.isInstalled(CARROM, 0));

        // clearPackage removes the hosted data but keeps the package; after uninstall, both launch
        // and clear fail.
        assertTrue(core.clearPackage(CARROM, 0));
        assertFalse(data.exists());
        assertTrue(core.isInstalled(CARROM, 0));
        assertTrue(core.uninstallPackageAsUser(CARROM, 0));
        assertFalse(core.isInstalled(CARROM, 0));
        assertFalse(core.launchApk(CARROM, 0));
        assertFalse(core.clearPackage(CARROM, 0));
    }

    @Test
    public void hostedServiceStartsAndBindsThroughProxyService() {
        // A service start for a package the engine holds goes to ProxyService.P0, and the real
        // target can be recovered from the proxy intent.
        core.installPackageAsUser(CARROM, 0);
        Intent target = new Intent().setClassName(CARROM, HostedService.class.getName());
        assertNotNull(BlackBoxCore.getBActivityManager().startService(target, 0, false));
        Intent proxyIntent = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.P0.class.getName(), proxyIntent.getComponent().getClassName());
        assertEquals(target.getComponent(), BActivityManagerService.getTargetIntent(proxyIntent).getComponent());

        ProxyService proxy = Robolectric.buildService(ProxyService.P0.class, proxyIntent).create().get();
        // starts is static and shared across tests, so it is reset before counting.
        HostedService.starts = 0;
        assertEquals(Service.START_NOT_STICKY, proxy.onStartCommand(proxyIntent, 0, 1));
        assertEquals(1, HostedService.starts);
        IBinder binder = proxy.onBind(proxyIntent);
        assertNotNull(binder);
        // The proxy returns a binder of its own, not the hosted service's BINDER.
        assertNotSame(HostedService.BINDER, binder);
        proxy.onDestroy();
        // A service the runtime does not hold is not run.
        core.uninstallPackageAsUser(CARROM, 0);
        assertNull(BlackBoxCore.getBActivityManager().startService(target, 0, false));
    }

    @Test
    public void carromWindowGetsTheTouchBridgeWhileStarted() {
        // setup runs the hosted activity to resumed, after which its window callback is a dynamic
        // proxy. A plain host Activity built afterwards keeps an ordinary callback, so the bridge
        // applies only to the hosted activity.
        ActivityController<CarromActivity> controller = Robolectric.buildActivity(CarromActivity.class).setup();
        assertTrue(Proxy.isProxyClass(controller.get().getWindow().getCallback().getClass()));
        controller.stop();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(Proxy.isProxyClass(host.getWindow().getCallback().getClass()));
    }

    @Test
    public void hostedServiceGoesForegroundThroughTheProxyServiceAndReadsSettingsAsTheHost() throws Exception {
        // Registers DeviceSettings under the settings authority, so the hosted settings lookup
        // below reaches it.
        Robolectric.setupContentProvider(DeviceSettings.class, Settings.AUTHORITY);
        core.installPackageAsUser(CARROM, 0);
        BlackBoxCore.getBActivityManager().startService(
                new Intent().setClassName(CARROM, HostedService.class.getName()), 0, true);
        Intent proxyIntent = shadowOf(app).getNextStartedService();
        ProxyService proxy = Robolectric.buildService(ProxyService.P0.class, proxyIntent).create().get();
        proxy.onStartCommand(proxyIntent, 0, 1);
        // Reads the activity manager that the framework set on the hosted service, the same object
        // the service's own calls would use.
        IActivityManager activityManager = HostedService.current.activityManager();

        // Service.startForeground makes this call on a device; Robolectric's Service answers it
        // without the activity manager.
        Notification notification = new Notification.Builder(app, "match")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        try {
            activityManager.setServiceForeground(new ComponentName(app, HostedService.class),
                    null, 7, notification, 0, 0);
            fail("A proxy service the system has not attached cannot go foreground");
        } catch (IllegalStateException expected) {
            // The system attaches the proxy service with its token.
        }
        // No channel exists before the successful call; the foreground call below creates the
        // match channel.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNull(notifications.getNotificationChannel("match"));
        // Setting Service's private mToken on the proxy to a Binder makes it look attached, after
        // which the same call succeeds.
        Field token = Service.class.getDeclaredField("mToken");
        token.setAccessible(true);
        token.set(proxy, new Binder());
        activityManager.setServiceForeground(new ComponentName(app, HostedService.class),
                null, 7, notification, 0, 0);
        assertNotNull(notifications.getNotificationChannel("match"));

        // The settings provider the hosted app acquires sees the host as its caller.
        IContentProvider settings = activityManager.getContentProvider(null, CARROM, Settings.AUTHORITY, 0, false).provider;
        AttributionSource caller = new AttributionSource.Builder(app.getApplicationInfo().uid)
                .setPackageName(CARROM).build();
        // The caller source names the host uid and the CARROM package, yet the provider reports
        // the host package name.
        Bundle answer = settings.call(caller, Settings.AUTHORITY, "GET_secure", "android_id", null);
        assertEquals(app.getPackageName(), answer.getString("caller"));
    }

    @Test
    public void uncaughtExceptionInHostedCodeIsKeptUnderTheHostedAppAndHandedOn() throws Exception {
        // The default handler is saved and restored in finally, so other tests keep theirs.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            core.installPackageAsUser(CARROM, 0);
            // The CARROM process is set up before the crashing thread runs, and the crash file
            // then names CARROM as the package.
            assertNotNull(BlackBoxCore.getBActivityManager().initProcess(CARROM, CARROM, 0));
            Thread hosted = new Thread(() -> {
                throw new IllegalStateException("hosted");
            });
            hosted.start();
            hosted.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        // Exactly one throwable reached the earlier handler, so the engine hands the crash on
        // once.
        assertEquals(1, handedOn.size());
        String crashes = new String(Files.readAllBytes(CrashDiagnostics.getJavaCrashFile(app).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(crashes.contains("package=" + CARROM));
        assertTrue(crashes.contains("exception=java.lang.IllegalStateException"));
    }

    /** The device's settings provider; it answers with the package of its caller. */
    public static class DeviceSettings extends ContentProvider {
        @Override
        public Bundle call(String authority, String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            // getCallingAttributionSource gives the package of whoever made the call, which the
            // test compares with the host package.
            answer.putString("caller", getCallingAttributionSource().getPackageName());
            return answer;
        }

        /**
         * The remaining provider methods are not used by these tests and return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A hosted Carrom activity: hosted code reports its own package. */
    public static class CarromActivity extends Activity {
        @Override
        public String getPackageName() {
            return CARROM;
        }
    }

    /**
     * A hosted service whose static fields let tests see its start count, its binder and the
     * latest created instance.
     */
    public static class HostedService extends Service {
        static final IBinder BINDER = new Binder();
        static int starts;
        static HostedService current;

        @Override
        public void onCreate() {
            // current keeps the latest created instance, so a test can reach its framework fields.
            current = this;
        }

        /**
         * Reads Service's private mActivityManager field through reflection.
         */
        IActivityManager activityManager() throws ReflectiveOperationException {
            Field activityManager = Service.class.getDeclaredField("mActivityManager");
            activityManager.setAccessible(true);
            return (IActivityManager) activityManager.get(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            starts++;
            // The proxy returns this same value from its own onStartCommand, as the service test
            // checks.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return BINDER;
        }
    }
}
