// Stand-in for the engine's package manager service: the table of packages installed into the
// runtime, per user, with each package's private data folder under the host's files. A package
// comes from the device's installed copy or from an APK file.
package top.drararen.blackbox.core.system.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Process;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import top.drararen.blackbox.core.MicrogRuntime;
import top.drararen.blackbox.core.system.user.BUserHandle;
import top.drararen.blackbox.entity.pm.InstallResult;

/**
 * Keeps an in-memory map per user from package name to installed package, with one app id per
 * package name handed out from FIRST_APPLICATION_UID and kept across users. Both
 * installPackageAsUser overloads build a PackageInfo, either from the device's installed copy with
 * its launcher component or from an APK, falling back to MicrogRuntime.identifyPinnedArtifact when
 * the APK cannot be parsed. install then fills in a missing application info and process name,
 * sets the uid from user and app id, creates the data folder under the host's files and stores the
 * entry. Component lookups search the package's arrays by class name and fill in missing package,
 * application and process fields.
 */
public class BPackageManagerService {
    private static final int COPY_FLAGS = PackageManager.GET_ACTIVITIES
            | PackageManager.GET_SERVICES
            | PackageManager.GET_RECEIVERS
            | PackageManager.GET_META_DATA;

    private final Context mContext;
    /** userId to (package name to installed package). */
    private final Map<Integer, Map<String, InstalledPackage>> mUsers = new HashMap<>();
    /** An app keeps one app id across users. */
    private final Map<String, Integer> mAppIds = new HashMap<>();
    private int mNextAppId = Process.FIRST_APPLICATION_UID;

    public BPackageManagerService(Context context) {
        mContext = context;
    }

    public InstallResult installPackageAsUser(String packageName, int userId) {
        InstallResult result = new InstallResult();
        result.packageName = packageName;
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, COPY_FLAGS);
        } catch (PackageManager.NameNotFoundException e) {
            return result.installError(packageName + " is not installed on this device");
        }
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        return install(packageInfo, launchIntent == null ? null : launchIntent.getComponent(),
                null, userId, result);
    }

    public InstallResult installPackageAsUser(File apk, int userId) {
        InstallResult result = new InstallResult();
        if (apk == null || !apk.isFile()) {
            return result.installError("APK file is missing");
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageArchiveInfo(apk.getPath(), COPY_FLAGS);
        } catch (RuntimeException ignored) {
        }
        String sha256 = MicrogRuntime.sha256(apk);
        if (packageInfo == null || packageInfo.packageName == null) {
            // The archive could not be parsed here; a pinned artifact is still known by its hash.
            String packageName = MicrogRuntime.identifyPinnedArtifact(apk);
            if (packageName == null) {
                return result.installError("Unable to read " + apk.getName());
            }
            packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
        }
        result.packageName = packageInfo.packageName;
        return install(packageInfo, null, sha256, userId, result);
    }

    private synchronized InstallResult install(PackageInfo packageInfo, ComponentName launchComponent,
                                               String sourceSha256, int userId, InstallResult result) {
        if (userId < 0) {
            return result.installError("Invalid user " + userId);
        }
        String packageName = packageInfo.packageName;
        if (packageInfo.applicationInfo == null) {
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = packageName;
        }
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo.processName == null) {
            applicationInfo.processName = packageName;
        }
        Integer appId = mAppIds.get(packageName);
        if (appId == null) {
            appId = mNextAppId++;
            mAppIds.put(packageName, appId);
        }
        applicationInfo.uid = BUserHandle.getUid(userId, appId);
        File dataDir = dataDir(packageName, userId);
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            return result.installError("Unable to create data folder for " + packageName);
        }
        applicationInfo.dataDir = dataDir.getPath();
        users(userId).put(packageName, new InstalledPackage(packageInfo, launchComponent, sourceSha256));
        return result;
    }

    public synchronized boolean isInstalled(String packageName, int userId) {
        return users(userId).containsKey(packageName);
    }

    public synchronized PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        InstalledPackage installed = users(userId).get(packageName);
        return installed == null ? null : installed.packageInfo;
    }

    /** The SHA-256 of the APK a package was installed from, or null when it came from the device. */
    public synchronized String getSourceSha256(String packageName, int userId) {
        InstalledPackage installed = users(userId).get(packageName);
        return installed == null ? null : installed.sourceSha256;
    }

    public synchronized Intent getLaunchIntentForPackage(String packageName, int userId) {
        InstalledPackage installed = users(userId).get(packageName);
        if (installed == null || installed.launchComponent == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(installed.launchComponent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public ActivityInfo getActivityInfo(ComponentName component, int flags, int userId) {
        PackageInfo packageInfo = component == null ? null : getPackageInfo(component.getPackageName(), flags, userId);
        return packageInfo == null ? null : find(packageInfo.activities, component, packageInfo);
    }

    public ActivityInfo getReceiverInfo(ComponentName component, int flags, int userId) {
        PackageInfo packageInfo = component == null ? null : getPackageInfo(component.getPackageName(), flags, userId);
        return packageInfo == null ? null : find(packageInfo.receivers, component, packageInfo);
    }

    public ServiceInfo getServiceInfo(ComponentName component, int flags, int userId) {
        PackageInfo packageInfo = component == null ? null : getPackageInfo(component.getPackageName(), flags, userId);
        return packageInfo == null ? null : find(packageInfo.services, component, packageInfo);
    }

    private static <T extends ComponentInfo> T find(T[] components, ComponentName component, PackageInfo packageInfo) {
        if (components == null) {
            return null;
        }
        for (T info : components) {
            if (component.getClassName().equals(info.name)) {
                if (info.packageName == null) info.packageName = packageInfo.packageName;
                if (info.applicationInfo == null) info.applicationInfo = packageInfo.applicationInfo;
                if (info.processName == null) info.processName = packageInfo.applicationInfo.processName;
                return info;
            }
        }
        return null;
    }

    /** Empties the package's data folder; false when the package is not installed for the user. */
    public synchronized boolean clearPackage(String packageName, int userId) {
        if (!isInstalled(packageName, userId)) {
            return false;
        }
        File[] children = dataDir(packageName, userId).listFiles();
        boolean cleared = true;
        if (children != null) {
            for (File child : children) {
                cleared &= delete(child);
            }
        }
        return cleared;
    }

    public synchronized boolean uninstallPackageAsUser(String packageName, int userId) {
        if (users(userId).remove(packageName) == null) {
            return false;
        }
        delete(dataDir(packageName, userId));
        return true;
    }

    private Map<String, InstalledPackage> users(int userId) {
        Map<String, InstalledPackage> packages = mUsers.get(userId);
        if (packages == null) {
            packages = new HashMap<>();
            mUsers.put(userId, packages);
        }
        return packages;
    }

    public File dataDir(String packageName, int userId) {
        return new File(mContext.getFilesDir(), "blackbox/data/user/" + userId + "/" + packageName);
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return !file.exists() || file.delete();
    }

    private static final class InstalledPackage {
        private final PackageInfo packageInfo;
        private final ComponentName launchComponent;
        private final String sourceSha256;

        private InstalledPackage(PackageInfo packageInfo, ComponentName launchComponent, String sourceSha256) {
            this.packageInfo = packageInfo;
            this.launchComponent = launchComponent;
            this.sourceSha256 = sourceSha256;
        }
    }
}
