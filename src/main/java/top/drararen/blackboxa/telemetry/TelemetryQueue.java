/*
 * Persists pending telemetry events as one JSON array in `telemetry/events.json` under the app's
 * files directory. Every operation reads the whole file, changes the array in memory and writes it
 * back through a temporary file and a rename. This happens under a static lock, so instances in
 * one process do not interleave read-modify-write cycles. Events are copied by re-serialising
 * them, the newest 500 are kept, and delivered events are removed by id.
 */
package top.drararen.blackboxa.telemetry;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TelemetryQueue {
    private static final String TAG = "AimEngineTelemetry";
    /**
     * When a 501st event is added, the oldest entry is dropped.
     */
    private static final int MAX_EVENTS = 500;
    /**
     * Measured on the UTF-8 bytes of the serialised event: 4,096.
     */
    private static final int MAX_EVENT_BYTES = 4 * 1024;
    /**
     * A file over 2 MiB reads as an empty array, so the next write replaces its contents.
     */
    private static final int MAX_QUEUE_BYTES = 2 * 1024 * 1024;
    /**
     * Static, so every instance in the process shares it, including the crash handler's separate
     * queue.
     */
    private static final Object FILE_LOCK = new Object();

    private final File file;
    private final File temporaryFile;

    TelemetryQueue(@NonNull Context context) {
        File directory = new File(context.getFilesDir(), "telemetry");
        file = new File(directory, "events.json");
        temporaryFile = new File(directory, "events.json.tmp");
    }

    void enqueue(@Nullable JSONObject event) {
        if (event == null
                || event.toString().getBytes(StandardCharsets.UTF_8).length > MAX_EVENT_BYTES) {
            return;
        }
        // The copy is made before taking the lock, so the stored event cannot change if the caller
        // mutates its object.
        JSONObject safeEvent = cloneEvent(event);
        if (safeEvent == null) {
            return;
        }
        synchronized (FILE_LOCK) {
            JSONArray events = read();
            events.put(safeEvent);
            while (events.length() > MAX_EVENTS) {
                events.remove(0);
            }
            write(events);
        }
    }

    @NonNull
    JSONArray batch(int limit) {
        synchronized (FILE_LOCK) {
            JSONArray events = read();
            JSONArray result = new JSONArray();
            // A negative limit gives no events; a limit above the queue size gives the whole
            // queue.
            int count = Math.min(Math.max(0, limit), events.length());
            for (int index = 0; index < count; index++) {
                JSONObject copy = cloneEvent(events.optJSONObject(index));
                // Non-object entries are skipped, so the result can be shorter than `count`.
                if (copy != null) {
                    result.put(copy);
                }
            }
            return result;
        }
    }

    void remove(@Nullable JSONArray sentBatch) {
        if (sentBatch == null || sentBatch.length() == 0) {
            return;
        }
        Set<String> sentIds = new HashSet<>();
        for (int index = 0; index < sentBatch.length(); index++) {
            JSONObject event = sentBatch.optJSONObject(index);
            String id = event == null ? "" : event.optString("id", "");
            if (!id.isEmpty()) {
                sentIds.add(id);
            }
        }
        // Without any id there is nothing to match, and the file is left untouched.
        if (sentIds.isEmpty()) {
            return;
        }
        synchronized (FILE_LOCK) {
            JSONArray current = read();
            JSONArray pending = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                JSONObject event = current.optJSONObject(index);
                // Every entry sharing a sent id is removed, duplicates included. Entries without
                // an id stay, and non-object entries are dropped on rewrite.
                if (event != null && !sentIds.contains(event.optString("id", ""))) {
                    pending.put(event);
                }
            }
            write(pending);
        }
    }

    @NonNull
    private JSONArray read() {
        if (!file.isFile()) {
            return new JSONArray();
        }
        try (FileInputStream input = new FileInputStream(file)) {
            long length = file.length();
            if (length <= 0L) {
                return new JSONArray();
            }
            // The length check also keeps the `int` cast below within range.
            if (length > MAX_QUEUE_BYTES) {
                throw new IOException("Telemetry queue is too large");
            }
            byte[] bytes = new byte[(int) length];
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                // On early end of file, only the bytes actually read are parsed.
                if (read == -1) {
                    break;
                }
                offset += read;
            }
            return new JSONArray(new String(bytes, 0, offset, StandardCharsets.UTF_8));
        } catch (IOException | JSONException | RuntimeException exception) {
            Log.w(TAG, "Telemetry queue could not be read", exception);
            return new JSONArray();
        }
    }

    private void write(@NonNull JSONArray events) {
        File directory = file.getParentFile();
        if (directory == null) {
            Log.w(TAG, "Telemetry queue directory is unavailable");
            return;
        }
        // The telemetry directory is created on the first write.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.w(TAG, "Telemetry queue directory could not be created");
            return;
        }
        byte[] bytes = events.toString().getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream output = new FileOutputStream(temporaryFile, false)) {
            output.write(bytes);
            // Syncing before the rename means `events.json` is replaced only by fully written
            // content.
            output.getFD().sync();
        } catch (IOException exception) {
            Log.w(TAG, "Telemetry queue could not be written", exception);
            return;
        }
        // If the rename fails, the previous `events.json` stays as it was.
        if (!temporaryFile.renameTo(file)) {
            Log.w(TAG, "Telemetry queue could not be replaced");
        }
    }

    @Nullable
    private JSONObject cloneEvent(@Nullable JSONObject event) {
        if (event == null) {
            return null;
        }
        try {
            // Round-tripping through `toString` gives an independent deep copy.
            return new JSONObject(event.toString());
        } catch (JSONException exception) {
            Log.w(TAG, "Telemetry event could not be copied", exception);
            return null;
        }
    }
}
