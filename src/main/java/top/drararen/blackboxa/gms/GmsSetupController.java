/*
 * Downloads two pinned package files into app-private storage, checks them against pinned
 * artifacts, and installs them into a virtual user through BlackBoxCore, reporting each step to a
 * Listener as an immutable Snapshot on the main thread. The public calls refresh, setup and remove
 * each open a new generation under stateLock and hand their work to one background thread. Every
 * published snapshot carries its generation and is dropped on the main thread if a newer
 * generation started or close ran. Downloads resume from .part files with HTTP Range requests, try
 * each of two sources twice, and a part file is renamed only once it holds the exact expected byte
 * count. An approval flag in preferences decides whether a later refresh resumes work on its own.
 */
package top.drararen.blackboxa.gms;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.core.MicrogRuntime;
import top.drararen.blackbox.entity.pm.InstallResult;
import top.drararen.blackboxa.config.AppConfig;

/**
 * Public methods may be called from any thread; the state changes they cause reach the listener
 * only through the main looper.
 */
public final class GmsSetupController implements AutoCloseable {
    /**
     * Called on the main thread with each snapshot that passes the generation check in
     * publishOnMain; it runs after stateLock is released, so it may call back into the controller.
     */
    public interface Listener { void onGmsSetupChanged(@NonNull Snapshot snapshot); }

    private static final String TAG = "GmsSetupController";
    private static final String PREFERENCES_NAME = "aimengine_gms_setup";
    private static final String KEY_APPROVED = "setup_approved";
    private static final String KEY_DOWNLOAD_PREFIX = "download_";
    private static final String USER_AGENT = "AimEngine/2.1.0";
    /**
     * A system property can override either source base; each artifact's file name is appended
     * directly to the base, so a base must end with a slash.
     */
    private static final String PRIMARY_REPOSITORY =
        System.getProperty("aimengine.gms.primary", "https://repo.microg.org/fdroid/repo/");
    private static final String SECONDARY_REPOSITORY =
        System.getProperty("aimengine.gms.secondary", "https://microg.org/fdroid/repo/");
    private static final String DOWNLOAD_DIRECTORY = "aimengine-gms";
    private static final int DOWNLOAD_BUFFER_BYTES = 64 * 1024;
    /**
     * Attempts per source; with two sources, each artifact gets at most four tries.
     */
    private static final int DOWNLOAD_ATTEMPTS = 2;
    /**
     * The retry delay grows with the artifact's running failure count and is capped at
     * MAX_RETRY_DELAY_MS: 750, 1500 and 2250 ms after the first three failures, while the fourth
     * failure is the last and does not wait.
     */
    private static final long RETRY_DELAY_MS = 750;
    private static final long MAX_RETRY_DELAY_MS = 3_000;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * Progress value for snapshots that have no measurable percentage.
     */
    private static final int NO_PROGRESS = -1;
    private static final String MESSAGE_CHECKING = "Checking Google services";
    private static final String MESSAGE_REQUIRED = "Google services are not installed";
    private static final String MESSAGE_READY = "Google services are ready";
    private static final String MESSAGE_DOWNLOADING = "Downloading verified runtime";
    private static final String MESSAGE_DOWNLOAD_COMPLETE = "Download complete. Ready to install";
    private static final String MESSAGE_VERIFYING = "Verifying official files";
    private static final String MESSAGE_PREPARING = "Preparing private runtime";
    private static final String MESSAGE_INSTALLING_GMS = "Installing Google services";
    private static final String MESSAGE_INSTALLING_COMPANION = "Installing service companion";
    private static final String MESSAGE_REMOVING = "Removing Google services";
    private static final String MESSAGE_DOWNLOAD_FAILED = "Download failed";
    private static final String MESSAGE_STORAGE_UNAVAILABLE = "Download storage is unavailable";
    private static final String MESSAGE_VERIFICATION_FAILED = "Downloaded runtime did not pass verification";
    private static final String MESSAGE_MIGRATION_FAILED = "Unable to prepare Google services";
    private static final String MESSAGE_INSTALL_FAILED = "Unable to install Google services";
    private static final String MESSAGE_READINESS_FAILED = "Google services setup is incomplete";
    private static final String MESSAGE_REMOVE_FAILED = "Unable to remove Google services";
    private static final String MESSAGE_CONTROLLER_FAILED = "Google services setup failed";

