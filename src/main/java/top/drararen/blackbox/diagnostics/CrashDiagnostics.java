/*
 * Builds a size-capped, self-delimiting text record of a Java crash (header lines, then the stack
 * trace) and appends it, with an fsync, to a log in the app's private diagnostics directory.
 * Writers never wait for each other. An in-process ReentrantLock and an OS file lock on a separate
 * lock file are each taken with tryLock, and if either is busy the record goes to a small
 * per-process, per-thread fallback file. Before appending, the main log is moved to an archive
 * file, or its newest tail is copied there, when the new record would push it past 2 MiB.
 * clearJavaCrashes takes the same two locks and deletes the main, archive and fallback files. The
 * path helpers and name predicates let other code find or classify entries in the directory.
 */
package top.drararen.blackbox.diagnostics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns crash-diagnostic paths and durable Java-crash persistence under the host
 * application's private storage.
 */
public final class CrashDiagnostics {
    private static final String TAG = "CrashDiagnostics";
    private static final String DIRECTORY_NAME = "diagnostics";

    /** Current, bounded Java-crash log. */
    public static final String JAVA_CRASH_FILE = "java-crashes.log";

    /** Previous log retained until it actually needs to be replaced. */
    public static final String JAVA_CRASH_ARCHIVE_FILE = "java-crashes.previous.log";
    public static final String NATIVE_CRASH_FILE = "native-crashes.bin";

    /** Size limit of each Java crash log. */
    public static final long MAX_JAVA_CRASH_FILE_BYTES = 2L * 1024L * 1024L;
    /**
     * Hard cap on one complete record, suffixes included; it is half the fallback file bound, so a
     * single record always fits in an emptied fallback file.
     */
    public static final int MAX_JAVA_CRASH_RECORD_BYTES = 256 * 1024;

    private static final byte[] TRUNCATED_SUFFIX =
            "\n[stack trace truncated at 256 KiB]\n"
                    .getBytes(StandardCharsets.UTF_8);
    private static final byte[] RECORD_SUFFIX =
            "=== End Java crash ===\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Room left for header and stack trace: 262144 - 36 (truncation note) - 23 (end marker) =
     * 262085 bytes, so even a truncated record is exactly at most 256 KiB.
     */
    private static final int RECORD_BODY_LIMIT =
            MAX_JAVA_CRASH_RECORD_BYTES - TRUNCATED_SUFFIX.length - RECORD_SUFFIX.length;
    private static final String UNKNOWN_VALUE = "unknown";

    /**
     * Kept apart from the log files so it can be locked while those files are renamed, truncated
     * or deleted. isJavaCrashArtifact excludes it, so clearing never removes it.
     */
    private static final String JAVA_LOCK_FILE = ".java-crashes.lock";
    private static final String JAVA_FALLBACK_PREFIX = "java-crashes-";
    private static final String JAVA_FALLBACK_SUFFIX = ".fallback.log";

    /**
     * 2 MiB / 4 = 512 KiB per fallback file.
     */
    private static final long MAX_JAVA_FALLBACK_BYTES =
            MAX_JAVA_CRASH_FILE_BYTES / 4;
    private static final int COPY_BUFFER_BYTES = 16 * 1024;

    /**
     * Only ever taken with tryLock. On contention the record is appended to a
     * bounded fallback file named after the current process and thread instead.
     */
    private static final ReentrantLock JAVA_FILE_LOCK = new ReentrantLock();

    private CrashDiagnostics() {
    }

