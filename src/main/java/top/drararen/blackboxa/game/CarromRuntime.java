/*
 * Decides whether Carrom Pool can be used inside the virtual runtime for the fixed virtual user
 * AppConfig.VIRTUAL_USER_ID, and runs the prepare, prewarm, launch, clear-data and uninstall
 * actions there. Each action first builds a fresh Snapshot through inspect: premium access is
 * checked first, then the virtual install, then the device install. The action stops unless that
 * state suits it. Results come back as an ActionResult that pairs a success flag and message with
 * a Snapshot of the state afterwards, and failures become an ERROR snapshot that keeps the earlier
 * app fields. No status is cached between calls, so every call asks the device and virtual package
 * managers again.
 */
package top.drararen.blackboxa.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.entity.pm.InstallResult;
import top.drararen.blackboxa.access.AccessStore;
import top.drararen.blackboxa.config.AppConfig;

/**
 * Installs and launches Carrom Pool through the AimAi Engine runtime.
 */
public final class CarromRuntime {

    /**
     * The single package every lookup, install and launch targets, both on the device and inside
     * the virtual user.
     */
    private static final String PACKAGE_NAME = AppConfig.CARROM_PACKAGE_NAME;

    private static final String APP_LABEL = AppConfig.CARROM_NAME;

    /**
     * User-facing texts; MESSAGE_VIRTUAL_MISSING and MESSAGE_READY are normal status messages, not
     * errors.
     */
    private static final String MESSAGE_LOCKED = "Premium access is required";
    private static final String MESSAGE_DEVICE_MISSING = "Install Carrom Pool on this device first";
    private static final String MESSAGE_VIRTUAL_MISSING = "Ready to add inside AimAi Engine";
    private static final String MESSAGE_READY = "Ready inside AimAi Engine";
    private static final String MESSAGE_NOT_VIRTUAL = "Carrom Pool is not inside AimAi Engine";
    private static final String MESSAGE_INSTALL_FAILED = "Unable to add Carrom Pool";
    private static final String MESSAGE_PREPARE_INCOMPLETE = "Carrom Pool was not added inside AimAi Engine";
    private static final String MESSAGE_CLEAR_FAILED = "Unable to clear Carrom Pool data";
    private static final String MESSAGE_UNINSTALL_FAILED = "Unable to remove Carrom Pool";
    private static final String MESSAGE_LOADING = "Checking runtime";
    private static final String MESSAGE_BUSY = "Working";
    private static final String MESSAGE_LAUNCH_FAILED = "Unable to launch Carrom Pool";
    private static final String MESSAGE_PREWARM_FAILED = "Unable to prepare Carrom Pool runtime";
    private static final String MESSAGE_RUNTIME_FAILED = "AimAi Engine runtime failed";

    /**
     * Host PackageManager taken from the application context, used for the device-side install
     * check and for icons.
     */
    private final PackageManager packageManager;
    private final BlackBoxCore blackBoxCore;
    private final AccessStore accessStore;

    /**
     * States a Snapshot can carry; inspect only produces LOCKED, DEVICE_MISSING, VIRTUAL_MISSING,
     * READY or ERROR, while LOADING and BUSY come from the public factories.
     */
    public enum State {
        LOADING,
        LOCKED,
        DEVICE_MISSING,
        VIRTUAL_MISSING,
        READY,
        BUSY,
        ERROR
    }

