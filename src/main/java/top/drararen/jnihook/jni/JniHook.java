/*
 * Declares static native methods whose bodies are implemented in native code.
 */
package top.drararen.jnihook.jni;

public final class JniHook {
    private JniHook(){}

    public static native void nativeOffset();

    private static native void nativeOffset2();
}
