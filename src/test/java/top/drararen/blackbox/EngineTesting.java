/*
 * Test helper that registers an app with Robolectric's shadow package manager: a version 1.0
 * package, the given activities and services, all enabled and exported, and a launcher intent
 * filter on the first activity. Tests call installOnDevice before they install the same package
 * into the runtime for a user.
 */
package top.drararen.blackbox;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Puts apps on the Robolectric device, as a user installs them before adding them to the runtime. */
public final class EngineTesting {
    public static final String CARROM = "com.miniclip.carrom";
    public static final String CARROM_MAIN = "com.miniclip.carrom.MainActivity";

    private EngineTesting() {
    }

    /** Installs a device app whose first activity is its launcher activity. */
    public static void installOnDevice(String packageName, String[] activities, String... services)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).installPackage(info);
        for (String activity : activities) {
            shadowOf(packageManager).addOrUpdateActivity(component(new ActivityInfo(), info, activity));
        }
        for (String service : services) {
            shadowOf(packageManager).addOrUpdateService(component(new ServiceInfo(), info, service));
        }
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // activities must hold at least one name, because only activities[0] gets the
        // MAIN/LAUNCHER filter. An empty array throws ArrayIndexOutOfBoundsException here, after
        // the package and its services are already registered.
        shadowOf(packageManager).addIntentFilterForActivity(new ComponentName(packageName, activities[0]), launcher);
    }

    /**
     * Fills in a new activity or service info in place and returns it. Every component shares the
     * package's single ApplicationInfo object.
     */
    private static <T extends ComponentInfo> T component(T component, PackageInfo info, String name) {
        component.name = name;
        component.packageName = info.packageName;
        component.applicationInfo = info.applicationInfo;
        component.enabled = true;
        component.exported = true;
        return component;
    }
}
