/*
 * Creates and uses P-256 ECDSA signing keys kept in the Android Keystore to answer a challenge
 * with a signature that proves which device key is present. enroll always replaces the key under
 * an alias with a new one generated with an attestation challenge, and returns the public key, a
 * signature over a second challenge and the encoded certificate chain. enrollSoftware keeps an
 * existing key or makes one without attestation, and then delegates to prove, which signs with
 * whatever key the alias holds. Each method loads the keystore again, so no state is kept between
 * calls. Public keys and certificates go through AccessProtocol.base64, signatures through
 * base64Url.
 */
package top.drararen.blackboxa.access;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class DeviceIdentity {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String CURVE = "secp256r1";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    /**
     * Loads the keystore on every call, so the answer reflects entries added or removed since the
     * last call.
     */
    boolean exists(String alias) throws GeneralSecurityException {
        return loadKeyStore().containsAlias(alias);
    }

    IdentityProof prove(String alias, byte[] challenge) throws GeneralSecurityException {
        KeyStore keyStore = loadKeyStore();
        // Android Keystore entries have no password, hence null.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
        Certificate certificate = keyStore.getCertificate(alias);
        // An unknown alias gives null for both key and certificate, which is reported as a checked
        // error instead of a NullPointerException later.
        if (privateKey == null || certificate == null) {
            throw new GeneralSecurityException("Device identity is unavailable");
        }
        // getEncoded on the certificate's public key yields the X.509 SubjectPublicKeyInfo bytes.
        byte[] publicKey = certificate.getPublicKey().getEncoded();
        return new IdentityProof(
                AccessProtocol.base64(publicKey),
                AccessProtocol.base64Url(sign(privateKey, challenge))
        );
    }

    AttestedIdentity enroll(
            String alias,
            byte[] attestationChallenge,
            byte[] challenge
    ) throws GeneralSecurityException {
        KeyStore keyStore = loadKeyStore();
        // Deleting first makes the enrolled key always new, so its chain attests this attestation
        // challenge; the old key is gone even if generation then fails.
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
        }
        try {
            generate(alias, attestationChallenge);
        } catch (GeneralSecurityException | RuntimeException error) {
            throw new AttestationUnavailableException("Hardware attestation is unavailable", error);
        }

        keyStore = loadKeyStore();
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
        Certificate[] chain = keyStore.getCertificateChain(alias);
        // A chain of fewer than two certificates has no issuer above the key's own certificate, so
        // it carries no usable attestation.
        if (privateKey == null || chain == null || chain.length < 2) {
            throw new AttestationUnavailableException("Hardware attestation is unavailable");
        }

        // Keeps the keystore's order, with the key's own certificate first.
        List<String> certificates = new ArrayList<>(chain.length);
        for (Certificate certificate : chain) {
            certificates.add(AccessProtocol.base64(certificate.getEncoded()));
        }
        byte[] publicKey = chain[0].getPublicKey().getEncoded();
        return new AttestedIdentity(
                AccessProtocol.base64(publicKey),
                AccessProtocol.base64Url(sign(privateKey, challenge)),
                certificates
        );
    }

    /**
     * Unlike enroll, an existing key is reused, so repeated calls return the same public key. Only
     * runtime errors need wrapping because checked ones already propagate.
     */
    IdentityProof enrollSoftware(String alias, byte[] challenge) throws GeneralSecurityException {
        KeyStore keyStore = loadKeyStore();
        if (!keyStore.containsAlias(alias)) {
            try {
                generate(alias, null);
            } catch (RuntimeException error) {
                throw new GeneralSecurityException("Device identity is unavailable", error);
            }
        }
        return prove(alias, challenge);
    }

    /**
     * The key signs and verifies with SHA-256 only and needs no user authentication. A non-null
     * attestation challenge makes the keystore issue an attestation chain; null skips it.
     */
    private void generate(String alias, byte[] attestationChallenge) throws GeneralSecurityException {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
                .setAlgorithmParameterSpec(new ECGenParameterSpec(CURVE))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false);
        if (attestationChallenge != null) {
            builder.setAttestationChallenge(attestationChallenge);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                ANDROID_KEYSTORE
        );
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    private KeyStore loadKeyStore() throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            return keyStore;
        } catch (IOException exception) {
            throw new GeneralSecurityException("Android Keystore is unavailable", exception);
        }
    }

    private byte[] sign(PrivateKey privateKey, byte[] message) throws GeneralSecurityException {
        // SHA256withECDSA produces a DER-encoded ECDSA signature over the SHA-256 digest of the
        // whole message.
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(message);
        return signature.sign();
    }

    static class IdentityProof {
        private final String publicKey;
        private final String proof;

        IdentityProof(String publicKey, String proof) {
            this.publicKey = publicKey;
            this.proof = proof;
        }

        String publicKey() {
            return publicKey;
        }

        String proof() {
            return proof;
        }
    }

    /**
     * Copying the chain into an unmodifiable list keeps later changes to the caller's list from
     * reaching this object.
     */
    static final class AttestedIdentity extends IdentityProof {
        private final List<String> certificateChain;

        AttestedIdentity(
                String publicKey,
                String proof,
                List<String> certificateChain
        ) {
            super(publicKey, proof);
            this.certificateChain = Collections.unmodifiableList(new ArrayList<>(certificateChain));
        }

        List<String> certificateChain() {
            return certificateChain;
        }
    }

    /**
     * Subclasses GeneralSecurityException so code that catches the broader type still handles it.
     */
    static final class AttestationUnavailableException extends GeneralSecurityException {
        AttestationUnavailableException(String message) {
            super(message);
        }

        AttestationUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
