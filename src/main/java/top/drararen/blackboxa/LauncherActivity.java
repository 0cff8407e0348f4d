/*
 * Joins the launcher's views to its controllers. Views report taps through their Listener
 * interfaces, and the activity calls the matching controller. Controllers report back through
 * their own listeners, and the views are rendered again. The last docked tab is kept in tab, which
 * Back and activation use to return to it. Account and log work runs in order on one worker
 * thread, and each result is posted to the main thread before any view is touched.
 */
package top.drararen.blackboxa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.drararen.blackboxa.access.AccessStore;
import top.drararen.blackboxa.config.AppConfig;
import top.drararen.blackboxa.controller.LauncherController;
import top.drararen.blackboxa.game.CarromRuntime;
import top.drararen.blackboxa.gms.GmsSetupController;
import top.drararen.blackboxa.leaderboard.LeaderboardController;
import top.drararen.blackboxa.leaderboard.LeaderboardSnapshot;
import top.drararen.blackboxa.legal.LegalNoticeStore;
import top.drararen.blackboxa.logs.LogDumpManager;
import top.drararen.blackboxa.logs.LogShareProvider;
import top.drararen.blackboxa.sellers.SellerCatalog;
import top.drararen.blackboxa.telemetry.TelemetryManager;
import top.drararen.blackboxa.ui.ActivationView;
import top.drararen.blackboxa.ui.AppShellView;
import top.drararen.blackboxa.ui.BottomDockView;
import top.drararen.blackboxa.ui.HomeView;
import top.drararen.blackboxa.ui.LeaderboardView;
import top.drararen.blackboxa.ui.SellerDirectoryView;
import top.drararen.blackboxa.ui.SellerProfileView;
import top.drararen.blackboxa.ui.SettingsView;
import top.drararen.blackboxa.ui.SubscriptionView;
import top.drararen.blackboxa.update.UpdateController;

/**
 * The launcher: the shell with its four docked screens and the pages they open, joined to the
 * controllers. Blocking access and log work runs on one worker thread and comes back to the main
 * thread to render.
 */
