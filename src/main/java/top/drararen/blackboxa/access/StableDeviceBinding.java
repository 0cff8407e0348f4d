/*
 * Derives a stable hex identifier for this app on this device by hashing a fixed prefix plus
 * package name, ANDROID_ID, brand and model, each trimmed, lower-cased and joined with '|'.
 * resolve collects these from the platform and hash does the work, so hash can also be called with
 * given values.
 */
package top.drararen.blackboxa.access;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

final class StableDeviceBinding {
    private static final String HASH_CONTEXT = "AE2|android-id|";

    private StableDeviceBinding() {
    }

    static String resolve(Context context) throws GeneralSecurityException {
        // ANDROID_ID may be null; hash treats that as empty and rejects it.
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        return hash(context.getPackageName(), androidId, Build.BRAND, Build.MODEL);
    }

    static String hash(
            String packageName,
            String androidId,
            String brand,
            String model
    ) throws GeneralSecurityException {
        String normalizedPackage = normalize(packageName).toLowerCase(Locale.ROOT);
        String normalizedAndroidId = normalize(androidId).toLowerCase(Locale.ROOT);
        // Brand and model may be blank, but package name and ANDROID_ID must not be.
        if (normalizedPackage.isEmpty() || normalizedAndroidId.isEmpty()) {
            throw new GeneralSecurityException("Stable Android device identity is unavailable");
        }
        // For package " App.Pkg ", ANDROID_ID "ABC", brand "X" and model null, the material is
        // "AE2|android-id|app.pkg|abc|x|".
        String material = HASH_CONTEXT
                + normalizedPackage
                + "|"
                + normalizedAndroidId
                + "|"
                + normalize(brand).toLowerCase(Locale.ROOT)
                + "|"
                + normalize(model).toLowerCase(Locale.ROOT);
        return AccessProtocol.sha256Hex(material.getBytes(StandardCharsets.UTF_8));
    }

    private static String normalize(String value) {
        // Null becomes an empty string, so callers can lower-case the result without a null check.
        return value == null ? "" : value.trim();
    }
}
