/*
 * Persists the progress of an app update in a private SharedPreferences file so it can be restored
 * later. Writers flatten an UpdateSnapshot, a session id and an encoded pending intent into
 * separate keys. read rebuilds them into a Persisted record and falls back to defaults when keys
 * are missing or invalid. The status savers read the current record first and overlay only state,
 * progress and message, keeping the stored release. openPendingAction relaunches the saved intent
 * string.
 */
package top.drararen.blackboxa.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URISyntaxException;

final class UpdateStore {
    private static final String NAME = "aimengine_updates";
    private static final String TAG = "AimEngineUpdates";
    private static final String KEY_STATE = "state";
    private static final String KEY_PROGRESS = "progress";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_RELEASE_NOTES = "release_notes";
    private static final String KEY_REQUIRED = "required";
    private static final String KEY_FILE_SIZE = "file_size";
    private static final String KEY_SHA256 = "sha256";
    private static final String KEY_DOWNLOAD_URL = "download_url";
    private static final String KEY_PUBLISHED_AT = "published_at";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_PENDING_ACTION = "pending_action";

    private final SharedPreferences preferences;

    UpdateStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Queues the write asynchronously with apply, so a failure to reach disk is never reported to
     * the caller; use saveImmediately when the outcome matters.
     */
    void save(UpdateSnapshot snapshot, int sessionId, String pendingAction) {
        buildEditor(snapshot, sessionId, pendingAction).apply();
    }

    /**
     * Writes synchronously with commit, blocking the calling thread, and returns whether the
     * values were written to storage.
     */
    boolean saveImmediately(UpdateSnapshot snapshot, int sessionId, String pendingAction) {
        return buildEditor(snapshot, sessionId, pendingAction).commit();
    }

