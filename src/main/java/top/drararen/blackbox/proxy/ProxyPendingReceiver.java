/*
 * Receives a broadcast sent through a proxied pending intent and passes its stored route, the
 * intent and an async result handle to the BlackBox activity manager.
 */
package top.drararen.blackbox.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.entity.am.PendingIntentData;
import top.drararen.blackbox.entity.am.PendingResultData;
import top.drararen.blackbox.proxy.record.ProxyPendingRecord;

public final class ProxyPendingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast open past onReceive. It is finished here only when there is
        // no route or dispatch returns false; otherwise it stays open after this method returns.
        PendingResult pendingResult = goAsync();
        PendingIntentData route = ProxyPendingRecord.readRoute(intent);
        if (route == null || !BlackBoxCore.getBActivityManager()
                .dispatchPendingBroadcast(route, intent, new PendingResultData(pendingResult))) {
            pendingResult.finish();
        }
    }
}
