/*
 * Holds fixed app constants, a CPU label computed once when the class loads, and a helper that
 * reads this app's installed version name.
 */
package top.drararen.blackboxa.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public final class AppConfig {
    public static final String APP_NAME = "AimAi Engine";
    public static final String CARROM_NAME = "Carrom Pool";
    public static final String CARROM_PACKAGE_NAME = "com.miniclip.carrom";
    public static final String DEFAULT_SELLER_NAME = "AimAi Engine Official";
    public static final int LEGAL_NOTICE_VERSION = 1;
    public static final int VIRTUAL_USER_ID = 0;
    public static final String SUPPORT_TELEGRAM_URL = "https://t.me/example_support";
    public static final String WEBSITE_URL = "https://t.me/example_support";
    public static final String RUNTIME_NAME = runtimeName();

    private AppConfig() {
    }

    /**
     * Uses the first SUPPORTED_ABIS entry and falls back to CPU_ABI only when that array is empty;
     * "arm64-v8a" maps to "ARM64", and any other ABI, such as "x86_64", is upper-cased with the
     * root locale to "X86_64".
     */
    private static String runtimeName() {
        String abi = Build.SUPPORTED_ABIS.length == 0 ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
        return "arm64-v8a".equals(abi) ? "ARM64" : abi.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the dash placeholder when the package lookup fails or the version name is null or
     * empty.
     */
    public static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null && !info.versionName.isEmpty()) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "—";
    }
}
