/*
 * Builds a java.lang.reflect.Proxy over the interfaces of the object getWho returns. Each proxied
 * call is routed by method name to a registered MethodHook, or else to that object. injectHook
 * keeps a fixed order: fetch the base, create the proxy, let the subclass add hooks in
 * onBindMethod, register the annotated nested hook classes, then hand base and proxy to inject for
 * installation.
 */
package top.drararen.blackbox.fake.hook;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A java.lang.reflect.Proxy over every interface of the object that getWho returns. A call goes to
 * the MethodHook registered for its method name, else to that object.
 */
public abstract class ClassInvocationStub implements InvocationHandler, IInjectHook {
    private final Map<String, MethodHook> mMethodHooks = new HashMap<>();
    private Object mBase;
    private Object mProxyInvocation;

    protected abstract Object getWho();

    protected abstract void inject(Object baseInvocation, Object proxyInvocation);

    protected void onBindMethod() {
    }

    @Override
    public void injectHook() {
        // A null base stops here, before any proxy is built or inject is called.
        mBase = getWho();
        if (mBase == null) {
            return;
        }
        mProxyInvocation = Proxy.newProxyInstance(mBase.getClass().getClassLoader(),
                interfacesOf(mBase.getClass()), this);
        onBindMethod();
        // Only nested classes declared directly on the concrete subclass are scanned. Each must be
        // static, carry ProxyMethod and extend MethodHook. Creation throws if it has no usable
        // no-argument constructor.
        for (Class<?> type : getClass().getDeclaredClasses()) {
            if (type.isAnnotationPresent(ProxyMethod.class)
                    && MethodHook.class.isAssignableFrom(type)
                    && Modifier.isStatic(type.getModifiers())) {
                try {
                    addMethodHook((MethodHook) type.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Unable to create hook " + type.getName(), e);
                }
            }
        }
        // inject runs last, so the proxy it installs already holds every hook.
        inject(mBase, mProxyInvocation);
    }

    protected void addMethodHook(MethodHook methodHook) {
        // Hooks are keyed by method name alone, so one hook answers every overload. A later hook
        // with the same name replaces an earlier one; for example, an annotated class replaces a
        // hook of that name added in onBindMethod.
        mMethodHooks.put(methodHook.getMethodName(), methodHook);
    }

    public Object getProxyInvocation() {
        return mProxyInvocation;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        MethodHook methodHook = mMethodHooks.get(method.getName());
        try {
            if (methodHook != null) {
                return methodHook.call(mBase, method, args);
            }
            return method.invoke(mBase, args);
        } catch (InvocationTargetException e) {
            // The real object's exception is rethrown unwrapped, so callers of the proxy see what
            // the service itself threw.
            throw e.getCause() == null ? e : e.getCause();
        }
    }

    /**
     * Collects the interfaces declared on the class and on each superclass. The LinkedHashSet
     * drops repeats, which Proxy would reject, and keeps their order.
     */
    private static Class<?>[] interfacesOf(Class<?> type) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Class<?> item : current.getInterfaces()) {
                interfaces.add(item);
            }
        }
        return interfaces.toArray(new Class<?>[0]);
    }
}
