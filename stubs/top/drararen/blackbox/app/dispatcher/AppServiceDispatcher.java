// Stand-in for the engine's service dispatcher: ProxyService hands it each lifecycle call, and it
// runs the hosted service named by the target intent the proxy intent carries.
package top.drararen.blackbox.app.dispatcher;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.app.HostedActivityManager;
import top.drararen.blackbox.core.system.am.BActivityManagerService;
import top.drararen.blackbox.fake.delegate.ServiceBinderDelegate;
import top.drararen.blackbox.utils.Slog;

public class AppServiceDispatcher {
    private static final String TAG = "AppServiceDispatcher";
    private static final AppServiceDispatcher sDispatcher = new AppServiceDispatcher();

    private final Map<ComponentName, Service> mServices = new HashMap<>();

    public static AppServiceDispatcher get() {
        return sDispatcher;
    }

    public IBinder onBind(Intent proxyIntent) {
        Intent target = BActivityManagerService.getTargetIntent(proxyIntent);
        Service service = obtainService(target);
        return service == null ? null : ServiceBinderDelegate.wrap(service.onBind(target));
    }

    public int onStartCommand(Intent proxyIntent, int flags, int startId) {
        Intent target = BActivityManagerService.getTargetIntent(proxyIntent);
        Service service = obtainService(target);
        return service == null ? Service.START_NOT_STICKY : service.onStartCommand(target, flags, startId);
    }

    public void onUnbind(Intent proxyIntent) {
        Intent target = BActivityManagerService.getTargetIntent(proxyIntent);
        Service service = target == null ? null : running(target.getComponent());
        if (service != null) {
            service.onUnbind(target);
        }
    }

    public void onDestroy() {
        for (Service service : takeAll()) {
            service.onDestroy();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (Service service : snapshot()) {
            service.onConfigurationChanged(newConfig);
        }
    }

    public void onLowMemory() {
        for (Service service : snapshot()) {
            service.onLowMemory();
        }
    }

    public void onTrimMemory(int level) {
        for (Service service : snapshot()) {
            service.onTrimMemory(level);
        }
    }

    /**
     * Creates the hosted service on first use: it must be a service of a package installed for the
     * runtime user. Null when it is unknown or cannot be created.
     */
    private Service obtainService(Intent target) {
        if (target == null || target.getComponent() == null) {
            return null;
        }
        ComponentName component = target.getComponent();
        synchronized (mServices) {
            Service service = mServices.get(component);
            if (service != null) {
                return service;
            }
            ServiceInfo info = BlackBoxCore.getBPackageManager()
                    .getServiceInfo(component, 0, BActivityThread.getUserId());
            if (info == null) {
                return null;
            }
            try {
                Context context = BActivityThread.getApplication();
                service = (Service) Class.forName(info.name, true, context.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                // Attached as the framework attaches a service, with the runtime's activity manager.
                service.attach(context, null, info.name, null, (Application) context, HostedActivityManager.get());
            } catch (ReflectiveOperationException | ClassCastException e) {
                Slog.e(TAG, "Unable to create service " + component.flattenToShortString(), e);
                return null;
            }
            mServices.put(component, service);
            service.onCreate();
            return service;
        }
    }

    private Service running(ComponentName component) {
        synchronized (mServices) {
            return component == null ? null : mServices.get(component);
        }
    }

    private List<Service> snapshot() {
        synchronized (mServices) {
            return new ArrayList<>(mServices.values());
        }
    }

    private List<Service> takeAll() {
        synchronized (mServices) {
            List<Service> services = new ArrayList<>(mServices.values());
            mServices.clear();
            return services;
        }
    }
}
