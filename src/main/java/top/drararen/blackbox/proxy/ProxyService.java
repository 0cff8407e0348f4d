/*
 * Runs as a host Service that forwards each lifecycle callback it overrides to the singleton from
 * AppServiceDispatcher.get(). Those callbacks cover binding, start commands, unbinding,
 * configuration and memory events, and destruction. The most recently created instance is kept in
 * a static field, so package code can reach the live service through requireCurrent, along with
 * its own ComponentName and the framework token read via BRService. That field is set in onCreate
 * and cleared in onDestroy only if it still points at the dying instance. The fifty empty nested
 * subclasses inherit all of this unchanged and differ only in class name.
 */
package top.drararen.blackbox.proxy;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import black.android.app.BRService;

import top.drararen.blackbox.app.dispatcher.AppServiceDispatcher;

public class ProxyService extends Service {
    public static final String TAG = "StubService";
    /**
     * Volatile so a reader on another thread sees the instance published by onCreate; when several
     * subclasses are alive it holds whichever was created last.
     */
    private static volatile ProxyService sCurrent;

    @Override
    public void onCreate() {
        super.onCreate();
        sCurrent = this;
    }

    /**
     * Throws instead of returning null, so callers can assume a live service; it fails when no
     * instance has been created yet or the last one was destroyed.
     */
    static ProxyService requireCurrent() {
        ProxyService service = sCurrent;
        if (service == null) throw new IllegalStateException("Proxy service is not active");
        return service;
    }

    ComponentName getSystemComponent() {
        // Uses getClass rather than ProxyService.class, so a subclass such as P3 yields its own
        // class name here.
        return new ComponentName(this, getClass());
    }

    IBinder requireSystemToken() {
        IBinder token = BRService.getWithException(this).mToken();
        // Throws rather than handing back a null token, so every caller gets a usable IBinder.
        if (token == null) throw new IllegalStateException("Proxy service token is unavailable");
        return token;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return AppServiceDispatcher.get().onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service; stopSelfResult stops it
        // only if startId is still the latest start, and START_NOT_STICKY keeps it from being
        // restarted again.
        if (intent == null) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        return AppServiceDispatcher.get().onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The finally block clears the static reference and calls super.onDestroy even if the
        // dispatcher throws; the identity check keeps a newer instance's reference from being
        // wiped.
        try {
            AppServiceDispatcher.get().onDestroy();
        } finally {
            if (sCurrent == this) sCurrent = null;
            super.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppServiceDispatcher.get().onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppServiceDispatcher.get().onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AppServiceDispatcher.get().onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppServiceDispatcher.get().onUnbind(intent);
        // Returning false tells the framework not to call onRebind when clients bind again.
        return false;
    }

    /**
     * Each empty subclass adds no code; it exists only as a distinct class, and so gives a
     * distinct result from getSystemComponent.
     */
    public static class P49 extends ProxyService {
    }

    public static class P48 extends ProxyService {
    }

    public static class P47 extends ProxyService {
    }

    public static class P46 extends ProxyService {
    }

    public static class P45 extends ProxyService {
    }

    public static class P44 extends ProxyService {
    }

    public static class P43 extends ProxyService {
    }

    public static class P42 extends ProxyService {
    }

    public static class P41 extends ProxyService {
    }

    public static class P40 extends ProxyService {
    }

    public static class P39 extends ProxyService {
    }

    public static class P38 extends ProxyService {
    }

    public static class P37 extends ProxyService {
    }

    public static class P36 extends ProxyService {
    }

    public static class P35 extends ProxyService {
    }

    public static class P34 extends ProxyService {
    }

    public static class P33 extends ProxyService {
    }

    public static class P32 extends ProxyService {
    }

    public static class P31 extends ProxyService {
    }

    public static class P30 extends ProxyService {
    }

    public static class P29 extends ProxyService {
    }

    public static class P28 extends ProxyService {
    }

    public static class P27 extends ProxyService {
    }

    public static class P26 extends ProxyService {
    }

    public static class P25 extends ProxyService {
    }

    public static class P24 extends ProxyService {
    }

    public static class P23 extends ProxyService {
    }

    public static class P22 extends ProxyService {
    }

    public static class P21 extends ProxyService {
    }

    public static class P20 extends ProxyService {
    }

    public static class P19 extends ProxyService {
    }

    public static class P18 extends ProxyService {
    }

    public static class P17 extends ProxyService {
    }

    public static class P16 extends ProxyService {
    }

    public static class P15 extends ProxyService {
    }

    public static class P14 extends ProxyService {
    }

    public static class P13 extends ProxyService {
    }

    public static class P12 extends ProxyService {
    }

    public static class P11 extends ProxyService {
    }

    public static class P10 extends ProxyService {
    }

    public static class P9 extends ProxyService {
    }

    public static class P8 extends ProxyService {
    }

    public static class P7 extends ProxyService {
    }

    public static class P6 extends ProxyService {
    }

    public static class P5 extends ProxyService {
    }

    public static class P4 extends ProxyService {
    }

    public static class P3 extends ProxyService {
    }

    public static class P2 extends ProxyService {
    }

    public static class P1 extends ProxyService {
    }

    public static class P0 extends ProxyService {
    }
}
