/*
 * Turns a PendingIntent request into signed bytes and checks them on the way back. encode strips
 * control flags and derives a route action from an HMAC over the request's identity fields and a
 * reduced copy of its last Intent. It then marshals a versioned Parcel payload and HMACs that too.
 * decode verifies the signature, reads the fields in the same order and recomputes the route
 * action before returning a Payload. Every HMAC uses one HMAC-SHA256 key held in Android Keystore
 * and loaded lazily on first use.
 */
package top.drararen.blackbox.core.system.am;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import top.drararen.blackbox.entity.am.PendingIntentData;

final class PendingIntentCodec {
    /**
     * Written first in both the identity and the payload; decode returns null for any other value.
     */
    private static final int PAYLOAD_VERSION = 1;
    /**
     * 768 KiB, or 786,432 bytes, checked on encode and, on decode, before any HMAC work.
     */
    private static final int MAX_PAYLOAD_BYTES = 768 * 1024;
    /**
     * These flags steer how a PendingIntent is created or updated; normalizeKeyFlags removes them,
     * so they change neither the identity nor the route.
     */
    private static final int CONTROL_FLAGS = PendingIntent.FLAG_CANCEL_CURRENT
            | PendingIntent.FLAG_NO_CREATE
            | PendingIntent.FLAG_UPDATE_CURRENT;
    private static final String KEY_SUFFIX = ".blackbox.pending.hmac.v1";
    private static final String ROUTE_SUFFIX = ".blackbox.pending.";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private final Context context;
    private final Object keyLock = new Object();
    /**
     * Volatile for the double-checked lookup in requireSecretKey.
     */
    private volatile SecretKey secretKey;

    PendingIntentCodec(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Throws IllegalArgumentException for bad intents or an oversized payload;
     * GeneralSecurityException comes from key or Mac setup.
     */
    PendingIntentData encode(int type, String packageName, String featureId, int uid,
                             int userId, int requestCode, Intent[] intents,
                             String[] resolvedTypes, int flags,
                             ComponentName proxyComponent) throws GeneralSecurityException {
        validateIntents(intents, resolvedTypes);
        int keyFlags = normalizeKeyFlags(flags);
        Intent lastIntent = intents[intents.length - 1];
        String lastResolvedType = lastResolvedType(resolvedTypes);
        // The identity leaves out uid, the proxy component, extras and every Intent but the last,
        // so requests that match on the remaining fields get the same route action.
        byte[] identity = encodeIdentity(type, packageName, featureId, userId, requestCode,
                lastIntent, lastResolvedType, keyFlags);
        // Route action is the host package name, the route suffix and 64 hex digits of the
        // identity HMAC.
        String routeAction = context.getPackageName() + ROUTE_SUFFIX + toHex(sign(identity));
        byte[] payload = encodePayload(type, packageName, featureId, uid, userId,
                requestCode, intents, resolvedTypes, keyFlags, proxyComponent, routeAction);
        if (payload.length > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("PendingIntent payload exceeds Binder limit");
        }
        // The payload already contains routeAction, so this signature binds the route as well.
        byte[] signature = sign(payload);
        // The Intents and resolved types travel beside the signed bytes; only the last Intent's
        // filter fields and the last resolved type are tied to the signature.
        return new PendingIntentData(routeAction, payload, signature, intents, resolvedTypes);
    }

    Payload decode(PendingIntentData data) throws GeneralSecurityException {
        // MessageDigest.isEqual compares in time that doesn't depend on where the bytes differ;
        // any failed check returns null rather than throwing.
        if (data == null || data.routeAction == null || data.payload == null || data.signature == null
                || data.payload.length > MAX_PAYLOAD_BYTES
                || !MessageDigest.isEqual(sign(data.payload), data.signature)) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            try {
                parcel.unmarshall(data.payload, 0, data.payload.length);
                parcel.setDataPosition(0);
                // Reads mirror encodePayload field for field, so a change in order or content must
                // be made in both places and paired with a new PAYLOAD_VERSION.
                int version = parcel.readInt();
                if (version != PAYLOAD_VERSION) {
                    return null;
                }
                int type = parcel.readInt();
                String packageName = parcel.readString();
                String featureId = parcel.readString();
                int uid = parcel.readInt();
                int userId = parcel.readInt();
                int requestCode = parcel.readInt();
                int flags = parcel.readInt();
                Intent lastIntent = Intent.CREATOR.createFromParcel(parcel);
                String lastResolvedType = parcel.readString();
                ComponentName proxyComponent = ComponentName.unflattenFromString(parcel.readString());
                String routeAction = parcel.readString();

                // Checks the caller-supplied arrays; an IllegalArgumentException thrown here is
                // caught below and becomes null.
                validateIntents(data.intents, data.resolvedTypes);
                // filterEquals ignores extras and flags, which matches the stripped copy that was
                // signed.
                if (packageName == null || proxyComponent == null || routeAction == null
                        || !routeAction.equals(data.routeAction)
                        || !lastIntent.filterEquals(data.intents[data.intents.length - 1])
                        || !Objects.equals(lastResolvedType, lastResolvedType(data.resolvedTypes))) {
                    return null;
                }
                byte[] identity = encodeIdentity(type, packageName, featureId, userId, requestCode,
                        lastIntent, lastResolvedType, flags);
                String expectedRoute = context.getPackageName() + ROUTE_SUFFIX + toHex(sign(identity));
                // Recomputes the route from the decoded identity fields; a payload whose stored
                // route doesn't match its own fields is refused.
                if (!MessageDigest.isEqual(expectedRoute.getBytes(), routeAction.getBytes())) {
                    return null;
                }
                // Intents are rebuilt with the Intent copy constructor and the resolved-type array
                // is cloned, so the Payload doesn't share those arrays with data.
                return new Payload(type, packageName, featureId, uid, userId, requestCode,
                        flags, copyIntents(data.intents), data.resolvedTypes == null
                        ? null : data.resolvedTypes.clone(), proxyComponent, routeAction);
            } catch (RuntimeException e) {
                return null;
            }
        } finally {
            // Runs on every path, including the early null returns.
            parcel.recycle();
        }
    }