    private static final String GMS_FILE = "com.google.android.gms-250932030.apk";
    private static final String COMPANION_FILE = "com.android.vending-84022630.apk";
    /**
     * Sizes are exact byte counts that gate resume, finalization and progress, while content is
     * checked separately by MicrogRuntime.matchesPinnedArtifact; installRuntime installs index 0
     * before index 1.
     */
    private static final Artifact[] ARTIFACTS = {
        new Artifact("com.google.android.gms", GMS_FILE, 105_948_577L),
        new Artifact("com.android.vending", COMPANION_FILE, 4_639_851L)
    };

    private final Context context;
    private final SharedPreferences preferences;
    private final BlackBoxCore blackBoxCore;
    private final Listener listener;
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final Object stateLock = new Object();

    /**
     * Volatile so getSnapshot can read it from any thread; it is written only inside stateLock on
     * the main thread.
     */
    private volatile Snapshot snapshot = Snapshot.checking();
    /**
     * Advanced by begin and close; a task whose generation no longer matches stops at its next
     * isCurrent check, and its pending snapshots are discarded. Guarded by stateLock.
     */
    private int generation;
    /**
     * True from begin until a completing snapshot from finish, fail or failRemoval is applied on
     * the main thread; while it is true, refresh is ignored, but setup and remove replace the
     * running task.
     */
    private boolean running;
    private boolean closed;

