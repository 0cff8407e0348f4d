/*
 * Runs CarromRuntime work off the main thread and reports the outcome to a Listener through a
 * main-looper Handler. A refresh and each of the five actions take a new request id, publish a
 * busy snapshot at once, and queue the runtime call on a single worker thread. When the call
 * returns, its result or error is posted back. It is applied only if its id still equals the
 * counter, so a newer request or close() supersedes older ones. The controller keeps the latest
 * snapshot and icon and passes both to the listener on every change.
 */
package top.drararen.blackboxa.controller;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.drararen.blackboxa.game.CarromRuntime;

public final class LauncherController implements AutoCloseable {
    private static final String MESSAGE_CHECKING = "Checking your library";
    private static final String MESSAGE_NO_RUNTIME_RESULT = "AimAi Engine returned no runtime result";
    private static final String MESSAGE_RUNTIME_FAILED = "AimAi Engine runtime failed";

    private static final String MESSAGE_PREPARING = "Preparing Carrom Pool";
    private static final String MESSAGE_PREWARMING = "Starting Carrom Pool runtime";
    private static final String MESSAGE_LAUNCHING = "Launching Carrom Pool";
    private static final String MESSAGE_CLEARING = "Clearing Carrom Pool data";
    private static final String MESSAGE_REMOVING = "Removing Carrom Pool";

    private final CarromRuntime runtime;
    private final Listener listener;
    private final ExecutorService executor;
    private final Handler mainHandler;

    /**
     * Starts as the loading snapshot and is replaced by each busy, result and error snapshot in
     * turn.
     */
    private CarromRuntime.Snapshot snapshot;
    /**
     * Only a refresh sets the icon; action results reuse the last one loaded.
     */
    private Drawable gameIcon;
    /**
     * Bumped by every request and by close(); a posted result applies only while its id still
     * matches.
     */
    private int requestId;
    private boolean closed;

    public interface Listener {
        void onRuntimeChanged(CarromRuntime.Snapshot snapshot, Drawable gameIcon);

        void onActionFinished(Action action, CarromRuntime.ActionResult result);

        void onControllerError(Action action, String message);
    }

    public enum Action {
        REFRESH,
        INSTALL,
        PREWARM,
        LAUNCH,
        CLEAR_DATA,
        UNINSTALL
    }

    public LauncherController(CarromRuntime runtime, Listener listener) {
        if (runtime == null || listener == null) {
            throw new IllegalArgumentException("Runtime and listener are required");
        }
        this.runtime = runtime;
        this.listener = listener;
        // One worker thread runs runtime calls one after another, so two operations from this
        // controller never overlap.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.snapshot = CarromRuntime.Snapshot.loading();
    }

    public void refresh() {
        if (closed) {
            return;
        }
        int currentRequestId = nextRequest();
        // The busy snapshot is built from the current one, so the listener sees the pending state
        // before the background work starts.
        publish(CarromRuntime.Snapshot.busy(snapshot, MESSAGE_CHECKING));
        try {
            executor.execute(() -> {
                try {
                    // A null snapshot from the runtime is turned into an error later, on the main
                    // thread, inside postResult.
                    postResult(currentRequestId, runtime.snapshot(), runtime.loadDeviceIcon());
                } catch (RuntimeException exception) {
                    postError(currentRequestId, Action.REFRESH, readableMessage(exception));
                }
            });
        } catch (RuntimeException exception) {
            // If the executor rejects the task, the error is delivered straight away on the
            // calling thread.
            deliverError(currentRequestId, Action.REFRESH, readableMessage(exception));
        }
    }

    public void install() {
        runAction(Action.INSTALL, MESSAGE_PREPARING);
    }

    public void prewarm() {
        runAction(Action.PREWARM, MESSAGE_PREWARMING);
    }

    public void launch() {
        runAction(Action.LAUNCH, MESSAGE_LAUNCHING);
    }

    public void clearData() {
        runAction(Action.CLEAR_DATA, MESSAGE_CLEARING);
    }

    public void uninstall() {
        runAction(Action.UNINSTALL, MESSAGE_REMOVING);
    }

    public CarromRuntime.Snapshot getSnapshot() {
        return snapshot;
    }

