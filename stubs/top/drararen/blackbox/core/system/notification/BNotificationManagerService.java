// Stand-in for the engine's notification service: a hosted app's notifications are posted by the
// host, so their ids are made unique per user and package and their channels made in the host.
package top.drararen.blackbox.core.system.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import top.drararen.blackbox.BlackBoxCore;

public class BNotificationManagerService {
    private static final BNotificationManagerService sService = new BNotificationManagerService();

    public static BNotificationManagerService get() {
        return sService;
    }

    public static int getNotificationId(int userId, int id, String packageName) {
        return (packageName + "|" + userId + "|" + id).hashCode();
    }

    public void prepareNotificationForHost(Notification notification, int userId) {
        String channelId = notification.getChannelId();
        NotificationManager manager = BlackBoxCore.getContext().getSystemService(NotificationManager.class);
        if (channelId == null || manager == null || manager.getNotificationChannel(channelId) != null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
                NotificationManager.IMPORTANCE_DEFAULT));
    }
}