    /**
     * Stores the application context rather than the caller's; the single-thread executor runs one
     * task at a time, so a replaced task and its successor never work on the files concurrently.
     */
    public GmsSetupController(@NonNull Context context, @NonNull Listener listener) {
        if (context == null || listener == null) throw new IllegalArgumentException("Context and listener are required");
        this.context = context.getApplicationContext();
        this.listener = listener;
        preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        blackBoxCore = BlackBoxCore.get();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @NonNull public Snapshot getSnapshot() { return snapshot; }

    /**
     * Ignored while any task is running, because begin is called without replacement; it inspects
     * the current state and does not set approval.
     */
    public void refresh() {
        int taskGeneration = begin(Snapshot.checking(), false);
        if (taskGeneration < 0) return;
        execute(taskGeneration, () -> inspect(taskGeneration));
    }

    /**
     * Approval is saved before begin, so it is written even when the controller is closed and
     * nothing runs.
     */
    public void setup() {
        preferences.edit().putBoolean(KEY_APPROVED, true).apply();
        int taskGeneration = begin(Snapshot.checking(), true);
        if (taskGeneration < 0) return;
        execute(taskGeneration, () -> prepareSetup(taskGeneration));
    }

    /**
     * Both failure paths clear approval so that a later refresh cannot resume an install, and they
     * report REMOVE_ERROR rather than ERROR.
     */
    public void remove() {
        int taskGeneration = begin(Snapshot.removing(), true);
        if (taskGeneration < 0) return;
        execute(taskGeneration, () -> {
            try {
                removeRuntime(taskGeneration);
            } catch (SetupException exception) {
                preferences.edit().putBoolean(KEY_APPROVED, false).apply();
                failRemoval(taskGeneration, exception.getMessage());
            } catch (RuntimeException exception) {
                preferences.edit().putBoolean(KEY_APPROVED, false).apply();
                failRemoval(taskGeneration, readableMessage(MESSAGE_REMOVE_FAILED, exception));
            }
        });
    }

    /**
     * Decision order: a ready runtime wins and deletes leftover files. Two files of complete size
     * are then content-checked and installed only if approved, otherwise reported as REQUIRED at
     * 100 percent. Failing that, an approved setup with any .part file resumes downloading, and
     * every other case reports REQUIRED. Files that fail the content check are deleted and
     * reported as REQUIRED even when approved.
     */
    private void inspect(int taskGeneration) throws SetupException {
        cancelLegacyDownloads();
        if (isReady()) {
            cleanupDownloads();
            finish(taskGeneration, Snapshot.ready());
            return;
        }
        boolean approved = preferences.getBoolean(KEY_APPROVED, false);
        if (hasCompleteFiles()) {
            publish(taskGeneration, Snapshot.verifying());
            if (!verifyArtifacts()) {
                deleteInvalidArtifacts();
                finish(taskGeneration, Snapshot.required());
                return;
            }
            if (approved) installRuntime(taskGeneration);
            else finish(taskGeneration, Snapshot.downloaded());
            return;
        }
        if (approved && hasPartialFiles()) downloadAndInstall(taskGeneration);
        else finish(taskGeneration, Snapshot.required());
    }

    /**
     * Unlike inspect, this runs the content check without testing sizes first; files already on
     * disk that pass are installed without a download, and otherwise invalid final files are
     * removed and downloadAndInstall fetches what is missing.
     */
    private void prepareSetup(int taskGeneration) throws SetupException {
        cancelLegacyDownloads();
        if (isReady()) {
            cleanupDownloads();
            finish(taskGeneration, Snapshot.ready());
            return;
        }
        publish(taskGeneration, Snapshot.verifying());
        if (verifyArtifacts()) installRuntime(taskGeneration);
        else {
            deleteInvalidArtifacts();
            downloadAndInstall(taskGeneration);
        }
    }

    /**
     * The storage directory is created before the first transfer, and the content check runs again
     * afterwards because only sizes are checked during the transfer.
     */
    private void downloadAndInstall(int taskGeneration) throws SetupException {
        if (!ensureDownloadRoot()) throw new SetupException(MESSAGE_STORAGE_UNAVAILABLE);
        downloadArtifacts(taskGeneration);
        publish(taskGeneration, Snapshot.verifying());
        if (!verifyArtifacts()) {
            deleteInvalidArtifacts();
            throw new SetupException(MESSAGE_VERIFICATION_FAILED);
        }
        installRuntime(taskGeneration);
    }

    /**
     * Publishes a starting percentage computed from files already on disk, so a resumed download
     * does not appear to start at zero; artifacts then download one after another in array order.
     */
    private void downloadArtifacts(int taskGeneration) throws SetupException {
        publishDownloadProgress(taskGeneration);
        for (Artifact artifact : ARTIFACTS) downloadArtifact(taskGeneration, artifact);
    }

    /**
     * A final file of exact size is kept as it is, and a .part of exact size is only renamed. An
     * oversized .part is deleted so that the next request starts from zero instead of sending a
     * Range past the end.
     */
    private void downloadArtifact(int taskGeneration, Artifact artifact) throws SetupException {
        File finalFile = fileFor(artifact);
        if (finalFile.isFile() && finalFile.length() == artifact.bytes) return;
        File partialFile = partialFileFor(artifact);
        if (partialFile.length() > artifact.bytes && !partialFile.delete()) {
            throw new SetupException(MESSAGE_STORAGE_UNAVAILABLE);
        }
        if (partialFile.isFile() && partialFile.length() == artifact.bytes) {
            finalizeDownload(artifact);
            return;
        }
        int failures = 0;
        // Sources are tried in order, each DOWNLOAD_ATTEMPTS times; failures counts across both
        // sources, so the back-off keeps growing after the switch to the second source.
        for (int sourceIndex = 0; sourceIndex < artifact.sources.length; sourceIndex++) {
            String source = artifact.sources[sourceIndex];
            for (int attempt = 0; attempt < DOWNLOAD_ATTEMPTS; attempt++) {
                // A replaced or closed task stops here between attempts; runTask then sees a stale
                // generation and keeps approval.
                if (!isCurrent(taskGeneration)) throw new SetupException(MESSAGE_CONTROLLER_FAILED);
                try {
                    downloadFrom(taskGeneration, artifact, source);
                    finalizeDownload(artifact);
                    return;
                } catch (IOException exception) {
                    // A failed attempt leaves whatever bytes were flushed in the .part file, so
                    // the next attempt resumes from there with a Range request.
                    failures++;
                    Log.w(TAG, "Download attempt " + (attempt + 1) + " failed for "
                        + artifact.fileName + " from " + source, exception);
                    boolean lastAttempt = attempt + 1 >= DOWNLOAD_ATTEMPTS;
                    boolean lastSource = sourceIndex + 1 >= artifact.sources.length;
                    // No wait follows the final failure; the loops end and MESSAGE_DOWNLOAD_FAILED
                    // is thrown.
                    if (lastAttempt && lastSource) break;
                    waitBeforeRetry(taskGeneration, failures);
                }
            }
        }
        throw new SetupException(MESSAGE_DOWNLOAD_FAILED);
    }

    /**
     * An interrupt from shutdownNow in close can land in the sleep; the interrupt flag is restored
     * before it becomes a SetupException.
     */
    private void waitBeforeRetry(int taskGeneration, int failures) throws SetupException {
        if (!isCurrent(taskGeneration)) throw new SetupException(MESSAGE_CONTROLLER_FAILED);
        long delay = Math.min(MAX_RETRY_DELAY_MS, RETRY_DELAY_MS * failures);
        try { Thread.sleep(delay); }
        catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new SetupException(MESSAGE_CONTROLLER_FAILED);
        }
    }

