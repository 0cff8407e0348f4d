/*
 * Builds the exact byte strings that the client proves or signs, plus the hashing and Base64
 * helpers they need. Each statement starts with a protocol tag and an action word, and its fields
 * are joined with '|', so a proof made for one purpose does not match another. License keys are
 * normalized before hashing, so differences in case or surrounding whitespace give the same hash
 * and alias, and the raw key never appears in a statement.
 */
package top.drararen.blackboxa.access;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Domain-separated payload construction for the access protocol. */
final class AccessProtocol {
    /**
     * AE1 tags renewal and request statements; AE2 tags activation and enrollment.
     */
    private static final String PROTOCOL = "AE1";
    private static final String DEVICE_BINDING_PROTOCOL = "AE2";
    private static final String IDENTITY_ALIAS_PREFIX = "aimengine.access.identity.";
    private static final int IDENTITY_ALIAS_HASH_LENGTH = 32;

    private AccessProtocol() {
    }

    /**
     * Null becomes the empty string; otherwise the key is trimmed and uppercased with the root
     * locale.
     */
    static String normalizeLicenseKey(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Prefix plus the first 32 hex characters, 128 bits, of SHA-256 over the normalized key;
     * "abc-1" and " ABC-1 " give the same alias.
     */
    static String identityAlias(String licenseKey) {
        String normalized = normalizeLicenseKey(licenseKey);
        String digest = sha256Hex(normalized.getBytes(StandardCharsets.UTF_8));
        return IDENTITY_ALIAS_PREFIX + digest.substring(0, IDENTITY_ALIAS_HASH_LENGTH);
    }

    /**
     * Layout: AE2|activate|challengeId|nonce|licenseHash|deviceBindingHash, with the nonce encoded
     * as unpadded URL-safe Base64.
     */
    static byte[] activationStatement(
            String challengeId, byte[] nonce, String licenseKey, String deviceBindingHash) {
        return (DEVICE_BINDING_PROTOCOL
                        + "|activate|"
                        + challengeId
                        + "|"
                        + base64Url(nonce)
                        + "|"
                        + licenseHash(licenseKey)
                        + "|"
                        + deviceBindingHash)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Same fields as the activation statement, but "enroll|software" replaces "activate", so the
     * two proofs are not interchangeable.
     */
    static byte[] softwareEnrollmentStatement(
            String challengeId, byte[] nonce, String licenseKey, String deviceBindingHash) {
        return (DEVICE_BINDING_PROTOCOL
                        + "|enroll|software|"
                        + challengeId
                        + "|"
                        + base64Url(nonce)
                        + "|"
                        + licenseHash(licenseKey)
                        + "|"
                        + deviceBindingHash)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The refresh token must be valid base64url or IllegalArgumentException reaches the caller;
     * the hash of its decoded bytes is signed, not its text.
     */
    static byte[] renewalStatement(
            String sessionId, byte[] nonce, String publicKeyHash, String refreshToken) {
        byte[] refreshBytes = decodeBase64Url(refreshToken);
        return (PROTOCOL
                        + "|renew|"
                        + sessionId
                        + "|"
                        + base64Url(nonce)
                        + "|"
                        + publicKeyHash
                        + "|"
                        + sha256Hex(refreshBytes))
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Binds the action, session, generation (written in decimal), device id and the hashes of body
     * and path into one statement.
     */
    static byte[] requestStatement(
            String action,
            String sessionId,
            long generation,
            String deviceId,
            byte[] body,
            String path) {
        return (PROTOCOL
                        + "|request|"
                        + action
                        + "|"
                        + sessionId
                        + "|"
                        + generation
                        + "|"
                        + deviceId
                        + "|"
                        + sha256Hex(body)
                        + "|"
                        + sha256Hex(path.getBytes(StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Hex SHA-256 of the encoded key; AccessGrantVerifier compares this form with claims[6],
     * ignoring case.
     */
    static String publicKeyHash(byte[] encodedPublicKey) {
        return sha256Hex(encodedPublicKey);
    }

    private static String licenseHash(String licenseKey) {
        return sha256Hex(normalizeLicenseKey(licenseKey).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lowercase hex, 64 characters; masking with 0xff keeps negative bytes from being formatted
     * with sign extension. A missing SHA-256 provider surfaces as IllegalStateException.
     */
    static String sha256Hex(byte[] input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
            StringBuilder output = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * Standard alphabet with padding and no line breaks.
     */
    static String base64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * Android's Base64.decode throws IllegalArgumentException on bad input.
     */
    static byte[] decodeBase64(String value) {
        return Base64.decode(value, Base64.DEFAULT);
    }

    /**
     * URL-safe alphabet, no padding, no line breaks; decodeBase64Url reverses it.
     */
    static String base64Url(byte[] value) {
        return Base64.encodeToString(
                value,
                Base64.URL_SAFE
                        | Base64.NO_PADDING
                        | Base64.NO_WRAP);
    }

    static byte[] decodeBase64Url(String value) {
        return Base64.decode(
                value,
                Base64.URL_SAFE
                        | Base64.NO_PADDING
                        | Base64.NO_WRAP);
    }
}
