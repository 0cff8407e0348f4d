/*
 * Keeps one injector per class, in registration order, and installs each one when init runs.
 * checkEnv reinstalls a single injector whose isBadEnv reports its hook gone. Both public methods
 * lock the manager, so they never run at the same time.
 */
package top.drararen.blackbox.fake.hook;

import java.util.LinkedHashMap;
import java.util.Map;

import top.drararen.blackbox.fake.service.HCallbackProxy;
import top.drararen.blackbox.fake.service.context.ContentServiceStub;
import top.drararen.blackbox.fake.service.context.RestrictionsManagerStub;
import top.drararen.blackbox.utils.Slog;

/**
 * Installs the runtime's system-service hooks each time the runtime starts, and installs one again
 * when checkEnv finds its environment reset.
 */
public final class HookManager {
    private static final String TAG = "HookManager";
    private static final HookManager sHookManager = new HookManager();

    private final Map<Class<?>, IInjectHook> mInjectors = new LinkedHashMap<>();

    private HookManager() {
    }

    public static HookManager get() {
        return sHookManager;
    }

    public synchronized void init() {
        // Clearing first lets init run again: fresh injector objects replace the old ones instead
        // of being added beside them.
        mInjectors.clear();
        addInjector(new HCallbackProxy());
        addInjector(new ContentServiceStub());
        addInjector(new RestrictionsManagerStub());
        for (IInjectHook injector : mInjectors.values()) {
            inject(injector);
        }
    }

    public synchronized void checkEnv(Class<?> clazz) {
        IInjectHook injector = mInjectors.get(clazz);
        // Nothing happens for a class that was never registered or for a hook that is still in
        // place.
        if (injector != null && injector.isBadEnv()) {
            inject(injector);
        }
    }

    private void addInjector(IInjectHook injector) {
        mInjectors.put(injector.getClass(), injector);
    }

    private static void inject(IInjectHook injector) {
        try {
            injector.injectHook();
        } catch (Throwable e) {
            // A failure is only logged, so one hook that can't be installed doesn't stop the ones
            // after it in init.
            Slog.e(TAG, "Unable to install " + injector.getClass().getSimpleName(), e);
        }
    }
}