    /**
     * Appends to the existing .part only when the server answers 206 to a Range request. For
     * example, with 40,000,000 bytes on disk, a 206 reply starts the count at 40,000,000, but a
     * 200 reply restarts the count at 0 and truncates the file.
     */
    private void downloadFrom(int taskGeneration, Artifact artifact, String source)
        throws IOException, SetupException {
        File partialFile = partialFileFor(artifact);
        long existingBytes = partialFile.isFile() ? partialFile.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream");
        // Identity encoding keeps the received byte count equal to the file size that the length
        // checks compare against.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (existingBytes > 0) connection.setRequestProperty("Range", "bytes=" + existingBytes + "-");
        try {
            int code = connection.getResponseCode();
            // 416: range not satisfiable, the partial file already holds every byte
            if (code == 416 && existingBytes == artifact.bytes) return;
            // Any other status, including 416 when the part is not yet full, counts as a failed
            // attempt and is retried.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL && existingBytes > 0;
            long downloadedBytes = append ? existingBytes : 0;
            // The starting percentage comes from disk; lastProgress suppresses repeats, so only
            // changes of a whole percent post a snapshot.
            int lastProgress = overallProgress();
            try (BufferedInputStream input = new BufferedInputStream(
                     connection.getInputStream(), DOWNLOAD_BUFFER_BYTES);
                 BufferedOutputStream output = new BufferedOutputStream(
                     new FileOutputStream(partialFile, append), DOWNLOAD_BUFFER_BYTES)) {
                byte[] buffer = new byte[DOWNLOAD_BUFFER_BYTES];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked once per buffer, so close or a replacing task stops a large transfer
                    // as soon as the current read returns; shutdownNow sets the interrupt flag
                    // checked here.
                    if (!isCurrent(taskGeneration) || Thread.currentThread().isInterrupted())
                        throw new SetupException(MESSAGE_CONTROLLER_FAILED);
                    output.write(buffer, 0, read);
                    downloadedBytes += read;
                    // Stops the transfer once the running total exceeds the expected size.
                    if (downloadedBytes > artifact.bytes) throw new IOException("Unexpected download size");
                    // The file being written is measured by the in-memory count because buffered
                    // bytes may not have reached disk yet; the other artifacts are measured from
                    // disk.
                    int progress = overallProgressWith(partialFile, downloadedBytes);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        publish(taskGeneration, Snapshot.downloading(progress));
                    }
                }
            }
            // A body that ends early becomes an IOException, so it is retried and resumes from the
            // bytes already written.
            if (downloadedBytes != artifact.bytes) throw new IOException("Incomplete download");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stops AppConfig.CARROM_PACKAGE_NAME, runs the migration step, installs index 0 and then
     * index 1, and only then confirms readiness; any failing step throws SetupException, which
     * runTask reports as ERROR. Downloaded files are deleted only after readiness is confirmed, so
     * a failed install keeps them for the next attempt.
     */
    private void installRuntime(int taskGeneration) throws SetupException {
        publish(taskGeneration, Snapshot.preparing());
        try { blackBoxCore.stopPackage(AppConfig.CARROM_PACKAGE_NAME, AppConfig.VIRTUAL_USER_ID); }
        catch (RuntimeException exception) {
            throw new SetupException(readableMessage(MESSAGE_MIGRATION_FAILED, exception));
        }
        requireSuccess(blackBoxCore.prepareMicrogRuntimeMigration(), MESSAGE_MIGRATION_FAILED);
        publish(taskGeneration, Snapshot.installing(MESSAGE_INSTALLING_GMS));
        requireSuccess(blackBoxCore.installPackageAsUser(fileFor(ARTIFACTS[0]), AppConfig.VIRTUAL_USER_ID),
            MESSAGE_INSTALL_FAILED);
        publish(taskGeneration, Snapshot.installing(MESSAGE_INSTALLING_COMPANION));
        requireSuccess(blackBoxCore.installPackageAsUser(fileFor(ARTIFACTS[1]), AppConfig.VIRTUAL_USER_ID),
            MESSAGE_INSTALL_FAILED);
        if (!isReady()) throw new SetupException(MESSAGE_READINESS_FAILED);
        cleanupDownloads();
        finish(taskGeneration, Snapshot.ready());
    }

