/*
 * Packs already-collected logs, crash files and process-exit records into one ZIP, preceded by a
 * text manifest of app and device metadata. The static write method opens a writer, adds each
 * group in a fixed order and closes the stream through try-with-resources. Every entry passes
 * through addBytes, which enforces the per-entry and whole-bundle caps, keeps the running
 * totalBytes and gets a name from uniqueName, which draws on the shared entries set. Failures and
 * skips on single files are collected in notices instead of ending the bundle, and are written
 * last as one text entry if the budget still allows.
 */
package top.drararen.blackboxa.logs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import top.drararen.blackbox.diagnostics.CrashDiagnostics;

/**
 * Creates a size-bounded ZIP of already-collected diagnostic artefacts.
 */
final class DiagnosticBundleWriter implements AutoCloseable {
    private static final String MANIFEST_ENTRY = "manifest.txt";
    private static final String NOTICE_ENTRY = "bundle-notices.txt";
    private static final int BUFFER_BYTES = 32 * 1024;
    /**
     * Compared against totalBytes, which counts uncompressed content bytes, not the compressed ZIP
     * size.
     */
    private static final long MAX_BUNDLE_BYTES = 48L * 1024L * 1024L;
    private static final long MAX_ENTRY_BYTES = 10L * 1024L * 1024L;

    private final ZipOutputStream output;
    /**
     * Every name handed out by uniqueName, so each entry name appears only once in the archive.
     */
    private final Set<String> entries = new HashSet<>();
    /**
     * Messages about skipped or failed artefacts, gathered while adding files and written by
     * addNotices at the end.
     */
    private final List<String> notices = new ArrayList<>();
    private long totalBytes;

