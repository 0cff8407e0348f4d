/*
 * Captures the device log stream by running logcat as a child process and copying its lines into a
 * size-capped log file with two rotated archives, controlled by a persisted enabled flag. The
 * synchronized public methods stop any running capture before they delete or bundle files, and
 * they restart it afterwards if it was enabled, so the writer thread is not writing while files
 * are removed or zipped. At most one CaptureSession is held, under sessionLock; its worker runs on
 * a daemon executor and signals completion through a latch that stopCapture waits on for up to
 * three seconds. Process exit history is collected on a second executor, and createShareFile zips
 * the logs, crash files and exit records into a cache directory for sharing.
 */
package top.drararen.blackboxa.logs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import top.drararen.blackbox.diagnostics.CrashDiagnostics;
import top.drararen.blackboxa.config.AppConfig;

public final class LogDumpManager {
    private static final String TAG = "LogDumpManager";
    private static final String PREFERENCES = "aimengine_logs";
    private static final String ENABLED = "enabled";
    private static final String LOG_DIRECTORY = "logs";
    private static final String SHARE_DIRECTORY = "shared_logs";
    private static final String LEGACY_SHARE_FILE_PREFIX = "aimengine-";
    private static final String SHARE_FILE_PREFIX = "aimai-engine-";
    private static final String SHARE_FILE_SUFFIX = "-diagnostics.zip";
    private static final String LOG_FILE = "aimengine.log";
    /**
     * 8L << 20 is 8 × 1,048,576 = 8,388,608 bytes per file, so with two archives the log directory
     * holds at most about 24 MiB.
     */
    private static final long MAX_FILE_BYTES = 8L << 20;
    private static final int ARCHIVE_COUNT = 2;
    /**
     * Up to 31 written lines can sit in the buffer until this many accumulate or the writer is
     * closed.
     */
    private static final int FLUSH_INTERVAL = 32;
    /**
     * How long stopCapture waits for the capture worker to finish before it reports failure.
     */
    private static final long STOP_TIMEOUT_SECONDS = 3L;

    /**
     * Volatile so the unsynchronized fast path in get() sees a fully constructed instance.
     */
    private static volatile LogDumpManager instance;

    private final Context appContext;
    private final SharedPreferences preferences;
    private final File directory;
    private final File shareDirectory;
    private final File crashDirectory;
    private final ProcessExitStore processExitStore;
    private final ExecutorService executor;
    private final ExecutorService diagnosticsExecutor;
    /**
     * Lets at most one exit-collection task be queued or running; it is reset when that task ends
     * or cannot be scheduled.
     */
    private final AtomicBoolean exitCollectionPending = new AtomicBoolean();
    /**
     * Guards session separately from the instance monitor, so snapshot() and the worker's cleanup
     * can reach session while a synchronized public method is blocked inside stopCapture.
     */
    private final Object sessionLock = new Object();
    /**
     * Non-null only while a logcat process is attached; read and written only under sessionLock.
     */
    private CaptureSession session;