    /**
     * Stops the app package and both runtime packages before uninstalling them. It then rechecks
     * with isInstalled and isReady because the results of the uninstall calls are not read.
     * Success clears the files and all preferences, approval included.
     */
    private void removeRuntime(int taskGeneration) throws SetupException {
        publish(taskGeneration, Snapshot.removing());
        try {
            blackBoxCore.stopPackage(AppConfig.CARROM_PACKAGE_NAME, AppConfig.VIRTUAL_USER_ID);
            blackBoxCore.stopPackage("com.android.vending", AppConfig.VIRTUAL_USER_ID);
            blackBoxCore.stopPackage("com.google.android.gms", AppConfig.VIRTUAL_USER_ID);
            blackBoxCore.uninstallPackageAsUser("com.android.vending", AppConfig.VIRTUAL_USER_ID);
            blackBoxCore.uninstallPackageAsUser("com.google.android.gms", AppConfig.VIRTUAL_USER_ID);
        } catch (RuntimeException exception) {
            throw new SetupException(readableMessage(MESSAGE_REMOVE_FAILED, exception));
        }
        boolean companionInstalled = blackBoxCore.isInstalled("com.android.vending", AppConfig.VIRTUAL_USER_ID);
        boolean gmsInstalled = blackBoxCore.isInstalled("com.google.android.gms", AppConfig.VIRTUAL_USER_ID);
        if (companionInstalled || gmsInstalled || isReady()) {
            throw new SetupException(MESSAGE_REMOVE_FAILED);
        }
        cleanupDownloads();
        finish(taskGeneration, Snapshot.required());
    }

    /**
     * An existing final file is deleted first because File.renameTo can fail when the target
     * exists.
     */
    private void finalizeDownload(Artifact artifact) throws SetupException {
        File partialFile = partialFileFor(artifact);
        File finalFile = fileFor(artifact);
        if (!partialFile.isFile() || partialFile.length() != artifact.bytes)
            throw new SetupException(MESSAGE_VERIFICATION_FAILED);
        if (finalFile.exists() && !finalFile.delete())
            throw new SetupException(MESSAGE_STORAGE_UNAVAILABLE);
        if (!partialFile.renameTo(finalFile))
            throw new SetupException(MESSAGE_STORAGE_UNAVAILABLE);
    }

    /**
     * True only when every artifact passes the pinned check; it stops at the first mismatch.
     */
    private boolean verifyArtifacts() {
        for (Artifact artifact : ARTIFACTS) {
            if (!MicrogRuntime.matchesPinnedArtifact(artifact.packageName, fileFor(artifact)))
                return false;
        }
        return true;
    }

    /**
     * Size-only test that inspect uses to decide whether the content check is worth running.
     */
    private boolean hasCompleteFiles() {
        for (Artifact artifact : ARTIFACTS) {
            File file = fileFor(artifact);
            if (!file.isFile() || file.length() != artifact.bytes) return false;
        }
        return true;
    }

    /**
     * Any .part file, even an empty one, counts as an interrupted download to resume.
     */
    private boolean hasPartialFiles() {
        for (Artifact artifact : ARTIFACTS) if (partialFileFor(artifact).exists()) return true;
        return false;
    }

