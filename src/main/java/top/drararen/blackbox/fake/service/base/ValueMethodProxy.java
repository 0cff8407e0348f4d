/*
 * Both the method name used for matching and the reply are fixed per instance. The real method is
 * never called, so the target and arguments are ignored.
 */
package top.drararen.blackbox.fake.service.base;

import java.lang.reflect.Method;

import top.drararen.blackbox.fake.hook.MethodHook;

/**
 * Hook that returns a fixed value for the named method.
 **/
public class ValueMethodProxy extends MethodHook {

    Object mValue;
    String mName;

    public ValueMethodProxy(String name, Object value) {
        this.mValue = value;
        this.mName = name;
    }


    @Override
    protected String getMethodName() {
        return mName;
    }

    @Override
    protected Object hook(Object who, Method method, Object[] args) throws Throwable {
        return mValue;
    }
}
