// Stand-in for the engine's in-process app thread. Hosted code runs in the host process here, so
// this holds the process record of the hosted app the runtime last started.
package top.drararen.blackbox.app;

import android.content.Context;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.core.CrashHandler;
import top.drararen.blackbox.core.system.ProcessRecord;

public class BActivityThread {
    private static volatile ProcessRecord sProcess;

    /**
     * Makes the process current and gives it the crash handler, so an uncaught exception in hosted
     * code is kept under the hosted app's name. Installing is a no-op while one is in place.
     */
    public static synchronized void bind(ProcessRecord process) {
        sProcess = process;
        CrashHandler.install(BlackBoxCore.getContext(), process.packageName, process.processName);
    }

    public static void unbind(ProcessRecord process) {
        if (sProcess == process) {
            sProcess = null;
        }
    }

    /** The hosted app's classes load with the host's class loader here. */
    public static Context getApplication() {
        return BlackBoxCore.getContext();
    }

    public static String getAppPackageName() {
        ProcessRecord process = sProcess;
        return process == null ? BlackBoxCore.getHostPkg() : process.packageName;
    }

    public static int getUserId() {
        ProcessRecord process = sProcess;
        return process == null ? 0 : process.userId;
    }

    public static int getBUid() {
        ProcessRecord process = sProcess;
        return process == null ? BlackBoxCore.getHostUid() : process.uid;
    }
}
