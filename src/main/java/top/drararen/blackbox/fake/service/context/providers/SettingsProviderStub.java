/*
 * Wraps one content provider interface for one app package. wrapper stores the real provider and
 * the package, installs the hook and returns the proxy, and from then on calls land in invoke.
 * Every call except asBinder first has its arguments prepared with the host uid and app package.
 */
package top.drararen.blackbox.fake.service.context.providers;

import android.os.IInterface;

import java.lang.reflect.Method;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.fake.hook.ClassInvocationStub;

public class SettingsProviderStub extends ClassInvocationStub implements BContentProvider {
    private IInterface mBase;
    private String mAppPkg;
    @Override
    protected Object getWho() {
        return mBase;
    }

    @Override
    protected void inject(Object baseInvocation, Object proxyInvocation) {
    }

    @Override
    protected void onBindMethod() {
    }

    @Override
    public boolean isBadEnv() {
        return false;
    }

    @Override
    public IInterface wrapper(IInterface contentProviderProxy, final String appPkg) {
        // wrapper must run before any call, since getWho and invoke both read these fields.
        mBase = contentProviderProxy;
        mAppPkg = appPkg;
        injectHook();
        return (IInterface) getProxyInvocation();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("asBinder".equals(method.getName())) {
            return ContentProviderStub.invokeBase(mBase, method, args);
        }
        ContentProviderStub.prepareArguments(args, BlackBoxCore.getHostUid(), mAppPkg);
        return ContentProviderStub.invokeBase(mBase, method, args);
    }
}
