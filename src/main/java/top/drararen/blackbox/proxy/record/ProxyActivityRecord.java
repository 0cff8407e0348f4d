/*
 * Keeps the hosted app's target Intent as an extra on a stub Intent: saveStub writes it, and
 * create reads it back into a record.
 */
package top.drararen.blackbox.proxy.record;

import android.content.Intent;

/**
 * The hosted app's intent that a proxy activity slot was started for.
 */
public class ProxyActivityRecord {
    private static final String EXTRA_TARGET = "_B_|_target_";

    public final Intent mTarget;

    private ProxyActivityRecord(Intent target) {
        mTarget = target;
    }

    public static void saveStub(Intent stub, Intent target) {
        stub.putExtra(EXTRA_TARGET, target);
    }

    public static ProxyActivityRecord create(Intent intent) {
        Intent target = null;
        if (intent != null) {
            try {
                // A null intent, a missing extra, or an extra that throws while unpacking all give
                // a record whose target is null.
                target = intent.getParcelableExtra(EXTRA_TARGET);
            } catch (RuntimeException ignored) {
            }
        }
        return new ProxyActivityRecord(target);
    }
}
