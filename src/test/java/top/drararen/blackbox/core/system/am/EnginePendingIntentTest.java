package top.drararen.blackbox.core.system.am;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.EngineTesting;
import top.drararen.blackbox.proxy.ProxyActivity;
import top.drararen.blackbox.proxy.ProxyPendingActivity;
import top.drararen.blackbox.proxy.ProxyPendingForegroundService;
import top.drararen.blackbox.proxy.ProxyPendingService;
import top.drararen.blackbox.proxy.ProxyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.drararen.blackbox.EngineTesting.CARROM;
import static top.drararen.blackbox.EngineTesting.CARROM_MAIN;

@RunWith(RobolectricTestRunner.class)
public class EnginePendingIntentTest {
    private static final String SYNC_SERVICE = "com.miniclip.carrom.SyncService";
    private Application app;
    private BActivityManagerService activityManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EngineTesting.installOnDevice(CARROM, new String[] {CARROM_MAIN}, SYNC_SERVICE);
        BlackBoxCore.get().installPackageAsUser(CARROM, 0);
        activityManager = BlackBoxCore.getBActivityManager();
    }

    @Test
    public void signedRouteIsDispatchedAndTamperedOrForeignRoutesAreRefused() throws Exception {
        Intent target = new Intent("com.miniclip.carrom.OPEN").setClassName(CARROM, CARROM_MAIN);
        PendingIntent pendingIntent = activityManager.getPendingIntent(BActivityManagerService.TYPE_ACTIVITY,
                CARROM, 0, 7, new Intent[] {target}, null, PendingIntent.FLAG_IMMUTABLE);
        Intent stub = shadowOf(pendingIntent).getSavedIntent();
        assertTrue(stub.getComponent().getClassName().startsWith(ProxyPendingActivity.class.getName() + "$P"));

        open(stub);
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyActivity.P0.class.getName(), proxyIntent.getComponent().getClassName());
        Intent delivered = BActivityManagerService.getTargetIntent(proxyIntent);
        assertEquals(new ComponentName(CARROM, CARROM_MAIN), delivered.getComponent());
        assertEquals("com.miniclip.carrom.OPEN", delivered.getAction());

        // One changed payload byte breaks the signature.
        Intent tampered = new Intent(stub);
        byte[] payload = stub.getByteArrayExtra("_B_|_pending_payload");
        payload[payload.length - 1] ^= 1;
        tampered.putExtra("_B_|_pending_payload", payload);
        open(tampered);
        assertNull(shadowOf(app).getNextStartedActivity());

        // An activity route handed to the service trampoline is refused, and so is any route once
        // its app has left the runtime.
        Intent asService = new Intent(stub).setClass(app, ProxyPendingService.class);
        Robolectric.buildService(ProxyPendingService.class, asService).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        BlackBoxCore.get().uninstallPackageAsUser(CARROM, 0);
        open(stub);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void foregroundServiceRouteStartsTheHostedServiceUnderTheHostChannel() throws Exception {
        Intent target = new Intent().setClassName(CARROM, SYNC_SERVICE);
        PendingIntent pendingIntent = activityManager.getPendingIntent(BActivityManagerService.TYPE_FOREGROUND_SERVICE,
                CARROM, 0, 3, new Intent[] {target}, null, PendingIntent.FLAG_IMMUTABLE);
        Intent stub = shadowOf(pendingIntent).getSavedIntent();
        assertEquals(ProxyPendingForegroundService.class.getName(), stub.getComponent().getClassName());

        Robolectric.buildService(ProxyPendingForegroundService.class, stub).create().startCommand(0, 1);
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getPackageName() + ".virtual_services"));
        Intent proxyIntent = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.P0.class.getName(), proxyIntent.getComponent().getClassName());
        assertEquals(target.getComponent(), BActivityManagerService.getTargetIntent(proxyIntent).getComponent());
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent stub) throws ClassNotFoundException {
        Class<? extends ProxyPendingActivity> slot = (Class<? extends ProxyPendingActivity>)
                Class.forName(stub.getComponent().getClassName());
        Robolectric.buildActivity(slot, stub).create();
    }
}
