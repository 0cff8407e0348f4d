/*
 * Hook for the method named at construction: it passes the arguments through
 * MethodParameterUtils.replaceFirstAppPkg, then calls the real method with them.
 */
package top.drararen.blackbox.fake.service.base;

import java.lang.reflect.Method;

import top.drararen.blackbox.fake.hook.MethodHook;
import top.drararen.blackbox.utils.MethodParameterUtils;

public class PkgMethodProxy extends MethodHook {
    String mName;
    public PkgMethodProxy(String name) {
        this.mName = name;
    }

    @Override
    protected String getMethodName() {
        return mName;
    }

    @Override
    protected Object hook(Object who, Method method, Object[] args) throws Throwable {
        // This must run before invoke, because the same array is forwarded to the real call
        // afterwards.
        MethodParameterUtils.replaceFirstAppPkg(args);
        return method.invoke(who, args);
    }
}
