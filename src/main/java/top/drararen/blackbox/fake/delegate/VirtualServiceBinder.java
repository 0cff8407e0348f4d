/*
 * Caches one forwarding Binder per service Binder and stamps each incoming transaction's parcel
 * with the virtual caller UID before passing it on. wrap() returns the cached wrapper or builds
 * one, registering a death link that drops the cache entry. Liveness and death calls go straight
 * to the target, while a null local interface makes callers reach the target through transact and
 * onTransact.
 */
package top.drararen.blackbox.fake.delegate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import black.android.os.BRParcel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.core.system.user.BUserHandle;
import top.drararen.blackbox.utils.Slog;

/**
 * Wraps a service Binder so every transaction can carry the virtual caller UID.
 */
final class VirtualServiceBinder extends Binder {
    private static final String TAG = "VirtualServiceBinder";
    private static final Map<IBinder, VirtualServiceBinder> sBinders = new HashMap<>();
    private static final AtomicBoolean sParcelFailureLogged = new AtomicBoolean();

    private final IBinder mTarget;
    private final int mCallingUid;

    private VirtualServiceBinder(IBinder target) {
        mTarget = target;
        // Computed once at construction from the current virtual user and UID, so later identity
        // changes do not reach an existing wrapper.
        mCallingUid = BUserHandle.getUid(BActivityThread.getUserId(), BActivityThread.getBUid());
        try {
            // Copies the target's descriptor so the wrapper reports the same interface name.
            attachInterface(null, target.getInterfaceDescriptor());
        } catch (RemoteException e) {
            Slog.e(TAG, "Unable to read service descriptor", e);
        }
    }

    static IBinder wrap(IBinder target) {
        // Null and already-wrapped binders pass through unchanged, so wrappers never nest.
        if (target == null || target instanceof VirtualServiceBinder)
            return target;
        synchronized (sBinders) {
            VirtualServiceBinder existing = sBinders.get(target);
            if (existing != null)
                return existing;
            VirtualServiceBinder wrapper = new VirtualServiceBinder(target);
            try {
                // If linking fails the target is already dead, yet the wrapper is still cached.
                target.linkToDeath(() -> remove(target, wrapper), 0);
            } catch (RemoteException ignored) {
            }
            sBinders.put(target, wrapper);
            return wrapper;
        }
    }

    private static void remove(IBinder key, VirtualServiceBinder wrapper) {
        synchronized (sBinders) {
            // Removes only if the entry still maps to this wrapper.
            if (sBinders.get(key) == wrapper)
                sBinders.remove(key);
        }
    }

    @Override
    public boolean pingBinder() {
        return mTarget.pingBinder();
    }

    @Override
    public boolean isBinderAlive() {
        return mTarget.isBinderAlive();
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        try {
            mTarget.linkToDeath(recipient, flags);
        } catch (RemoteException e) {
            // A failed link means the target is dead, so the recipient is told at once.
            recipient.binderDied();
        }
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return mTarget.unlinkToDeath(recipient, flags);
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        try {
            BRParcel.getWithException(data).replaceCallingWorkSourceUid(mCallingUid);
        } catch (Throwable e) {
            // Only the first failure across all wrappers is logged; the transaction is still
            // forwarded.
            if (sParcelFailureLogged.compareAndSet(false, true)) {
                Slog.e(TAG, "Unable to attach virtual Binder identity", e);
            }
        }
        return mTarget.transact(code, data, reply, flags);
    }
}
