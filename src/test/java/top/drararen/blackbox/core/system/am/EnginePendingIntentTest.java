/*
 * Tests how the activity manager turns a hosted app's intent into a PendingIntent aimed at a host
 * trampoline, and how each trampoline recovers and dispatches the original. Before every test,
 * setUp installs the app on the Robolectric device and then into the runtime for user 0, and keeps
 * the activity manager. Each test builds a PendingIntent of one route type and reads the stub
 * intent Robolectric saved for it. It then runs the matching trampoline by hand, checks what the
 * host started and reads the delivered intent back with getTargetIntent.
 */
package top.drararen.blackbox.core.system.am;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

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
import top.drararen.blackbox.proxy.ProxyPendingReceiver;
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
        // The device install comes first; the app is then installed in the runtime for user 0, the
        // state each test starts from.
        EngineTesting.installOnDevice(CARROM, new String[] {CARROM_MAIN}, SYNC_SERVICE);
        BlackBoxCore.get().installPackageAsUser(CARROM, 0);
        activityManager = BlackBoxCore.getBActivityManager();
    }

    @Test
    public void signedRouteIsDispatchedAndTamperedOrForeignRoutesAreRefused() throws Exception {
        Intent target = new Intent("com.miniclip.carrom.OPEN").setClassName(CARROM, CARROM_MAIN);
        // The flag here is FLAG_IMMUTABLE. The broadcast test passes 0 instead, which leaves its
        // PendingIntent open to a sender's fill-in.
        PendingIntent pendingIntent = activityManager.getPendingIntent(BActivityManagerService.TYPE_ACTIVITY,
                CARROM, 0, 7, new Intent[] {target}, null, PendingIntent.FLAG_IMMUTABLE);
        Intent stub = shadowOf(pendingIntent).getSavedIntent();
        // Activity routes use nested classes whose names start with ProxyPendingActivity$P, so
        // only that prefix is checked.
        assertTrue(stub.getComponent().getClassName().startsWith(ProxyPendingActivity.class.getName() + "$P"));

        // The trampoline starts the host's ProxyActivity.P0 with the hosted intent packed inside
        // it; getTargetIntent unpacks that intent.
        open(stub);
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyActivity.P0.class.getName(), proxyIntent.getComponent().getClassName());
        Intent delivered = BActivityManagerService.getTargetIntent(proxyIntent);
        assertEquals(new ComponentName(CARROM, CARROM_MAIN), delivered.getComponent());
        assertEquals("com.miniclip.carrom.OPEN", delivered.getAction());

        // One changed payload byte breaks the signature.
        Intent tampered = new Intent(stub);
        byte[] payload = stub.getByteArrayExtra("_B_|_pending_payload");
        // XOR with 1 flips the lowest bit of the last byte, so 0x41 would become 0x40. This is the
        // smallest change the signature check must still catch.
        payload[payload.length - 1] ^= 1;
        tampered.putExtra("_B_|_pending_payload", payload);
        open(tampered);
        assertNull(shadowOf(app).getNextStartedActivity());

        // An activity route handed to the service trampoline is refused, and so is any route once
        // its app has left the runtime.
        Intent asService = new Intent(stub).setClass(app, ProxyPendingService.class);
        // The service trampoline receives the activity route's signed extras but starts no
        // service, because the route's type does not match it.
        Robolectric.buildService(ProxyPendingService.class, asService).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        // Once the app leaves the runtime for user 0, the original stub starts nothing.
        BlackBoxCore.get().uninstallPackageAsUser(CARROM, 0);
        open(stub);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void foregroundServiceRouteStartsTheHostedServiceUnderTheHostChannel() throws Exception {
        Intent target = new Intent().setClassName(CARROM, SYNC_SERVICE);
        // A foreground-service route uses the single ProxyPendingForegroundService class, not a
        // numbered slot.
        PendingIntent pendingIntent = activityManager.getPendingIntent(BActivityManagerService.TYPE_FOREGROUND_SERVICE,
                CARROM, 0, 3, new Intent[] {target}, null, PendingIntent.FLAG_IMMUTABLE);
        Intent stub = shadowOf(pendingIntent).getSavedIntent();
        assertEquals(ProxyPendingForegroundService.class.getName(), stub.getComponent().getClassName());

        Robolectric.buildService(ProxyPendingForegroundService.class, stub).create().startCommand(0, 1);
        // Running the trampoline creates the channel named after the host package plus
        // ".virtual_services". It then starts the host's ProxyService.P0, which carries the hosted
        // service intent.
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getPackageName() + ".virtual_services"));
        Intent proxyIntent = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.P0.class.getName(), proxyIntent.getComponent().getClassName());
        assertEquals(target.getComponent(), BActivityManagerService.getTargetIntent(proxyIntent).getComponent());
    }

    @Test
    public void broadcastRouteReachesTheHostedReceiverWithTheSendersFillIn() throws Exception {
        // The receiver is added to the device package as a manifest receiver, and the runtime
        // install is repeated after that.
        ActivityInfo receiver = new ActivityInfo();
        receiver.name = HostedReceiver.class.getName();
        receiver.packageName = CARROM;
        receiver.applicationInfo = app.getPackageManager().getApplicationInfo(CARROM, 0);
        receiver.enabled = true;
        receiver.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        BlackBoxCore.get().installPackageAsUser(CARROM, 0);
        Intent target = new Intent("com.miniclip.carrom.TICK").setClassName(CARROM, receiver.name);
        PendingIntent pendingIntent = activityManager.getPendingIntent(BActivityManagerService.TYPE_BROADCAST,
                CARROM, 0, 5, new Intent[] {target}, null, 0);
        assertEquals(ProxyPendingReceiver.class.getName(),
                shadowOf(pendingIntent).getSavedIntent().getComponent().getClassName());

        // received is static, so it outlives a single test; it is cleared before the send.
        HostedReceiver.received = null;
        // send merges the fill-in's score of 9 into the saved broadcast intent, and that broadcast
        // is recorded by the shadow application.
        pendingIntent.send(app, 0, new Intent().putExtra("score", 9));
        // A device hands the broadcast to the manifest's receiver; Robolectric only to filters.
        new ProxyPendingReceiver().onReceive(app, shadowOf(app).getBroadcastIntents().get(0));
        assertEquals("com.miniclip.carrom.TICK", HostedReceiver.received.getAction());
        assertEquals(9, HostedReceiver.received.getIntExtra("score", 0));
    }

    /**
     * Public and static so it can be instantiated by its class name like a manifest receiver. It
     * keeps the last intent it got so the assertions can read it.
     */
    public static class HostedReceiver extends BroadcastReceiver {
        static Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent stub) throws ClassNotFoundException {
        Class<? extends ProxyPendingActivity> slot = (Class<? extends ProxyPendingActivity>)
                Class.forName(stub.getComponent().getClassName());
        Robolectric.buildActivity(slot, stub).create();
    }
}
