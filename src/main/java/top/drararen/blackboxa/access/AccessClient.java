/*
 * Talks JSON over HTTPS POST to the access server to fetch challenges, activate or enroll a
 * device, renew a session and log out. Each activation, enrollment or renewal starts with
 * challenge(), and its id, encoded nonce and ticket are echoed back through challengeRequest in
 * the follow-up body. Every request goes through post, which caps the response size, unwraps a
 * "data" object and turns non-2xx replies into AccessException. Missing fields or bad JSON end up
 * as one generic IOException, while AccessException passes through the callers untouched because
 * it is itself an IOException.
 */
package top.drararen.blackboxa.access;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.drararen.blackboxa.network.ServerEndpoint;

/** HTTPS client for the AIMAI access endpoints. */
final class AccessClient {
    /**
     * Both timeouts are in milliseconds: 8 s to connect and 12 s for each blocking read, not for
     * the whole exchange.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 12000;
    /**
     * 65,536 bytes, checked in readBody against the running total of bytes read.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";
    private static final String PURPOSE_ACTIVATE = "activate";
    private static final String PURPOSE_RENEW = "renew";
    /**
     * Server error codes read from error.code and tested by AccessException's predicates.
     */
    private static final String ATTESTATION_FALLBACK_ALLOWED = "DEVICE_ATTESTATION_FALLBACK_ALLOWED";
    private static final String ENROLLMENT_REQUIRED = "DEVICE_ENROLLMENT_REQUIRED";
    private static final String SOFTWARE_ENROLLMENT_MODE = "software";
    /**
     * Sent as appVersionCode in the software enrollment body; it is a fixed value, not read from
     * the installed package.
     */
    private static final int SOFTWARE_VERIFIED_APP_CODE = 12;

    /**
     * Resolved once per instance from the "aimengine.access" system property, or the default
     * origin, and passed through ServerEndpoint.requireOrigin with a label for its messages.
     */
    private final String serverUrl = ServerEndpoint.requireOrigin(
            System.getProperty("aimengine.access", "https://access-server.example"), "Access server");
    /**
     * Included in activation and enrollment bodies only; renew and logout do not send it.
     */
    private final String deviceBindingHash;

    AccessClient(String deviceBindingHash) {
        this.deviceBindingHash = deviceBindingHash;
    }

    Challenge activationChallenge() throws IOException {
        return challenge(PURPOSE_ACTIVATE);
    }

    Challenge renewalChallenge() throws IOException {
        return challenge(PURPOSE_RENEW);
    }

    /**
     * Activation with a bare public key and its proof, nested under "identity". A JSONException
     * from building the body or parsing the reply is rethrown as the generic invalid-response
     * IOException.
     */
    AccessResponse activate(String key, Challenge challenge, DeviceIdentity.IdentityProof identity)
            throws IOException {
        try {
            JSONObject identityPayload = new JSONObject();
            identityPayload.put("publicKey", identity.publicKey());
            identityPayload.put("proof", identity.proof());
            JSONObject body = challengeRequest(challenge);
            body.put("key", key);
            body.put("deviceBindingHash", deviceBindingHash);
            body.put("identity", identityPayload);
            return parseAccessResponse(post("/aimai/v2/api/access/activate", body));
        } catch (JSONException e) {
            throw invalidJson(e);
        }
    }

    /**
     * Attestation variant: the certificate strings are copied in iteration order into a JSON array
     * under "attestation", next to the proof.
     */
    AccessResponse activate(String key, Challenge challenge, DeviceIdentity.AttestedIdentity identity)
            throws IOException {
        try {
            JSONArray chain = new JSONArray();
            for (String certificate : identity.certificateChain()) {
                chain.put(certificate);
            }
            JSONObject attestation = new JSONObject();
            attestation.put("certificateChain", chain);
            attestation.put("proof", identity.proof());
            JSONObject body = challengeRequest(challenge);
            body.put("key", key);
            body.put("deviceBindingHash", deviceBindingHash);
            body.put("attestation", attestation);
            return parseAccessResponse(post("/aimai/v2/api/access/activate", body));
        } catch (JSONException e) {
            throw invalidJson(e);
        }
    }

    /**
     * Uses the same activate endpoint; the server tells it apart by the "deviceEnrollment" object
     * with mode "software". The challenge's softwareEnrollmentAllowed flag is not checked here, so
     * the caller decides whether to use this path.
     */
    AccessResponse enrollSoftware(
            String key, Challenge challenge, DeviceIdentity.IdentityProof identity) throws IOException {
        try {
            JSONObject enrollment = new JSONObject();
            enrollment.put("mode", SOFTWARE_ENROLLMENT_MODE);
            enrollment.put("publicKey", identity.publicKey());
            enrollment.put("proof", identity.proof());
            enrollment.put("appVersionCode", SOFTWARE_VERIFIED_APP_CODE);
            JSONObject body = challengeRequest(challenge);
            body.put("key", key);
            body.put("deviceBindingHash", deviceBindingHash);
            body.put("deviceEnrollment", enrollment);
            return parseAccessResponse(post("/aimai/v2/api/access/activate", body));
        } catch (JSONException e) {
            throw invalidJson(e);
        }
    }

