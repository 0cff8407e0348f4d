/*
 * Reaches the hidden android.os.ServiceManager through reflection. getService looks up a system
 * service Binder by name, and sCache exposes the static cache map that later lookups read. Both
 * return null when reflection fails.
 */
package black.android.os;

import android.os.IBinder;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Reflection over the hidden android.os.ServiceManager.
 */
public final class BRServiceManager {
    private static final BRServiceManager sInstance = new BRServiceManager();

    private BRServiceManager() {
    }

    public static BRServiceManager get() {
        return sInstance;
    }

    public IBinder getService(String name) {
        try {
            return (IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, name);
        } catch (ReflectiveOperationException e) {
            // A missing class or method and an exception inside getService all give null.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, IBinder> sCache() {
        try {
            // sCache is static, so it is read with a null receiver. The returned map is the live
            // cache object, so a put on it changes what later lookups get.
            Field cache = Class.forName("android.os.ServiceManager").getDeclaredField("sCache");
            cache.setAccessible(true);
            return (Map<String, IBinder>) cache.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
