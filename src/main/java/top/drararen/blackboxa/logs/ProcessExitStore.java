/*
 * Copies the platform's historical process-exit records into a private diagnostics folder as one
 * text summary per exit, plus a trace file for ANRs and, on Android S and later, native crashes.
 * collect asks ActivityManager for recent exits, skips any at or before a persisted clear cutoff,
 * and writes each file through a temporary file and a rename. On Android R and later it then runs
 * prune, which keeps or deletes all files that share a record key together, newest records first,
 * within a record count and a byte budget. clear stores the current time as the new cutoff before
 * emptying the folder, so exits the platform still reports are not imported again. The non-private
 * methods are synchronized on the store, so they never interleave on one instance.
 */
package top.drararen.blackboxa.logs;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import top.drararen.blackbox.diagnostics.CrashDiagnostics;

final class ProcessExitStore {
    private static final String TAG = "ProcessExitStore";
    private static final String DIRECTORY = "process_exits";
    private static final String PREFERENCES = "aimengine_process_exits";
    private static final String CLEAR_CUTOFF = "clear_cutoff";
    /**
     * Upper bound passed to getHistoricalProcessExitReasons; it is larger than MAX_STORED_RECORDS,
     * so prune may still drop the oldest imported records.
     */
    private static final int MAX_QUERY_RECORDS = 32;
    /**
     * Counted in record groups (summary plus trace), not in files.
     */
    private static final int MAX_STORED_RECORDS = 24;
    private static final long MAX_STORED_BYTES = 16L * 1024L * 1024L;
    /**
     * Per-trace cap; a longer trace is cut here and committed under its TRUNCATED_SUFFIX name
     * instead.
     */
    private static final long MAX_TRACE_BYTES = 4L * 1024L * 1024L;
    private static final int COPY_BUFFER_BYTES = 16 * 1024;
    private static final String SUMMARY_SUFFIX = ".summary.txt";
    private static final String TOMBSTONE_SUFFIX = ".tombstone.pb";
    private static final String ANR_TRACE_SUFFIX = ".anr.trace";
    /**
     * Marks an in-progress write; files() hides these and prune deletes any it finds.
     */
    private static final String TEMPORARY_SUFFIX = ".tmp";
    private static final String TRUNCATED_SUFFIX = ".truncated";

    private final Context context;
    private final SharedPreferences preferences;
    private final File directory;

