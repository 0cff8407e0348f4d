/*
 * Packs a PendingIntent route into extras of an explicit stub Intent and reads it back; the route
 * is its action, payload, signature, target intents and resolved types. It also flattens a fill-in
 * Intent plus resolved type into versioned Parcel bytes carried in one extra. createStub pairs
 * with readRoute, and createFillInCarrier with readFillIn; the readers return null instead of
 * throwing on malformed input. createExternalFillIn copies a received intent's extras minus every
 * key this class writes, and all members are static with no shared state.
 */
package top.drararen.blackbox.proxy.record;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import top.drararen.blackbox.entity.am.PendingIntentData;

public final class ProxyPendingRecord {
    private static final String EXTRA_PREFIX = "_B_|_pending_";
    private static final String EXTRA_ROUTE_ACTION = EXTRA_PREFIX + "route";
    private static final String EXTRA_PAYLOAD = EXTRA_PREFIX + "payload";
    private static final String EXTRA_SIGNATURE = EXTRA_PREFIX + "signature";
    private static final String EXTRA_TARGETS = EXTRA_PREFIX + "targets";
    private static final String EXTRA_RESOLVED_TYPES = EXTRA_PREFIX + "types";
    private static final String EXTRA_FILL_IN = EXTRA_PREFIX + "fill_in";
    private static final int FILL_IN_FLAGS = Intent.FILL_IN_ACTION
            | Intent.FILL_IN_DATA
            | Intent.FILL_IN_CATEGORIES
            | Intent.FILL_IN_PACKAGE
            | Intent.FILL_IN_COMPONENT
            | Intent.FILL_IN_SOURCE_BOUNDS
            | Intent.FILL_IN_SELECTOR
            | Intent.FILL_IN_CLIP_DATA
            | Intent.FILL_IN_IDENTIFIER;
    private static final int FILL_IN_VERSION = 1;
    /**
     * Cap on the encoded fill-in size, 512 * 1024 = 524288 bytes, checked both when encoding and
     * when decoding.
     */
    private static final int MAX_FILL_IN_BYTES = 512 * 1024;

    private ProxyPendingRecord() {
    }

    public static Intent createStub(PendingIntentData data, String packageName, String className) {
        // Resolved types are not checked, so they may be null while every other field must be
        // present.
        if (data == null || data.routeAction == null || data.payload == null
                || data.signature == null || data.intents == null) {
            throw new IllegalArgumentException("Incomplete PendingIntent route");
        }
        // The action is set both as the intent action and as an extra, so readRoute can reject an
        // intent whose action no longer matches the stored route.
        Intent stub = new Intent(data.routeAction);
        stub.setClassName(packageName, className);
        stub.putExtra(EXTRA_ROUTE_ACTION, data.routeAction);
        stub.putExtra(EXTRA_PAYLOAD, data.payload);
        stub.putExtra(EXTRA_SIGNATURE, data.signature);
        stub.putExtra(EXTRA_TARGETS, data.intents);
        stub.putExtra(EXTRA_RESOLVED_TYPES, data.resolvedTypes);
        return stub;
    }

    public static PendingIntentData readRoute(Intent stub) {
        if (stub == null) return null;
        try {
            // Extras are unparcelled with the class loader that holds Intent, so the target Intent
            // array can be rebuilt.
            stub.setExtrasClassLoader(Intent.class.getClassLoader());
            String routeAction = stub.getStringExtra(EXTRA_ROUTE_ACTION);
            // A missing route extra, or an intent action that differs from it, means this is not a
            // stub from createStub, so null is returned.
            if (routeAction == null || !routeAction.equals(stub.getAction())) return null;
            byte[] payload = stub.getByteArrayExtra(EXTRA_PAYLOAD);
            byte[] signature = stub.getByteArrayExtra(EXTRA_SIGNATURE);
            Intent[] targets = readTargets(stub);
            String[] resolvedTypes = stub.getStringArrayExtra(EXTRA_RESOLVED_TYPES);
            return new PendingIntentData(routeAction, payload, signature, targets, resolvedTypes);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Intent[] readTargets(Intent stub) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later offer the typed lookup; older versions return Parcelable[] and need
            // the element check below.
            return stub.getParcelableArrayExtra(EXTRA_TARGETS, Intent.class);
        }
        Parcelable[] raw = stub.getParcelableArrayExtra(EXTRA_TARGETS);
        if (raw == null) return null;
        Intent[] targets = new Intent[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // One element that is not an Intent, including null, makes the whole target list null
            // rather than partly filled.
            if (!(raw[i] instanceof Intent)) return null;
            targets[i] = (Intent) raw[i];
        }
        return targets;
    }

