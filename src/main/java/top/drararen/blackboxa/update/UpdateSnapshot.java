package top.drararen.blackboxa.update;

/**
 * An immutable view of the app update state. release is null when no newer release is known, and
 * a null message becomes "". progress is 0 to 100; it counts up while DOWNLOADING and stays at
 * 100 once the file is handed to the installer.
 */
public final class UpdateSnapshot {
    public enum State {
        IDLE,
        CHECKING,
        AVAILABLE,
        DOWNLOADING,
        INSTALLING,
        NEEDS_UNKNOWN_SOURCE,
        PENDING_USER_ACTION,
        ERROR,
        CHECK_ERROR
    }

    private final State state;
    private final ApkRelease release;
    private final int progress;
    private final String message;

    UpdateSnapshot(State state, ApkRelease release, int progress, String message) {
        this.state = state;
        this.release = release;
        this.progress = progress;
        this.message = message == null ? "" : message;
    }

    public static UpdateSnapshot idle() {
        return new UpdateSnapshot(State.IDLE, null, 0, "");
    }

    public State getState() {
        return state;
    }

    public ApkRelease getRelease() {
        return release;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }
}
