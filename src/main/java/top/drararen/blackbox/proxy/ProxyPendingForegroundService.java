/*
 * A pending-service proxy that runs in the foreground for the length of one start. It posts a
 * low-priority ongoing notification and dispatches the stored route as a foreground start.
 * Afterwards it removes the notification and stops that start. The notification channel is created
 * on demand on Android O and newer.
 */
package top.drararen.blackbox.proxy;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.R;
import top.drararen.blackbox.entity.am.PendingIntentData;
import top.drararen.blackbox.proxy.record.ProxyPendingRecord;

public final class ProxyPendingForegroundService extends ProxyPendingService {
    /**
     * Derived from the class name's hash with the sign bit cleared, then raised to at least 1
     * because startForeground rejects an id of 0. For example, a masked hash of 0 becomes 1.
     */
    private static final int NOTIFICATION_ID = Math.max(1,
            ProxyPendingForegroundService.class.getName().hashCode() & 0x7fffffff);
    private static final String CHANNEL_SUFFIX = ".virtual_services";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground first means the service is already foreground while the route is
        // dispatched.
        startForegroundNotification();
        PendingIntentData route = ProxyPendingRecord.readRoute(intent);
        if (route != null) {
            BlackBoxCore.getBActivityManager().dispatchPendingService(route, intent, true);
        }
        // Passing true removes the notification as foreground ends. stopSelf(startId) stops the
        // service only if no newer start has arrived, and START_NOT_STICKY keeps the system from
        // restarting it after it is killed.
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void startForegroundNotification() {
        // Each host package gets one channel, whose id is the package name plus the suffix.
        String channelId = getPackageName() + CHANNEL_SUFFIX;
        createNotificationChannel(channelId);
        int icon = getApplicationInfo().icon;
        // An application without an icon reports 0, which is not a usable small icon, so a
        // platform sync icon is used instead.
        if (icon == 0) {
            icon = android.R.drawable.stat_notify_sync;
        }

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.black_box_foreground_service_notification_title))
                .setContentText(getString(R.string.black_box_foreground_service_notification_text))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();

        @SuppressLint("InlinedApi") int foregroundServiceType =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                : 0;
        ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                foregroundServiceType);
    }

    private void createNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                channelId,
                getString(R.string.black_box_foreground_service_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Throwing here means startForeground is never reached when no channel could be created.
        if (notificationManager == null) {
            throw new IllegalStateException("NotificationManager is unavailable");
        }
        notificationManager.createNotificationChannel(channel);
    }
}
