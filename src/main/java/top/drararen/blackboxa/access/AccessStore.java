/*
 * Keeps the access session as a JSON record in `SecureSessionStore` and rebuilds a `Profile` from
 * it on each read; no session state is cached in fields. `activate` and `refreshGrant` get a
 * challenge from `AccessClient`, sign an `AccessProtocol` statement with a `DeviceIdentity` key,
 * and hand the server response to `keep`, which verifies the grant before writing.
 * `ensureLaunchAccess` decides whether renewal is due, and `signRequest` builds per-request proofs
 * on top of it. Activation, renewal and logout hold one static lock, so they run one at a time
 * across all instances.
 */
package top.drararen.blackboxa.access;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.json.JSONException;
import org.json.JSONObject;

import top.drararen.blackboxa.R;

/**
 * The access-key state of this install. Activation, renewal and logout talk to the access server
 * and block, so they are called off the main thread. Failures come back as a failed AccessResult
 * and are never thrown.
 */
public final class AccessStore {
    /**
     * Static, so every `AccessStore` in the process shares it; it is held for the whole network
     * round trip of activation, renewal and logout.
     */
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** A grant this close to its expiry is renewed before use. */
    private static final long GRANT_MARGIN_MS = 30_000L;
    /**
     * Each signed request gets 16 random bytes, sent base64url-encoded as its nonce.
     */
    private static final int REQUEST_NONCE_BYTES = 16;
    private static final String MESSAGE_INACTIVE = "Premium access is required";
    private static final String MESSAGE_UNREACHABLE = "Unable to reach the access server";

    private final Context context;
    private final DeviceIdentity identity = new DeviceIdentity();