    /**
     * Returns the diagnostics directory, creating it when missing.
     */
    public static File directory(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is required");
        }
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            throw new IllegalStateException("Private files directory is unavailable");
        }
        File directory = new File(filesDir, DIRECTORY_NAME);
        // mkdirs returns false if another thread or process created the directory in the meantime,
        // so isDirectory is checked again before failing.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Diagnostics directory could not be created");
        }
        return directory;
    }

    /**
     * Alias of {@link #directory(Context)}.
     */
    public static File getDiagnosticsDirectory(Context context) {
        return directory(context);
    }

    public static File getJavaCrashFile(Context context) {
        return new File(directory(context), JAVA_CRASH_FILE);
    }

    public static File getJavaCrashArchiveFile(Context context) {
        return new File(directory(context), JAVA_CRASH_ARCHIVE_FILE);
    }

    public static File getNativeCrashFile(Context context) {
        return new File(directory(context), NATIVE_CRASH_FILE);
    }

    /**
     * Identifies the lock file used internally by the diagnostics writer.
     */
    public static boolean isInternalFile(String entryName) {
        return JAVA_LOCK_FILE.equals(entryName);
    }

    /**
     * Identifies the complete Java crash evidence set, including fallback files
     * left behind by a lock-contention path.
     */
    public static boolean isJavaCrashArtifact(String entryName) {
        // && binds tighter than ||, so the null check guards only the prefix/suffix test; the
        // equals calls already return false for null.
        return JAVA_CRASH_FILE.equals(entryName)
                || JAVA_CRASH_ARCHIVE_FILE.equals(entryName)
                || entryName != null
                && entryName.startsWith(JAVA_FALLBACK_PREFIX)
                && entryName.endsWith(JAVA_FALLBACK_SUFFIX);
    }

    /**
     * Safely persists a bounded, self-delimiting Java crash record.
     *
     * @return true only after the crash evidence has been durably written.
     */
    public static boolean persistJavaCrash(
            Context context,
            String packageName,
            String process,
            Thread thread,
            Throwable throwable) {
        try {
            // The record is built before any lock is taken, so the locks cover only file I/O.
            byte[] record = buildJavaCrashRecord(
                    packageName,
                    process,
                    thread,
                    throwable);
            // tryLock never blocks, so a crash on one thread cannot stall behind another writer. A
            // contended write still counts as persisted, because the fallback path also syncs.
            // Because the lock is reentrant, a nested call on the same thread gets past here and
            // is diverted to the fallback by the file lock instead.
            if (!JAVA_FILE_LOCK.tryLock()) {
                appendFallbackRecord(directory(context), record);
                return true;
            }
            try {
                appendJavaRecord(context, record);
            } finally {
                JAVA_FILE_LOCK.unlock();
            }
            return true;
        } catch (Throwable cause) {
            reportFailure("Unable to persist Java crash", cause);
            return false;
        }
    }

    public static boolean clearJavaCrashes(Context context) {
        // Returns false instead of waiting when a writer is active; the caller may retry later.
        if (!JAVA_FILE_LOCK.tryLock()) {
            return false;
        }
        try {
            File directory = directory(context);
            File lockFile = new File(directory, JAVA_LOCK_FILE);
            // Append mode creates the lock file if needed and never truncates it.
            try (FileOutputStream fileOutput = new FileOutputStream(lockFile, true)) {
                FileLock fileLock = tryLock(fileOutput);
                if (fileLock == null) {
                    return false;
                }
                try {
                    return deleteJavaCrashFiles(directory);
                } finally {
                    fileLock.close();
                }
            }
        } catch (IOException | RuntimeException cause) {
            reportFailure("Unable to clear Java crash diagnostics", cause);
            return false;
        } finally {
            // Only reached after tryLock succeeded, so each unlock matches a held lock.
            JAVA_FILE_LOCK.unlock();
        }
    }

    private static byte[] buildJavaCrashRecord(
            String packageName,
            String process,
            Thread crashedThread,
            Throwable throwable) {
        BoundedOutputStream body = new BoundedOutputStream(RECORD_BODY_LIMIT);
        // Autoflush is off and the OutputStreamWriter buffers, so the bytes reach the bounded body
        // only at the flush below. The bounded stream never throws, so writing continues while
        // excess bytes are dropped.
        PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(body, StandardCharsets.UTF_8), false);
        long wallTimeMillis = System.currentTimeMillis();
        // A null thread falls back to the thread doing the persisting.
        Thread thread = crashedThread != null ? crashedThread : Thread.currentThread();

        writer.println("=== AimAi Java crash ===");
        writer.println("record_version=1");
        writer.println("captured_at_utc=" + formatUtc(wallTimeMillis));
        writer.println("captured_at_epoch_ms=" + wallTimeMillis);
        writer.println("elapsed_realtime_ms=" + SystemClock.elapsedRealtime());
        // Caller-supplied names pass through cleanMetadata so each header stays a single key=value
        // line.
        writer.println("package=" + cleanMetadata(packageName));
        writer.println("process=" + cleanMetadata(process));
        writer.println("pid=" + android.os.Process.myPid());
        writer.println("uid=" + android.os.Process.myUid());
        writer.println("thread=" + cleanMetadata(threadName(thread)));
        writer.println("thread_id=" + threadId(thread));
        writer.println("thread_state=" + threadState(thread));
        writer.println("exception=" + exceptionName(throwable));
        writer.println("--- Stack trace ---");
        // printStackTrace calls the throwable's own overridable methods, so a failure there still
        // yields a complete record with a placeholder.
        try {
            if (throwable == null) {
                writer.println("<no throwable supplied>");
            } else {
                throwable.printStackTrace(writer);
            }
        } catch (Throwable cause) {
            writer.println("<stack trace unavailable: " + exceptionName(cause) + ">");
        }
        writer.flush();

        // Initial capacity only; with the body at most 262085 bytes, the total never exceeds the
        // 256 KiB cap.
        ByteArrayOutputStream record = new ByteArrayOutputStream(
                Math.min(MAX_JAVA_CRASH_RECORD_BYTES,
                        body.size() + TRUNCATED_SUFFIX.length + RECORD_SUFFIX.length));
        byte[] bounded = body.toByteArray();
        record.write(bounded, 0, bounded.length);
        // The truncation note is added only when bytes were dropped. The end marker is always
        // written, so a reader can find where each record ends.
        if (body.isTruncated()) {
            record.write(TRUNCATED_SUFFIX, 0, TRUNCATED_SUFFIX.length);
        }
        record.write(RECORD_SUFFIX, 0, RECORD_SUFFIX.length);
        return record.toByteArray();
    }

    private static void appendJavaRecord(Context context, byte[] record) throws IOException {
        File directory = directory(context);
        File lockFile = new File(directory, JAVA_LOCK_FILE);
        try (FileOutputStream fileOutput = new FileOutputStream(lockFile, true)) {
            // The file lock coordinates with writers in other processes sharing this directory; if
            // it is busy, the record goes to the fallback file instead of waiting.
            FileLock fileLock = tryLock(fileOutput);
            if (fileLock == null) {
                appendFallbackRecord(directory, record);
                return;
            }
            try {
                File current = new File(directory, JAVA_CRASH_FILE);
                File archive = new File(directory, JAVA_CRASH_ARCHIVE_FILE);
                // Rotation and append run under the same file lock, so no other writer can rename
                // or truncate the log between the size check and the write.
                rotateIfRequired(current, archive, record.length);
                appendAndSync(current, record);
            } finally {
                fileLock.close();
            }
        }
    }

    /**
     * Tries to lock the file without waiting. Null means the lock is already
     * held, by another process or within this one.
     */
    private static FileLock tryLock(FileOutputStream fileOutput) throws IOException {
        try {
            // An in-process overlap throws instead of returning null; for example, a nested crash
            // on a thread that already holds the lock in appendJavaRecord ends up here.
            return fileOutput.getChannel().tryLock();
        } catch (OverlappingFileLockException ignored) {
            // This process already holds a lock on the file.
            return null;
        }
    }

    private static void appendFallbackRecord(File directory, byte[] record) throws IOException {
        // One file per pid and thread, e.g. java-crashes-1234-1240.fallback.log, so fallback
        // writers running without the file lock never share a file.
        String name = JAVA_FALLBACK_PREFIX
                + android.os.Process.myPid()
                + "-"
                + android.os.Process.myTid()
                + JAVA_FALLBACK_SUFFIX;
        File fallback = new File(directory, name);
        validateRegularFile(fallback);
        // Example: 400 KiB existing + 200 KiB record exceeds 512 KiB, so the file is emptied first
        // and only the new record remains.
        if (fallback.length() + record.length > MAX_JAVA_FALLBACK_BYTES) {
            truncateAndSync(fallback);
        }
        appendAndSync(fallback, record);
    }

    private static boolean deleteJavaCrashFiles(File directory) {
        File[] candidates = directory.listFiles(file -> file.isFile()
                && isJavaCrashArtifact(file.getName()));
        if (candidates == null) {
            // listFiles returns null when the directory is missing or unreadable; a missing
            // directory counts as cleared.
            return !directory.exists() || directory.isDirectory();
        }
        boolean cleared = true;
        for (File candidate : candidates) {
            // A failed delete still counts as cleared if the file is gone anyway, for example when
            // another process removed it.
            if (!candidate.delete() && candidate.exists()) {
                cleared = false;
            }
        }
        return cleared;
    }

    private static void rotateIfRequired(File current, File archive, int recordLength)
            throws IOException {
        validateRegularFile(current);
        validateRegularFile(archive);
        // Example: 2,000,000 bytes current plus a 100,000-byte record gives 2,100,000 > 2,097,152,
        // so the log is rotated before appending.
        long currentLength = current.isFile() ? current.length() : 0L;
        if (currentLength <= MAX_JAVA_CRASH_FILE_BYTES
                && currentLength + recordLength <= MAX_JAVA_CRASH_FILE_BYTES) {
            return;
        }

        try {
            rotateCurrent(current, archive, currentLength);
        } catch (IOException cause) {
            // A failed optional archive must not prevent retention of new crash
            // evidence.
            reportFailure("Unable to archive Java crash log; replacing active log", cause);
            // Emptying the active log frees room for the new record even though the previous
            // contents are lost.
            truncateAndSync(current);
        }
    }

    private static void rotateCurrent(File current, File archive, long currentLength)
            throws IOException {
        // The old archive is removed first. A delete that fails while the file still exists aborts
        // rotation, and the caller then truncates the current log.
        if (archive.exists() && !archive.delete() && archive.exists()) {
            throw new IOException("Previous Java crash archive could not be removed");
        }
        if (!current.exists()) {
            return;
        }
        // A rename that fits the limit leaves no current file; appendAndSync then creates a fresh
        // one.
        if (currentLength <= MAX_JAVA_CRASH_FILE_BYTES && current.renameTo(archive)) {
            return;
        }

        // Archive at most the newest maximum-size tail of the current log, then
        // empty the current log.
        copyTailAndSync(current, archive, MAX_JAVA_CRASH_FILE_BYTES);
        truncateAndSync(current);
    }

    private static void copyTailAndSync(File source, File target, long maximumBytes)
            throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(source, "r");
             FileOutputStream output = new FileOutputStream(target, false)) {
            long length = input.length();
            long tail = Math.min(length, maximumBytes);
            input.seek(length - tail);
            byte[] buffer = new byte[COPY_BUFFER_BYTES];
            long remaining = tail;
            while (remaining > 0L) {
                // The cast is bounded by the 16 KiB buffer. A short read is handled by looping on
                // what remains, and an early end of file (the source shrank) stops the copy.
                int requested = (int) Math.min(buffer.length, remaining);
                int read = input.read(buffer, 0, requested);
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
                remaining -= read;
            }
            output.flush();
            // The archive is synced to storage before the caller truncates the source, so the
            // copied tail is on disk before the original bytes are discarded.
            output.getFD().sync();
        }
    }

    private static void appendAndSync(File target, byte[] record) throws IOException {
        // Append mode creates the file if it is missing. The sync is what lets persistJavaCrash
        // report the record as durably written.
        try (FileOutputStream output = new FileOutputStream(target, true)) {
            output.write(record);
            output.flush();
            output.getFD().sync();
        }
    }

    private static void truncateAndSync(File target) throws IOException {
        // Opening without append truncates the file to zero length, creating it if it is absent.
        try (FileOutputStream output = new FileOutputStream(target, false)) {
            output.flush();
            output.getFD().sync();
        }
    }

    private static void validateRegularFile(File target) throws IOException {
        // A missing path is accepted because the writers create it; a directory or other
        // non-regular node at the path aborts the write.
        if (target.exists() && !target.isFile()) {
            throw new IOException("Crash diagnostic path is not a regular file: "
                    + target.getName());
        }
    }

    private static String formatUtc(long wallTimeMillis) {
        // A new formatter per call, because SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(wallTimeMillis));
    }

    private static String cleanMetadata(String value) {
        // Null or empty becomes "unknown"; CR and LF become spaces so a value cannot start a new
        // header line.
        if (value == null || value.isEmpty()) {
            return UNKNOWN_VALUE;
        }
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    private static String threadName(Thread thread) {
        if (thread == null) {
            return UNKNOWN_VALUE;
        }
        try {
            return thread.getName();
        } catch (Throwable ignored) {
            return UNKNOWN_VALUE;
        }
    }

    /**
     * -1 marks an unavailable id, since the header always needs a number.
     */
    private static long threadId(Thread thread) {
        if (thread == null) {
            return -1L;
        }
        try {
            return thread.getId();
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    private static String threadState(Thread thread) {
        if (thread == null) {
            return UNKNOWN_VALUE;
        }
        try {
            return String.valueOf(thread.getState());
        } catch (Throwable ignored) {
            return UNKNOWN_VALUE;
        }
    }

    private static String exceptionName(Throwable throwable) {
        if (throwable == null) {
            return UNKNOWN_VALUE;
        }
        try {
            return throwable.getClass().getName();
        } catch (Throwable ignored) {
            return UNKNOWN_VALUE;
        }
    }

    private static void reportFailure(String message, Throwable cause) {
        try {
            // Log.e can itself fail in a damaged runtime; swallowing that keeps every failure path
            // returning normally.
            Log.e(TAG, message, cause);
        } catch (Throwable ignored) {
            // The crash path must not become unavailable because logging is broken.
        }
    }

    /**
     * Keeps the first limit bytes, silently drops the rest and remembers that it did. It never
     * throws, so the PrintWriter keeps writing until the record is finished.
     */
    private static final class BoundedOutputStream extends OutputStream {
        private final int limit;
        private final ByteArrayOutputStream output;
        private boolean truncated;

        private BoundedOutputStream(int limit) {
            this.limit = limit;
            this.output = new ByteArrayOutputStream(
                    Math.min(limit, COPY_BUFFER_BYTES));
        }

        @Override
        public void write(int value) {
            if (output.size() < limit) {
                output.write(value);
            } else {
                truncated = true;
            }
        }

        @Override
        public void write(byte[] input, int offset, int length) {
            // Example: limit 10, 8 bytes stored, 5 offered gives capacity 2 and accepted 2, and
            // truncated is set. A partial write keeps the prefix of the input.
            int capacity = Math.max(limit - output.size(), 0);
            int accepted = Math.min(capacity, length);
            if (accepted > 0) {
                output.write(input, offset, accepted);
            }
            if (accepted < length) {
                truncated = true;
            }
        }

        private int size() {
            return output.size();
        }

        private boolean isTruncated() {
            return truncated;
        }

        private byte[] toByteArray() {
            return output.toByteArray();
        }
    }
}
