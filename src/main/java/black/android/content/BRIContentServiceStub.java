/*
 * Turns a Binder for the content service into its interface by invoking the hidden static
 * IContentService.Stub.asInterface through reflection. The one shared instance holds no state.
 */
package black.android.content;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Reflection over the hidden android.content.IContentService.Stub.
 */
public final class BRIContentServiceStub {
    private static final BRIContentServiceStub sInstance = new BRIContentServiceStub();

    private BRIContentServiceStub() {
    }

    public static BRIContentServiceStub get() {
        return sInstance;
    }

    public IInterface asInterface(IBinder binder) {
        try {
            return (IInterface) Class.forName("android.content.IContentService$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure gives null, so callers must handle a null interface. This
            // includes an exception thrown inside asInterface, which arrives wrapped as
            // InvocationTargetException.
            return null;
        }
    }
}
