/*
 * Runs the app's self-update as a sequence of UpdateSnapshot states. onAction runs on the main
 * thread: it sets a starting snapshot at once and queues the matching step (check, download and
 * install, or reopening a confirmation) on a single worker thread. Each step writes its state to
 * UpdateStore and sends snapshots back through publish, which applies them on the main thread. A
 * check asks the gateway's release endpoint, and a download streams the APK to the cache directory
 * while counting and hashing the bytes. An install copies the APK into a PackageInstaller session
 * whose result arrives later as a broadcast to statusReceiver. The constructor restores the last
 * stored state, and close unregisters the receiver and stops the worker so no later snapshot
 * reaches the listener.
 */
package top.drararen.blackboxa.update;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import top.drararen.blackboxa.network.AimEngineClient;
import top.drararen.blackboxa.network.ServerEndpoint;

/**
 * Checks the gateway for a newer build of this app, downloads it and hands it to the package
 * installer. Work runs on one background thread; snapshots reach the listener on the main thread,
 * and each step is kept in UpdateStore so a pending confirmation survives a restart.
 */
public final class UpdateController implements AutoCloseable {
    /**
     * Receives each snapshot on the main thread: first the restored one after construction, then
     * each one published later.
     */
    public interface Listener {
        void onUpdateChanged(UpdateSnapshot snapshot);
    }

    private static final String TAG = "AimEngineUpdates";
    /**
     * Default origin for download URLs; download lets the aimengine.gateway system property
     * replace it.
     */
    private static final String GATEWAY = "https://gateway.example";
    private static final String RELEASE_PATH = "/aimai/v2/api/app/release";
    /**
     * Error code that, together with a 404 status, check reads as nothing published and so as up
     * to date.
     */
    private static final String NO_RELEASE = "NO_RELEASE";
    private static final String DOWNLOAD_DIRECTORY = "aimengine-update";
    private static final String DOWNLOAD_FILE = "update.apk";
    /**
     * Appended to the package name to form the broadcast action that install results come back on.
     */
    private static final String INSTALL_STATUS_SUFFIX = ".UPDATE_INSTALL_STATUS";
    /**
     * Size of both the download read buffer and the copy buffer used when writing into the
     * installer session.
     */
    private static final int DOWNLOAD_BUFFER_BYTES = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final String MESSAGE_CHECKING = "Checking for updates";
    private static final String MESSAGE_UP_TO_DATE = "App is up to date";
    private static final String MESSAGE_AVAILABLE = "Update available";
    private static final String MESSAGE_DOWNLOADING = "Downloading update";
    private static final String MESSAGE_INSTALLING = "Installing update";
    private static final String MESSAGE_UNKNOWN_SOURCE = "Allow installs from this app to update";
    private static final String MESSAGE_CONFIRM = "Confirm the update to install it";
    private static final String MESSAGE_CHECK_FAILED = "Updates could not be checked";
    private static final String MESSAGE_RELEASE_INVALID = "Release details are invalid";
    private static final String MESSAGE_DOWNLOAD_FAILED = "Update download failed";
    private static final String MESSAGE_SIZE_MISMATCH = "Downloaded update has the wrong size";
    private static final String MESSAGE_VERIFICATION_FAILED =
            "Downloaded update did not pass verification";
    private static final String MESSAGE_INSTALL_FAILED = "Update could not be installed";

    private final Context context;
    private final Listener listener;
    private final UpdateStore store;
    private final ExecutorService executor;
    /**
     * Listener calls and writes to snapshot all happen on this main-looper handler's thread, so
     * snapshot needs no lock.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String statusAction;
    /**
     * Hands each installer result to the worker thread, so onInstallStatus runs after any step
     * queued before it and never at the same time as a download or install.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // After close the executor has been shut down and would reject the task, so the
            // broadcast is dropped here.
            if (closed) return;
            executor.execute(() -> onInstallStatus(intent));
        }
    };
    /**
     * Read and written on the main thread only; onAction decides from it.
     */
    private UpdateSnapshot snapshot;
    /**
     * Volatile because the worker's read loop, the receiver and the posted runnables all read it
     * from different threads.
     */
    private volatile boolean closed;

