/*
 * Invokes the hidden static IRestrictionsManager.Stub.asInterface through reflection to turn a
 * restrictions Binder into its interface. The shared instance has no state.
 */
package black.android.content;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Reflection over the hidden android.content.IRestrictionsManager.Stub.
 */
public final class BRIRestrictionsManagerStub {
    private static final BRIRestrictionsManagerStub sInstance = new BRIRestrictionsManagerStub();

    private BRIRestrictionsManagerStub() {
    }

    public static BRIRestrictionsManagerStub get() {
        return sInstance;
    }

    public IInterface asInterface(IBinder binder) {
        try {
            return (IInterface) Class.forName("android.content.IRestrictionsManager$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (ReflectiveOperationException e) {
            // Null stands for every failure: a missing class or method, or an exception thrown by
            // asInterface.
            return null;
        }
    }
}
