/*
 * Handles a start of a proxied pending-intent service by dispatching the stored route as a
 * non-foreground start and then stopping that start. The foreground variant extends this class.
 */
package top.drararen.blackbox.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.entity.am.PendingIntentData;
import top.drararen.blackbox.proxy.record.ProxyPendingRecord;

public class ProxyPendingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntentData route = ProxyPendingRecord.readRoute(intent);
        if (route != null) {
            BlackBoxCore.getBActivityManager().dispatchPendingService(route, intent, false);
        }
        // stopSelf(startId) ends the service only if this is the latest start, and
        // START_NOT_STICKY prevents a restart after the process is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so bind requests receive no binder.
        return null;
    }
}
