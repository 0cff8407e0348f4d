/*
 * Proxies the system restrictions service. The raw binder goes to the base class, getWho wraps a
 * fresh lookup of it as the interface, and inject swaps in the proxy under
 * Context.RESTRICTIONS_SERVICE. Only getApplicationRestrictions is altered.
 */
package top.drararen.blackbox.fake.service.context;

import android.content.Context;

import black.android.content.BRIRestrictionsManagerStub;
import black.android.os.BRServiceManager;

import java.lang.reflect.Method;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.fake.hook.BinderInvocationStub;
import top.drararen.blackbox.fake.hook.MethodHook;
import top.drararen.blackbox.fake.hook.ProxyMethod;

public class RestrictionsManagerStub extends BinderInvocationStub {

    public RestrictionsManagerStub() {
        super(BRServiceManager.get().getService(Context.RESTRICTIONS_SERVICE));
    }

    @Override
    protected Object getWho() {
        return BRIRestrictionsManagerStub.get().asInterface(BRServiceManager.get().getService(Context.RESTRICTIONS_SERVICE));
    }

    @Override
    protected void inject(Object baseInvocation, Object proxyInvocation) {
        replaceSystemService(Context.RESTRICTIONS_SERVICE);
    }

    @Override
    public boolean isBadEnv() {
        return false;
    }

    @ProxyMethod("getApplicationRestrictions")
    public static class GetApplicationRestrictions extends MethodHook {

        @Override
        protected Object hook(Object who, Method method, Object[] args) throws Throwable {
            // Overwrites the first argument with the host package before forwarding. This assumes
            // at least one argument; with an empty array the write throws
            // ArrayIndexOutOfBoundsException.
            args[0] = BlackBoxCore.getHostPkg();
            return method.invoke(who, args);
        }
    }

}
