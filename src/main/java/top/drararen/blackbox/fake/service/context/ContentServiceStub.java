/*
 * Proxies the system "content" binder service. The raw binder is handed to the base class, getWho
 * wraps a fresh lookup of it as the service interface, and inject installs the proxy under the
 * same service name. Observer registration and change notification are answered locally and never
 * reach the real service.
 */
package top.drararen.blackbox.fake.service.context;

import black.android.content.BRIContentServiceStub;
import black.android.os.BRServiceManager;

import java.lang.reflect.Method;

import top.drararen.blackbox.fake.hook.BinderInvocationStub;
import top.drararen.blackbox.fake.hook.MethodHook;
import top.drararen.blackbox.fake.hook.ProxyMethod;

public class ContentServiceStub extends BinderInvocationStub {
    public ContentServiceStub() {
        super(BRServiceManager.get().getService("content"));
    }

    @Override
    protected Object getWho() {
        return BRIContentServiceStub.get().asInterface(BRServiceManager.get().getService("content"));
    }

    @Override
    protected void inject(Object baseInvocation, Object proxyInvocation) {
        replaceSystemService("content");
    }

    @Override
    public boolean isBadEnv() {
        return false;
    }

    @ProxyMethod("registerContentObserver")
    public static class RegisterContentObserver extends MethodHook {

        @Override
        protected Object hook(Object who, Method method, Object[] args) throws Throwable {
            // Returns 0 without calling through, so no observer is registered with the real
            // service.
            return 0;
        }
    }


    @ProxyMethod("notifyChange")
    public static class NotifyChange extends MethodHook {

        @Override
        protected Object hook(Object who, Method method, Object[] args) throws Throwable {
            return 0;
        }
    }


}
