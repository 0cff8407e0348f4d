/*
 * Checks short-lived grant tokens offline against one embedded EC public key. The constructor
 * confirms that the key matches the configured signer id by comparing a hash prefix. verify splits
 * a token into base64url payload and signature, checks the ECDSA signature, then parses the
 * pipe-separated claims and enforces version, signer, device binding, a clock window and a
 * required entitlement. Any failure throws GeneralSecurityException; success yields a Grant with
 * its expiry in milliseconds.
 */
package top.drararen.blackboxa.access;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/** Verifies short-lived server grants. */
final class AccessGrantVerifier {
    /**
     * claims[1] must equal this.
     */
    private static final int PROTOCOL_VERSION = 1;
    /**
     * A grant may expire at most 600 s after the local clock.
     */
    private static final long MAX_FUTURE_SECONDS = 10 * 60L;
    private static final String TOKEN_PREFIX = "AEG";
    private static final String REQUIRED_ENTITLEMENT = "carrom-pool";
    /**
     * Must equal the first 16 hex characters of SHA-256 over the decoded key bytes; verify also
     * compares it with claims[2], ignoring case.
     */
    private static final String SIGNER_ID = "3b1547629b473392";
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEaFT3XPrkzS4mXo68AieFfUtFJfa"
                    + "+QVAQzqr3FZPA2Kn73sLhSWs01Lgi34FPjs0TYRlBNTewHFeILOmdVh+Paw==";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    /**
     * The payload must split into exactly 14 '|' fields, empty ones included.
     */
    private static final int CLAIM_COUNT = 14;

    private final PublicKey signingKey;

    /**
     * Fails if the id or key is empty or if the key's hash prefix differs from the id; the id is
     * lowercased because sha256Hex produces lowercase hex.
     */
    AccessGrantVerifier() throws GeneralSecurityException {
        String configuredSignerId = SIGNER_ID.trim().toLowerCase();
        byte[] encodedKey = AccessProtocol.decodeBase64(PUBLIC_KEY.trim());
        if (configuredSignerId.isEmpty() || encodedKey.length == 0) {
            throw new GeneralSecurityException("Access signer is not configured");
        }
        if (!AccessProtocol.sha256Hex(encodedKey).substring(0, 16).equals(configuredSignerId)) {
            throw new GeneralSecurityException("Access signer identity is invalid");
        }
        signingKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    Grant verify(String token, String deviceId, String publicKeyHash) throws GeneralSecurityException {
        // The -1 limit keeps trailing empty parts, so "a.b." gives three parts and is rejected; a
        // null token gives zero parts.
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new GeneralSecurityException("Access grant is malformed");
        }
        final byte[] payload;
        final byte[] signature;
        try {
            payload = AccessProtocol.decodeBase64Url(parts[0]);
            signature = AccessProtocol.decodeBase64Url(parts[1]);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("Access grant encoding is invalid", error);
        }

        // The signature is checked before any claim is parsed, so no claim is read from a payload
        // whose signature fails.
        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(signingKey);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new GeneralSecurityException("Access grant signature is invalid");

        // Fields read by index: 0 prefix, 1 version, 2 signer, 3 device id, 4 key id, 5 stored as
        // the Grant's deviceId, 6 public key hash, 8 issued-at, 9 not-before, 10 expiry, 11
        // capabilities, 12 comma-separated entitlements.
        String[] claims = new String(payload, StandardCharsets.UTF_8).split("\\|", -1);
        if (claims.length != CLAIM_COUNT || !TOKEN_PREFIX.equals(claims[0])) {
            throw new GeneralSecurityException("Access grant claims are invalid");
        }
        int version = parseInteger(claims[1], "version");
        long issuedAt = parseLong(claims[8], "issuedAt");
        long notBefore = parseLong(claims[9], "notBefore");
        long expiresAt = parseLong(claims[10], "expiresAt");
        int capabilities = parseInteger(claims[11], "capabilities");
        // All claim times are Unix seconds.
        long nowSeconds = System.currentTimeMillis() / 1000L;
        if (version != PROTOCOL_VERSION
                || !SIGNER_ID.equalsIgnoreCase(claims[2])) {
            throw new GeneralSecurityException("Access grant signer is invalid");
        }
        if (!deviceId.equals(claims[3])
                || !publicKeyHash.equalsIgnoreCase(claims[6])) {
            throw new GeneralSecurityException("Access grant device binding is invalid");
        }
        // Example with now = 1000: issuedAt may be up to 1030 (30 s of skew), notBefore at most
        // 1000, and expiresAt between 1001 and 1600 and greater than issuedAt.
        if (issuedAt > nowSeconds + 30L
                || notBefore > nowSeconds
                || expiresAt <= nowSeconds
                || expiresAt > nowSeconds + MAX_FUTURE_SECONDS
                || expiresAt <= issuedAt) {
            throw new GeneralSecurityException("Access grant time window is invalid");
        }
        // Capabilities must be positive, and one entitlement entry must match exactly,
        // case-sensitive and untrimmed.
        if (capabilities <= 0
                || Arrays.stream(claims[12].split(","))
                        .noneMatch(REQUIRED_ENTITLEMENT::equals)) {
            throw new GeneralSecurityException("Carrom Pool access is unavailable");
        }
        // Seconds become milliseconds so the expiry can be compared with System.currentTimeMillis.
        return new Grant(token, expiresAt * 1000L, capabilities, claims[4], claims[5], claims[6]);
    }

    /**
     * A parse failure is reported as a GeneralSecurityException naming the field.
     */
    private int parseInteger(String value, String name) throws GeneralSecurityException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            throw new GeneralSecurityException("Access grant " + name + " is invalid", error);
        }
    }

    private long parseLong(String value, String name) throws GeneralSecurityException {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException error) {
            throw new GeneralSecurityException("Access grant " + name + " is invalid", error);
        }
    }

    static final class Grant {
        private final String token;
        private final long expiresAt;
        private final int capabilities;
        private final String keyId;
        private final String deviceId;
        private final String publicKeyHash;

        Grant(
                String token,
                long expiresAt,
                int capabilities,
                String keyId,
                String deviceId,
                String publicKeyHash) {
            this.token = token;
            this.expiresAt = expiresAt;
            this.capabilities = capabilities;
            this.keyId = keyId;
            this.deviceId = deviceId;
            this.publicKeyHash = publicKeyHash;
        }

        String token() {
            return token;
        }

        long expiresAt() {
            return expiresAt;
        }

        int capabilities() {
            return capabilities;
        }

        String keyId() {
            return keyId;
        }

        String deviceId() {
            return deviceId;
        }

        String publicKeyHash() {
            return publicKeyHash;
        }
    }
}
