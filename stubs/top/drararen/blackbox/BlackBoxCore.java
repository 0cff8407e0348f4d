// Stand-in for the app-hosting engine's entry point. The engine that runs another APK inside this
// app is not rebuilt: this keeps the runtime's package table and process records and hands each
// call on to the core's own parts (proxy components, pending-intent codec, OAuth routes, crash
// handler, hooks).
package top.drararen.blackbox;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.security.Provider;
import java.security.Security;

import top.drararen.blackbox.core.MicrogRuntime;
import top.drararen.blackbox.core.system.am.BActivityManagerService;
import top.drararen.blackbox.core.system.pm.BPackageManagerService;
import top.drararen.blackbox.entity.pm.InstallResult;
import top.drararen.blackbox.fake.delegate.AppLifecycleDelegate;
import top.drararen.blackbox.fake.hook.HookManager;
import top.drararen.stubs.DeviceKeyStore;

public class BlackBoxCore {
    private static final BlackBoxCore sBlackBoxCore = new BlackBoxCore();

    private Context mContext;
    private BPackageManagerService mPackageManager;
    private BActivityManagerService mActivityManager;
    /** The handler a hosted app sets for its own crashes; CrashHandler hands crashes on to it. */
    private Thread.UncaughtExceptionHandler mExceptionHandler;

    public static BlackBoxCore get() {
        return sBlackBoxCore;
    }

    /**
     * Called first by the app's Application. Each attach starts an empty runtime for the given
     * application.
     */
    public void attach(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        installKeyStore();
        synchronized (this) {
            mContext = appContext;
            mPackageManager = new BPackageManagerService(appContext);
            mActivityManager = new BActivityManagerService(appContext, mPackageManager);
        }
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new AppLifecycleDelegate());
        }
        HookManager.get().init();
    }

    /**
     * The device's "AndroidKeyStore" provider signs pending-intent routes with an HMAC key. The
     * host stand-in keystore makes AES keys only; its key generator gives the raw secret key an
     * HMAC needs, so it is registered for HmacSHA256 as well.
     */
    private static void installKeyStore() {
        DeviceKeyStore.install();
        Provider provider = Security.getProvider("AndroidKeyStore");
        if (provider != null && provider.getService("KeyGenerator", "HmacSHA256") == null) {
            provider.put("KeyGenerator.HmacSHA256", DeviceKeyStore.AesGenerator.class.getName());
        }
    }

    public static Context getContext() {
        Context context = get().mContext;
        if (context == null) {
            throw new IllegalStateException("BlackBoxCore is not attached");
        }
        return context;
    }

    public static String getHostPkg() {
        return getContext().getPackageName();
    }

    public static int getHostUid() {
        return getContext().getApplicationInfo().uid;
    }

    public static BActivityManagerService getBActivityManager() {
        getContext();
        return get().mActivityManager;
    }

    public static BPackageManagerService getBPackageManager() {
        getContext();
        return get().mPackageManager;
    }

    public Thread.UncaughtExceptionHandler getExceptionHandler() {
        return mExceptionHandler;
    }

    public InstallResult installPackageAsUser(String packageName, int userId) {
        return getBPackageManager().installPackageAsUser(packageName, userId);
    }

    public InstallResult installPackageAsUser(File apk, int userId) {
        return getBPackageManager().installPackageAsUser(apk, userId);
    }

    public boolean isInstalled(String packageName, int userId) {
        return getBPackageManager().isInstalled(packageName, userId);
    }

    public boolean launchApk(String packageName, int userId) {
        android.content.Intent intent = getBPackageManager().getLaunchIntentForPackage(packageName, userId);
        return intent != null && getBActivityManager().startActivity(intent, userId);
    }

    public boolean clearPackage(String packageName, int userId) {
        getBActivityManager().stopPackage(packageName, userId);
        return getBPackageManager().clearPackage(packageName, userId);
    }

    public boolean uninstallPackageAsUser(String packageName, int userId) {
        getBActivityManager().stopPackage(packageName, userId);
        return getBPackageManager().uninstallPackageAsUser(packageName, userId);
    }

    public void stopPackage(String packageName, int userId) {
        getBActivityManager().stopPackage(packageName, userId);
    }

    public boolean isMicrogRuntimeReady(int userId) {
        return MicrogRuntime.isMicrogRuntimeReady(getBPackageManager(), userId);
    }

    public InstallResult prepareMicrogRuntimeMigration() {
        return MicrogRuntime.prepareMicrogRuntimeMigration(getBPackageManager(), getBActivityManager());
    }
}
