// Stand-in for the engine's activity instrumentation: a hosted activity's start and stop give its
// window the Carrom touch bridge and take it away again.
package top.drararen.blackbox.fake.delegate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class AppLifecycleDelegate implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityStarted(Activity activity) {
        CarromOverlayWindowCallback.install(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        CarromOverlayWindowCallback.deactivate(activity);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
