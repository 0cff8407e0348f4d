// Stand-in for the engine's activity-manager hook: the IActivityManager that hosted code holds.
// A hosted service going foreground is routed through ForegroundServiceBridge, and the settings
// provider a hosted app acquires is handed over wrapped by SettingsProviderStub; every other call
// goes to the system's activity manager.
package top.drararen.blackbox.app;

import android.app.ActivityManager;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.content.IContentProvider;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.fake.service.context.providers.SettingsProviderStub;
import top.drararen.blackbox.proxy.ForegroundServiceBridge;

public final class HostedActivityManager implements InvocationHandler {
    private static final IActivityManager sActivityManager = (IActivityManager) Proxy.newProxyInstance(
            IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
            new HostedActivityManager());

    public static IActivityManager get() {
        return sActivityManager;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            switch (method.getName()) {
                case "setServiceForeground":
                    return ForegroundServiceBridge.invoke(ActivityManager.getService(), method, args);
                case "getContentProvider":
                    return getContentProvider((String) args[2]);
                default:
                    return method.invoke(ActivityManager.getService(), args);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() == null ? e : e.getCause();
        }
    }

    /** The host acquires the provider by its authority; null when the device has none. */
    private static ContentProviderHolder getContentProvider(String name) {
        IContentProvider provider = BlackBoxCore.getContext().getContentResolver().acquireProvider(name);
        if (provider == null) {
            return null;
        }
        ContentProviderHolder holder = new ContentProviderHolder(new ProviderInfo());
        holder.provider = Settings.AUTHORITY.equals(name)
                ? (IContentProvider) new SettingsProviderStub().wrapper(provider, BActivityThread.getAppPackageName())
                : provider;
        return holder;
    }
}
