/*
 * Collects telemetry events that another writer appends to a line-based log in the app's telemetry
 * directory. `take` first renames the live log to a uniquely named snapshot. It then reads every
 * snapshot oldest first by modification time and keeps each line that parses as a JSON object with
 * a non-empty id and type. Whole `take` calls are serialised by one static lock, so two callers in
 * this process never read or delete the same snapshot at once.
 */
package top.drararen.blackboxa.telemetry;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeEventImporter {
    private static final String TAG = "AimEngineTelemetry";
    private static final String ACTIVE_FILE = "native-events.log";
    private static final String SNAPSHOT_PREFIX = "native-events.";
    /**
     * 4 MiB, that is 4,194,304 bytes; a larger snapshot is never opened.
     */
    private static final long MAX_SNAPSHOT_BYTES = 4L * 1024L * 1024L;
    /**
     * Guards only concurrent `take` calls in this process, not the writer that appends to the live
     * log.
     */
    private static final Object FILE_LOCK = new Object();

    private NativeEventImporter() {}

    @NonNull
    static List<JSONObject> take(@NonNull Context context) {
        synchronized (FILE_LOCK) {
            File directory = new File(context.getFilesDir(), "telemetry");
            // Rotating first means events appended up to now are read in this same call. If the
            // rename fails, the live log stays in place and waits, because the filter below never
            // picks it up.
            rotateActiveFile(directory);
            // The live log's name also starts with the prefix and ends in `.log`, so the explicit
            // name check is what keeps it out.
            File[] snapshots = directory.listFiles(file -> file.isFile()
                    && !ACTIVE_FILE.equals(file.getName())
                    && file.getName().startsWith(SNAPSHOT_PREFIX)
                    && file.getName().endsWith(".log"));
            // `listFiles` yields null when the directory is missing or unreadable; both cases give
            // an empty result.
            if (snapshots == null || snapshots.length == 0) {
                return new ArrayList<>();
            }
            Arrays.sort(snapshots, Comparator.comparingLong(File::lastModified));
            List<JSONObject> events = new ArrayList<>();
            for (File snapshot : snapshots) {
                // A snapshot is deleted after it was read to the end, or when it is oversized and
                // so can never be read. Unreadable files return false and stay on disk for a later
                // call.
                if (readSnapshot(snapshot, events) && !snapshot.delete()) {
                    Log.w(TAG, "Imported native telemetry snapshot could not be deleted");
                }
            }
            return events;
        }
    }

    // Moves the file the native side appends to aside, so it can be read without racing further writes.
    private static void rotateActiveFile(@NonNull File directory) {
        File active = new File(directory, ACTIVE_FILE);
        if (!active.isFile() || active.length() == 0L) {
            return;
        }
        // A random UUID keeps the new name from colliding with older snapshots still waiting on
        // disk.
        File snapshot = new File(directory, SNAPSHOT_PREFIX + UUID.randomUUID() + ".log");
        if (!active.renameTo(snapshot)) {
            Log.w(TAG, "Native telemetry file could not be rotated");
        }
    }

    private static boolean readSnapshot(@NonNull File snapshot, @NonNull List<JSONObject> destination) {
        if (snapshot.length() > MAX_SNAPSHOT_BYTES) {
            Log.w(TAG, "Native telemetry snapshot is too large and is dropped");
            // Returning true makes the caller delete the oversized file.
            return true;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(snapshot))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    JSONObject event = new JSONObject(line);
                    // Events without an id or type are dropped; `TelemetryQueue.remove` matches
                    // delivered events by id.
                    if (event.optString("id", "").isEmpty() || event.optString("type", "").isEmpty()) {
                        Log.w(TAG, "Native telemetry event is incomplete");
                    } else {
                        destination.add(event);
                    }
                } catch (JSONException exception) {
                    Log.w(TAG, "Native telemetry event is invalid", exception);
                }
            }
            // True even when some lines were rejected, so those lines go away with the file.
            return true;
        } catch (IOException exception) {
            Log.w(TAG, "Native telemetry snapshot could not be read", exception);
            return false;
        }
    }
}