    /**
     * The proof arrives already computed by the caller; this body carries the session and refresh
     * token but no device binding hash.
     */
    AccessResponse renew(
            String sessionId, String refreshToken, Challenge challenge, String proof) throws IOException {
        try {
            JSONObject body = challengeRequest(challenge);
            body.put("sessionId", sessionId);
            body.put("refreshToken", refreshToken);
            body.put("proof", proof);
            return parseAccessResponse(post("/aimai/v2/api/access/renew", body));
        } catch (JSONException e) {
            throw invalidJson(e);
        }
    }

    /**
     * The response body is discarded, but a non-2xx status still throws AccessException from post.
     */
    void logout(String sessionId, String refreshToken) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("sessionId", sessionId);
            body.put("refreshToken", refreshToken);
            post("/aimai/v2/api/access/logout", body);
        } catch (JSONException e) {
            throw invalidJson(e);
        }
    }

    /**
     * Id, nonce, purpose and ticket must all be non-blank, and the echoed purpose must match the
     * one requested, so an activation challenge cannot come back as a renewal one. A nonce that is
     * not valid base64url makes decodeBase64Url throw IllegalArgumentException, which is reported
     * as an invalid response. The encoded text is kept alongside the bytes so it can be echoed
     * exactly as received.
     */
    private Challenge challenge(String purpose) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("purpose", purpose);
            JSONObject data = post("/aimai/v2/api/access/challenge", body);
            String id = requireString(data, "id");
            String nonce = requireString(data, "nonce");
            if (!purpose.equals(requireString(data, "purpose"))) {
                throw new IOException("Access challenge purpose is invalid");
            }
            return new Challenge(
                    id,
                    nonce,
                    AccessProtocol.decodeBase64Url(nonce),
                    requireString(data, "ticket"),
                    data.optBoolean("softwareEnrollmentAllowed", false));
        } catch (JSONException | IllegalArgumentException e) {
            throw invalidJson(e);
        }
    }

    /**
     * Shared base for challenge-bound requests; callers add their own fields to the returned
     * object.
     */
    private JSONObject challengeRequest(Challenge challenge) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("challengeId", challenge.id());
        body.put("nonce", challenge.encodedNonce());
        body.put("ticket", challenge.ticket());
        return body;
    }

    /**
     * Fixed-length streaming is possible because the whole UTF-8 body is built before the
     * connection opens.
     */
    private JSONObject post(String path, JSONObject payload) throws IOException {
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = ServerEndpoint.openConnection(serverUrl, path, "Access server");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", CONTENT_TYPE);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // A 204 gives an empty object, so callers that require fields then fail with the
            // invalid-response error.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                return new JSONObject();
            }
            // 2xx bodies come from getInputStream and all others from getErrorStream, which can be
            // null; readBody maps null to "".
            String text = readBody(
                    status >= HttpURLConnection.HTTP_OK && status < 300
                            ? connection.getInputStream()
                            : connection.getErrorStream());
            JSONObject response = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // Example: a 403 whose body is {"error":{"code":"DEVICE_ENROLLMENT_REQUIRED"}} becomes
            // AccessException(403, that code, the default message); a 500 with an empty body gets
            // code "HTTP_500".
            if (status < HttpURLConnection.HTTP_OK || status >= 300) {
                JSONObject error = response.optJSONObject("error");
                String code = error == null ? "HTTP_" + status : error.optString("code", "HTTP_" + status);
                String message = error == null
                        ? "Access server rejected the request"
                        : error.optString("message", "Access server rejected the request");
                throw new AccessException(status, code, message);
            }
            // A success payload is unwrapped from "data" when present; otherwise the top-level
            // object is returned as is.
            JSONObject data = response.optJSONObject("data");
            return data == null ? response : data;
        } catch (JSONException e) {
            throw invalidJson(e);
        } finally {
            // Runs on every path, including thrown AccessException.
            connection.disconnect();
        }
    }

    /**
     * Every string field must be non-blank after trimming, and both "grant" and "profile" must be
     * objects; "active" alone defaults to true when absent.
     */
    private AccessResponse parseAccessResponse(JSONObject data) throws IOException {
        try {
            String sessionId = requireString(data, "sessionId");
            String refreshToken = requireString(data, "refreshToken");
            JSONObject grant = requireObject(data, "grant");
            JSONObject profile = requireObject(data, "profile");
            return new AccessResponse(
                    sessionId,
                    refreshToken,
                    requireString(grant, "token"),
                    requireString(grant, "expiresAt"),
                    requireString(grant, "refreshAt"),
                    profile.optBoolean("active", true),
                    requireString(profile, "activatedAt"),
                    requireString(profile, "expiresAt"),
                    requireString(profile, "maskedKey"),
                    requireString(profile, "sellerName"));
        } catch (JSONException e) {
            throw invalidJson(e);
        }
    }

    /**
     * The size check runs before each write, so a body of exactly 65,536 bytes passes and 65,537
     * fails. The stream is closed by try-with-resources and the bytes are decoded as UTF-8.
     */
    private String readBody(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        try (InputStream stream = input;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = stream.read(buffer)) != -1) {
                total += count;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IOException("Access server response is too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * A field that is missing or not an object throws JSONException, which the callers turn into
     * IOException.
     */
    private JSONObject requireObject(JSONObject object, String name) throws JSONException {
        JSONObject value = object.optJSONObject(name);
        if (value == null) {
            throw new JSONException(name + " is missing");
        }
        return value;
    }

    /**
     * Missing values and values that are blank after trimming both count as missing; the returned
     * value is trimmed.
     */
    private String requireString(JSONObject object, String name) throws JSONException {
        String value = object.optString(name, "").trim();
        if (value.isEmpty()) {
            throw new JSONException(name + " is missing");
        }
        return value;
    }

    /**
     * One message for every malformed-response case; the cause is kept for diagnosis.
     */
    private IOException invalidJson(Exception cause) {
        return new IOException("Access server response is invalid", cause);
    }

    /**
     * Holds one server challenge; the nonce bytes are copied on construction and on every read, so
     * no caller can change the stored copy.
     */
    static final class Challenge {
        private final String id;
        private final String encodedNonce;
        private final byte[] nonce;
        private final String ticket;
        private final boolean softwareEnrollmentAllowed;

        Challenge(
                String id,
                String encodedNonce,
                byte[] nonce,
                String ticket,
                boolean softwareEnrollmentAllowed) {
            this.id = id;
            this.encodedNonce = encodedNonce;
            this.nonce = nonce.clone();
            this.ticket = ticket;
            this.softwareEnrollmentAllowed = softwareEnrollmentAllowed;
        }

        String id() {
            return id;
        }

        String encodedNonce() {
            return encodedNonce;
        }

        byte[] nonce() {
            return nonce.clone();
        }

        String ticket() {
            return ticket;
        }

        boolean softwareEnrollmentAllowed() {
            return softwareEnrollmentAllowed;
        }
    }

    /**
     * Parsed result of activate, enroll or renew; the timestamps stay as the server's strings and
     * are not parsed here.
     */
    static final class AccessResponse {
        final String sessionId;
        final String refreshToken;
        final String grantToken;
        final String grantExpiresAt;
        final String refreshAt;
        final boolean active;
        final String activatedAt;
        final String expiresAt;
        final String maskedKey;
        final String sellerName;

        AccessResponse(
                String sessionId,
                String refreshToken,
                String grantToken,
                String grantExpiresAt,
                String refreshAt,
                boolean active,
                String activatedAt,
                String expiresAt,
                String maskedKey,
                String sellerName) {
            this.sessionId = sessionId;
            this.refreshToken = refreshToken;
            this.grantToken = grantToken;
            this.grantExpiresAt = grantExpiresAt;
            this.refreshAt = refreshAt;
            this.active = active;
            this.activatedAt = activatedAt;
            this.expiresAt = expiresAt;
            this.maskedKey = maskedKey;
            this.sellerName = sellerName;
        }
    }

    /**
     * Non-2xx reply carrying the HTTP status and the server's error code; since it extends
     * IOException, handlers for IOException catch it too.
     */
    static final class AccessException extends IOException {
        private final int status;
        private final String code;

        AccessException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        boolean requiresEnrollment() {
            return ENROLLMENT_REQUIRED.equals(code);
        }

        boolean allowsAttestationFallback() {
            return ATTESTATION_FALLBACK_ALLOWED.equals(code);
        }

        /**
         * True only for 401, 403 and 409; any other status, such as 5xx, gives false.
         */
        boolean isAuthoritative() {
            return status == HttpURLConnection.HTTP_UNAUTHORIZED
                    || status == HttpURLConnection.HTTP_FORBIDDEN
                    || status == HttpURLConnection.HTTP_CONFLICT;
        }
    }
}