    /**
     * These fields must stay in step with encodePayload, because decode rebuilds the identity from
     * what it reads there.
     */
    private byte[] encodeIdentity(int type, String packageName, String featureId, int userId,
                                  int requestCode, Intent lastIntent, String lastResolvedType,
                                  int flags) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(PAYLOAD_VERSION);
            parcel.writeInt(type);
            parcel.writeString(packageName);
            parcel.writeString(featureId);
            parcel.writeInt(userId);
            parcel.writeInt(requestCode);
            parcel.writeInt(flags);
            Intent identityIntent = new Intent(lastIntent);
            // Extras, clip data, flags, selector and source bounds are cleared so they don't
            // affect the identity or the route.
            identityIntent.replaceExtras((Bundle) null);
            identityIntent.setClipData(null);
            identityIntent.setFlags(0);
            identityIntent.setSelector(null);
            identityIntent.setSourceBounds(null);
            identityIntent.writeToParcel(parcel, 0);
            parcel.writeString(lastResolvedType);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    private byte[] encodePayload(int type, String packageName, String featureId, int uid,
                                 int userId, int requestCode, Intent[] intents,
                                 String[] resolvedTypes, int flags,
                                 ComponentName proxyComponent,
                                 String routeAction) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(PAYLOAD_VERSION);
            parcel.writeInt(type);
            parcel.writeString(packageName);
            parcel.writeString(featureId);
            parcel.writeInt(uid);
            parcel.writeInt(userId);
            parcel.writeInt(requestCode);
            parcel.writeInt(flags);
            // Same stripped copy as in encodeIdentity; decode rebuilds the identity from this
            // Intent.
            Intent payloadIntent = new Intent(intents[intents.length - 1]);
            payloadIntent.replaceExtras((Bundle) null);
            payloadIntent.setClipData(null);
            payloadIntent.setFlags(0);
            payloadIntent.setSelector(null);
            payloadIntent.setSourceBounds(null);
            payloadIntent.writeToParcel(parcel, 0);
            parcel.writeString(lastResolvedType(resolvedTypes));
            parcel.writeString(proxyComponent.flattenToString());
            parcel.writeString(routeAction);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Creates a new Mac per call, since Mac instances hold state and can't be shared between
     * threads.
     */
    private byte[] sign(byte[] payload) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(requireSecretKey());
        return mac.doFinal(payload);
    }

    /**
     * The volatile read skips the lock once the key is cached, and the second check inside the
     * lock stops two threads from both generating a key.
     */
    private SecretKey requireSecretKey() throws GeneralSecurityException {
        SecretKey current = secretKey;
        if (current != null) {
            return current;
        }
        synchronized (keyLock) {
            if (secretKey != null) {
                return secretKey;
            }
            String alias = context.getPackageName() + KEY_SUFFIX;
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            try {
                keyStore.load(null);
            } catch (IOException e) {
                throw new GeneralSecurityException("Unable to load Android Keystore", e);
            }
            // Reusing the key stored under the alias keeps earlier signatures verifiable; a key is
            // generated only when the alias holds none.
            Key key = keyStore.getKey(alias, null);
            if (key == null) {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE_PROVIDER);
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build());
                key = generator.generateKey();
            }
            // Rejects an entry under the alias that isn't a secret key.
            if (!(key instanceof SecretKey)) {
                throw new GeneralSecurityException("Invalid PendingIntent signing key");
            }
            secretKey = (SecretKey) key;
            return secretKey;
        }
    }

    /**
     * Requires at least one non-null Intent, none carrying file descriptors, and, when resolved
     * types are given, one per Intent.
     */
    private static void validateIntents(Intent[] intents, String[] resolvedTypes) {
        if (intents == null || intents.length == 0) {
            throw new IllegalArgumentException("PendingIntent requires at least one Intent");
        }
        for (Intent intent : intents) {
            if (intent == null || intent.hasFileDescriptors()) {
                throw new IllegalArgumentException("Invalid PendingIntent target");
            }
        }
        if (resolvedTypes != null && resolvedTypes.length != intents.length) {
            throw new IllegalArgumentException("Resolved type count does not match Intent count");
        }
    }

    /**
     * Null for a null or empty array; otherwise the last element, which may itself be null.
     */
    private static String lastResolvedType(String[] resolvedTypes) {
        return resolvedTypes == null || resolvedTypes.length == 0
                ? null
                : resolvedTypes[resolvedTypes.length - 1];
    }

    private static Intent[] copyIntents(Intent[] source) {
        Intent[] result = new Intent[source.length];
        for (int i = 0; i < source.length; i++) {
            result[i] = new Intent(source[i]);
        }
        return result;
    }

    private static String toHex(byte[] bytes) {
        // Example: byte 0xAF (-81) masks to 175, giving 'a' from 175 >>> 4 = 10 and 'f' from 175 &
        // 0x0f = 15.
        char[] digits = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            result[i * 2] = digits[value >>> 4];
            result[i * 2 + 1] = digits[value & 0x0f];
        }
        return new String(result);
    }

    /**
     * Example: FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE becomes FLAG_IMMUTABLE.
     */
    static int normalizeKeyFlags(int flags) {
        return flags & ~CONTROL_FLAGS;
    }

    /**
     * Holds a decoded request. Its flags are already normalized, and its intents and resolvedTypes
     * come from the unsigned side of PendingIntentData, checked only through their last entries.
     */
    static final class Payload {
        final int type;
        final String packageName;
        final String featureId;
        final int uid;
        final int userId;
        final int requestCode;
        final int flags;
        final Intent[] intents;
        final String[] resolvedTypes;
        final ComponentName proxyComponent;
        final String routeAction;

        Payload(int type, String packageName, String featureId, int uid, int userId,
                int requestCode, int flags, Intent[] intents, String[] resolvedTypes,
                ComponentName proxyComponent, String routeAction) {
            this.type = type;
            this.packageName = packageName;
            this.featureId = featureId;
            this.uid = uid;
            this.userId = userId;
            this.requestCode = requestCode;
            this.flags = flags;
            this.intents = intents;
            this.resolvedTypes = resolvedTypes;
            this.proxyComponent = proxyComponent;
            this.routeAction = routeAction;
        }
    }
}
