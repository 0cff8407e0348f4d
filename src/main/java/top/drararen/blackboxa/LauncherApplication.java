/*
 * Application start-up that builds, in `onCreate`, the access store and the telemetry manager that
 * depends on it, and exposes both through getters (null until `onCreate` has run). The lifecycle
 * callback keeps a count of started activities and starts or stops telemetry only when that count
 * leaves or reaches zero.
 */
package top.drararen.blackboxa;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackboxa.access.AccessStore;
import top.drararen.blackboxa.logs.LogDumpManager;
import top.drararen.blackboxa.telemetry.TelemetryManager;

/**
 * Attaches the engine first, then sets up crash capture, log dumping and telemetry. The telemetry
 * session runs while at least one activity of the app is started.
 */
public final class LauncherApplication extends Application {
    private AccessStore accessStore;
    private TelemetryManager telemetry;
    /**
     * Number of activities between `onActivityStarted` and `onActivityStopped`; lifecycle
     * callbacks arrive on the main thread, so it is not synchronized.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        BlackBoxCore.get().attach(this);
        TelemetryManager.installCrashCapture(this);
        LogDumpManager.get(this).startIfEnabled();
        accessStore = new AccessStore(this);
        // Built after `accessStore` because the telemetry manager is constructed with it.
        telemetry = new TelemetryManager(this, accessStore);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) {
                // Post-increment: only the 0 to 1 step starts telemetry. When activity A opens B,
                // B starts (1 to 2) before A stops (2 to 1), so the session is not restarted.
                if (startedActivities++ == 0) telemetry.start();
            }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) {
                // Pre-decrement: telemetry stops only when the last started activity stops (1 to
                // 0).
                if (--startedActivities == 0) telemetry.stop();
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public AccessStore getAccessStore() {
        return accessStore;
    }

    public TelemetryManager getTelemetry() {
        return telemetry;
    }
}
