/*
 * Replaces, in place, the first String argument that names a package installed in the runtime for
 * the current user with the host's package.
 */
package top.drararen.blackbox.utils;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.app.BActivityThread;

/**
 * Rewrites a hosted app's package in a service call's arguments to the host's.
 */
public final class MethodParameterUtils {
    private MethodParameterUtils() {
    }

    public static void replaceFirstAppPkg(Object[] args) {
        if (args == null) {
            return;
        }
        String hostPkg = BlackBoxCore.getHostPkg();
        for (int i = 0; i < args.length; i++) {
            // The host's own package is skipped, and the loop stops after one change. With com.a
            // and com.b both installed, (com.a, com.b) becomes (host, com.b).
            if (args[i] instanceof String && !hostPkg.equals(args[i])
                    && BlackBoxCore.get().isInstalled((String) args[i], BActivityThread.getUserId())) {
                args[i] = hostPkg;
                return;
            }
        }
    }
}
