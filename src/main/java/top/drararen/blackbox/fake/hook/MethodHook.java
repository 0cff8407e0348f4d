package top.drararen.blackbox.fake.hook;

import java.lang.reflect.Method;

/**
 * Answers one method of a proxied service. The method name comes from {@link ProxyMethod} on the
 * subclass unless the subclass gives it.
 */
public abstract class MethodHook {

    protected String getMethodName() {
        ProxyMethod proxyMethod = getClass().getAnnotation(ProxyMethod.class);
        return proxyMethod == null ? null : proxyMethod.value();
    }

    protected abstract Object hook(Object who, Method method, Object[] args) throws Throwable;

    final Object call(Object who, Method method, Object[] args) throws Throwable {
        return hook(who, method, args);
    }
}