    /**
     * A RuntimeException from the core counts as not ready, so callers fall through to the file
     * checks instead of failing.
     */
    private boolean isReady() {
        try { return blackBoxCore.isMicrogRuntimeReady(AppConfig.VIRTUAL_USER_ID); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * A null result counts as failure; the core's message goes only to the log, and the snapshot
     * keeps the fixed message.
     */
    private void requireSuccess(@Nullable InstallResult result, String message)
        throws SetupException {
        if (result != null && result.success) return;
        if (result != null && result.msg != null && !result.msg.trim().isEmpty()) {
            Log.e(TAG, message + ": " + result.msg.trim());
        }
        throw new SetupException(message);
    }

    /**
     * Deletes final files that fail the pinned check and .part files too large to resume with a
     * Range request; shorter parts stay for resuming, and delete results are ignored.
     */
    private void deleteInvalidArtifacts() {
        for (Artifact artifact : ARTIFACTS) {
            File finalFile = fileFor(artifact);
            if (finalFile.exists()
                && !MicrogRuntime.matchesPinnedArtifact(artifact.packageName, finalFile)) {
                finalFile.delete();
            }
            File partialFile = partialFileFor(artifact);
            if (partialFile.length() > artifact.bytes) partialFile.delete();
        }
    }

    /**
     * Clears all preferences, not only the download keys, so approval is reset as well; the
     * directory delete succeeds only once the directory is empty.
     */
    private void cleanupDownloads() {
        cancelLegacyDownloads();
        for (Artifact artifact : ARTIFACTS) {
            deleteFile(fileFor(artifact));
            deleteFile(partialFileFor(artifact));
        }
        File root = downloadRoot();
        if (root.isDirectory()) root.delete();
        preferences.edit().clear().apply();
    }

    /**
     * Removes DownloadManager jobs recorded under download_<package> keys, removing each key
     * whether or not a job ID was stored, then deletes matching artifact and .part files from the
     * external downloads directory.
     */
    private void cancelLegacyDownloads() {
        DownloadManager downloadManager = context.getSystemService(DownloadManager.class);
        SharedPreferences.Editor editor = preferences.edit();
        for (Artifact artifact : ARTIFACTS) {
            long downloadId = preferences.getLong(downloadKey(artifact), 0);
            if (downloadManager != null && downloadId > 0) {
                try { downloadManager.remove(downloadId); }
                catch (RuntimeException ignored) { }
            }
            editor.remove(downloadKey(artifact));
        }
        editor.apply();
        // getExternalFilesDir returns null when external storage is unavailable; in that case only
        // the preference cleanup happens.
        File publicDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (publicDirectory == null) return;
        File legacyRoot = new File(publicDirectory, DOWNLOAD_DIRECTORY);
        for (Artifact artifact : ARTIFACTS) {
            deleteFile(new File(legacyRoot, artifact.fileName));
            deleteFile(new File(legacyRoot, artifact.fileName + ".part"));
        }
        if (legacyRoot.isDirectory()) legacyRoot.delete();
    }

    private void deleteFile(File file) { if (file.exists()) file.delete(); }

    private boolean ensureDownloadRoot() {
        File root = downloadRoot();
        return root.isDirectory() || root.mkdirs();
    }

    private File downloadRoot() {
        return new File(context.getFilesDir(), DOWNLOAD_DIRECTORY);
    }

    private File fileFor(Artifact artifact) {
        return new File(downloadRoot(), artifact.fileName);
    }

    private File partialFileFor(Artifact artifact) {
        return new File(downloadRoot(), artifact.fileName + ".part");
    }

    private String downloadKey(Artifact artifact) { return KEY_DOWNLOAD_PREFIX + artifact.packageName; }

    private int overallProgress() { return progressForBytes(downloadedBytes(null, 0)); }

    private int overallProgressWith(@Nullable File partialFile, long partialBytes) {
        return progressForBytes(downloadedBytes(partialFile, partialBytes));
    }

    /**
     * Finished artifacts count at full size, and unfinished ones count by their .part length
     * clamped to 0 through the size. The .part equal to partialFile uses partialBytes instead of
     * its on-disk length, and overallProgress passes null to measure everything from disk.
     */
    private long downloadedBytes(@Nullable File partialFile, long partialBytes) {
        long completed = 0;
        for (Artifact artifact : ARTIFACTS) {
            File finalFile = fileFor(artifact);
            if (finalFile.isFile() && finalFile.length() == artifact.bytes) {
                completed += artifact.bytes;
            } else {
                File file = partialFileFor(artifact);
                long bytes = file.equals(partialFile)
                    ? partialBytes : file.length();
                completed += Math.min(Math.max(0, bytes), artifact.bytes);
            }
        }
        return completed;
    }

    /**
     * Any positive byte count shows at least 1 percent, and the result is capped at 100. For
     * example, with a total of 110,588,428 bytes, 4,639,851 done gives 463,985,100 / 110,588,428 =
     * 4 percent, and 500,000 done divides to 0 but is raised to 1.
     */
    private int progressForBytes(long bytes) {
        long totalBytes = 0;
        for (Artifact artifact : ARTIFACTS) totalBytes += artifact.bytes;
        if (bytes <= 0) return 0;
        return (int) Math.max(1, Math.min(100, bytes * 100 / totalBytes));
    }

    private void publishDownloadProgress(int taskGeneration) {
        publish(taskGeneration, Snapshot.downloading(overallProgress()));
    }

    /** @return generation when the task may run, or -1 when it was ignored. */
    private int begin(Snapshot startingSnapshot, boolean allowReplacingRunningTask) {
        // The starting snapshot is posted while the lock is held, so it is queued on the main
        // thread ahead of any snapshot from the new task; the posted runnable takes the lock
        // later, on the main thread.
        synchronized (stateLock) {
            if (closed || (running && !allowReplacingRunningTask)) return -1;
            // Advancing the generation invalidates the running task: its isCurrent checks fail,
            // and its pending snapshots are dropped.
            generation++;
            running = true;
            publishOnMain(generation, startingSnapshot, false);
            return generation;
        }
    }

    /**
     * If close shuts down the executor between begin and this call, the submission is rejected;
     * the ERROR snapshot it posts is then dropped because close also advanced the generation.
     */
    private void execute(int taskGeneration, SetupTask task) {
        try { executor.execute(() -> runTask(taskGeneration, task)); }
        catch (RuntimeException exception) {
            fail(taskGeneration, readableMessage(MESSAGE_CONTROLLER_FAILED, exception));
        }
    }

    /**
     * Skips a task that was replaced while queued; the replacing call has already queued its own
     * task behind it on the single thread.
     */
    private void runTask(int taskGeneration, SetupTask task) {
        if (!isCurrent(taskGeneration)) return;
        try { task.run(); }
        catch (SetupException exception) {
            // A failure withdraws approval, so a later refresh finishes at REQUIRED or downloaded
            // instead of resuming the download or install on its own. A task cancelled by close or
            // replaced by another keeps it, so a later refresh resumes the approved download.
            if (isCurrent(taskGeneration)) preferences.edit().putBoolean(KEY_APPROVED, false).apply();
            fail(taskGeneration, exception.getMessage());
        } catch (RuntimeException exception) {
            preferences.edit().putBoolean(KEY_APPROVED, false).apply();
            fail(taskGeneration, readableMessage(MESSAGE_CONTROLLER_FAILED, exception));
        }
    }

    /**
     * Leaves running set; finish, fail and failRemoval clear it, which lets refresh start again.
     */
    private void publish(int taskGeneration, Snapshot nextSnapshot) {
        publishOnMain(taskGeneration, nextSnapshot, false);
    }

    private void finish(int taskGeneration, Snapshot finalSnapshot) {
        publishOnMain(taskGeneration, finalSnapshot, true);
    }

    private void fail(int taskGeneration, String message) {
        publishOnMain(taskGeneration, Snapshot.error(message), true);
    }

    private void failRemoval(int taskGeneration, String message) {
        publishOnMain(taskGeneration, Snapshot.removeError(message), true);
    }

    /**
     * The generation check happens on the main thread, not at post time, so a snapshot posted just
     * before a newer begin or close is still discarded; the listener is called outside the lock.
     */
    private void publishOnMain(int taskGeneration, Snapshot nextSnapshot, boolean completesTask) {
        mainHandler.post(() -> {
            synchronized (stateLock) {
                if (closed || taskGeneration != generation) return;
                if (completesTask) running = false;
                snapshot = nextSnapshot;
            }
            listener.onGmsSetupChanged(nextSnapshot);
        });
    }

    private boolean isCurrent(int taskGeneration) {
        synchronized (stateLock) { return !closed && taskGeneration == generation; }
    }

    /**
     * Logs the cause and returns only the fixed message, so exception text never reaches a
     * snapshot.
     */
    private String readableMessage(String message, @Nullable Throwable throwable) {
        if (throwable != null) Log.e(TAG, message, throwable);
        return message;
    }

    /**
     * Repeat calls return at once. Advancing the generation makes the running task fail its next
     * isCurrent check, removeCallbacksAndMessages drops queued snapshots, and shutdownNow
     * interrupts sleeps and discards queued tasks.
     */
    @Override
    public void close() {
        synchronized (stateLock) {
            if (closed) return;
            closed = true;
            running = false;
            generation++;
        }
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    /**
     * REQUIRED also covers the downloaded but unapproved case, which differs only by progress 100
     * and its message.
     */
    public enum State {
        CHECKING,
        REQUIRED,
        DOWNLOADING,
        VERIFYING,
        PREPARING,
        INSTALLING,
        REMOVING,
        READY,
        ERROR,
        REMOVE_ERROR
    }

    /**
     * Immutable; instances come only from the factories below, with progress from 0 to 100 or
     * NO_PROGRESS for steps without a percentage.
     */
    public static final class Snapshot {
        private final State state;
        private final int progress;
        private final String message;

        private Snapshot(State state, int progress, String message) {
            this.state = state;
            this.progress = progress;
            this.message = message;
        }

        private static Snapshot checking() {
            return new Snapshot(State.CHECKING, NO_PROGRESS, MESSAGE_CHECKING);
        }

        /**
         * Same value the controller starts with, for use before the first snapshot is published.
         */
        public static Snapshot initial() { return checking(); }

        private static Snapshot required() {
            return new Snapshot(State.REQUIRED, 0, MESSAGE_REQUIRED);
        }

        private static Snapshot downloaded() {
            return new Snapshot(State.REQUIRED, 100, MESSAGE_DOWNLOAD_COMPLETE);
        }

        private static Snapshot downloading(int progress) {
            return new Snapshot(State.DOWNLOADING, progress, MESSAGE_DOWNLOADING);
        }

        private static Snapshot verifying() {
            return new Snapshot(State.VERIFYING, NO_PROGRESS, MESSAGE_VERIFYING);
        }

        private static Snapshot preparing() {
            return new Snapshot(State.PREPARING, NO_PROGRESS, MESSAGE_PREPARING);
        }

        private static Snapshot installing(String message) {
            return new Snapshot(State.INSTALLING, NO_PROGRESS, message);
        }

        private static Snapshot ready() {
            return new Snapshot(State.READY, 100, MESSAGE_READY);
        }

        private static Snapshot removing() {
            return new Snapshot(State.REMOVING, NO_PROGRESS, MESSAGE_REMOVING);
        }

        private static Snapshot error(@Nullable String message) {
            return new Snapshot(State.ERROR, NO_PROGRESS, normalizeError(message));
        }

        private static Snapshot removeError(@Nullable String message) {
            return new Snapshot(State.REMOVE_ERROR, NO_PROGRESS, normalizeError(message));
        }

        /**
         * A null or blank message falls back to the generic failure text, so getMessage never
         * returns null.
         */
        private static String normalizeError(@Nullable String message) {
            return message == null || message.trim().isEmpty()
                ? MESSAGE_CONTROLLER_FAILED : message.trim();
        }

        @NonNull public State getState() { return state; }
        public int getProgress() { return progress; }
        @NonNull public String getMessage() { return message; }

        /**
         * Returns false for the resting states REQUIRED, READY, ERROR and REMOVE_ERROR.
         */
        public boolean isBusy() {
            return state == State.CHECKING
                || state == State.DOWNLOADING
                || state == State.VERIFYING
                || state == State.PREPARING
                || state == State.INSTALLING
                || state == State.REMOVING;
        }
    }

    /**
     * Task body that may throw SetupException; runTask turns the exception into an ERROR snapshot.
     */
    private interface SetupTask { void run() throws SetupException; }

    /**
     * Download URLs are built per file from both repository bases, primary first.
     */
    private static final class Artifact {
        private final String packageName;
        private final String fileName;
        private final String[] sources;
        private final long bytes;

        private Artifact(String packageName, String fileName, long bytes) {
            this.packageName = packageName;
            this.fileName = fileName;
            this.sources = new String[] {
                PRIMARY_REPOSITORY + fileName,
                SECONDARY_REPOSITORY + fileName
            };
            this.bytes = bytes;
        }
    }

    /**
     * Carries the user-facing message that becomes the snapshot text, trimmed by normalizeError.
     */
    private static final class SetupException extends Exception {
        private SetupException(String message) { super(message); }
    }
}