    public AccessStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is required");
        }
        // The application context is kept so the store does not hold an activity; the given
        // context is used only when `getApplicationContext` returns null.
        Context appContext = context.getApplicationContext();
        this.context = appContext == null ? context : appContext;
    }

    /** Never null: a missing or unreadable session is an inactive profile. */
    public Profile profile() {
        // Storage is read on every call, so the result reflects the latest write by any instance.
        JSONObject session = readSession();
        return session == null ? Profile.INACTIVE : Profile.from(session);
    }

    public boolean isActive() {
        return profile().isActive();
    }

    /** Succeeds when access is active and holds a grant that is not about to expire. */
    public AccessResult ensureLaunchAccess() {
        JSONObject session = readSession();
        // One read supplies both the profile and the timestamps below, so they cannot disagree.
        Profile profile = session == null ? Profile.INACTIVE : Profile.from(session);
        if (!profile.isActive()) {
            return AccessResult.failure(MESSAGE_INACTIVE, profile);
        }
        // Renewal is due at the earlier of `refreshAt` and 30 s before grant expiry. With
        // `refreshAt` 1,000,000 and `grantExpiresAt` 1,020,000, the deadline is 990,000, so at
        // time 995,000 `refreshGrant` runs. Missing fields read as 0, which forces a renewal.
        if (System.currentTimeMillis() < Math.min(session.optLong("refreshAt"),
                session.optLong("grantExpiresAt") - GRANT_MARGIN_MS)) {
            return AccessResult.success("Access is active", profile);
        }
        return refreshGrant();
    }

    public AccessResult refreshGrant() {
        synchronized (LOCK) {
            JSONObject session = readSession();
            // The session is read again under the lock, so a logout or renewal that finished while
            // this thread waited is seen.
            if (session == null || !Profile.from(session).isActive()) {
                return AccessResult.failure(MESSAGE_INACTIVE, Profile.INACTIVE);
            }
            try {
                // `getString` throws `JSONException` for a missing field; it is caught below and
                // returned as a failure that keeps the stored session.
                String sessionId = session.getString("sessionId");
                String refreshToken = session.getString("refreshToken");
                String alias = session.getString("identityAlias");
                String publicKey = session.getString("publicKey");
                String bindingHash = session.getString("deviceBindingHash");
                AccessClient client = new AccessClient(bindingHash);
                AccessClient.Challenge challenge = client.renewalChallenge();
                String proof = identity.prove(alias, AccessProtocol.renewalStatement(
                        sessionId, challenge.nonce(), publicKeyHash(publicKey), refreshToken)).proof();
                AccessClient.AccessResponse response =
                        client.renew(sessionId, refreshToken, challenge, proof);
                Profile profile = keep(response, alias, publicKey, bindingHash,
                        session.optLong("generation") + 1L);
                return AccessResult.success("Access renewed", profile);
            } catch (AccessClient.AccessException error) {
                // The server has the final word on this session: a refusal ends it here too.
                if (error.isAuthoritative()) {
                    clearSession();
                    return AccessResult.failure(error.getMessage(), Profile.INACTIVE);
                }
                // A non-authoritative failure leaves the stored session in place, so the profile
                // it reports can still be active.
                return AccessResult.failure(error.getMessage(), Profile.from(session));
            } catch (IOException | GeneralSecurityException | JSONException | RuntimeException error) {
                return AccessResult.failure(readable(error), Profile.from(session));
            }
        }
    }

    public SignedRequest signRequest(String method, String path, byte[] body)
            throws RequestAuthorizationException {
        // This may block on a network renewal, so callers must be off the main thread.
        AccessResult access = ensureLaunchAccess();
        if (!access.isSuccess()) {
            throw new RequestAuthorizationException(access.getMessage());
        }
        // Read again after a possible renewal, so the grant token and generation come from the
        // renewed session.
        JSONObject session = readSession();
        if (session == null) {
            throw new RequestAuthorizationException(MESSAGE_INACTIVE);
        }
        try {
            byte[] statement = AccessProtocol.requestStatement(
                    method,
                    session.getString("sessionId"),
                    session.optLong("generation"),
                    session.getString("deviceId"),
                    body == null ? new byte[0] : body,
                    path);
            String proof = identity.prove(session.getString("identityAlias"), statement).proof();
            byte[] nonce = new byte[REQUEST_NONCE_BYTES];
            RANDOM.nextBytes(nonce);
            return new SignedRequest(session.getString("grantToken"),
                    System.currentTimeMillis(), AccessProtocol.base64Url(nonce), proof);
        } catch (GeneralSecurityException | JSONException | RuntimeException error) {
            // The cause is kept, while the message is the readable form used for every failure.
            throw new RequestAuthorizationException(readable(error), error);
        }
    }

    /** Runs the whole activation of one key. Blocking. */
    public AccessResult activate(String accessKey) {
        String key = AccessProtocol.normalizeLicenseKey(accessKey);
        // A key that normalizes to empty fails at once, without taking the lock or contacting the
        // server.
        if (key.isEmpty()) {
            // The failure carries the current profile, so an existing active session is reported
            // unchanged.
            return AccessResult.failure(context.getString(R.string.access_key_required), profile());
        }
        synchronized (LOCK) {
            try {
                // The binding hash is resolved only here and then stored; renewal and logout reuse
                // the stored value.
                String bindingHash = StableDeviceBinding.resolve(context);
                String alias = AccessProtocol.identityAlias(key);
                AccessClient client = new AccessClient(bindingHash);
                Activation activation = activateIdentity(client, key, alias, bindingHash);
                Profile profile =
                        keep(activation.response, alias, activation.publicKey, bindingHash, 0L);
                return AccessResult.success("Access activated", profile);
            } catch (IOException | GeneralSecurityException | JSONException | RuntimeException error) {
                // `profile()` re-reads storage, so a failed activation reports whatever session
                // existed before.
                return AccessResult.failure(readable(error), profile());
            }
        }
    }

    /** Ends the session on the server when it can be reached, and always on this device. */
    public AccessResult logout() {
        synchronized (LOCK) {
            JSONObject session = readSession();
            String message = "Signed out";
            if (session != null) {
                try {
                    // Server logout is attempted; a failure only changes the message below.
                    new AccessClient(session.getString("deviceBindingHash"))
                            .logout(session.getString("sessionId"), session.getString("refreshToken"));
                } catch (IOException | JSONException | RuntimeException error) {
                    message = "Signed out on this device";
                }
            }
            // The local session is cleared whether or not the server call succeeded, and the
            // result is always a success.
            clearSession();
            return AccessResult.success(message, Profile.INACTIVE);
        }
    }

    /**
     * A key already held for this license proves itself; the server may ask for a new enrollment.
     * Enrollment is attested, with software enrollment where the challenge allows it.
     */
    private Activation activateIdentity(
            AccessClient client, String key, String alias, String bindingHash)
            throws IOException, GeneralSecurityException {
        AccessClient.Challenge challenge = client.activationChallenge();
        // The path for a key already held: prove with it first, and enroll only if the server asks
        // for that.
        if (identity.exists(alias)) {
            try {
                DeviceIdentity.IdentityProof proof = identity.prove(alias,
                        AccessProtocol.activationStatement(challenge.id(), challenge.nonce(), key, bindingHash));
                return new Activation(client.activate(key, challenge, proof), proof.publicKey());
            } catch (AccessClient.AccessException error) {
                // Any refusal other than "enrollment required" goes back to `activate` as a
                // failure.
                if (!error.requiresEnrollment()) {
                    throw error;
                }
            }
            // A new challenge is fetched for enrollment instead of reusing the one sent with the
            // refused proof.
            challenge = client.activationChallenge();
        }
        try {
            byte[] statement = AccessProtocol.activationStatement(
                    challenge.id(), challenge.nonce(), key, bindingHash);
            // Attested enrollment creates the key and ties its attestation to the challenge nonce.
            DeviceIdentity.AttestedIdentity attested = identity.enroll(alias, challenge.nonce(), statement);
            return new Activation(client.activate(key, challenge, attested), attested.publicKey());
        } catch (DeviceIdentity.AttestationUnavailableException error) {
            // The device cannot attest, so software enrollment is used only if this challenge
            // permits it.
            if (!challenge.softwareEnrollmentAllowed()) {
                throw error;
            }
        } catch (AccessClient.AccessException error) {
            if (!error.allowsAttestationFallback()) {
                throw error;
            }
            // After the server refuses the attestation, a fresh challenge is fetched, and its own
            // flag decides whether software enrollment may follow.
            challenge = client.activationChallenge();
            if (!challenge.softwareEnrollmentAllowed()) {
                throw error;
            }
        }
        // Reached only through the two fallback branches above, always with the latest challenge.
        DeviceIdentity.IdentityProof proof = identity.enrollSoftware(alias, AccessProtocol
                .softwareEnrollmentStatement(challenge.id(), challenge.nonce(), key, bindingHash));
        return new Activation(client.enrollSoftware(key, challenge, proof), proof.publicKey());
    }

    /** Verifies the response's grant, then keeps the session and the grant bundle. */
    private Profile keep(
            AccessClient.AccessResponse response,
            String alias,
            String publicKey,
            String bindingHash,
            long generation) throws GeneralSecurityException, IOException, JSONException {
        // The grant is checked against this device's binding hash and the key's public hash before
        // anything is written; if the check throws, the stored session is left as it was.
        AccessGrantVerifier.Grant grant = new AccessGrantVerifier()
                .verify(response.grantToken, bindingHash, publicKeyHash(publicKey));
        JSONObject session = new JSONObject();
        session.put("sessionId", response.sessionId);
        session.put("refreshToken", response.refreshToken);
        session.put("grantToken", grant.token());
        // The earlier of the verified expiry and the server's stated expiry is kept. An unreadable
        // server time gives 0, so the next `ensureLaunchAccess` renews.
        session.put("grantExpiresAt", Math.min(grant.expiresAt(), time(response.grantExpiresAt)));
        session.put("refreshAt", time(response.refreshAt));
        session.put("deviceId", grant.deviceId());
        session.put("identityAlias", alias);
        session.put("publicKey", publicKey);
        session.put("deviceBindingHash", bindingHash);
        session.put("generation", generation);
        session.put("active", response.active);
        session.put("activatedAt", time(response.activatedAt));
        session.put("expiresAt", time(response.expiresAt));
        session.put("maskedKey", response.maskedKey);
        session.put("sellerName", response.sellerName);
        SecureSessionStore store = new SecureSessionStore(context);
        store.write(session);
        store.writeGrantBundle(alias, publicKey, grant.token());
        // The profile comes from the object just written, not from a fresh read.
        return Profile.from(session);
    }

    private JSONObject readSession() {
        try {
            return new SecureSessionStore(context).read();
        } catch (GeneralSecurityException | IOException | JSONException | RuntimeException error) {
            // Any read or parse failure reads as no session, which every caller treats as
            // inactive.
            return null;
        }
    }

    private void clearSession() {
        try {
            // A failed clear is ignored, so `logout` still reports success.
            new SecureSessionStore(context).clear();
        } catch (RuntimeException ignored) {
        }
    }

    private static String publicKeyHash(String publicKey) {
        // The same hash feeds both the renewal statement and grant verification, so both use the
        // same input.
        return AccessProtocol.publicKeyHash(AccessProtocol.decodeBase64(publicKey));
    }

    /** ISO-8601 instant in milliseconds; an unreadable value counts as no time (0). */
    private static long time(String value) {
        try {
            // Null or text that is not an ISO-8601 instant yields 0; for example, a missing
            // `refreshAt` stores 0.
            return Instant.parse(value).toEpochMilli();
        } catch (DateTimeParseException | NullPointerException error) {
            return 0L;
        }
    }

    /** The server's own message for a refusal; a failed connection reads as unreachable. */
    private static String readable(Exception error) {
        if (error instanceof AccessClient.AccessException) {
            // A server refusal keeps the server's own wording.
            return error.getMessage();
        }
        String message = error.getMessage();
        // An `IOException` keeps its message only when it starts with "Access server"; for
        // example, a socket timeout becomes `MESSAGE_UNREACHABLE`.
        if (error instanceof IOException
                && (message == null || !message.startsWith("Access server"))) {
            return MESSAGE_UNREACHABLE;
        }
        // Other errors keep their message unless it is null or blank.
        return message == null || message.trim().isEmpty() ? "Access check failed" : message;
    }

    /**
     * Pairs the server response with the public key of the identity that signed or enrolled,
     * because `keep` needs both.
     */
    private static final class Activation {
        final AccessClient.AccessResponse response;
        final String publicKey;

        Activation(AccessClient.AccessResponse response, String publicKey) {
            this.response = response;
            this.publicKey = publicKey;
        }
    }

    /**
     * Every result built in this class carries a non-null profile: `INACTIVE` or one read from the
     * session.
     */
    public static final class AccessResult {
        private final boolean success;
        private final String message;
        private final Profile profile;

        private AccessResult(boolean success, String message, Profile profile) {
            this.success = success;
            this.message = message;
            this.profile = profile;
        }

        static AccessResult success(String message, Profile profile) {
            return new AccessResult(true, message, profile);
        }

        static AccessResult failure(String message, Profile profile) {
            return new AccessResult(false, message, profile);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public Profile getProfile() {
            return profile;
        }
    }

    /** Times are milliseconds since the epoch; 0 means unknown. */
    public static final class Profile {
        /**
         * Shared inactive value with zero times and empty strings; `isActive()` is false.
         */
        static final Profile INACTIVE = new Profile(false, 0L, 0L, "", "");

        private final boolean active;
        private final long activatedAt;
        private final long expiresAt;
        private final String maskedKey;
        private final String sellerName;

        private Profile(
                boolean active, long activatedAt, long expiresAt, String maskedKey, String sellerName) {
            this.active = active;
            this.activatedAt = activatedAt;
            this.expiresAt = expiresAt;
            this.maskedKey = maskedKey;
            this.sellerName = sellerName;
        }

        static Profile from(JSONObject session) {
            long expiresAt = session.optLong("expiresAt");
            // Active needs both the stored flag and an expiry still in the future; a missing
            // `expiresAt` reads as 0 and so gives inactive.
            return new Profile(
                    session.optBoolean("active") && expiresAt > System.currentTimeMillis(),
                    session.optLong("activatedAt"),
                    expiresAt,
                    session.optString("maskedKey", ""),
                    session.optString("sellerName", ""));
        }

        public boolean isActive() {
            return active;
        }

        public long getActivatedAt() {
            return activatedAt;
        }

        public long getExpiresAt() {
            return expiresAt;
        }

        public String getMaskedKey() {
            return maskedKey;
        }

        public String getSellerName() {
            return sellerName;
        }
    }

    /** The headers that authorize one gateway request. The timestamp is in milliseconds. */
    public static final class SignedRequest {
        private final String grantToken;
        private final long timestamp;
        private final String nonce;
        private final String proof;

        SignedRequest(String grantToken, long timestamp, String nonce, String proof) {
            this.grantToken = grantToken;
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.proof = proof;
        }

        public String getGrantToken() {
            return grantToken;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getNonce() {
            return nonce;
        }

        public String getProof() {
            return proof;
        }
    }

    /**
     * Checked, so callers of `signRequest` must handle an inactive or unsignable session.
     */
    public static final class RequestAuthorizationException extends Exception {
        RequestAuthorizationException(String message) {
            super(message);
        }

        RequestAuthorizationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