    private SharedPreferences.Editor buildEditor(
            UpdateSnapshot snapshot,
            int sessionId,
            String pendingAction
    ) {
        // A null pendingAction is stored as an empty string, which read passes through and
        // openPendingAction treats as no action.
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_STATE, snapshot.getState().name())
                .putInt(KEY_PROGRESS, snapshot.getProgress())
                .putString(KEY_MESSAGE, snapshot.getMessage())
                .putInt(KEY_SESSION_ID, sessionId)
                .putString(KEY_PENDING_ACTION, pendingAction == null ? "" : pendingAction);
        // Without a release, every release key is removed so readRelease finds them absent and
        // returns null instead of handing back an earlier release.
        ApkRelease release = snapshot.getRelease();
        if (release != null) {
            editor.putString(KEY_VERSION_NAME, release.getVersionName())
                    .putLong(KEY_VERSION_CODE, release.getVersionCode())
                    .putString(KEY_RELEASE_NOTES, release.getReleaseNotes())
                    .putBoolean(KEY_REQUIRED, release.isRequired())
                    .putLong(KEY_FILE_SIZE, release.getFileSize())
                    .putString(KEY_SHA256, release.getSha256())
                    .putString(KEY_DOWNLOAD_URL, release.getDownloadUrl())
                    .putString(KEY_PUBLISHED_AT, release.getPublishedAt());
        } else {
            editor.remove(KEY_VERSION_NAME)
                    .remove(KEY_VERSION_CODE)
                    .remove(KEY_RELEASE_NOTES)
                    .remove(KEY_REQUIRED)
                    .remove(KEY_FILE_SIZE)
                    .remove(KEY_SHA256)
                    .remove(KEY_DOWNLOAD_URL)
                    .remove(KEY_PUBLISHED_AT);
        }
        return editor;
    }

    Persisted read() {
        // A missing key defaults to IDLE, and a stored name with no matching constant also falls
        // back to IDLE instead of throwing.
        String stateName = preferences.getString(KEY_STATE, UpdateSnapshot.State.IDLE.name());
        UpdateSnapshot.State state;
        try {
            state = UpdateSnapshot.State.valueOf(stateName);
        } catch (IllegalArgumentException exception) {
            Log.w(TAG, "Stored update state is invalid", exception);
            state = UpdateSnapshot.State.IDLE;
        }
        // Defaults when nothing is stored: session id -1, empty action, empty message and progress
        // 0.
        return new Persisted(
                state,
                readRelease(),
                preferences.getInt(KEY_SESSION_ID, -1),
                preferences.getString(KEY_PENDING_ACTION, ""),
                preferences.getString(KEY_MESSAGE, ""),
                preferences.getInt(KEY_PROGRESS, 0)
        );
    }

    /**
     * Replaces only state, progress and message. A negative sessionId keeps the stored id and a
     * null pendingAction keeps the stored action. For example, saveStatus(s, 40, m, -1, null)
     * keeps the stored release, session and action. Pass an empty string to clear the action.
     */
    void saveStatus(
            UpdateSnapshot.State state,
            int progress,
            String message,
            int sessionId,
            String pendingAction
    ) {
        Persisted persisted = read();
        UpdateSnapshot snapshot = new UpdateSnapshot(
                state,
                persisted.release,
                progress,
                message
        );
        save(
                snapshot,
                sessionId < 0 ? persisted.sessionId : sessionId,
                pendingAction == null ? persisted.pendingAction : pendingAction
        );
    }

    /**
     * Same overlay as saveStatus, but written with commit; returns whether the write succeeded.
     */
    boolean saveStatusImmediately(
            UpdateSnapshot.State state,
            int progress,
            String message,
            int sessionId,
            String pendingAction
    ) {
        Persisted persisted = read();
        UpdateSnapshot snapshot = new UpdateSnapshot(
                state,
                persisted.release,
                progress,
                message
        );
        return saveImmediately(
                snapshot,
                sessionId < 0 ? persisted.sessionId : sessionId,
                pendingAction == null ? persisted.pendingAction : pendingAction
        );
    }

    /**
     * Returns false when no action is stored or when parsing or launching fails. The stored action
     * is kept in every case, so callers remove it with clearPendingAction once it is no longer
     * needed.
     */
    boolean openPendingAction(Context context) {
        String encoded = read().pendingAction;
        if (encoded.isEmpty()) {
            return false;
        }
        try {
            Intent intent = Intent.parseUri(encoded, Intent.URI_INTENT_SCHEME);
            // NEW_TASK lets startActivity succeed when the given context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (URISyntaxException | RuntimeException exception) {
            Log.w(TAG, "Installer confirmation could not be resumed", exception);
            return false;
        }
    }

    void clearPendingAction() {
        preferences.edit().remove(KEY_PENDING_ACTION).apply();
    }

    /**
     * Removes every key in this file, so a later read yields IDLE, no release, session -1 and
     * empty strings.
     */
    void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * Rebuilds a release only when name, URL and hash are non-empty and version code and file size
     * are at least 1. Otherwise it returns null, so partially stored metadata reads as no release.
     */
    private ApkRelease readRelease() {
        try {
            String versionName = preferences.getString(KEY_VERSION_NAME, "");
            String downloadUrl = preferences.getString(KEY_DOWNLOAD_URL, "");
            String sha256 = preferences.getString(KEY_SHA256, "");
            long versionCode = preferences.getLong(KEY_VERSION_CODE, 0L);
            long fileSize = preferences.getLong(KEY_FILE_SIZE, 0L);
            if (versionName.isEmpty()
                    || downloadUrl.isEmpty()
                    || sha256.isEmpty()
                    || versionCode < 1
                    || fileSize < 1) {
                return null;
            }
            return new ApkRelease(
                    versionName,
                    versionCode,
                    preferences.getString(KEY_RELEASE_NOTES, ""),
                    preferences.getBoolean(KEY_REQUIRED, false),
                    fileSize,
                    sha256,
                    downloadUrl,
                    preferences.getString(KEY_PUBLISHED_AT, "")
            );
        } catch (RuntimeException exception) {
            Log.w(TAG, "Stored update metadata is invalid", exception);
            return null;
        }
    }

    /**
     * Immutable result of read. release may be null, sessionId is -1 when none is stored, and
     * pendingAction is never null, only empty.
     */
    static final class Persisted {
        final UpdateSnapshot.State state;
        final ApkRelease release;
        final int sessionId;
        final String pendingAction;
        final String message;
        final int progress;

        Persisted(
                UpdateSnapshot.State state,
                ApkRelease release,
                int sessionId,
                String pendingAction,
                String message,
                int progress
        ) {
            this.state = state;
            this.release = release;
            this.sessionId = sessionId;
            this.pendingAction = pendingAction;
            this.message = message;
            this.progress = progress;
        }
    }
}