    private void runAction(Action action, String busyMessage) {
        if (closed) {
            return;
        }
        int currentRequestId = nextRequest();
        // Same pattern as refresh: new id, busy state, then the runtime call on the worker thread.
        publish(CarromRuntime.Snapshot.busy(snapshot, busyMessage));
        try {
            executor.execute(() -> {
                try {
                    CarromRuntime.ActionResult result = perform(action);
                    // The result is only handed over here; deliverAction checks the request id and
                    // rejects a null result or snapshot.
                    mainHandler.post(() -> deliverAction(currentRequestId, action, result));
                } catch (RuntimeException exception) {
                    postError(currentRequestId, action, readableMessage(exception));
                }
            });
        } catch (RuntimeException exception) {
            deliverError(currentRequestId, action, readableMessage(exception));
        }
    }

    /**
     * Refresh never reaches this switch, because refresh() loads the snapshot and icon itself; the
     * REFRESH case only guards against misuse.
     */
    private CarromRuntime.ActionResult perform(Action action) {
        switch (action) {
            case INSTALL:
                return runtime.install();
            case PREWARM:
                return runtime.prewarm();
            case LAUNCH:
                return runtime.launch();
            case CLEAR_DATA:
                return runtime.clearData();
            case UNINSTALL:
                return runtime.uninstall();
            case REFRESH:
            default:
                throw new IllegalArgumentException("Refresh is not an action operation");
        }
    }

    private void postResult(int currentRequestId, CarromRuntime.Snapshot nextSnapshot, Drawable icon) {
        mainHandler.post(() -> {
            // Example: a refresh takes id 3, then launch() takes id 4 before the refresh finishes;
            // when the refresh result arrives, requestId is 4, so the launch outcome alone reaches
            // the listener.
            if (!isCurrent(currentRequestId)) {
                return;
            }
            if (nextSnapshot == null) {
                deliverError(currentRequestId, Action.REFRESH, MESSAGE_NO_RUNTIME_RESULT);
                return;
            }
            snapshot = nextSnapshot;
            gameIcon = icon;
            listener.onRuntimeChanged(snapshot, gameIcon);
        });
    }

    /**
     * The listener receives the new snapshot before onActionFinished, so its state is already
     * updated when it handles the result.
     */
    private void deliverAction(int currentRequestId, Action action, CarromRuntime.ActionResult result) {
        if (!isCurrent(currentRequestId)) {
            return;
        }
        if (result == null || result.getSnapshot() == null) {
            deliverError(currentRequestId, action, MESSAGE_NO_RUNTIME_RESULT);
            return;
        }
        snapshot = result.getSnapshot();
        listener.onRuntimeChanged(snapshot, gameIcon);
        listener.onActionFinished(action, result);
    }

    private void postError(int currentRequestId, Action action, String message) {
        mainHandler.post(() -> deliverError(currentRequestId, action, message));
    }

    private void deliverError(int currentRequestId, Action action, String message) {
        if (!isCurrent(currentRequestId)) {
            return;
        }
        // The error snapshot is built from the current one, which is usually the busy state this
        // request published.
        publish(CarromRuntime.Snapshot.error(snapshot, message));
        listener.onControllerError(action, message);
    }

    private void publish(CarromRuntime.Snapshot nextSnapshot) {
        snapshot = nextSnapshot;
        listener.onRuntimeChanged(snapshot, gameIcon);
    }

    private int nextRequest() {
        requestId++;
        return requestId;
    }

    // Results of superseded requests, or arriving after close, are dropped.
    private boolean isCurrent(int currentRequestId) {
        return !closed && currentRequestId == requestId;
    }

    private String readableMessage(RuntimeException exception) {
        String message = exception.getMessage();
        // A null or blank exception message falls back to the generic failure text; any other
        // message is trimmed.
        return message == null || message.trim().isEmpty() ? MESSAGE_RUNTIME_FAILED : message.trim();
    }

    @Override
    public void close() {
        // Setting closed and bumping the id makes isCurrent reject every callback still in flight.
        // Pending posts are then removed, and shutdownNow discards queued tasks and tries to
        // interrupt the running one.
        closed = true;
        requestId++;
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }
}