    /**
     * Keeps the application context so the store never holds a shorter-lived one; the directory is
     * created later, and only when there are exits to write.
     */
    ProcessExitStore(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE
        );
        directory = new File(CrashDiagnostics.directory(this.context), DIRECTORY);
    }

    synchronized void collect() {
        // ApplicationExitInfo exists only from API 30, so older devices skip both collection and
        // pruning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        try {
            // The cutoff defaults to 0 when clear has never succeeded, so every returned exit is
            // eligible.
            Api30.collect(
                    context,
                    directory,
                    preferences.getLong(CLEAR_CUTOFF, 0L)
            );
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "Process exit history could not be collected", error);
        } finally {
            // Runs even after a failed import, so limits are enforced and stale temporary files
            // removed on every call.
            prune();
        }
    }

    /**
     * Returns true only if both the cutoff and the deletion succeed; a failed cutoff write still
     * deletes the files.
     */
    synchronized boolean clear() {
        // commit writes synchronously, so the cutoff is stored before any file is removed.
        boolean cutoffSaved = preferences
                .edit()
                .putLong(CLEAR_CUTOFF, System.currentTimeMillis())
                .commit();
        if (!cutoffSaved) {
            Log.w(TAG, "Process exit clear cutoff could not be persisted");
        }
        // Empties the folder but leaves the folder itself in place.
        boolean filesCleared = deleteDirectoryContents(directory);
        if (!filesCleared) {
            Log.w(TAG, "Some process exit artifacts could not be deleted");
        }
        return cutoffSaved && filesCleared;
    }

    /**
     * Lists committed artifacts sorted by name; a missing or unreadable directory gives an empty
     * list. The returned list is an unmodifiable copy.
     */
    synchronized List<File> files() {
        File[] children = directory.listFiles(
                file -> file.isFile()
                        && !file.getName().endsWith(TEMPORARY_SUFFIX)
        );
        if (children == null || children.length == 0) {
            return Collections.emptyList();
        }
        Arrays.sort(children, Comparator.comparing(File::getName));
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(children)));
    }

    /**
     * Sums only what files() returns, so temporary files are not counted.
     */
    synchronized long totalBytes() {
        long total = 0L;
        for (File file : files()) {
            total += Math.max(0L, file.length());
        }
        return total;
    }

    /**
     * Groups files by record key, taking the newest modification time and the total size of each
     * group, then walks groups newest first. A group is deleted once 24 groups precede it or when
     * adding its size would pass 16 MiB. Example with groups of 10, 8 and 3 MiB: 10 is kept, 10 +
     * 8 = 18 is over, so 8 is deleted, 10 + 3 = 13 fits and 3 is kept. A large group does not
     * block smaller, older ones.
     */
    private void prune() {
        File[] children = directory.listFiles(File::isFile);
        if (children == null || children.length == 0) {
            return;
        }
        Map<String, ArtifactGroup> groups = new HashMap<>();
        for (File child : children) {
            // prune runs only at the end of collect, after this store's writes have finished, so
            // any temporary file here is a leftover.
            if (child.getName().endsWith(TEMPORARY_SUFFIX)) {
                deleteFile(child);
                continue;
            }
            ArtifactGroup group = groups.computeIfAbsent(
                    groupKey(child.getName()),
                    ignored -> new ArtifactGroup()
            );
            group.files.add(child);
            // Both writers set each file's modification time to the exit's timestamp, so this
            // orders groups by exit time rather than by write time.
            group.timestamp = Math.max(group.timestamp, child.lastModified());
            group.bytes += Math.max(0L, child.length());
        }
        // Keep the newest groups that fit within the record and byte limits.
        List<ArtifactGroup> orderedGroups = new ArrayList<>(groups.values());
        orderedGroups.sort(
                (left, right) -> Long.compare(right.timestamp, left.timestamp)
        );
        long retainedBytes = 0L;
        for (int index = 0; index < orderedGroups.size(); index++) {
            ArtifactGroup group = orderedGroups.get(index);
            // index counts every group in order, including ones already dropped for size, so
            // positions 24 and later are always deleted.
            if (index >= MAX_STORED_RECORDS
                    || retainedBytes + group.bytes > MAX_STORED_BYTES) {
                for (File file : group.files) {
                    deleteFile(file);
                }
                continue;
            }
            retainedBytes += group.bytes;
        }
    }

    private static boolean ensureDirectory(File directory) {
        // The final isDirectory covers mkdirs returning false because the directory appeared
        // between the two checks.
        return directory.isDirectory() || directory.mkdirs() || directory.isDirectory();
    }

    /**
     * Maps every artifact of one exit to its record key. Example:
     * "exit-1-2-3-4.anr.trace.truncated" loses ".truncated" and then ".anr.trace", leaving
     * "exit-1-2-3-4". A name with no known suffix becomes its own group.
     */
    private static String groupKey(String fileName) {
        String name = fileName;
        if (name.endsWith(TRUNCATED_SUFFIX)) {
            name = name.substring(0, name.length() - TRUNCATED_SUFFIX.length());
        }
        for (String suffix : Arrays.asList(
                SUMMARY_SUFFIX,
                TOMBSTONE_SUFFIX,
                ANR_TRACE_SUFFIX
        )) {
            if (name.endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }

    /**
     * Builds a new formatter on each call because SimpleDateFormat is not thread-safe; the time is
     * rendered in UTC with a literal trailing Z.
     */
    private static String timestamp(long millis) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US
        );
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }

    /**
     * Makes a value fit on one key=value line. Control characters, including newlines, become
     * spaces, at most 512 characters are kept, and the result is trimmed. Example: "a\nb" becomes
     * "a b". Null gives "".
     */
    private static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(Math.min(value.length(), 512));
        for (int index = 0; index < value.length() && result.length() < 512; index++) {
            char current = value.charAt(index);
            if (Character.isISOControl(current)) {
                current = ' ';
            }
            result.append(current);
        }
        return result.toString().trim();
    }

    /**
     * Writes to a sibling temporary file, syncs it to disk, then renames it over the destination,
     * so the destination never holds a partial write. Its modification time is set to the exit
     * timestamp for prune's ordering, and the result of that call is not checked.
     */
    private static void writeAtomically(
            File directory,
            File destination,
            byte[] content,
            long timestamp
    ) throws IOException {
        File temporary = new File(directory, destination.getName() + TEMPORARY_SUFFIX);
        // Clears any temporary file left by an earlier failed write before reusing its name.
        deleteFile(temporary);
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(content);
            output.flush();
            output.getFD().sync();
        } catch (IOException error) {
            deleteFile(temporary);
            throw error;
        }
        replace(temporary, destination);
        destination.setLastModified(timestamp);
    }

    /**
     * Returns an existing full or truncated copy without reading the stream. Otherwise it copies
     * at most MAX_TRACE_BYTES into a temporary file. A trace is marked truncated when a read
     * returns more bytes than the allowance left. A stream that ends exactly at the cap is not
     * marked truncated.
     */
    private static TraceResult copyTrace(
            File directory,
            InputStream input,
            File target,
            long timestamp
    ) throws IOException {
        File companion = new File(directory, target.getName() + TRUNCATED_SUFFIX);
        if (target.isFile()) {
            return new TraceResult(target, false);
        }
        if (companion.isFile()) {
            return new TraceResult(companion, true);
        }
        File temporary = new File(directory, target.getName() + TEMPORARY_SUFFIX);
        deleteFile(temporary);
        boolean truncated = false;
        byte[] buffer = new byte[COPY_BUFFER_BYTES];
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            long copied = 0L;
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                // The cast is safe because the result never exceeds read. Example: with 100 bytes
                // of allowance left and a 16384-byte read, allowed is 100, those bytes are
                // written, and the mismatch ends the copy as truncated.
                int allowed = (int) Math.min(
                        read,
                        MAX_TRACE_BYTES - copied
                );
                if (allowed > 0) {
                    output.write(buffer, 0, allowed);
                    copied += allowed;
                }
                if (allowed != read) {
                    truncated = true;
                    break;
                }
            }
            output.flush();
            output.getFD().sync();
        } catch (IOException error) {
            deleteFile(temporary);
            throw error;
        }
        // Commits under exactly one of the two names and deletes the other, so a record never has
        // both a full and a truncated trace.
        File committedDestination = truncated ? companion : target;
        deleteFile(truncated ? target : companion);
        replace(temporary, committedDestination);
        committedDestination.setLastModified(timestamp);
        return new TraceResult(committedDestination, truncated);
    }

    private static void replace(File temporary, File destination) throws IOException {
        // An exception is thrown only if the old file is still there after delete; a file that
        // vanished meanwhile counts as removed. It is removed first because File.renameTo over an
        // existing file is platform-dependent.
        if (destination.exists() && !destination.delete() && destination.exists()) {
            throw new IOException("Existing process exit artifact could not be replaced");
        }
        // On failure the temporary file is removed so it is not left as a stray artifact.
        if (!temporary.renameTo(destination)) {
            deleteFile(temporary);
            throw new IOException("Process exit artifact could not be committed");
        }
    }

    /**
     * Recursively empties subdirectories and deletes them but keeps the top directory. It keeps
     * going after failures and reports false if any delete failed. When listing fails, a missing
     * directory counts as success.
     */
    private static boolean deleteDirectoryContents(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            return !directory.exists() || directory.isDirectory();
        }
        boolean success = true;
        for (File child : children) {
            if (child.isDirectory()) {
                success &= deleteDirectoryContents(child);
            }
            if (child.exists() && !child.delete()) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Failures are only logged, so callers carry on with the remaining files.
     */
    private static void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Artifact could not be deleted: " + file.getName());
        }
    }

    /**
     * Running totals for one record key during prune: its files, their newest modification time
     * and their combined size.
     */
    private static final class ArtifactGroup {
        private final List<File> files = new ArrayList<>();
        private long timestamp;
        private long bytes;
    }

    /**
     * The file a trace was committed to, and whether it is the truncated variant.
     */
    private static final class TraceResult {
        private final File file;
        private final boolean truncated;

        private TraceResult(File file, boolean truncated) {
            this.file = file;
            this.truncated = truncated;
        }
    }

    /**
     * Holds every use of ApplicationExitInfo; it is reached only after collect's API 30 check.
     */
    private static final class Api30 {
        private static void collect(
                Context context,
                File directory,
                long clearCutoff
        ) throws IOException {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) {
                throw new IOException("ActivityManager is unavailable");
            }
            // A null package selects the caller's own package and pid 0 selects all its processes,
            // up to MAX_QUERY_RECORDS entries.
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
                    null,
                    0,
                    MAX_QUERY_RECORDS
            );
            // Returning here means the directory is never created when there is no exit history.
            if (exits == null || exits.isEmpty()) {
                return;
            }
            if (!ensureDirectory(directory)) {
                throw new IOException("Process exit directory could not be created");
            }
            // Sorts a copy, oldest first, so records are written in exit order.
            List<ApplicationExitInfo> ordered = new ArrayList<>(exits);
            ordered.sort(
                    Comparator.comparingLong(ApplicationExitInfo::getTimestamp)
            );
            for (ApplicationExitInfo exit : ordered) {
                // The cutoff is inclusive: an exit stamped exactly at clear time is skipped.
                if (exit == null || exit.getTimestamp() <= clearCutoff) {
                    continue;
                }
                // A runtime failure on one record is logged and the remaining records are still
                // processed.
                try {
                    persist(directory, exit);
                } catch (RuntimeException error) {
                    Log.w(TAG, "Process exit record could not be persisted", error);
                }
            }
        }

        /**
         * Stores the trace first so the summary can describe its state. The summary is rewritten
         * only when its bytes differ, so a record whose trace was "unavailable" or failed last
         * time gets an updated summary when the trace state changes. A failed summary write is
         * logged, not thrown.
         */
        private static void persist(File directory, ApplicationExitInfo exit) {
            String key = recordKey(exit);
            String traceState = persistTrace(directory, key, exit);
            File summaryFile = new File(directory, key + SUMMARY_SUFFIX);
            byte[] summary = summary(exit, traceState).getBytes(StandardCharsets.UTF_8);
            if (contentEquals(summaryFile, summary)) {
                return;
            }
            try {
                writeAtomically(directory, summaryFile, summary, exit.getTimestamp());
            } catch (IOException error) {
                Log.w(TAG, "Process exit summary could not be persisted", error);
            }
        }

        /**
         * Checks the size first, then compares in chunks, and finally confirms the file has no
         * extra bytes. Any read error returns false, which makes the caller rewrite the file. The
         * buffer is at least 1 byte, so an empty expected array still works.
         */
        private static boolean contentEquals(File file, byte[] expected) {
            if (!file.isFile() || file.length() != expected.length) {
                return false;
            }
            int bufferSize = Math.max(1, Math.min(COPY_BUFFER_BYTES, expected.length));
            byte[] buffer = new byte[bufferSize];
            try (FileInputStream input = new FileInputStream(file)) {
                int expectedOffset = 0;
                while (expectedOffset < expected.length) {
                    int read = input.read(
                            buffer,
                            0,
                            Math.min(buffer.length, expected.length - expectedOffset)
                    );
                    if (read < 0) {
                        return false;
                    }
                    for (int index = 0; index < read; index++) {
                        if (buffer[index] != expected[expectedOffset + index]) {
                            return false;
                        }
                    }
                    expectedOffset += read;
                }
                return input.read() == -1;
            } catch (IOException | RuntimeException error) {
                return false;
            }
        }

        /**
         * Returns the text stored in the summary's trace line: "not_applicable",
         * "stored:<name>:bytes=<n>", "stored_truncated:<name>:bytes=<n>", "unavailable", or
         * "error:<exception class>". Existing copies are reported without opening the trace stream
         * again.
         */
        private static String persistTrace(
                File directory,
                String key,
                ApplicationExitInfo exit
        ) {
            String suffix;
            // Tombstone traces are requested only on API 31 and later; ANR traces on any supported
            // level.
            if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                suffix = TOMBSTONE_SUFFIX;
            } else if (exit.getReason() == ApplicationExitInfo.REASON_ANR) {
                suffix = ANR_TRACE_SUFFIX;
            } else {
                return "not_applicable";
            }
            File target = new File(directory, key + suffix);
            File companion = new File(directory, target.getName() + TRUNCATED_SUFFIX);
            if (target.isFile()) {
                return "stored:" + target.getName() + ":bytes=" + target.length();
            }
            if (companion.isFile()) {
                return "stored_truncated:" + companion.getName()
                        + ":bytes=" + companion.length();
            }
            // try-with-resources accepts a null resource, so the null check below runs without a
            // close failure.
            try (InputStream input = exit.getTraceInputStream()) {
                if (input == null) {
                    return "unavailable";
                }
                TraceResult result = copyTrace(
                        directory,
                        input,
                        target,
                        exit.getTimestamp()
                );
                return (result.truncated ? "stored_truncated:" : "stored:")
                        + result.file.getName()
                        + ":bytes=" + result.file.length();
            } catch (IOException | RuntimeException error) {
                Log.w(TAG, "Process exit trace could not be persisted", error);
                return "error:" + error.getClass().getSimpleName();
            }
        }

        /**
         * Builds newline-separated key=value lines in a fixed order; persist compares these bytes,
         * so reordering fields forces every summary to be rewritten on the next collect.
         */
        private static String summary(ApplicationExitInfo exit, String traceState) {
            StringBuilder builder = new StringBuilder(640);
            append(builder, "timestamp", timestamp(exit.getTimestamp()));
            append(builder, "timestampMillis", Long.toString(exit.getTimestamp()));
            append(builder, "process", sanitize(exit.getProcessName()));
            append(builder, "pid", Integer.toString(exit.getPid()));
            append(builder, "realUid", Integer.toString(exit.getRealUid()));
            append(builder, "packageUid", Integer.toString(exit.getPackageUid()));
            append(builder, "definingUid", Integer.toString(exit.getDefiningUid()));
            append(builder, "reason", reasonName(exit.getReason()));
            append(builder, "reasonCode", Integer.toString(exit.getReason()));
            append(builder, "status", Integer.toString(exit.getStatus()));
            // For signaled exits the status holds the signal number, so it is also written by
            // name.
            if (exit.getReason() == ApplicationExitInfo.REASON_SIGNALED) {
                append(builder, "signal", signalName(exit.getStatus()));
            }
            append(builder, "importance", Integer.toString(exit.getImportance()));
            append(builder, "pssKb", Long.toString(exit.getPss()));
            append(builder, "rssKb", Long.toString(exit.getRss()));
            append(builder, "description", sanitize(exit.getDescription()));
            // Only the size of the process state summary is recorded, not its contents.
            byte[] processState = exit.getProcessStateSummary();
            append(
                    builder,
                    "processStateSummaryBytes",
                    Integer.toString(processState == null ? 0 : processState.length)
            );
            append(builder, "trace", traceState);
            return builder.toString();
        }

        /**
         * A null value becomes an empty value, so every key always gets a line.
         */
        private static void append(StringBuilder builder, String key, String value) {
            builder.append(key).append('=')
                    .append(value == null ? "" : value)
                    .append('\n');
        }

        /**
         * Built from the exit's timestamp, pid, reason and status, so the same exit reported again
         * on a later collect maps to the same file names. Example: timestamp 1000, pid 42, reason
         * 5, status 9 gives "exit-1000-42-5-9".
         */
        private static String recordKey(ApplicationExitInfo exit) {
            return String.format(
                    Locale.US,
                    "exit-%d-%d-%d-%d",
                    exit.getTimestamp(),
                    exit.getPid(),
                    exit.getReason(),
                    exit.getStatus()
            );
        }

        /**
         * Codes not listed map to "UNKNOWN"; the summary's reasonCode line still keeps the raw
         * value.
         */
        private static String reasonName(int reason) {
            switch (reason) {
                case ApplicationExitInfo.REASON_ANR:
                    return "ANR";
                case ApplicationExitInfo.REASON_CRASH:
                    return "CRASH";
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    return "CRASH_NATIVE";
                case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                    return "DEPENDENCY_DIED";
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    return "EXCESSIVE_RESOURCE_USAGE";
                case ApplicationExitInfo.REASON_EXIT_SELF:
                    return "EXIT_SELF";
                case ApplicationExitInfo.REASON_FREEZER:
                    return "FREEZER";
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    return "INITIALIZATION_FAILURE";
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    return "LOW_MEMORY";
                case ApplicationExitInfo.REASON_OTHER:
                    return "OTHER";
                case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                    return "PACKAGE_STATE_CHANGE";
                case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                    return "PACKAGE_UPDATED";
                case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                    return "PERMISSION_CHANGE";
                case ApplicationExitInfo.REASON_SIGNALED:
                    return "SIGNALED";
                case ApplicationExitInfo.REASON_USER_REQUESTED:
                    return "USER_REQUESTED";
                case ApplicationExitInfo.REASON_USER_STOPPED:
                    return "USER_STOPPED";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Numbers not listed are kept in the text, for example 10 becomes "UNKNOWN(10)".
         */
        private static String signalName(int signal) {
            switch (signal) {
                case 1:
                    return "SIGHUP";
                case 2:
                    return "SIGINT";
                case 3:
                    return "SIGQUIT";
                case 4:
                    return "SIGILL";
                case 5:
                    return "SIGTRAP";
                case 6:
                    return "SIGABRT";
                case 7:
                    return "SIGBUS";
                case 8:
                    return "SIGFPE";
                case 9:
                    return "SIGKILL";
                case 11:
                    return "SIGSEGV";
                case 13:
                    return "SIGPIPE";
                case 14:
                    return "SIGALRM";
                case 15:
                    return "SIGTERM";
                case 31:
                    return "SIGSYS";
                default:
                    return "UNKNOWN(" + signal + ")";
            }
        }
    }
}
