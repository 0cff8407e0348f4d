/*
 * Reads the private mToken field of a given Service through reflection. getWithException wraps the
 * Service, and mToken() looks the field up again on each call; it throws IllegalStateException
 * when the field is missing or can't be read.
 */
package black.android.app;

import android.app.Service;
import android.os.IBinder;

import java.lang.reflect.Field;

/**
 * Reflection over the hidden fields of one android.app.Service; a missing field throws.
 */
public final class BRService {
    private final Service mService;

    private BRService(Service service) {
        mService = service;
    }

    public static BRService getWithException(Service service) {
        return new BRService(service);
    }

    public IBinder mToken() {
        try {
            Field token = Service.class.getDeclaredField("mToken");
            token.setAccessible(true);
            return (IBinder) token.get(mService);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Service.mToken is unavailable", e);
        }
    }
}
