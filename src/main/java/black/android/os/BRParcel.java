/*
 * Calls the hidden Parcel.replaceCallingWorkSourceUid on one wrapped Parcel through reflection. A
 * failure surfaces as IllegalStateException instead of a checked exception.
 */
package black.android.os;

import android.os.Parcel;

/**
 * Reflection over the hidden members of one android.os.Parcel; a missing member throws.
 */
public final class BRParcel {
    private final Parcel mParcel;

    private BRParcel(Parcel parcel) {
        mParcel = parcel;
    }

    public static BRParcel getWithException(Parcel parcel) {
        return new BRParcel(parcel);
    }

    public boolean replaceCallingWorkSourceUid(int workSourceUid) {
        try {
            // The Boolean result is unboxed. An exception thrown inside the call is rethrown as
            // IllegalStateException, the same as a missing method.
            return (Boolean) Parcel.class.getMethod("replaceCallingWorkSourceUid", int.class)
                    .invoke(mParcel, workSourceUid);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Parcel.replaceCallingWorkSourceUid is unavailable", e);
        }
    }
}