    public static Intent createFillInCarrier(Intent fillIn, String resolvedType) {
        if (fillIn == null) return null;
        // Parcel.marshall cannot flatten file descriptors, so such fill-ins are rejected up front
        // with a clear message.
        if (fillIn.hasFileDescriptors()) {
            throw new IllegalArgumentException("PendingIntent fill-in contains file descriptors");
        }
        byte[] encoded = encodeFillIn(fillIn, resolvedType);
        if (encoded.length > MAX_FILL_IN_BYTES) {
            throw new IllegalArgumentException("PendingIntent fill-in exceeds Binder limit");
        }
        return new Intent().putExtra(EXTRA_FILL_IN, encoded);
    }

    public static FillInData readFillIn(Intent carrier) {
        if (carrier == null) return null;
        try {
            byte[] payload = carrier.getByteArrayExtra(EXTRA_FILL_IN);
            if (payload == null || payload.length == 0
                    || payload.length > MAX_FILL_IN_BYTES) return null;
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(payload, 0, payload.length);
                // unmarshall leaves the read position at the end of the data, so it is rewound
                // before reading the version.
                parcel.setDataPosition(0);
                // Fields are read in the order encodeFillIn wrote them: version int, Intent, then
                // resolved type; any other version yields null.
                if (parcel.readInt() != FILL_IN_VERSION) return null;
                Intent intent = Intent.CREATOR.createFromParcel(parcel);
                String resolvedType = parcel.readString();
                return new FillInData(intent, resolvedType);
            } finally {
                parcel.recycle();
            }
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static Intent createExternalFillIn(Intent external) {
        if (external == null) return null;
        Bundle extras = null;
        try {
            // The Bundle copy keeps the removals below from changing the external intent's own
            // extras.
            extras = external.getExtras() == null ? null : new Bundle(external.getExtras());
            if (extras != null) {
                extras.remove(EXTRA_ROUTE_ACTION);
                extras.remove(EXTRA_PAYLOAD);
                extras.remove(EXTRA_SIGNATURE);
                extras.remove(EXTRA_TARGETS);
                extras.remove(EXTRA_RESOLVED_TYPES);
                extras.remove(EXTRA_FILL_IN);
            }
        } catch (RuntimeException ignored) {
            extras = null;
        }
        // Example: extras holding only this class's route and payload keys leave an empty Bundle,
        // so null is returned; with an extra key k added, the result carries only k.
        if (extras == null || extras.isEmpty()) return null;
        return new Intent().replaceExtras(extras);
    }

    private static byte[] encodeFillIn(Intent fillIn, String resolvedType) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(FILL_IN_VERSION);
            fillIn.writeToParcel(parcel, 0);
            parcel.writeString(resolvedType);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static boolean isImmutable(int flags) {
        return (flags & PendingIntent.FLAG_IMMUTABLE) != 0;
    }

    public static int sanitizeSystemFlags(int flags) {
        // Clears the nine FILL_IN bits and keeps every other bit, so FILL_IN_ACTION | FILL_IN_DATA
        // reduces to 0.
        return flags & ~FILL_IN_FLAGS;
    }

    /**
     * Decoded result of readFillIn; resolvedType is null when null was encoded, since
     * writeString(null) reads back as null.
     */
    public static final class FillInData {
        public final Intent intent;
        public final String resolvedType;

        FillInData(Intent intent, String resolvedType) {
            this.intent = intent;
            this.resolvedType = resolvedType;
        }
    }
}
