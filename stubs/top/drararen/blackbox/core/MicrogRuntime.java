// Stand-in for the engine's microG runtime support. It holds the SHA-256 pin of each Google
// services artifact the setup downloads, and keeps the runtime's Google services in its package
// table. The pinned files are not the published ones: for a run they are written by
// writeArtifacts, deterministic content of the pinned size whose hash is the pin.
package top.drararen.blackbox.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import top.drararen.blackbox.core.system.am.BActivityManagerService;
import top.drararen.blackbox.core.system.pm.BPackageManagerService;
import top.drararen.blackbox.entity.pm.InstallResult;

public final class MicrogRuntime {
    private static final Artifact[] ARTIFACTS = {
        new Artifact("com.google.android.gms", "com.google.android.gms-250932030.apk", 105_948_577L,
                "7dec9e514cbeb19c5c50c94edba93577bfbb5641838dfaf34fccd6f806dafc0e"),
        new Artifact("com.android.vending", "com.android.vending-84022630.apk", 4_639_851L,
                "dc8b4c8a1da0c44645cc273a5893ee7a3834794e4b654b7258ad79b44152dd64")
    };
    private static final int BUFFER_BYTES = 64 * 1024;

    private MicrogRuntime() {
    }

    public static boolean matchesPinnedArtifact(String packageName, File file) {
        Artifact artifact = find(packageName);
        return artifact != null && file != null && file.isFile() && file.length() == artifact.bytes
                && artifact.sha256.equals(sha256(file));
    }

    /** The package whose pin the file matches, or null. */
    public static String identifyPinnedArtifact(File file) {
        for (Artifact artifact : ARTIFACTS) {
            if (matchesPinnedArtifact(artifact.packageName, file)) {
                return artifact.packageName;
            }
        }
        return null;
    }

    /** Ready when every pinned package is installed for the user from its pinned artifact. */
    public static boolean isMicrogRuntimeReady(BPackageManagerService packageManager, int userId) {
        for (Artifact artifact : ARTIFACTS) {
            if (!artifact.sha256.equals(packageManager.getSourceSha256(artifact.packageName, userId))) {
                return false;
            }
        }
        return true;
    }

    /** Stops and removes earlier copies of the pinned packages so fresh ones install in their place. */
    public static InstallResult prepareMicrogRuntimeMigration(BPackageManagerService packageManager,
                                                             BActivityManagerService activityManager) {
        InstallResult result = new InstallResult();
        for (Artifact artifact : ARTIFACTS) {
            activityManager.stopPackage(artifact.packageName, 0);
            packageManager.uninstallPackageAsUser(artifact.packageName, 0);
            if (packageManager.isInstalled(artifact.packageName, 0)) {
                return result.installError("Unable to remove " + artifact.packageName);
            }
        }
        return result;
    }

    /** Writes each pinned artifact into dir under the file name the setup downloads. */
    public static void writeArtifacts(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        for (Artifact artifact : ARTIFACTS) {
            try (OutputStream output = new BufferedOutputStream(
                    new FileOutputStream(new File(dir, artifact.fileName)), BUFFER_BYTES)) {
                Random random = new Random(artifact.packageName.hashCode());
                byte[] buffer = new byte[BUFFER_BYTES];
                long remaining = artifact.bytes;
                while (remaining > 0) {
                    random.nextBytes(buffer);
                    int count = (int) Math.min(buffer.length, remaining);
                    output.write(buffer, 0, count);
                    remaining -= count;
                }
            }
        }
    }

    /** Lowercase hex SHA-256 of the file, or null when it cannot be read. */
    public static String sha256(File file) {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[BUFFER_BYTES];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static Artifact find(String packageName) {
        for (Artifact artifact : ARTIFACTS) {
            if (artifact.packageName.equals(packageName)) {
                return artifact;
            }
        }
        return null;
    }

    private static final class Artifact {
        private final String packageName;
        private final String fileName;
        private final long bytes;
        private final String sha256;

        private Artifact(String packageName, String fileName, long bytes, String sha256) {
            this.packageName = packageName;
            this.fileName = fileName;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }
}
