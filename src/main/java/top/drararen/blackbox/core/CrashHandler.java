package top.drararen.blackbox.core;

import android.content.Context;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.diagnostics.CrashDiagnostics;

/**
 * Persists uncaught Java crashes through {@link CrashDiagnostics}, then hands them to the
 * previously installed handler or terminates the process.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final Object INSTALL_LOCK = new Object();

    private static final int TERMINATION_STATUS = 10;
    private static final ThreadLocal<Boolean> DISPATCHING = new ThreadLocal<>();

    private final Context context;
    private final String packageName;
    private final String processName;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler(Context context,
                         String packageName,
                         String processName,
                         Thread.UncaughtExceptionHandler previousHandler) {
        // The application context avoids holding a shorter-lived context for the life of the
        // process; the given context is the fallback when it is null.
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.packageName = packageName;
        this.processName = processName;
        this.previousHandler = previousHandler;
    }

    public static void install(Context context, String packageName, String processName) {
        if (context == null) {
            throw new IllegalArgumentException("Context is required");
        }
        synchronized (INSTALL_LOCK) {
            Thread.UncaughtExceptionHandler currentHandler =
                    Thread.getDefaultUncaughtExceptionHandler();
            // Installing is idempotent, so a CrashHandler never becomes its own previous handler.
            if (currentHandler instanceof CrashHandler) {
                return;
            }
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(context, packageName, processName, currentHandler));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // A crash thrown on the same thread while persisting or while running the custom handler
        // re-enters here. It skips both steps and goes straight to the previous handler or
        // termination. Only the outer call clears the flag.
        boolean reentrant = Boolean.TRUE.equals(DISPATCHING.get());
        if (!reentrant) {
            DISPATCHING.set(true);
            CrashDiagnostics.persistJavaCrash(
                    context, packageName, processName, thread, throwable);
            dispatchCustomHandler(thread, throwable);
        }
        try {
            dispatchPreviousHandler(thread, throwable);
        } finally {
            if (!reentrant) {
                DISPATCHING.remove();
            }
        }
    }

    private void dispatchCustomHandler(Thread thread, Throwable throwable) {
        try {
            Thread.UncaughtExceptionHandler handler =
                    BlackBoxCore.get().getExceptionHandler();
            // The previous handler is excluded because it already runs after this step; running it
            // here would make it run twice.
            if (handler != null
                    && handler != this
                    && handler != previousHandler
                    && !(handler instanceof CrashHandler)) {
                handler.uncaughtException(thread, throwable);
            }
        } catch (Throwable ignored) {
            // The crash has already been persisted. Preserve process termination.
        }
    }

    private void dispatchPreviousHandler(Thread thread, Throwable throwable) {
        if (previousHandler != null && previousHandler != this) {
            try {
                previousHandler.uncaughtException(thread, throwable);
                // Once the previous handler returns normally, it decides how the process ends, so
                // no local termination follows.
                return;
            } catch (Throwable ignored) {
                // Fall through to local termination below.
            }
        }
        terminateProcess();
    }

    private static void terminateProcess() {
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } finally {
            // This exit still runs if killProcess throws or returns.
            System.exit(TERMINATION_STATUS);
        }
    }
}
