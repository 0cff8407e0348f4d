// Stand-in for the engine's service binding path: the binder a hosted service returns is handed
// to its clients wrapped, so each call carries the hosted app's uid.
package top.drararen.blackbox.fake.delegate;

import android.os.IBinder;

public final class ServiceBinderDelegate {
    private ServiceBinderDelegate() {
    }

    public static IBinder wrap(IBinder binder) {
        return VirtualServiceBinder.wrap(binder);
    }
}