    /**
     * Uses the application context so that holding this object does not keep a caller's Activity
     * alive.
     */
    public CarromRuntime(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is required");
        }
        Context appContext = context.getApplicationContext();
        packageManager = appContext.getPackageManager();
        blackBoxCore = BlackBoxCore.get();
        accessStore = new AccessStore(appContext);
    }

    /**
     * Reads the stored access profile and inspects with it; snapshot(boolean) skips the profile
     * and takes the access decision directly.
     */
    public Snapshot snapshot() {
        return inspect(accessStore.profile());
    }

    public Snapshot snapshot(boolean hasPremiumAccess) {
        return inspectAccess(hasPremiumAccess);
    }

    /**
     * A null or inactive profile counts as no premium access and yields LOCKED.
     */
    public Snapshot inspect(AccessStore.Profile profile) {
        return inspectAccess(profile != null && profile.isActive());
    }

    /**
     * Case table: no access gives LOCKED; neither install gives DEVICE_MISSING, or ERROR if the
     * device lookup threw; device only gives VIRTUAL_MISSING; virtual installed gives READY,
     * whether or not the device copy exists.
     */
    private Snapshot inspectAccess(boolean hasPremiumAccess) {
        if (!hasPremiumAccess) {
            return Snapshot.locked();
        }
        boolean virtualInstalled;
        try {
            // A failure here gives an ERROR built on a LOADING snapshot, so every install flag in
            // the result is false.
            virtualInstalled = blackBoxCore.isInstalled(PACKAGE_NAME, AppConfig.VIRTUAL_USER_ID);
        } catch (RuntimeException e) {
            return Snapshot.error(Snapshot.loading(), readableError("Unable to inspect AimAi Engine runtime", e));
        }
        DeviceApp deviceApp = null;
        RuntimeException deviceAppError = null;
        // NameNotFoundException just means the device copy is absent. Other runtime errors are
        // kept and reported only when the virtual copy is also absent.
        try {
            deviceApp = loadDeviceApp();
        } catch (PackageManager.NameNotFoundException ignored) {
        } catch (RuntimeException e) {
            deviceAppError = e;
        }
        boolean deviceInstalled = deviceApp != null;
        if (!virtualInstalled && !deviceInstalled) {
            if (deviceAppError != null) {
                return Snapshot.error(Snapshot.loading(), readableError("Unable to inspect Carrom Pool", deviceAppError));
            }
            return Snapshot.deviceMissing();
        }
        // Virtual-only install, so label and version come from the virtual package manager, with
        // the configured label as the name.
        if (!deviceInstalled) {
            deviceApp = loadVirtualApp();
        }
        // Reaching here means deviceInstalled is true, because the both-missing case already
        // returned, which matches virtualMissing setting the device flag to true.
        if (!virtualInstalled) {
            return Snapshot.virtualMissing(deviceApp.label, deviceApp.versionName);
        }
        // A failed microG readiness query counts as not ready and does not keep the snapshot from
        // being READY.
        boolean microgReady = false;
        try {
            microgReady = blackBoxCore.isMicrogRuntimeReady(AppConfig.VIRTUAL_USER_ID);
        } catch (RuntimeException ignored) {
        }
        return Snapshot.ready(deviceApp.label, deviceApp.versionName, deviceInstalled, microgReady);
    }

    /**
     * Installs only from VIRTUAL_MISSING. Any other state, READY included, returns a failure that
     * carries that state's own message and snapshot unchanged.
     */
    public ActionResult prepare(AccessStore.Profile profile) {
        Snapshot current = inspect(profile);
        if (current.getState() != State.VIRTUAL_MISSING) {
            return ActionResult.failure(current.getMessage(), current);
        }
        try {
            // The install reuses the package already on the device, which is why the device copy
            // must be present first.
            InstallResult result = blackBoxCore.installPackageAsUser(PACKAGE_NAME, AppConfig.VIRTUAL_USER_ID);
            if (result == null) {
                return ActionResult.failure("AimAi Engine returned no install result",
                        Snapshot.error(current, MESSAGE_INSTALL_FAILED));
            }
            if (!result.success) {
                String message = readableInstallError(result);
                return ActionResult.failure(message, Snapshot.error(current, message));
            }
            // A success flag alone is not trusted; the package is inspected again and only a READY
            // result counts as success.
            Snapshot updated = inspect(profile);
            if (updated.getState() == State.READY) {
                return ActionResult.success("Carrom Pool is ready", updated);
            }
            // An ERROR after install keeps its own message; any other non-READY state is reported
            // as the incomplete-prepare message.
            String message = updated.getState() == State.ERROR
                    ? updated.getMessage()
                    : MESSAGE_PREPARE_INCOMPLETE;
            return ActionResult.failure(message, Snapshot.error(updated, message));
        } catch (RuntimeException e) {
            String message = readableError(MESSAGE_INSTALL_FAILED, e);
            return ActionResult.failure(message, Snapshot.error(current, message));
        }
    }

    /**
     * Runs prepare with the stored profile. Unlike prewarm and launch(), it does not call
     * ensureLaunchAccess.
     */
    public ActionResult install() {
        return prepare(accessStore.profile());
    }

    /**
     * Starts the launch activity's process inside the virtual user without starting the app. It
     * needs launch access and a READY snapshot, and every failure comes back with that unchanged
     * READY snapshot.
     */
    public ActionResult prewarm() {
        AccessStore.AccessResult access = accessStore.ensureLaunchAccess();
        if (!access.isSuccess()) {
            return accessFailure(access);
        }
        Snapshot current = inspect(access.getProfile());
        if (current.getState() != State.READY) {
            return ActionResult.failure(current.getMessage(), current);
        }
        try {
            // The launch intent gives the component, and its ActivityInfo gives the process name
            // to start.
            Intent intent = BlackBoxCore.getBPackageManager()
                    .getLaunchIntentForPackage(PACKAGE_NAME, AppConfig.VIRTUAL_USER_ID);
            if (intent == null || intent.getComponent() == null) {
                return ActionResult.failure(MESSAGE_PREWARM_FAILED, current);
            }
            ActivityInfo activityInfo = BlackBoxCore.getBPackageManager()
                    .getActivityInfo(intent.getComponent(), 0, AppConfig.VIRTUAL_USER_ID);
            // Null ActivityInfo, a null process name and a blank process name all become "", and
            // each ends in the same failure.
            String process = activityInfo == null ? "" : normalizeMessage(activityInfo.processName);
            if (process.isEmpty()) {
                return ActionResult.failure(MESSAGE_PREWARM_FAILED, current);
            }
            // A null return from initProcess is treated as the process not having started.
            if (BlackBoxCore.getBActivityManager().initProcess(
                    PACKAGE_NAME, activityInfo.processName, AppConfig.VIRTUAL_USER_ID) == null) {
                return ActionResult.failure(MESSAGE_PREWARM_FAILED, current);
            }
            return ActionResult.success("Carrom Pool runtime prepared", current);
        } catch (RuntimeException e) {
            return ActionResult.failure(readableError(MESSAGE_PREWARM_FAILED, e), current);
        }
    }

    /**
     * Launches only from READY. A false return or a runtime error turns the current snapshot into
     * ERROR, keeping its app fields.
     */
    public ActionResult launch(AccessStore.Profile profile) {
        Snapshot current = inspect(profile);
        if (current.getState() != State.READY) {
            return ActionResult.failure(current.getMessage(), current);
        }
        try {
            boolean launched = blackBoxCore.launchApk(PACKAGE_NAME, AppConfig.VIRTUAL_USER_ID);
            if (launched) {
                return ActionResult.success("Carrom Pool launched", current);
            }
            return ActionResult.failure(MESSAGE_LAUNCH_FAILED, Snapshot.error(current, MESSAGE_LAUNCH_FAILED));
        } catch (RuntimeException e) {
            String message = readableError(MESSAGE_LAUNCH_FAILED, e);
            return ActionResult.failure(message, Snapshot.error(current, message));
        }
    }

    /**
     * Runs the access check before inspecting, so a refused check fails through accessFailure
     * without trying to launch.
     */
    public ActionResult launch() {
        AccessStore.AccessResult access = accessStore.ensureLaunchAccess();
        if (!access.isSuccess()) {
            return accessFailure(access);
        }
        return launch(access.getProfile());
    }

    /**
     * Builds the failure for a refused access check, inspecting with whatever profile the access
     * result carries.
     */
    private ActionResult accessFailure(AccessStore.AccessResult access) {
        Snapshot snapshot = inspect(access.getProfile());
        // LOCKED already states the access problem. Any other state is turned into ERROR with the
        // access message, so a READY snapshot is never shown beside an access failure.
        if (snapshot.getState() != State.LOCKED) {
            snapshot = Snapshot.error(snapshot, access.getMessage());
        }
        return ActionResult.failure(access.getMessage(), snapshot);
    }

    /**
     * Only a READY inspect result has virtualInstalled true, so locked or missing states fail with
     * MESSAGE_NOT_VIRTUAL before anything is cleared.
     */
    public ActionResult clearData(AccessStore.Profile profile) {
        Snapshot current = inspect(profile);
        if (!current.isVirtualInstalled()) {
            return ActionResult.failure(MESSAGE_NOT_VIRTUAL, current);
        }
        try {
            boolean success = blackBoxCore.clearPackage(PACKAGE_NAME, AppConfig.VIRTUAL_USER_ID);
            if (!success) {
                return ActionResult.failure(MESSAGE_CLEAR_FAILED, Snapshot.error(current, MESSAGE_CLEAR_FAILED));
            }
            // Success reports a fresh inspection instead of the snapshot taken before clearing.
            return ActionResult.success("Carrom Pool data cleared", inspect(profile));
        } catch (RuntimeException e) {
            String message = readableError(MESSAGE_CLEAR_FAILED, e);
            return ActionResult.failure(message, Snapshot.error(current, message));
        }
    }

    public ActionResult clearData() {
        return clearData(accessStore.profile());
    }

    /**
     * Removes the virtual copy only, and success is judged by inspecting again after the call.
     */
    public ActionResult uninstall(AccessStore.Profile profile) {
        Snapshot current = inspect(profile);
        if (!current.isVirtualInstalled()) {
            return ActionResult.failure(MESSAGE_NOT_VIRTUAL, current);
        }
        try {
            boolean success = blackBoxCore.uninstallPackageAsUser(PACKAGE_NAME, AppConfig.VIRTUAL_USER_ID);
            // Inspects before checking the returned flag, so the failure snapshots show the state
            // after the attempt.
            Snapshot updated = inspect(profile);
            if (!success) {
                return ActionResult.failure(MESSAGE_UNINSTALL_FAILED, Snapshot.error(updated, MESSAGE_UNINSTALL_FAILED));
            }
            // Even a successful return fails if the package still shows as virtually installed.
            if (updated.isVirtualInstalled()) {
                return ActionResult.failure(MESSAGE_UNINSTALL_FAILED, Snapshot.error(updated, MESSAGE_UNINSTALL_FAILED));
            }
            // After removal an inspection error leaves virtualInstalled false, so it is caught
            // here instead of being reported as success.
            if (updated.getState() == State.ERROR) {
                return ActionResult.failure(updated.getMessage(), updated);
            }
            return ActionResult.success("Carrom Pool removed from AimAi Engine", updated);
        } catch (RuntimeException e) {
            String message = readableError(MESSAGE_UNINSTALL_FAILED, e);
            return ActionResult.failure(message, Snapshot.error(current, message));
        }
    }

    public ActionResult uninstall() {
        return uninstall(accessStore.profile());
    }

    /**
     * Opens the system app-details screen for the device copy, for example so the user can install
     * or manage it.
     */
    public Intent createDeviceAppInfoIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", PACKAGE_NAME, null));
        return intent;
    }

    public Intent appInfoIntent() {
        return createDeviceAppInfoIntent();
    }

    /**
     * Tries the device icon first. If that lookup fails, it loads the icon from the virtual
     * package's ApplicationInfo through the host PackageManager, and returns null when both fail.
     */
    public Drawable loadDeviceIcon() {
        try {
            return packageManager.getApplicationIcon(PACKAGE_NAME);
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            try {
                PackageInfo packageInfo = BlackBoxCore.getBPackageManager()
                        .getPackageInfo(PACKAGE_NAME, 0, AppConfig.VIRTUAL_USER_ID);
                if (packageInfo != null && packageInfo.applicationInfo != null) {
                    return packageInfo.applicationInfo.loadIcon(packageManager);
                }
            } catch (RuntimeException ignoredVirtual) {
            }
            return null;
        }
    }

    /**
     * Throws NameNotFoundException when the package is not on the device, which inspectAccess
     * reads as device-missing.
     */
    private DeviceApp loadDeviceApp() throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(PACKAGE_NAME, 0);
        PackageInfo packageInfo = packageManager.getPackageInfo(PACKAGE_NAME, 0);
        CharSequence label = packageManager.getApplicationLabel(applicationInfo);
        // A null label falls back to the configured name, and a null version name becomes "".
        String appLabel = label != null ? label.toString() : APP_LABEL;
        String versionName = packageInfo.versionName != null ? packageInfo.versionName : "";
        return new DeviceApp(appLabel, versionName);
    }

    /**
     * Never throws. A missing package or a lookup error gives the configured label and an empty
     * version.
     */
    private DeviceApp loadVirtualApp() {
        try {
            PackageInfo packageInfo = BlackBoxCore.getBPackageManager()
                    .getPackageInfo(PACKAGE_NAME, 0, AppConfig.VIRTUAL_USER_ID);
            if (packageInfo == null) {
                return new DeviceApp(APP_LABEL, "");
            }
            String versionName = packageInfo.versionName != null ? packageInfo.versionName : "";
            return new DeviceApp(APP_LABEL, versionName);
        } catch (RuntimeException e) {
            return new DeviceApp(APP_LABEL, "");
        }
    }

    /**
     * Example: result.msg " bad apk " gives "Unable to add Carrom Pool: bad apk"; a null or blank
     * msg gives only the prefix.
     */
    private String readableInstallError(InstallResult result) {
        String message = normalizeMessage(result.msg);
        if (message.isEmpty()) {
            return MESSAGE_INSTALL_FAILED;
        }
        return MESSAGE_INSTALL_FAILED + ": " + message;
    }

    /**
     * Example: prefix "Unable to launch Carrom Pool" with exception message " timeout " gives
     * "Unable to launch Carrom Pool: timeout"; a null or blank message leaves the prefix alone.
     */
    private String readableError(String prefix, RuntimeException error) {
        String message = normalizeMessage(error.getMessage());
        if (message.isEmpty()) {
            return prefix;
        }
        return prefix + ": " + message;
    }

    /**
     * Maps null to "" and trims, so callers can test isEmpty without a null check.
     */
    private String normalizeMessage(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /**
     * Label and version pair taken from either the device or the virtual package manager.
     */
    private static final class DeviceApp {
        private final String label;
        private final String versionName;

        private DeviceApp(String label, String versionName) {
            this.label = label;
            this.versionName = versionName;
        }
    }

    /**
     * Unchangeable view of the runtime state for display. Every field is set once in the
     * constructor, and the message is never null when it comes from the factories.
     */
    public static final class Snapshot {
        private final State state;
        private final String message;
        private final String appLabel;
        private final String versionName;
        private final boolean deviceInstalled;
        private final boolean virtualInstalled;
        private final boolean microgReady;

        private Snapshot(
                State state,
                String message,
                String appLabel,
                String versionName,
                boolean deviceInstalled,
                boolean virtualInstalled,
                boolean microgReady
        ) {
            this.state = state;
            this.message = message;
            this.appLabel = appLabel;
            this.versionName = versionName;
            this.deviceInstalled = deviceInstalled;
            this.virtualInstalled = virtualInstalled;
            this.microgReady = microgReady;
        }

        /**
         * Placeholder with all install flags false. inspect also uses it as the base for errors
         * raised before anything is known.
         */
        public static Snapshot loading() {
            return new Snapshot(State.LOADING, MESSAGE_LOADING, APP_LABEL, "", false, false, false);
        }

        /**
         * Marks work in progress while keeping the current app fields; a null current gives a BUSY
         * state with default fields.
         */
        public static Snapshot busy(Snapshot current, String message) {
            if (current == null) {
                return new Snapshot(State.BUSY, normalizeBusyMessage(message), APP_LABEL, "", false, false, false);
            }
            return new Snapshot(
                    State.BUSY,
                    normalizeBusyMessage(message),
                    current.appLabel,
                    current.versionName,
                    current.deviceInstalled,
                    current.virtualInstalled,
                    current.microgReady
            );
        }

        /**
         * Null or blank becomes "Working"; anything else is trimmed.
         */
        private static String normalizeBusyMessage(String value) {
            if (value == null || value.trim().isEmpty()) {
                return MESSAGE_BUSY;
            }
            return value.trim();
        }

        private static Snapshot locked() {
            return new Snapshot(State.LOCKED, MESSAGE_LOCKED, APP_LABEL, "", false, false, false);
        }

        private static Snapshot deviceMissing() {
            return new Snapshot(State.DEVICE_MISSING, MESSAGE_DEVICE_MISSING, APP_LABEL, "", false, false, false);
        }

        /**
         * Both factories set the device flag to true, and READY sets the virtual flag to true,
         * which matches how inspectAccess reaches them.
         */
        private static Snapshot virtualMissing(String appLabel, String versionName) {
            return new Snapshot(State.VIRTUAL_MISSING, MESSAGE_VIRTUAL_MISSING, appLabel, versionName, true, false, false);
        }

        private static Snapshot ready(String appLabel, String versionName, boolean deviceInstalled, boolean microgReady) {
            return new Snapshot(State.READY, MESSAGE_READY, appLabel, versionName, deviceInstalled, true, microgReady);
        }

        /**
         * Shared builder for ERROR snapshots; the message goes through normalizeErrorMessage, so
         * it is never blank.
         */
        private static Snapshot error(
                String appLabel,
                String versionName,
                boolean deviceInstalled,
                boolean virtualInstalled,
                boolean microgReady,
                String message
        ) {
            return new Snapshot(
                    State.ERROR,
                    normalizeErrorMessage(message),
                    appLabel,
                    versionName,
                    deviceInstalled,
                    virtualInstalled,
                    microgReady
            );
        }

        /**
         * Keeps label, version and flags from current, so an action failure still shows what was
         * installed. A null current gives defaults with every flag false.
         */
        public static Snapshot error(Snapshot current, String message) {
            if (current == null) {
                return error(APP_LABEL, "", false, false, false, message);
            }
            return error(
                    current.appLabel,
                    current.versionName,
                    current.deviceInstalled,
                    current.virtualInstalled,
                    current.microgReady,
                    message
            );
        }

        /**
         * Example: "  " or null gives "AimAi Engine runtime failed"; " disk full " gives "disk
         * full".
         */
        private static String normalizeErrorMessage(String message) {
            if (message == null || message.trim().isEmpty()) {
                return MESSAGE_RUNTIME_FAILED;
            }
            return message.trim();
        }

        public State getState() {
            return state;
        }

        public String getMessage() {
            return message;
        }

        public String getAppLabel() {
            return appLabel;
        }

        public String getVersionName() {
            return versionName;
        }

        public boolean isDeviceInstalled() {
            return deviceInstalled;
        }

        public boolean isVirtualInstalled() {
            return virtualInstalled;
        }

        public boolean isMicrogReady() {
            return microgReady;
        }
    }

    /**
     * The outcome of one action. The snapshot shows the state to display afterwards, which may be
     * an ERROR snapshot even when the message is the plain action message.
     */
    public static final class ActionResult {
        private final boolean success;
        private final String message;
        private final Snapshot snapshot;

        private ActionResult(boolean success, String message, Snapshot snapshot) {
            this.success = success;
            this.message = message;
            this.snapshot = snapshot;
        }

        /**
         * Private, so only CarromRuntime can create results.
         */
        private static ActionResult success(String message, Snapshot snapshot) {
            return new ActionResult(true, message, snapshot);
        }

        private static ActionResult failure(String message, Snapshot snapshot) {
            return new ActionResult(false, message, snapshot);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }
}