public final class LauncherActivity extends Activity implements HomeView.Listener,
        SubscriptionView.Listener, LeaderboardView.Listener, SettingsView.Listener,
        ActivationView.Listener, SellerProfileView.Listener, SellerDirectoryView.Listener,
        LauncherController.Listener, LeaderboardController.Listener, GmsSetupController.Listener {
    /**
     * One thread runs background tasks one at a time in submission order. A log toggle followed by
     * a clear, for example, finishes before the clear starts.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Carries worker results back to the main thread, the only thread that may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AccessStore accessStore;
    private TelemetryManager telemetry;
    private CarromRuntime runtime;
    private LauncherController launcher;
    private LeaderboardController leaderboard;
    private GmsSetupController gms;
    private UpdateController updates;
    private LogDumpManager logs;
    private LegalNoticeStore legalNotice;
    private AppShellView shell;
    private HomeView home;
    private SubscriptionView subscription;
    private LeaderboardView leaderboardView;
    private SellerDirectoryView sellerDirectory;
    private SettingsView settings;
    private ActivationView activation;
    /**
     * The docked destination the pages without the dock go back to.
     */
    private BottomDockView.Destination tab = BottomDockView.Destination.HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherApplication application = (LauncherApplication) getApplication();
        accessStore = application.getAccessStore();
        telemetry = application.getTelemetry();
        logs = LogDumpManager.get(this);
        legalNotice = new LegalNoticeStore(this);

        shell = new AppShellView(this);
        home = new HomeView(this);
        home.setListener(this);
        subscription = new SubscriptionView(this);
        subscription.setListener(this);
        leaderboardView = new LeaderboardView(this);
        leaderboardView.setListener(this);
        sellerDirectory = new SellerDirectoryView(this);
        sellerDirectory.setListener(this);
        settings = new SettingsView(this);
        settings.setListener(this);
        activation = new ActivationView(this);
        activation.setListener(this);
        // Dock taps go through showTab, which also records the tab.
        shell.setOnDestinationChangedListener(this::showTab);
        setContentView(shell);

        runtime = new CarromRuntime(this);
        launcher = new LauncherController(runtime, this);
        leaderboard = new LeaderboardController(this);
        leaderboard.setListener(this);
        gms = new GmsSetupController(this, this);
        // settings::renderUpdate binds the settings view when this line runs, so the views must be
        // built first. A null settings here would throw.
        updates = new UpdateController(this, settings::renderUpdate);

        showTab(BottomDockView.Destination.HOME);
        renderAccess();
        gms.refresh();
        if (legalNotice.shouldShow()) {
            onInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the game ends its launch; coming back from the store or app info may
        // have changed the device copy, so the card is checked again.
        shell.restoreCoveredLaunch();
        if (!shell.isLaunchActive()) {
            launcher.refresh();
        }
    }

    @Override
    protected void onPause() {
        shell.freezeLaunch();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Controllers are closed first, then the worker is stopped. Renders already queued on the
        // main thread are dropped.
        launcher.close();
        leaderboard.close();
        gms.close();
        updates.close();
        worker.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showTab(BottomDockView.Destination destination) {
        // The tab is recorded for every destination, so pages opened afterwards return to the tab
        // they came from.
        tab = destination;
        View screen = home;
        if (destination == BottomDockView.Destination.SUBSCRIPTION) {
            screen = subscription;
        } else if (destination == BottomDockView.Destination.LEADERBOARD) {
            // An IDLE leaderboard starts a load on the first visit. The snapshot is read again
            // afterwards, so the screen follows whatever state the refresh left.
            if (leaderboard.getSnapshot().getState() == LeaderboardSnapshot.State.IDLE) {
                leaderboard.refresh();
            }
            // With no sellers on the server, the tab lists the official catalog instead.
            screen = leaderboard.getSnapshot().getState() == LeaderboardSnapshot.State.EMPTY
                    ? sellerDirectory : leaderboardView;
        } else if (destination == BottomDockView.Destination.SETTINGS) {
            // Log rows are rendered from a fresh snapshot on every visit to the settings tab.
            settings.renderLogs(logs.snapshot());
            screen = settings;
        }
        // Docked screens pass true. Pages opened from them, such as activation and seller
        // profiles, pass false.
        shell.showScreen(screen, true, destination);
    }

    private void renderAccess() {
        AccessStore.Profile profile = accessStore.profile();
        // Home and subscription render the same profile read, so they show the same access.
        home.render(profile, launcher.getSnapshot());
        subscription.render(profile);
    }

    private void openActivation() {
        // An error left from an earlier attempt is cleared each time the page opens.
        activation.clearError();
        // Activation opens as an undocked page that keeps the current tab, so Back and a
        // successful activation both return to that tab.
        shell.showScreen(activation, false, tab);
    }

    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Home

    @Override
    public void onGameAction() {
        // Each runtime state picks one action. LOCKED asks for a key, DEVICE_MISSING opens the
        // store listing, VIRTUAL_MISSING installs into the runtime, READY starts the launch, and
        // any other state refreshes.
        CarromRuntime.State state = launcher.getSnapshot().getState();
        if (state == CarromRuntime.State.LOCKED) {
            openActivation();
        } else if (state == CarromRuntime.State.DEVICE_MISSING) {
            Intent store = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + AppConfig.CARROM_PACKAGE_NAME));
            // Without an app that handles market links, the same listing opens as a web page.
            if (store.resolveActivity(getPackageManager()) == null) {
                store.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                        + AppConfig.CARROM_PACKAGE_NAME));
            }
            startActivity(store);
        } else if (state == CarromRuntime.State.VIRTUAL_MISSING) {
            launcher.install();
        } else if (state == CarromRuntime.State.READY) {
            // The runtime is warmed while the animation plays; the launch follows once
            // finishLaunchPreparation reports the warm-up done.
            shell.startLaunch(home.getLaunchSourceView(), launcher::prewarm, launcher::launch);
        } else {
            launcher.refresh();
        }
    }

    @Override
    public void onClearData() {
        launcher.clearData();
    }

    @Override
    public void onAppInfo() {
        startActivity(runtime.appInfoIntent());
    }

    @Override
    public void onUninstall() {
        launcher.uninstall();
    }

    @Override
    public void onSupport() {
        openUrl(AppConfig.SUPPORT_TELEGRAM_URL);
    }

    @Override
    public void onInfo() {
        // The dialog can't be dismissed by Back or an outside tap. Only its button closes it, and
        // that button records the acknowledgement.
        new AlertDialog.Builder(this)
                .setTitle(R.string.legal)
                .setMessage(R.string.legal_notice)
                .setCancelable(false)
                .setPositiveButton(R.string.legal_notice_acknowledge,
                        (dialog, which) -> legalNotice.acknowledge())
                .show();
    }

    @Override
    public void onAccess() {
        AccessStore.Profile profile = accessStore.profile();
        // Only an active profile opens the subscription tab; a null or inactive one goes to
        // activation.
        if (profile != null && profile.isActive()) {
            showTab(BottomDockView.Destination.SUBSCRIPTION);
        } else {
            openActivation();
        }
    }

    @Override
    public void onRuntimeChanged(CarromRuntime.Snapshot snapshot, Drawable gameIcon) {
        // The access profile is read again, so home pairs the new runtime state with the current
        // access.
        home.render(accessStore.profile(), snapshot);
        home.setAppIcon(gameIcon);
    }

    @Override
    public void onActionFinished(LauncherController.Action action, CarromRuntime.ActionResult result) {
        // A successful warm-up continues the launch instead of being reported. A failed one falls
        // through to the error path below.
        if (action == LauncherController.Action.PREWARM && result.isSuccess()) {
            shell.finishLaunchPreparation();
            return;
        }
        if (!result.isSuccess()) {
            onControllerError(action, result.getMessage());
        } else if (action == LauncherController.Action.LAUNCH) {
            telemetry.recordGameLaunch(true, TelemetryManager.carromGameSlug());
        }
    }

    @Override
    public void onControllerError(LauncherController.Action action, String message) {
        // A failed warm-up or launch restores the launch view and records a failed launch. Every
        // error ends in a toast.
        if (action == LauncherController.Action.PREWARM || action == LauncherController.Action.LAUNCH) {
            shell.restoreLaunch();
            telemetry.recordGameLaunch(false, TelemetryManager.carromGameSlug());
        }
        toast(message);
    }

    // Subscription and activation

    @Override
    public void onLogin() {
        openActivation();
    }

    @Override
    public void onSignOut() {
        // The busy state is set before the worker starts and cleared on the main thread whatever
        // the result, so a failed logout still re-enables the page.
        subscription.setBusy(true);
        worker.execute(() -> {
            AccessStore.AccessResult result = accessStore.logout();
            mainHandler.post(() -> {
                subscription.setBusy(false);
                if (!result.isSuccess()) toast(result.getMessage());
                // Access and the runtime card are rendered again after a failed logout too,
                // following its toast.
                renderAccess();
                launcher.refresh();
            });
        });
    }

    @Override
    public void onActivate(String key) {
        activation.setBusy(true);
        worker.execute(() -> {
            AccessStore.AccessResult result = accessStore.activate(key);
            mainHandler.post(() -> {
                activation.setBusy(false);
                // On failure the page stays open with the error, and nothing else is re-rendered.
                if (!result.isSuccess()) {
                    activation.showError(result.getMessage());
                    return;
                }
                renderAccess();
                launcher.refresh();
                // Leaves the activation page for the tab it was opened from.
                showTab(tab);
            });
        });
    }

    /**
     * Back from the activation screen or a seller profile returns to the tab they were opened
     * from; the seller catalog, itself a tab, goes back home.
     */
    @Override
    public void onBack() {
        showTab(shell.getCurrentScreen() == sellerDirectory ? BottomDockView.Destination.HOME : tab);
    }

    // Leaderboard and sellers

    @Override
    public void onRetry() {
        leaderboard.refresh();
    }

    @Override
    public void onSellerProfile(LeaderboardSnapshot.Row row) {
        // A new profile view is built on each open and shown as a page under the leaderboard tab.
        SellerProfileView profile = new SellerProfileView(this, row);
        profile.setListener(this);
        shell.showScreen(profile, false, BottomDockView.Destination.LEADERBOARD);
    }

    @Override
    public void onContact(@NonNull String url) {
        openUrl(url);
    }

    @Override
    public void onContact(@NonNull SellerCatalog.Seller seller) {
        openUrl(seller.getContact());
    }

    @Override
    public void onLeaderboardChanged(LeaderboardSnapshot snapshot) {
        leaderboardView.render(snapshot);
        View current = shell.getCurrentScreen();
        // The screen is switched only while the leaderboard tab is showing. A leaderboard that
        // becomes empty swaps in the seller catalog, and one that gains sellers swaps it back.
        if (current == leaderboardView || current == sellerDirectory) {
            showTab(BottomDockView.Destination.LEADERBOARD);
        }
    }

    // Settings

    @Override
    public void onSetupGms() {
        gms.setup();
    }

    @Override
    public void onRemoveGms() {
        gms.remove();
    }

    @Override
    public void onGmsSetupChanged(@NonNull GmsSetupController.Snapshot snapshot) {
        settings.render(snapshot);
    }

    @Override
    public void onToggleLogs() {
        // The current state is read on the worker, so the toggle uses the state left by any
        // earlier queued log task.
        runLogTask(() -> logs.setEnabled(!logs.snapshot().isEnabled()));
    }

    @Override
    public void onShareLogs() {
        runLogTask(() -> {
            try {
                File archive = logs.createShareFile();
                // The archive is made on the worker, and only the share intent is built on the
                // main thread. This post is queued before the log render that runLogTask posts
                // afterwards.
                mainHandler.post(() -> {
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType(LogShareProvider.MIME_TYPE)
                            .putExtra(Intent.EXTRA_STREAM, LogShareProvider.uriForFile(this, archive))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, getString(R.string.share_logs)));
                });
            } catch (IOException exception) {
                // A failed archive shows its message as a toast, and the log rows are still
                // rendered afterwards.
                mainHandler.post(() -> toast(exception.getMessage()));
            }
        });
    }

    @Override
    public void onClearLogs() {
        runLogTask(logs::clear);
    }

    /**
     * Runs log work on the worker and renders the logs rows afterwards.
     */
    private void runLogTask(Runnable task) {
        worker.execute(() -> {
            task.run();
            // The snapshot is taken on the worker after the task, so the posted render shows what
            // the task did.
            LogDumpManager.Snapshot snapshot = logs.snapshot();
            mainHandler.post(() -> settings.renderLogs(snapshot));
        });
    }

    @Override
    public void onCheckUpdate() {
        updates.onAction();
    }

    @Override
    public void onWebsite() {
        openUrl(AppConfig.WEBSITE_URL);
    }

    @Override
    public void onTelegram() {
        openUrl(AppConfig.SUPPORT_TELEGRAM_URL);
    }
}
