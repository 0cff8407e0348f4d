/*
 * Helpers for proxies over a hosted app's content provider interface. prepareArguments swaps the
 * app's package for the host's in the argument array in place, and invokeBase then calls the real
 * provider with that array.
 */
package top.drararen.blackbox.fake.service.context.providers;

import android.content.AttributionSource;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import top.drararen.blackbox.BlackBoxCore;

/**
 * Calls on a hosted app's content provider interface: its package in the arguments becomes the
 * host's, with the host's uid.
 */
public final class ContentProviderStub {
    private ContentProviderStub() {
    }

    public static Object invokeBase(Object base, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(base, args);
        } catch (InvocationTargetException e) {
            // The provider's own exception is rethrown so callers see it unwrapped.
            throw e.getCause() == null ? e : e.getCause();
        }
    }

    public static void prepareArguments(Object[] args, int hostUid, String appPkg) {
        // A null array or package leaves the arguments unchanged.
        if (args == null || appPkg == null) {
            return;
        }
        String hostPkg = BlackBoxCore.getHostPkg();
        for (int i = 0; i < args.length; i++) {
            // Every argument equal to the package is replaced, not only the first. For example,
            // with appPkg com.a, the arguments (com.a, uri, com.a) become (host, uri, host).
            if (appPkg.equals(args[i])) {
                args[i] = hostPkg;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && args[i] instanceof AttributionSource
                    && appPkg.equals(((AttributionSource) args[i]).getPackageName())) {
                AttributionSource source = (AttributionSource) args[i];
                // From Android 12 on, a matching AttributionSource is rebuilt with the host's uid
                // and package. Only its attribution tag is carried over.
                args[i] = new AttributionSource.Builder(hostUid)
                        .setPackageName(hostPkg)
                        .setAttributionTag(source.getAttributionTag())
                        .build();
            }
        }
    }
}