    private LogDumpManager(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE
        );
        directory = new File(appContext.getFilesDir(), LOG_DIRECTORY);
        shareDirectory = new File(appContext.getCacheDir(), SHARE_DIRECTORY);
        crashDirectory = CrashDiagnostics.directory(appContext);
        processExitStore = new ProcessExitStore(appContext);
        // Single-thread executors run queued tasks one after another, and daemon threads do not
        // keep the process alive.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "AimEngine-LogDump");
            thread.setDaemon(true);
            return thread;
        });
        diagnosticsExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "AimEngine-ExitHistory");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Double-checked lazy singleton: only the first caller's context is used, and context
     * arguments on later calls are ignored.
     */
    public static LogDumpManager get(Context context) {
        LogDumpManager local = instance;
        if (local != null) {
            return local;
        }
        synchronized (LogDumpManager.class) {
            if (instance == null) {
                instance = new LogDumpManager(context);
            }
            return instance;
        }
    }

    /**
     * Exit collection is scheduled even when capture is off. If the stored flag says enabled but
     * logcat cannot start, the flag is cleared so it does not claim a capture that is not running.
     */
    public synchronized void startIfEnabled() {
        scheduleExitCollection();
        if (isEnabled() && !startCapture()) {
            preferences.edit().putBoolean(ENABLED, false).apply();
        }
    }

    /**
     * Returns whether the requested state was reached. Disabling returns false if the worker did
     * not finish within the timeout, although the flag is already false. Enabling rolls the flag
     * back when logcat fails to start.
     */
    public synchronized boolean setEnabled(boolean enabled) {
        if (!enabled) {
            preferences.edit().putBoolean(ENABLED, false).apply();
            return stopCapture();
        }
        preferences.edit().putBoolean(ENABLED, true).apply();
        if (!startCapture()) {
            preferences.edit().putBoolean(ENABLED, false).apply();
            return false;
        }
        scheduleExitCollection();
        return true;
    }

    /**
     * If capture does not stop in time, nothing is deleted and false is returned. Each cleanup
     * step still runs after an earlier one fails, because &= does not short-circuit, and the
     * result is true only when every step succeeded.
     */
    public synchronized boolean clear() {
        boolean wasEnabled = isEnabled();
        if (!stopCapture()) {
            return false;
        }
        boolean cleared = clearFiles();
        cleared &= clearCrashFiles();
        cleared &= processExitStore.clear();
        cleared &= clearShareFiles();
        if (wasEnabled && !startCapture()) {
            preferences.edit().putBoolean(ENABLED, false).apply();
        }
        return cleared;
    }

    /**
     * Capture is paused so the current log file is complete while it is bundled, and the finally
     * block restarts it whether bundling succeeds or throws. NoLogsException is an IOException, so
     * the empty case also takes the cleanup-and-rethrow path.
     */
    public synchronized File createShareFile() throws IOException {
        boolean wasEnabled = isEnabled();
        if (!stopCapture()) {
            throw new IOException("Log capture did not stop");
        }
        // Earlier archives are removed so the cache holds only the newest one; a failed deletion
        // is ignored here.
        clearShareFiles();
        File archive = new File(shareDirectory, shareFileName());
        try {
            // Collecting before measuring lets newly gathered exit records count toward the
            // emptiness check.
            processExitStore.collect();
            if (totalBytes() == 0L) {
                throw new NoLogsException();
            }
            if (!shareDirectory.isDirectory() && !shareDirectory.mkdirs()) {
                throw new IOException("Unable to create shared log directory");
            }
            DiagnosticBundleWriter.write(
                    appContext,
                    archive,
                    AppConfig.APP_NAME,
                    orderedLogFiles(),
                    crashDirectory,
                    processExitStore.files()
            );
        } catch (IOException error) {
            if (archive.exists() && !archive.delete()) {
                Log.w(TAG, "Unable to delete incomplete shared log file");
            }
            throw error;
        } finally {
            if (wasEnabled && !startCapture()) {
                preferences.edit().putBoolean(ENABLED, false).apply();
            }
        }
        return archive;
    }

    /**
     * Not synchronized on the instance, so it can answer while capture is being stopped; the three
     * values are read at different moments and may briefly disagree.
     */
    public Snapshot snapshot() {
        boolean running;
        synchronized (sessionLock) {
            running = session != null;
        }
        return new Snapshot(isEnabled(), running, totalBytes());
    }

    private boolean isEnabled() {
        return preferences.getBoolean(ENABLED, false);
    }

    /**
     * Idempotent: returns true at once when a session already exists. The session is published
     * before its worker is queued, so a concurrent stopCapture can find it.
     */
    private boolean startCapture() {
        synchronized (sessionLock) {
            if (session != null) {
                return true;
            }
            try {
                // Reads every log buffer in threadtime format starting from the most recent entry
                // and keeps following; the verbose filter on every tag passes all messages, and
                // stderr is merged into the captured stream.
                Process process = new ProcessBuilder(
                        "logcat",
                        "-b",
                        "all",
                        "-v",
                        "threadtime",
                        "-T",
                        "1",
                        "*:V"
                )
                        .redirectErrorStream(true)
                        .start();
                CaptureSession current = new CaptureSession(process);
                session = current;
                executor.execute(() -> capture(current));
                return true;
            } catch (IOException | RuntimeException error) {
                Log.e(TAG, "Unable to start log capture", error);
                return false;
            }
        }
    }

    /**
     * The session is detached under the lock before it is stopped, so the worker's finally block
     * finds a different session and leaves the enabled flag alone. Waiting happens outside the
     * lock so that the worker can take sessionLock without deadlock.
     */
    private boolean stopCapture() {
        CaptureSession current;
        synchronized (sessionLock) {
            current = session;
            session = null;
        }
        if (current == null) {
            return true;
        }
        current.stop();
        boolean stopped = current.await();
        if (!stopped) {
            Log.e(TAG, "Timed out while stopping log capture");
        }
        return stopped;
    }

    /**
     * Reads until the stream ends, either because logcat exited or because stop() closed the
     * stream, which makes readLine return null or throw.
     */
    private void capture(CaptureSession current) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                current.process.getInputStream(),
                StandardCharsets.UTF_8
        ))) {
            try (RotatingWriter writer = new RotatingWriter(directory)) {
                writer.writeLine("AimAi Engine log capture started " + timestamp());
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.writeLine(line);
                }
            }
        } catch (IOException error) {
            // Closing the stream during an intentional stop is expected to raise an IOException,
            // so only failures outside a stop are logged.
            if (!current.stopping) {
                Log.e(TAG, "Log capture stopped unexpectedly", error);
            }
        } finally {
            // The latch is released before sessionLock is taken, so stopCapture's await can return
            // even while another thread holds that lock.
            current.complete();
            synchronized (sessionLock) {
                // The session ended without stopCapture(): record capture as disabled.
                if (session == current) {
                    session = null;
                    preferences.edit().putBoolean(ENABLED, false).apply();
                }
            }
        }
    }

    private boolean clearFiles() {
        File[] files = directory.listFiles(file -> file.isFile() && isLogFile(file.getName()));
        // A null listing means the directory is missing or unreadable; this reports success only
        // when it does not exist.
        if (files == null) {
            return !directory.exists();
        }
        boolean cleared = true;
        for (File file : files) {
            if (!file.delete()) {
                Log.e(TAG, "Unable to delete log file: " + file.getName());
                cleared = false;
            }
        }
        return cleared;
    }

    private boolean clearShareFiles() {
        File[] files = shareDirectory.listFiles(file -> file.isFile()
                && (file.getName().startsWith(SHARE_FILE_PREFIX)
                || file.getName().startsWith(LEGACY_SHARE_FILE_PREFIX)));
        if (files == null) {
            // Unlike clearFiles, a null listing for an existing directory also counts as cleared.
            return !shareDirectory.exists() || shareDirectory.isDirectory();
        }
        boolean cleared = true;
        for (File file : files) {
            // Failed deletions lower the result but are not logged.
            cleared &= file.delete();
        }
        return cleared;
    }

    /**
     * Adds up log files, crash files that CrashDiagnostics does not mark internal, and the
     * exit-store total; used both for the snapshot size and for the emptiness check before
     * sharing.
     */
    private long totalBytes() {
        long total = 0;
        File[] files = directory.listFiles(file -> file.isFile() && isLogFile(file.getName()));
        if (files != null) {
            for (File file : files) {
                total += Math.max(0, file.length());
            }
        }
        File[] crashFiles = crashDirectory.listFiles(File::isFile);
        if (crashFiles != null) {
            for (File file : crashFiles) {
                if (!CrashDiagnostics.isInternalFile(file.getName())) {
                    total += Math.max(0, file.length());
                }
            }
        }
        return total + processExitStore.totalBytes();
    }

    private boolean clearCrashFiles() {
        File[] files = crashDirectory.listFiles(File::isFile);
        if (files == null) {
            return !crashDirectory.exists() || crashDirectory.isDirectory();
        }
        // Java crash artifacts are cleared through CrashDiagnostics and then skipped in the loop,
        // as are internal files.
        boolean cleared = CrashDiagnostics.clearJavaCrashes(appContext);
        for (File file : files) {
            if (!file.exists()
                    || CrashDiagnostics.isInternalFile(file.getName())
                    || CrashDiagnostics.isJavaCrashArtifact(file.getName())) {
                continue;
            }
            boolean deleted;
            // The native crash file is emptied in place rather than deleted.
            if ("native-crashes.bin".equals(file.getName())) {
                deleted = truncate(file);
            } else {
                // A file that vanished between listing and deletion counts as deleted.
                deleted = file.delete() || !file.exists();
            }
            if (!deleted) {
                Log.e(TAG, "Unable to delete crash artifact: " + file.getName());
            }
            cleared &= deleted;
        }
        return cleared;
    }

    /**
     * Opening without append cuts the file to zero length, and the sync pushes that to storage.
     */
    private boolean truncate(File file) {
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.flush();
            output.getFD().sync();
            return true;
        } catch (IOException error) {
            Log.e(TAG, "Unable to truncate crash artifact: " + file.getName(), error);
            return false;
        }
    }

    /**
     * Oldest first (aimengine.2.log, aimengine.1.log, then aimengine.log) so the bundle reads in
     * time order; empty files are left out.
     */
    private List<File> orderedLogFiles() {
        List<File> files = new ArrayList<>();
        for (int index = ARCHIVE_COUNT; index >= 1; index--) {
            File file = new File(directory, "aimengine." + index + ".log");
            if (file.isFile() && file.length() > 0) {
                files.add(file);
            }
        }
        File current = new File(directory, LOG_FILE);
        if (current.isFile() && current.length() > 0) {
            files.add(current);
        }
        return files;
    }

    private void scheduleExitCollection() {
        // Only the caller that flips the flag from false to true schedules a task; the others
        // return while a collection is pending.
        if (!exitCollectionPending.compareAndSet(false, true)) {
            return;
        }
        try {
            diagnosticsExecutor.execute(() -> {
                try {
                    processExitStore.collect();
                } finally {
                    exitCollectionPending.set(false);
                }
            });
        } catch (RejectedExecutionException error) {
            // Reset so that a later call can try to schedule again.
            exitCollectionPending.set(false);
            Log.w(TAG, "Process exit collection could not be scheduled", error);
        }
    }

    /**
     * Matches the current file and archives such as aimengine.1.log; && binds tighter than ||.
     */
    private boolean isLogFile(String name) {
        return LOG_FILE.equals(name)
                || name.startsWith("aimengine.") && name.endsWith(".log");
    }

    /**
     * A new formatter is built on each call, so no formatter instance is shared between threads.
     */
    private String timestamp() {
        return new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS Z",
                Locale.US
        ).format(new Date());
    }

    /**
     * Second resolution, so two archives made within the same second get the same name;
     * createShareFile clears older archives before writing.
     */
    private String shareFileName() {
        String timestamp = new SimpleDateFormat(
                "yyyy-MM-dd-HHmmss",
                Locale.US
        ).format(new Date());
        return SHARE_FILE_PREFIX + timestamp + SHARE_FILE_SUFFIX;
    }

    /**
     * Thrown by createShareFile when the total size is zero, letting callers tell "nothing to
     * share" apart from other I/O failures.
     */
    public static final class NoLogsException extends IOException {
        private NoLogsException() {
            super("No logs available");
        }
    }

    /**
     * Appends lines to aimengine.log and rotates before a line would push the file past
     * MAX_FILE_BYTES; size is counted in UTF-8 bytes.
     */
    private static final class RotatingWriter implements Closeable {
        private final File directory;
        private final File current;
        private BufferedWriter writer;
        private long size;
        private int pendingLines;

        private RotatingWriter(File directory) throws IOException {
            this.directory = directory;
            current = new File(directory, LOG_FILE);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create log directory");
            }
            // Appending lets a restarted capture continue the existing file instead of truncating
            // it.
            open(true);
        }

        private void writeLine(String line) throws IOException {
            // Size counts the line plus one newline byte in UTF-8, so multi-byte characters are
            // measured correctly.
            byte[] encoded = (line + '\n').getBytes(StandardCharsets.UTF_8);
            // The size > 0 check lets a line longer than the limit go into an empty file instead
            // of rotating on every attempt. For example, size 8,388,600 plus a 20-byte line gives
            // 8,388,620 > 8,388,608, so the file rotates first.
            if (size > 0 && size + encoded.length > MAX_FILE_BYTES) {
                rotate();
            }
            writer.write(line);
            writer.newLine();
            size += encoded.length;
            pendingLines++;
            if (pendingLines >= FLUSH_INTERVAL) {
                writer.flush();
                pendingLines = 0;
            }
        }

        private void rotate() throws IOException {
            closeWriter();
            // Walks from the highest index down: deletes aimengine.2.log, renames 1 to 2, then
            // renames the current file to 1, so the oldest archive is dropped.
            for (int index = ARCHIVE_COUNT; index >= 1; index--) {
                File source = index == 1 ? current : archive(index - 1);
                File destination = archive(index);
                if (destination.exists() && !destination.delete()) {
                    throw new IOException("Unable to replace " + destination.getName());
                }
                if (source.exists() && !source.renameTo(destination)) {
                    throw new IOException("Unable to rotate " + source.getName());
                }
            }
            // Starts a fresh, empty current file with size reset to zero.
            open(false);
        }

        private File archive(int index) {
            return new File(directory, "aimengine." + index + ".log");
        }

        private void open(boolean append) throws IOException {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(current, append),
                    StandardCharsets.UTF_8
            ));
            // When appending, size starts at the existing file length, so the cap covers earlier
            // sessions too.
            size = append ? current.length() : 0;
            pendingLines = 0;
        }

        private void closeWriter() throws IOException {
            if (writer == null) {
                return;
            }
            // Nulling the writer makes a second close a no-op.
            writer.flush();
            writer.close();
            writer = null;
        }

        @Override
        public void close() throws IOException {
            closeWriter();
        }
    }

    /**
     * Pairs one logcat process with a latch that the worker releases when it finishes.
     */
    private static final class CaptureSession {
        private final Process process;
        private final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * Volatile because the stopping thread sets it and the capture worker reads it.
         */
        private volatile boolean stopping;

        private CaptureSession(Process process) {
            this.process = process;
        }

        /**
         * Closing the input stream unblocks the worker's readLine even if the process does not
         * exit promptly.
         */
        private void stop() {
            stopping = true;
            process.destroy();
            try {
                process.getInputStream().close();
            } catch (IOException error) {
                Log.w(TAG, "Unable to close log capture stream", error);
            }
        }

        /**
         * Returns false on timeout or interrupt, and restores the interrupt flag in the interrupt
         * case.
         */
        private boolean await() {
            try {
                return stopped.await(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /**
         * Called from the worker's finally block; destroying the process again covers exits that
         * did not go through stop().
         */
        private void complete() {
            process.destroy();
            stopped.countDown();
        }
    }

    /**
     * Immutable values taken at one call to snapshot(), exposed read-only to callers.
     */
    public static final class Snapshot {
        private final boolean enabled;
        private final boolean running;
        private final long sizeBytes;

        private Snapshot(boolean enabled, boolean running, long sizeBytes) {
            this.enabled = enabled;
            this.running = running;
            this.sizeBytes = sizeBytes;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isRunning() {
            return running;
        }

        public long getSizeBytes() {
            return sizeBytes;
        }
    }
}
