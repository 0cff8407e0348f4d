package top.drararen.blackbox.fake.hook;

/**
 * A hook that HookManager installs, and installs again when its environment was reset.
 */
public interface IInjectHook {
    void injectHook();

    boolean isBadEnv();
}