    private DiagnosticBundleWriter(File bundle) throws IOException {
        output = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(bundle, false), BUFFER_BYTES));
    }

    static void write(Context context, File bundle, String applicationName,
            List<File> logs, File crashDirectory, List<File> processExits) throws IOException {
        try (DiagnosticBundleWriter writer = new DiagnosticBundleWriter(bundle)) {
            // The manifest goes first, so it is the first entry and is charged to the budget
            // before any file.
            writer.addText(MANIFEST_ENTRY, writer.manifest(context, applicationName));
            writer.addLogFiles(logs);
            writer.addCrashFiles(crashDirectory);
            writer.addProcessExitFiles(processExits);
            // Notices come last, so they include every skip recorded by the earlier steps.
            writer.addNotices();
        }
    }

    private void addLogFiles(List<File> logs) throws IOException {
        if (logs == null) {
            return;
        }
        for (File log : logs) {
            if (log != null && log.isFile()) {
                // Only the sanitised base name is used, so a file name cannot add directories or
                // parent references to the entry path.
                addFileSafely("logcat/" + safeName(log.getName()), log);
            }
        }
    }

    private void addCrashFiles(File directory) throws IOException {
        if (directory == null) {
            return;
        }
        // listFiles returns null when the directory is missing or unreadable, which the check
        // below treats as no crashes.
        File[] crashes = directory.listFiles(File::isFile);
        if (crashes == null || crashes.length == 0) {
            return;
        }
        // listFiles gives no set order, so sorting by name fixes the entry order and which files
        // fit before the cap is reached.
        Arrays.sort(crashes, Comparator.comparing(File::getName));
        for (File crash : crashes) {
            if (CrashDiagnostics.isInternalFile(crash.getName())) {
                continue;
            }
            String safeName = safeName(crash.getName());
            // A native artefact gets both a raw copy and a decoded text entry; a decoding failure
            // only adds a notice and keeps the raw copy.
            if (NativeCrashFormatter.isNativeArtifact(crash)) {
                addFileSafely("crashes/native/raw/" + safeName, crash);
                try {
                    addText("crashes/native/decoded/" + safeName + ".txt",
                            NativeCrashFormatter.format(crash));
                } catch (IOException | RuntimeException e) {
                    notices.add("Native crash decoding failed for " + safeName
                            + ": " + e.getClass().getSimpleName());
                }
            } else {
                addFileSafely("crashes/java/" + safeName, crash);
            }
        }
    }

    private void addProcessExitFiles(List<File> processExits) throws IOException {
        if (processExits == null) {
            return;
        }
        for (File exit : processExits) {
            if (exit == null || !exit.isFile()) {
                continue;
            }
            String safeName = safeName(exit.getName());
            String prefix;
            // Routing is by substring of the sanitised name, which keeps dots; for example
            // "123.tombstone.pb" goes to tombstones, "x.anr.trace" to anr-traces and anything else
            // to summaries.
            if (safeName.contains(".tombstone.pb")) {
                prefix = "process-exits/tombstones/";
            } else if (safeName.contains(".anr.trace")) {
                prefix = "process-exits/anr-traces/";
            } else {
                prefix = "process-exits/summaries/";
            }
            addFileSafely(prefix + safeName, exit);
        }
    }

    /**
     * Catches IO and runtime errors for one file and records them, so one bad file does not end
     * the whole bundle.
     */
    private void addFileSafely(String entryName, File file) {
        try {
            addFile(entryName, file);
        } catch (IOException | RuntimeException e) {
            notices.add("Could not add " + safeName(file.getName())
                    + ": " + e.getClass().getSimpleName());
        }
    }

    private void addFile(String entryName, File file) throws IOException {
        byte[] content;
        try {
            // The size-limit case is caught apart from other read errors to give a specific
            // "oversized" notice.
            content = readBounded(file, MAX_ENTRY_BYTES);
        } catch (EntryLimitException e) {
            notices.add("Skipped oversized artifact " + safeName(file.getName()));
            return;
        }
        addBytes(entryName, content);
    }

    private void addText(String entryName, String content) throws IOException {
        addBytes(entryName, content.getBytes(StandardCharsets.UTF_8));
    }

    private void addBytes(String entryName, byte[] content) throws IOException {
        String uniqueName = uniqueName(entryName);
        // With 45 MiB already written, a 4 MiB entry is skipped (45 + 4 > 48), while a 3 MiB one
        // still fits.
        if (content.length > MAX_ENTRY_BYTES || totalBytes + content.length > MAX_BUNDLE_BYTES) {
            notices.add("Skipped artifact because the diagnostic bundle limit was reached: "
                    + uniqueName);
            return;
        }

        ZipEntry entry = new ZipEntry(uniqueName);
        // A fixed entry time keeps entry metadata independent of when the bundle was made.
        entry.setTime(0L);
        output.putNextEntry(entry);
        try {
            output.write(content);
        } finally {
            // Closing in finally ends the entry even when write fails, before any later
            // putNextEntry.
            output.closeEntry();
        }
        totalBytes += content.length;
    }

    private void addNotices() throws IOException {
        if (notices.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String notice : notices) {
            text.append(notice).append('\n');
        }
        byte[] content = text.toString().getBytes(StandardCharsets.UTF_8);
        // Notices are dropped whole, not truncated, if they would exceed the bundle cap; there is
        // no per-entry limit here.
        if (totalBytes + content.length > MAX_BUNDLE_BYTES) {
            return;
        }
        ZipEntry entry = new ZipEntry(uniqueName(NOTICE_ENTRY));
        entry.setTime(0L);
        output.putNextEntry(entry);
        try {
            output.write(content);
        } finally {
            output.closeEntry();
        }
        totalBytes += content.length;
    }

    private String manifest(Context context, String applicationName) {
        StringBuilder manifest = new StringBuilder();
        manifest.append("formatVersion=1\n");
        manifest.append("application=").append(metadata(applicationName)).append('\n');
        manifest.append("package=").append(metadata(context.getPackageName())).append('\n');
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            manifest.append("versionName=").append(metadata(packageInfo.versionName)).append('\n');
            // getLongVersionCode exists from API 28; older releases fall back to the int
            // versionCode.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            manifest.append("versionCode=").append(versionCode).append('\n');
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup still writes both keys, so the manifest keeps the same set
            // of lines.
            manifest.append("versionName=unknown\nversionCode=unknown\n");
        }
        manifest.append("generatedAt=").append(timestamp()).append('\n');
        manifest.append("androidRelease=").append(metadata(Build.VERSION.RELEASE)).append('\n');
        manifest.append("androidApi=").append(Build.VERSION.SDK_INT).append('\n');
        manifest.append("securityPatch=").append(metadata(Build.VERSION.SECURITY_PATCH)).append('\n');
        manifest.append("manufacturer=").append(metadata(Build.MANUFACTURER)).append('\n');
        manifest.append("model=").append(metadata(Build.MODEL)).append('\n');
        manifest.append("supportedAbis=")
                .append(metadata(Arrays.toString(Build.SUPPORTED_ABIS))).append('\n');
        manifest.append("nativeRecordFormat=little-endian-432-byte-v1\n");
        return manifest.toString();
    }

    private String metadata(String value) {
        // Null or empty becomes "unknown", and CR/LF become spaces so a value cannot break the one
        // key=value per line format.
        return value == null || value.isEmpty() ? "unknown" : value.replace('\r', ' ').replace('\n', ' ');
    }

    private String uniqueName(String requested) {
        String candidate = requested;
        int index = 2;
        // entries.add returns false for a taken name; a second "logcat/main.txt" becomes
        // "logcat/main.txt.2" and a third "logcat/main.txt.3".
        while (!entries.add(candidate)) {
            candidate = requested + "." + index;
            index++;
        }
        return candidate;
    }

    private String safeName(String value) {
        if (value == null || value.isEmpty()) {
            return "unnamed";
        }
        // Output is capped at 128 characters, and anything outside letters, digits, '.', '-' and
        // '_' (slashes included) becomes '_'; for example "../a b" becomes ".._a_b".
        StringBuilder safe = new StringBuilder(Math.min(value.length(), 128));
        for (int i = 0; i < value.length() && safe.length() < 128; i++) {
            char character = value.charAt(i);
            boolean allowed = (character >= 'a' && character <= 'z')
                    || (character >= 'A' && character <= 'Z')
                    || (character >= '0' && character <= '9')
                    || character == '.' || character == '-' || character == '_';
            safe.append(allowed ? character : '_');
        }
        String result = safe.toString();
        // Results of exactly "." or ".." are replaced because they would act as path components
        // inside an entry name.
        return result.equals(".") || result.equals("..") ? "unnamed" : result;
    }

    private String timestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Time is formatted in UTC, matching the literal 'Z' suffix in the pattern.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    private static byte[] readBounded(File file, long maximumBytes) throws IOException {
        // The length is read once to size the buffer; negative values, values above the limit or
        // values beyond int range all raise EntryLimitException.
        long expectedLength = file.length();
        if (expectedLength < 0L || expectedLength > maximumBytes
                || expectedLength > Integer.MAX_VALUE) {
            throw new EntryLimitException();
        }
        byte[] buffer = new byte[(int) expectedLength];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < buffer.length) {
                // read may return fewer bytes than asked, so the loop continues until the buffer
                // fills or the stream ends.
                int read = input.read(buffer, offset, buffer.length - offset);
                if (read == -1) {
                    break;
                }
                offset += read;
            }
        }
        // A file that shrank after its length was taken ends the stream early and fails here;
        // bytes past the first length are not read.
        if (offset != buffer.length) {
            throw new IOException("Diagnostic artifact changed while being read: " + file.getName());
        }
        return buffer;
    }

    @Override
    public void close() throws IOException {
        // Closing the ZipOutputStream writes the ZIP's central directory and closes the buffered
        // and file streams beneath it.
        output.close();
    }

    /**
     * Extending IOException lets readBounded declare only IOException while addFile still catches
     * the size-limit case on its own.
     */
    private static final class EntryLimitException extends IOException {
    }
}
