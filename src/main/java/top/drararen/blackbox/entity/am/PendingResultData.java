package top.drararen.blackbox.entity.am;

import android.content.BroadcastReceiver;

/**
 * Carries a receiver's pending result to the runtime, which finishes it once the broadcast is
 * delivered.
 */
public class PendingResultData {
    public final BroadcastReceiver.PendingResult mPendingResult;

    public PendingResultData(BroadcastReceiver.PendingResult pendingResult) {
        this.mPendingResult = pendingResult;
    }

    public void finish() {
        if (mPendingResult != null) {
            mPendingResult.finish();
        }
    }
}
