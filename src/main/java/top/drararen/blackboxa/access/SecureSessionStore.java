/*
 * Keeps an access session as a JSON object encrypted with AES-GCM under a keystore AES key, plus a
 * plain-text grant bundle, both under the app's private files in an "access" directory. write
 * serialises and encrypts with a keystore-chosen IV and fixed associated data, then frames the
 * result as magic, IV length byte, IV, ciphertext length and ciphertext; read checks those fields
 * in the same order before decrypting. Both files are replaced through AtomicFile, so an
 * IOException during a write leaves the earlier content. The AES key is created lazily on the
 * first read or write, and clear removes the files but not the key.
 */
package top.drararen.blackboxa.access;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class SecureSessionStore {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "aimengine.access.session";
    private static final String DIRECTORY = "access";
    private static final String SESSION_FILE = "session.bin";
    private static final String BUNDLE_FILE = "grant.bundle";
    private static final String BUNDLE_VERSION = "AEB1";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int FILE_MAGIC = 0x41455331; // AES1
    private static final int IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    /**
     * One cap applied to the whole file, to the stored ciphertext length and to the plaintext
     * before encryption.
     */
    private static final int MAX_SESSION_BYTES = 65536;
    /**
     * Authenticated alongside the ciphertext; decryption fails unless write and read pass the same
     * bytes.
     */
    private static final byte[] ASSOCIATED_DATA =
            "AimEngineAccessSession1".getBytes(StandardCharsets.UTF_8);

    private final AtomicFile sessionFile;
    private final AtomicFile bundleFile;

    SecureSessionStore(Context context) {
        File directory = new File(context.getFilesDir(), DIRECTORY);
        // The constructor fails with IllegalStateException when the directory neither exists nor
        // can be created.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Unable to create secure access storage");
        }
        sessionFile = new AtomicFile(new File(directory, SESSION_FILE));
        bundleFile = new AtomicFile(new File(directory, BUNDLE_FILE));
    }

    JSONObject read() throws GeneralSecurityException, IOException, JSONException {
        File backing = sessionFile.getBaseFile();
        // A missing file means no session has been stored and returns null instead of an error.
        if (!backing.isFile()) {
            return null;
        }
        byte[] encoded = sessionFile.readFully();
        // The size is checked before any parsing, so an empty or oversized file is rejected
        // outright.
        if (encoded.length == 0 || encoded.length > MAX_SESSION_BYTES) {
            throw new IOException("Secure access storage is invalid");
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (input.readInt() != FILE_MAGIC) {
                throw new IOException("Secure access storage version is invalid");
            }
            // The length is one unsigned byte, 0 to 255, and only exactly 12 is accepted.
            int ivLength = input.readUnsignedByte();
            if (ivLength != IV_BYTES) {
                throw new IOException("Secure access storage nonce is invalid");
            }
            byte[] iv = new byte[ivLength];
            input.readFully(iv);
            int ciphertextLength = input.readInt();
            // The declared length must equal the bytes left, so truncated files and trailing data
            // are both rejected.
            if (ciphertextLength <= 0
                    || ciphertextLength > MAX_SESSION_BYTES
                    || ciphertextLength != input.available()) {
                throw new IOException("Secure access storage payload is invalid");
            }
            byte[] ciphertext = new byte[ciphertextLength];
            input.readFully(ciphertext);

            Cipher cipher = Cipher.getInstance(CIPHER);
            // If the key was lost, getOrCreateKey makes a new one here and doFinal then fails the
            // GCM tag check with AEADBadTagException.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateKey(),
                    new GCMParameterSpec(GCM_TAG_BITS, iv)
            );
            cipher.updateAAD(ASSOCIATED_DATA);
            byte[] decrypted = cipher.doFinal(ciphertext);
            // Malformed decrypted text surfaces as JSONException.
            return new JSONObject(new String(decrypted, StandardCharsets.UTF_8));
        }
    }

    void write(JSONObject session) throws GeneralSecurityException, IOException {
        byte[] plaintext = session.toString().getBytes(StandardCharsets.UTF_8);
        if (plaintext.length == 0 || plaintext.length > MAX_SESSION_BYTES) {
            throw new IOException("Secure access session is too large");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        // No IV is passed; the key demands randomized encryption, so the cipher picks a fresh IV,
        // read back through getIV after encryption.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        cipher.updateAAD(ASSOCIATED_DATA);
        byte[] ciphertext = cipher.doFinal(plaintext);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length != IV_BYTES) {
            throw new GeneralSecurityException("Secure access nonce is invalid");
        }

        // The frame adds 21 bytes to the ciphertext (4 magic, 1 length, 12 IV, 4 length), so a
        // 200-byte plaintext gives 216 bytes of ciphertext with its 16-byte tag and a 237-byte
        // file.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream(ciphertext.length + 32);
        try (DataOutputStream output = new DataOutputStream(encoded)) {
            output.writeInt(FILE_MAGIC);
            output.writeByte(iv.length);
            output.write(iv);
            output.writeInt(ciphertext.length);
            output.write(ciphertext);
        }
        writeAtomic(sessionFile, encoded.toByteArray());
    }

    /**
     * The bundle is four LF-terminated lines: version tag, identity alias, public key and grant.
     * The single-line checks keep each value on its own line so the layout cannot shift.
     */
    void writeGrantBundle(
            String identityAlias,
            String devicePublicKey,
            String accessGrant
    ) throws IOException {
        requireSingleLine(identityAlias, "identity alias");
        requireSingleLine(devicePublicKey, "device public key");
        requireSingleLine(accessGrant, "access grant");

        String payload = BUNDLE_VERSION + "\n"
                + identityAlias + "\n"
                + devicePublicKey + "\n"
                + accessGrant + "\n";
        writeAtomic(bundleFile, payload.getBytes(StandardCharsets.UTF_8));

        // Restrict the bundle to owner-only read/write access.
        File backing = bundleFile.getBaseFile();
        // The false, false calls drop the permission for everyone, then the true, true calls give
        // it back to the owner only; the reverse order would leave the owner without access.
        backing.setReadable(false, false);
        backing.setWritable(false, false);
        backing.setReadable(true, true);
        backing.setWritable(true, true);
    }

    /**
     * The keystore key is kept, so a later write reuses it.
     */
    void clear() {
        sessionFile.delete();
        bundleFile.delete();
    }

    private SecretKey getOrCreateKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        Key existing = keyStore.getKey(KEY_ALIAS, null);
        // Only a SecretKey is reused; anything else under the alias leads to a new key being
        // generated under the same alias.
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE
        );
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * finishWrite commits the new bytes in place of the old file; on IOException, failWrite
     * discards the partial write so the previous file stays.
     */
    private void writeAtomic(AtomicFile target, byte[] bytes) throws IOException {
        FileOutputStream output = null;
        try {
            output = target.startWrite();
            output.write(bytes);
            output.flush();
            target.finishWrite(output);
        } catch (IOException error) {
            if (output != null) {
                target.failWrite(output);
            }
            throw error;
        }
    }

    /**
     * Rejects null, empty and any value containing CR or LF, naming the field in the IOException.
     */
    private void requireSingleLine(String value, String field) throws IOException {
        if (value == null
                || value.isEmpty()
                || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0) {
            throw new IOException("Invalid " + field);
        }
    }
}
