/*
 * Runs LeaderboardClient.load on a background thread and hands each resulting LeaderboardSnapshot
 * to a single listener on the Android main thread. refresh publishes LOADING and then queues the
 * load. publish posts every outcome through the main handler, where the snapshot field is replaced
 * and the listener is called. A generation counter, advanced by each refresh and by close, lets
 * publish drop results of superseded requests and anything arriving after close. Failures of any
 * kind become ERROR snapshots with a short readable message.
 */
package top.drararen.blackboxa.leaderboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class LeaderboardController implements AutoCloseable {
    private static final int MAX_MESSAGE_LENGTH = 96;
    private static final String MESSAGE_CONFIGURATION_ERROR =
            "Seller directory is not configured";
    private static final String MESSAGE_LOAD_ERROR = "Sellers could not be loaded";

    public interface Listener {
        void onLeaderboardChanged(LeaderboardSnapshot snapshot);
    }

    /**
     * Bound to the main looper, so listener callbacks and snapshot updates run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LeaderboardClient client;
    private final String configurationError;
    private final ExecutorService executor;
    private volatile Listener listener;
    private volatile LeaderboardSnapshot snapshot = LeaderboardSnapshot.idle();
    private volatile boolean closed;
    private volatile long requestGeneration;

    public LeaderboardController(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is required");
        }
        LeaderboardClient endpointClient;
        String endpointError;
        // If the client fails to construct, client stays null and its message is kept; each
        // refresh then reports that message as an ERROR snapshot.
        try {
            endpointClient = new LeaderboardClient();
            endpointError = null;
        } catch (RuntimeException exception) {
            endpointClient = null;
            endpointError = readableMessage(exception, MESSAGE_CONFIGURATION_ERROR);
        }
        client = endpointClient;
        configurationError = endpointError;
        // A single daemon worker runs loads one at a time in submission order and does not keep
        // the JVM from exiting.
        executor = Executors.newSingleThreadExecutor((Runnable runnable) -> {
            Thread thread = new Thread(runnable, "AimEngine-Sellers");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Sends the current snapshot to a newly set listener on the main thread, but only if it is
     * still the registered listener when the task runs.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener != null) {
            mainHandler.post(() -> {
                if (!closed && this.listener == listener) {
                    listener.onLeaderboardChanged(snapshot);
                }
            });
        }
    }

    public LeaderboardSnapshot getSnapshot() {
        return snapshot;
    }

    public void refresh() {
        if (closed) {
            return;
        }
        // Each refresh gets a new generation. LOADING and the outcome share it, so older pending
        // results are dropped in publish.
        long generation = requestGeneration + 1L;
        requestGeneration = generation;
        publish(LeaderboardSnapshot.loading(), generation);
        if (client == null) {
            publish(LeaderboardSnapshot.error(configurationError), generation);
            return;
        }
        try {
            // execute throws once the executor is shut down; that case is reported as an ERROR
            // snapshot.
            executor.execute(() -> load(generation));
        } catch (RuntimeException exception) {
            publish(LeaderboardSnapshot.error(
                    readableMessage(exception, MESSAGE_LOAD_ERROR)), generation);
        }
    }

    private void load(long generation) {
        try {
            publish(client.load(), generation);
        } catch (IOException | JSONException | RuntimeException exception) {
            publish(LeaderboardSnapshot.error(
                    readableMessage(exception, MESSAGE_LOAD_ERROR)), generation);
        }
    }

    private void publish(LeaderboardSnapshot next, long generation) {
        mainHandler.post(() -> {
            // Checked when the task runs on the main thread. After refresh 1 and then refresh 2,
            // the result tagged 1 no longer matches and is discarded.
            if (closed || generation != requestGeneration) {
                return;
            }
            snapshot = next;
            Listener current = listener;
            if (current != null) {
                current.onLeaderboardChanged(next);
            }
        });
    }

    private String readableMessage(Exception exception, String fallback) {
        // A null message becomes "null" through String.valueOf, so that text also uses the
        // fallback. Longer messages are cut to 96 characters.
        String message = exception == null ? "" : String.valueOf(exception.getMessage()).trim();
        if (message.isEmpty() || "null".equals(message)) {
            return fallback;
        }
        return message.length() > MAX_MESSAGE_LENGTH
                ? message.substring(0, MAX_MESSAGE_LENGTH)
                : message;
    }

    @Override
    public void close() {
        // Order matters. The flag and the generation bump make any task still posted a no-op; then
        // queued handler tasks are removed and the worker is interrupted.
        closed = true;
        requestGeneration++;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }
}