    /**
     * Registers the status receiver and restores the stored state before returning. The restored
     * snapshot reaches the listener through a post, so the listener is called only after the
     * constructor has returned.
     */
    public UpdateController(Context context, Listener listener) {
        if (context == null || listener == null) {
            throw new IllegalArgumentException("Context and listener are required");
        }
        // Uses the application context, so the long-lived controller and its registered receiver
        // are not tied to an activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        store = new UpdateStore(this.context);
        // One daemon thread serializes every step, so a check, a download and a status broadcast
        // never run at once.
        executor = Executors.newSingleThreadExecutor((Runnable runnable) -> {
            Thread thread = new Thread(runnable, "AimEngine-Updates");
            thread.setDaemon(true);
            return thread;
        });
        // The installer reports through a PendingIntent sent as this app, so a receiver that is
        // not exported still hears it.
        statusAction = this.context.getPackageName() + INSTALL_STATUS_SUFFIX;
        IntentFilter filter = new IntentFilter(statusAction);
        // From Android 13 the receiver can be registered as not exported; earlier versions have no
        // such flag and take the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(statusReceiver, filter);
        }
        // snapshot is assigned directly rather than through publish, so onAction already sees the
        // restored state before the posted delivery runs.
        snapshot = restore();
        // A local copy is captured so the posted callback delivers exactly the restored value,
        // even if onAction replaces snapshot first.
        UpdateSnapshot restored = snapshot;
        mainHandler.post(() -> {
            if (!closed) listener.onUpdateChanged(restored);
        });
    }

    /**
     * What the Settings row does: checks when nothing newer is known or the last step failed,
     * downloads and installs an available update, and reopens a confirmation left pending.
     * Ignored while a step is running.
     */
    public void onAction() {
        if (closed) return;
        // release is null in IDLE and CHECK_ERROR; only the branches that carry an existing
        // release forward use it.
        ApkRelease release = snapshot.getRelease();
        // CHECKING, DOWNLOADING and INSTALLING fall through to default, which is how taps are
        // ignored while a step runs.
        switch (snapshot.getState()) {
            case IDLE:
            case ERROR:
            case CHECK_ERROR:
                begin(new UpdateSnapshot(UpdateSnapshot.State.CHECKING, null, 0, MESSAGE_CHECKING),
                        this::check);
                break;
            case AVAILABLE:
                begin(downloading(release, 0), () -> downloadAndInstall(release));
                break;
            case NEEDS_UNKNOWN_SOURCE:
                // Permission may have been granted in settings since the state was saved, so the
                // download is started again; otherwise the user is sent to grant it.
                if (context.getPackageManager().canRequestPackageInstalls()) {
                    begin(downloading(release, 0), () -> downloadAndInstall(release));
                } else {
                    openUnknownSourceSettings();
                }
                break;
            // begin gets the current snapshot unchanged, so the row keeps showing the confirmation
            // while the worker tries to reopen it.
            case PENDING_USER_ACTION:
                // A confirmation that can no longer be opened is replaced by a fresh install.
                begin(snapshot, () -> {
                    if (!store.openPendingAction(context)) downloadAndInstall(release);
                });
                break;
            default:
                break;
        }
    }

    /**
     * Must run on the main thread, since it writes snapshot and calls the listener directly.
     */
    private void begin(UpdateSnapshot starting, Runnable task) {
        // The starting state is set at once so a second tap before the worker reports is ignored.
        snapshot = starting;
        listener.onUpdateChanged(starting);
        // If the executor refuses the task, the row moves to ERROR through publish instead of
        // staying in the starting state.
        try {
            executor.execute(task);
        } catch (RuntimeException exception) {
            publish(new UpdateSnapshot(UpdateSnapshot.State.ERROR, starting.getRelease(), 0,
                    MESSAGE_INSTALL_FAILED));
        }
    }

    /**
     * Runs in the constructor on the calling thread and rebuilds the snapshot from UpdateStore.
     * For example, a stored release with versionCode 12 while installed code is also 12 means the
     * update went through, so the store is cleared and IDLE is returned.
     */
    private UpdateSnapshot restore() {
        UpdateStore.Persisted persisted = store.read();
        ApkRelease release = persisted.release;
        if (release == null || release.getVersionCode() <= installedVersionCode()) {
            // Nothing newer is known, or the stored release is the one now installed.
            store.clear();
            return UpdateSnapshot.idle();
        }
        // A stored confirmation is kept only while its intent string is still stored and its
        // installer session still exists; the restored snapshot keeps progress at 100.
        if (persisted.state == UpdateSnapshot.State.PENDING_USER_ACTION
                && !persisted.pendingAction.isEmpty()
                && sessionExists(persisted.sessionId)) {
            return new UpdateSnapshot(persisted.state, release, 100, persisted.message);
        }
        // A check, download or install cut short by a restart starts again from AVAILABLE.
        store.saveStatus(UpdateSnapshot.State.AVAILABLE, 0, MESSAGE_AVAILABLE, -1, "");
        return new UpdateSnapshot(UpdateSnapshot.State.AVAILABLE, release, 0, MESSAGE_AVAILABLE);
    }

    /**
     * Runs on the worker. Each outcome it catches, whether a release, nothing newer or a failure,
     * ends in one save and one publish, so a caught exception never leaves the row in CHECKING.
     */
    private void check() {
        UpdateSnapshot result;
        try {
            JSONObject data = new AimEngineClient().get(RELEASE_PATH);
            ApkRelease release = parseRelease(data);
            // The release counts as newer only when its versionCode is strictly greater; an equal
            // code means the current build is the latest, and the release is dropped.
            result = release.getVersionCode() > installedVersionCode()
                    ? new UpdateSnapshot(UpdateSnapshot.State.AVAILABLE, release, 0,
                            MESSAGE_AVAILABLE)
                    : new UpdateSnapshot(UpdateSnapshot.State.IDLE, null, 0, MESSAGE_UP_TO_DATE);
        } catch (AimEngineClient.ResponseException exception) {
            // A 404 with NO_RELEASE means nothing is published, which counts as up to date.
            result = exception.getStatus() == HttpURLConnection.HTTP_NOT_FOUND
                    && NO_RELEASE.equals(exception.getCode())
                    ? new UpdateSnapshot(UpdateSnapshot.State.IDLE, null, 0, MESSAGE_UP_TO_DATE)
                    : checkError(exception);
        } catch (IOException | RuntimeException exception) {
            result = checkError(exception);
        }
        // The result is saved before it is published, so a restart after the listener has seen it
        // finds the same state stored.
        store.save(result, -1, "");
        publish(result);
    }

    /**
     * Logs the cause and returns CHECK_ERROR without a release; onAction treats CHECK_ERROR like
     * IDLE and starts a fresh check.
     */
    private UpdateSnapshot checkError(Exception exception) {
        Log.w(TAG, MESSAGE_CHECK_FAILED, exception);
        return new UpdateSnapshot(UpdateSnapshot.State.CHECK_ERROR, null, 0, MESSAGE_CHECK_FAILED);
    }

    /**
     * Missing fields fall back to defaults that the test below rejects, so an incomplete response
     * throws IOException, which check reports as CHECK_ERROR. The digest is trimmed and lowercased
     * first, so a 64-character upper-case digest passes and matches toHex output, while 63
     * characters fail.
     */
    private ApkRelease parseRelease(JSONObject data) throws IOException {
        ApkRelease release = new ApkRelease(
                data.optString("versionName", "").trim(),
                data.optLong("versionCode", 0L),
                data.optString("releaseNotes", ""),
                data.optBoolean("required", false),
                data.optLong("fileSize", 0L),
                data.optString("sha256", "").trim().toLowerCase(Locale.US),
                data.optString("downloadUrl", "").trim(),
                data.optString("publishedAt", "")
        );
        // The same fields UpdateStore needs to rebuild a release, and a digest to compare with.
        if (release.getVersionName().isEmpty()
                || release.getVersionCode() < 1
                || release.getFileSize() < 1
                || !release.getSha256().matches("[0-9a-f]{64}")
                || release.getDownloadUrl().isEmpty()) {
            throw new IOException(MESSAGE_RELEASE_INVALID);
        }
        return release;
    }

    /**
     * Runs on the worker. The downloaded file is deleted on every path, and each failure goes
     * through fail with a message naming the stage that failed.
     */
    private void downloadAndInstall(ApkRelease release) {
        // Checked again here because the permission can be revoked between taps; without it the
        // step stops in NEEDS_UNKNOWN_SOURCE before any bytes are fetched.
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            store.saveStatus(UpdateSnapshot.State.NEEDS_UNKNOWN_SOURCE, 0, MESSAGE_UNKNOWN_SOURCE,
                    -1, "");
            publish(new UpdateSnapshot(UpdateSnapshot.State.NEEDS_UNKNOWN_SOURCE, release, 0,
                    MESSAGE_UNKNOWN_SOURCE));
            return;
        }
        store.saveStatus(UpdateSnapshot.State.DOWNLOADING, 0, MESSAGE_DOWNLOADING, -1, "");
        File apk = new File(new File(context.getCacheDir(), DOWNLOAD_DIRECTORY), DOWNLOAD_FILE);
        // failure switches to the install message only after download returns, so a plain
        // IOException is reported under the stage it came from.
        String failure = MESSAGE_DOWNLOAD_FAILED;
        try {
            download(release, apk);
            failure = MESSAGE_INSTALL_FAILED;
            install(apk);
        } catch (UpdateException exception) {
            // UpdateException carries its own message, the size or digest mismatch, which is shown
            // instead of the stage message.
            fail(release, exception.getMessage(), exception);
        } catch (IOException | RuntimeException exception) {
            fail(release, failure, exception);
        } finally {
            // The installer session holds its own copy once written, so the file is never kept.
            apk.delete();
        }
    }

    /**
     * Streams the body into apk while feeding the same bytes to SHA-256. It then requires the byte
     * count to equal fileSize and the hex digest to equal sha256; a mismatch throws
     * UpdateException, and other failures throw IOException.
     */
    private void download(ApkRelease release, File apk) throws IOException, UpdateException {
        File directory = apk.getParentFile();
        // The directory is created only when it is missing, and a failure to create it stops the
        // download before any connection is opened.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Download storage is unavailable");
        }
        // The URL is resolved against the gateway origin and refused when it points elsewhere.
        HttpURLConnection connection = ServerEndpoint.openConnection(
                System.getProperty("aimengine.gateway", GATEWAY),
                release.getDownloadUrl(),
                "Update download"
        );
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        // Identity encoding keeps the byte count equal to the file size checked below.
        connection.setRequestProperty("Accept-Encoding", "identity");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
        // For a release built by parseRelease, total is at least 1, so the progress division in
        // the loop is never by zero.
        long total = release.getFileSize();
        long received = 0L;
        try {
            int code = connection.getResponseCode();
            // Any status other than 200, including a partial-content reply, is refused and
            // reported as a download failure.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            int lastProgress = 0;
            try (InputStream input = new BufferedInputStream(
                         connection.getInputStream(), DOWNLOAD_BUFFER_BYTES);
                 OutputStream output = new FileOutputStream(apk, false)) {
                byte[] buffer = new byte[DOWNLOAD_BUFFER_BYTES];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked once per chunk, so a close or an interrupt takes effect within one
                    // buffer read.
                    if (closed || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Update download was cancelled");
                    }
                    received += read;
                    // A body longer than the published size is refused without reading it all.
                    if (received > total) throw new UpdateException(MESSAGE_SIZE_MISMATCH);
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // Progress is the whole percentage received. With total 200000 and received
                    // 65536 it is 32. A snapshot is published only when that number changes, and
                    // since it only rises from 0 to at most 100, at most 100 are posted.
                    int progress = (int) (received * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        publish(downloading(release, progress));
                    }
                }
            }
        } finally {
            // Runs even when reading fails, so the connection is always released.
            connection.disconnect();
        }
        // A body shorter than fileSize is caught here, after the stream has closed; longer bodies
        // were already refused inside the loop.
        if (received != total) throw new UpdateException(MESSAGE_SIZE_MISMATCH);
        if (!toHex(digest.digest()).equals(release.getSha256())) {
            throw new UpdateException(MESSAGE_VERIFICATION_FAILED);
        }
    }

    /**
     * Writes the verified APK into a new full-install session for this package and commits it. The
     * result arrives later at statusReceiver, not as a return value, and any failure after the
     * session is created abandons that session and rethrows.
     */
    private void install(File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // A session left from an earlier attempt is dropped before a new one is made.
        int previousSession = store.read().sessionId;
        if (sessionExists(previousSession)) abandonSession(installer, previousSession);
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Declares this app's own package as the session's package, as a self-update.
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        // The new session id is stored before the commit, so a later install or restore can find
        // the session through store.read.
        store.saveStatusImmediately(UpdateSnapshot.State.INSTALLING, 100, MESSAGE_INSTALLING,
                sessionId, "");
        // The release is read back from the store because install is given only the file.
        publish(new UpdateSnapshot(UpdateSnapshot.State.INSTALLING, store.read().release, 100,
                MESSAGE_INSTALLING));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[DOWNLOAD_BUFFER_BYTES];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // fsync flushes the written bytes to storage before the session is committed.
                session.fsync(output);
            }
            // commit returns at once; the outcome comes through the IntentSender built for this
            // session id.
            session.commit(statusSender(sessionId));
        } catch (IOException | RuntimeException exception) {
            // The session is abandoned so it is not left half written, and the exception goes back
            // to downloadAndInstall, which reports it with the install message.
            abandonSession(installer, sessionId);
            throw exception;
        }
    }

    /**
     * The session id is the request code, so each session gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
     */
    private IntentSender statusSender(int sessionId) {
        // setPackage limits delivery of the broadcast to this app.
        Intent intent = new Intent(statusAction).setPackage(context.getPackageName());
        // Mutable, because the installer fills in the status extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(context, sessionId, intent, flags).getIntentSender();
    }

    /**
     * Runs on the worker for each installer broadcast, reading a missing status as STATUS_FAILURE.
     * PENDING_USER_ACTION with a confirmation intent stores and opens it, and SUCCESS clears the
     * store. Any other status, including a pending action without an intent, ends in ERROR.
     */
    private void onInstallStatus(Intent intent) {
        ApkRelease release = store.read().release;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // Kept on disk before it is opened, so Check can reopen it after a restart.
                store.saveStatusImmediately(UpdateSnapshot.State.PENDING_USER_ACTION, 100,
                        MESSAGE_CONFIRM, -1, confirm.toUri(Intent.URI_INTENT_SCHEME));
                publish(new UpdateSnapshot(UpdateSnapshot.State.PENDING_USER_ACTION, release,
                        100, MESSAGE_CONFIRM));
                // Opens the system confirmation; whether the user accepts it arrives as a later
                // broadcast to this same method.
                store.openPendingAction(context);
                return;
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // After success the stored release is no longer newer than the installed build, so the
            // store is emptied and the row returns to up to date.
            store.clear();
            publish(new UpdateSnapshot(UpdateSnapshot.State.IDLE, null, 0, MESSAGE_UP_TO_DATE));
            return;
        }
        Log.w(TAG, MESSAGE_INSTALL_FAILED + ": status " + status + " "
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        fail(release, MESSAGE_INSTALL_FAILED, null);
    }

    /**
     * Logs only when given an exception; install status failures have already been logged with
     * their status code.
     */
    private void fail(ApkRelease release, String message, Exception exception) {
        if (exception != null) Log.w(TAG, message, exception);
        // The release stays in the snapshot for display, while onAction treats ERROR like IDLE and
        // starts a new check.
        store.saveStatus(UpdateSnapshot.State.ERROR, 0, message, -1, "");
        publish(new UpdateSnapshot(UpdateSnapshot.State.ERROR, release, 0, message));
    }

    /**
     * Opens the install-sources screen for this package. FLAG_ACTIVITY_NEW_TASK is needed because
     * the context is the application context rather than an activity.
     */
    private void openUnknownSourceSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Log.w(TAG, "Unknown source settings are unavailable", exception);
        }
    }

    /**
     * Used with 0 as the starting state in onAction and with the running percentage during a
     * download.
     */
    private UpdateSnapshot downloading(ApkRelease release, int progress) {
        return new UpdateSnapshot(UpdateSnapshot.State.DOWNLOADING, release, progress,
                MESSAGE_DOWNLOADING);
    }

    /**
     * Callable from any thread. snapshot and the listener are touched only inside the posted
     * runnable on the main thread, and nothing is applied after close.
     */
    private void publish(UpdateSnapshot next) {
        mainHandler.post(() -> {
            if (closed) return;
            snapshot = next;
            listener.onUpdateChanged(next);
        });
    }

    /**
     * Uses the long version code on Android 9 and later and the int field before that. If the
     * package is not found it returns 0, so any release with versionCode 1 or more counts as
     * newer.
     */
    private long installedVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            return 0L;
        }
    }

    /**
     * Negative ids, such as the -1 stored when there is no session, return false without asking
     * the installer.
     */
    private boolean sessionExists(int sessionId) {
        return sessionId >= 0
                && context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId)
                != null;
    }

    /**
     * Failures to abandon are only logged, so cleanup never hides the exception that led to it.
     */
    private void abandonSession(PackageInstaller installer, int sessionId) {
        try {
            installer.abandonSession(sessionId);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Installer session could not be abandoned", exception);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits; %02x formats a negative byte unsigned, so -1
     * gives ff. The 32 bytes of SHA-256 give the 64 characters that parseRelease requires.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value));
        return builder.toString();
    }

    @Override
    public void close() {
        // A second call returns at once.
        if (closed) return;
        closed = true;
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            context.unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // shutdownNow interrupts a running download, which the read loop watches for.
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    /**
     * Carries a message to show as it stands: the size and digest mismatches raised by download.
     */
    private static final class UpdateException extends Exception {
        private UpdateException(String message) {
            super(message);
        }
    }
}
