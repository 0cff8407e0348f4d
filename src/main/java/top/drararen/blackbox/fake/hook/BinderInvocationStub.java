/*
 * Acts as a system service's Binder whose local interface is the hooked proxy built by
 * ClassInvocationStub. Every other IBinder call, including raw transact, goes straight to the
 * wrapped base Binder. A subclass calls replaceSystemService to put this object into
 * ServiceManager's cache, and from then on lookups of that name get it.
 */
package top.drararen.blackbox.fake.hook;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;
import java.util.Map;

import black.android.os.BRServiceManager;

/**
 * A system service's Binder whose local interface is the hooked proxy. replaceSystemService puts
 * it in ServiceManager's cache, so later lookups of that service get the proxy.
 */
public abstract class BinderInvocationStub extends ClassInvocationStub implements IBinder {
    private final IBinder mBaseBinder;

    public BinderInvocationStub(IBinder baseBinder) {
        mBaseBinder = baseBinder;
    }

    /**
     * Writes this object into the cache under the given name, replacing any earlier entry. When
     * the cache can't be read through reflection, the call does nothing and lookups keep returning
     * the original Binder.
     */
    protected void replaceSystemService(String name) {
        Map<String, IBinder> cache = BRServiceManager.get().sCache();
        if (cache != null) {
            cache.put(name, this);
        }
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        return mBaseBinder.getInterfaceDescriptor();
    }

    @Override
    public boolean pingBinder() {
        return mBaseBinder.pingBinder();
    }

    @Override
    public boolean isBinderAlive() {
        return mBaseBinder.isBinderAlive();
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // Returns the proxy whatever the descriptor. An AIDL Stub.asInterface called on this
        // Binder therefore yields the hooked proxy instead of a remote proxy. Before injectHook
        // has built the proxy, this returns null.
        return (IInterface) getProxyInvocation();
    }

    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {
        mBaseBinder.dump(fd, args);
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
        mBaseBinder.dumpAsync(fd, args);
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
            String[] args, ShellCallback shellCallback, ResultReceiver resultReceiver)
            throws RemoteException {
        mBaseBinder.shellCommand(in, out, err, args, shellCallback, resultReceiver);
    }

    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Transactions sent straight to the Binder bypass the proxy, so only calls made through
        // the interface reach the hooks.
        return mBaseBinder.transact(code, data, reply, flags);
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        mBaseBinder.linkToDeath(recipient, flags);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return mBaseBinder.unlinkToDeath(recipient, flags);
    }
}
