/*
 * Records app-lifecycle, game and crash events into a persistent `TelemetryQueue` and uploads them
 * in batches through an `AimEngineClient`. `start` and `stop` bracket a session with `app_open`
 * and `app_close` events and a randomly delayed heartbeat on a single daemon thread. Each flush
 * pulls imported native events into the queue, then posts up to four batches of 50. It uses the
 * authorized endpoint when the access store is active and launch access succeeds, otherwise the
 * anonymous one with a smaller set of types. Events leave the queue only after their post returns
 * without throwing. A failed flush sets a backoff deadline that blocks both `flushAsync` and
 * `flushNow` until it passes.
 */
package top.drararen.blackboxa.telemetry;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.drararen.blackbox.diagnostics.CrashDiagnostics;
import top.drararen.blackboxa.access.AccessStore;
import top.drararen.blackboxa.network.AimEngineClient;

public final class TelemetryManager implements AutoCloseable {
    private static final String TAG = "AimEngineTelemetry";
    private static final String TELEMETRY_PREFERENCES = "aimengine_telemetry";
    private static final String INSTALL_ID_KEY = "install_id";
    private static final String GAME_SLUG_CARROM = "carrom-pool";
    private static final long HEARTBEAT_INTERVAL_MINUTES = 2L;
    private static final long HEARTBEAT_MIN_DELAY_SECONDS = 30L;
    private static final long HEARTBEAT_MAX_DELAY_SECONDS = 150L;
    private static final int MAX_BATCH_SIZE = 50;
    private static final int MAX_FLUSH_BATCHES = 4;
    private static final int MAX_QUEUE_SCAN = 500;
    private static final long FLUSH_BACKOFF_BASE_SECONDS = 30L;
    private static final long FLUSH_BACKOFF_MAX_SECONDS = 15L * 60L;
    /**
     * Whitelist checked by `record`; `recordCrash` and the crash handler call `createEvent`
     * directly and skip it.
     */
    private static final Set<String> EVENT_TYPES = supportedEventTypes();
    /**
     * Game and match events are never sent anonymously; they stay queued until an authorized flush
     * succeeds.
     */
    private static final Set<String> ANONYMOUS_EVENT_TYPES = anonymousEventTypes();
    /**
     * Process-wide flag, so the uncaught-exception handler is installed at most once however often
     * `installCrashCapture` runs.
     */
    private static final AtomicBoolean CRASH_CAPTURE_INSTALLED = new AtomicBoolean();

    private final Context context;
    private final AccessStore accessStore;
    /**
     * Persisted in shared preferences and reused across sessions, while `sessionId` is new for
     * every manager instance.
     */
    private final String installId;
    private final String sessionId;
    private final TelemetryQueue queue;
    private final AimEngineClient client;
    private final ScheduledExecutorService executor;
    /**
     * Set while a `flushAsync` task is queued or running, so at most one such task exists at a
     * time.
     */
    private final AtomicBoolean flushPending = new AtomicBoolean();
    private final AtomicBoolean sessionActive = new AtomicBoolean();
    /**
     * Null before `start` and after `stop`.
     */
    private ScheduledFuture<?> heartbeat;
    /**
     * Both backoff fields are read and written only in the synchronized `canFlush` and
     * `recordFlushResult`. `nextFlushAt` is epoch millis, and 0 means no backoff.
     */
    private int flushFailureCount;
    private long nextFlushAt;

    public TelemetryManager(@NonNull Context context, @NonNull AccessStore accessStore) {
        if (context == null || accessStore == null) {
            throw new IllegalArgumentException("Telemetry context and access store are required");
        }
        this.context = context.getApplicationContext();
        this.accessStore = accessStore;
        this.installId = installId(this.context);
        this.sessionId = UUID.randomUUID().toString();
        this.queue = new TelemetryQueue(this.context);
        this.client = new AimEngineClient();
        // Heartbeat runs and `flushAsync` tasks share this one thread and so run one at a time.
        // The daemon flag keeps the thread from holding the process open.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "aim-telemetry");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void start() {
        // Repeated `start` calls while a session is active do nothing.
        if (!sessionActive.compareAndSet(false, true)) {
            return;
        }
        record("app_open");
        flushAsync();
        // The first heartbeat fires after 30 to 150 s. Later ones fire 120 s after the previous
        // run ends, because the delay is fixed rather than the rate. Each run flushes on this
        // thread through `flushNow`, so it bypasses `flushPending`.
        heartbeat = executor.scheduleWithFixedDelay(() -> {
            if (sessionActive.get()) {
                record("heartbeat");
                flushNow();
            }
        }, heartbeatDelaySeconds(), HEARTBEAT_INTERVAL_MINUTES * 60L, TimeUnit.SECONDS);
    }

    public void stop() {
        if (!sessionActive.compareAndSet(true, false)) {
            return;
        }
        ScheduledFuture<?> activeHeartbeat = heartbeat;
        if (activeHeartbeat != null) {
            // `cancel(false)` lets a heartbeat that is already running finish.
            activeHeartbeat.cancel(false);
            heartbeat = null;
        }
        record("app_close");
        flushAsync();
    }

    public void record(@Nullable String eventType) {
        record(eventType, null, null);
    }

    public void record(@Nullable String eventType, @Nullable String gameSlug, @Nullable Integer coinDelta) {
        // Null becomes an empty string, which is not in the whitelist, so it is ignored.
        // Surrounding spaces are trimmed, so " heartbeat " is accepted.
        String type = eventType == null ? "" : eventType.trim();
        if (!EVENT_TYPES.contains(type)) {
            return;
        }
        JSONObject event = createEvent(type, gameSlug, coinDelta, null);
        if (event != null) {
            queue.enqueue(event);
        }
    }

    public void recordGameLaunch(boolean success, @Nullable String gameSlug) {
        record(success ? "game_launch" : "game_launch_failed", gameSlug, null);
    }

    public void recordMatch(boolean won, int coinDelta, @Nullable String gameSlug) {
        // `coinDelta` is boxed here, so it is always stored, even when it is 0.
        record(won ? "match_win" : "match_loss", gameSlug, coinDelta);
    }

    public void recordCrash(@Nullable String errorCode) {
        // A blank `errorCode` is left out of the event by `createEvent`.
        JSONObject event = createEvent("crash", null, null, errorCode);
        if (event != null) {
            queue.enqueue(event);
        }
    }

    public void flushAsync() {
        // The backoff check comes before claiming the pending flag. A call during backoff
        // therefore returns without side effects.
        if (!canFlush()) {
            return;
        }
        if (!flushPending.compareAndSet(false, true)) {
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    recordFlushResult(flushNowInternal());
                } finally {
                    // Cleared in `finally` so a flush that throws does not block every later
                    // `flushAsync`.
                    flushPending.set(false);
                }
            });
        } catch (RuntimeException exception) {
            // Execution is rejected after `close` shuts the executor down; clearing the flag keeps
            // the state consistent.
            flushPending.set(false);
            Log.w(TAG, "Telemetry flush could not be scheduled", exception);
        }
    }

    public void flushNow() {
        if (!canFlush()) {
            return;
        }
        // Runs on the caller's thread and may block on network I/O.
        recordFlushResult(flushNowInternal());
    }

    private boolean flushNowInternal() {
        // Importing first lets native events go out in this same flush.
        importNativeEvents();
        // Launch access is checked again on every flush; if it fails, the flush falls back to the
        // anonymous path rather than failing.
        if (accessStore.isActive() && accessStore.ensureLaunchAccess().isSuccess()) {
            return flushAuthorized();
        }
        return flushAnonymous();
    }

    private boolean flushAuthorized() {
        // At most 4 × 50 = 200 events per flush. Leftover events still return true and wait for
        // the next flush without backoff.
        for (int batchIndex = 0; batchIndex < MAX_FLUSH_BATCHES; batchIndex++) {
            JSONArray batch = queue.batch(MAX_BATCH_SIZE);
            if (batch.length() == 0) {
                return true;
            }
            try {
                client.post("/aimai/v2/api/apk/telemetry", createPayload(batch), accessStore);
                // Removal is by id, so events enqueued while the post was in flight stay queued.
                queue.remove(batch);
            } catch (Exception exception) {
                Log.w(TAG, "Telemetry flush failed", exception);
                // Batches already posted in this loop stay removed; only the failing batch and
                // those after it remain.
                return false;
            }
        }
        return true;
    }

    private boolean flushAnonymous() {
        for (int batchIndex = 0; batchIndex < MAX_FLUSH_BATCHES; batchIndex++) {
            JSONArray batch = anonymousBatch();
            if (batch.length() == 0) {
                return true;
            }
            try {
                // This overload receives no access store.
                client.post("/aimai/v2/api/apk/telemetry/anonymous", createPayload(batch));
                queue.remove(batch);
            } catch (Exception exception) {
                Log.w(TAG, "Anonymous telemetry flush failed", exception);
                return false;
            }
        }
        return true;
    }

    private long heartbeatDelaySeconds() {
        // The bound is exclusive, so 30 to 151 gives 30 to 150 seconds inclusive.
        return ThreadLocalRandom.current()
                .nextLong(HEARTBEAT_MIN_DELAY_SECONDS, HEARTBEAT_MAX_DELAY_SECONDS + 1L);
    }

    private synchronized boolean canFlush() {
        return System.currentTimeMillis() >= nextFlushAt;
    }

    // Exponential backoff with jitter, capped at FLUSH_BACKOFF_MAX_SECONDS.
    private synchronized void recordFlushResult(boolean success) {
        if (success) {
            flushFailureCount = 0;
            nextFlushAt = 0L;
            return;
        }
        // Capped at 10 failures. Traced: failure 1 gives a base of 30 s and a delay of 30–45 s,
        // failure 2 gives 60–90 s, and failure 5 gives 480–720 s. From failure 6 the base doubles
        // to 960, is capped to 900, and the delay is always 900 s.
        flushFailureCount = Math.min(flushFailureCount + 1, 10);
        long base = FLUSH_BACKOFF_BASE_SECONDS;
        for (int attempt = 1; attempt < flushFailureCount && base < FLUSH_BACKOFF_MAX_SECONDS; attempt++) {
            base = Math.min(FLUSH_BACKOFF_MAX_SECONDS, base * 2L);
        }
        // The `max` keeps the jitter bound at least 1 for a tiny base.
        long jitterLimit = Math.max(1L, base / 2L);
        long delaySeconds = Math.min(FLUSH_BACKOFF_MAX_SECONDS,
                base + ThreadLocalRandom.current().nextLong(0L, jitterLimit + 1L));
        nextFlushAt = System.currentTimeMillis() + delaySeconds * 1000L;
    }

    @NonNull
    private JSONArray anonymousBatch() {
        // 500 matches the queue's own event cap, so the scan covers the whole queue. The first 50
        // anonymous-type events are taken; skipped events stay queued.
        JSONArray scanned = queue.batch(MAX_QUEUE_SCAN);
        JSONArray accepted = new JSONArray();
        for (int index = 0; index < scanned.length() && accepted.length() < MAX_BATCH_SIZE; index++) {
            JSONObject event = scanned.optJSONObject(index);
            if (event != null && ANONYMOUS_EVENT_TYPES.contains(event.optString("type", ""))) {
                accepted.put(event);
            }
        }
        return accepted;
    }

    private void importNativeEvents() {
        // Each event is enqueued on its own and rewrites the queue file. The snapshot files are
        // already deleted by `take`, and events over the queue's 4 KiB limit are dropped by
        // `enqueue`.
        for (JSONObject event : NativeEventImporter.take(context)) {
            queue.enqueue(event);
        }
    }

    @NonNull
    private JSONObject createPayload(@NonNull JSONArray events) throws JSONException {
        // Looked up again for every payload, so each batch carries the current version.
        PackageInfo packageInfo = packageInfo();
        JSONObject app = new JSONObject();
        app.put("versionName", packageInfo.versionName == null ? "" : packageInfo.versionName);
        app.put("versionCode", versionCode(packageInfo));
        app.put("androidVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        app.put("apiLevel", Build.VERSION.SDK_INT);
        // The first supported ABI is the device's preferred one.
        app.put("abi", Build.SUPPORTED_ABIS.length == 0 ? "" : Build.SUPPORTED_ABIS[0]);
        app.put("deviceModel", Build.MODEL != null ? Build.MODEL : "");
        JSONObject payload = new JSONObject();
        payload.put("installId", installId);
        payload.put("sessionId", sessionId);
        payload.put("app", app);
        payload.put("events", events);
        return payload;
    }

    @NonNull
    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            // Fallback with version name "unknown"; the version code keeps its default of 0.
            PackageInfo info = new PackageInfo();
            info.versionName = "unknown";
            return info;
        }
    }

    private int versionCode(@NonNull PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // `getLongVersionCode` keeps the major version in the high 32 bits, so the cast leaves
            // the plain version code.
            return (int) packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    /**
     * Uses its own `TelemetryQueue` because no manager instance is available here. It still writes
     * the same events file under the same static lock.
     */
    public static void installCrashCapture(@NonNull Context context) {
        if (context == null || !CRASH_CAPTURE_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        TelemetryQueue crashQueue = new TelemetryQueue(appContext);
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // `Application.getProcessName` exists only from API 28; earlier versions report
                // the package name.
                String processName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? Application.getProcessName() : appContext.getPackageName();
                CrashDiagnostics.persistJavaCrash(appContext, appContext.getPackageName(), processName, thread, throwable);
                // Error code is "threadName:ExceptionClass", for example
                // "main:NullPointerException".
                JSONObject event = createEvent("crash", null, null,
                        (thread == null ? "unknown" : thread.getName()) + ":"
                                + (throwable == null ? "Unknown" : throwable.getClass().getSimpleName()));
                if (event != null) {
                    crashQueue.enqueue(event);
                }
            } catch (Throwable exception) {
                Log.e(TAG, "Crash diagnostics could not be persisted", exception);
            } finally {
                // In `finally`, so the previous handler and process termination run even if
                // persisting the crash throws.
                dispatchUncaughtException(previousHandler, thread, throwable);
            }
        });
    }

    private static void dispatchUncaughtException(
            @Nullable Thread.UncaughtExceptionHandler previousHandler,
            @Nullable Thread thread,
            @Nullable Throwable throwable) {
        // The previous handler runs first, and anything it throws is swallowed. The process is
        // then killed, with `System.exit(10)` following in case it is still running.
        if (previousHandler != null) {
            try {
                previousHandler.uncaughtException(thread, throwable);
            } catch (Throwable ignored) {
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    @Nullable
    private static JSONObject createEvent(
            @NonNull String type,
            @Nullable String gameSlug,
            @Nullable Integer coinDelta,
            @Nullable String errorCode) {
        JSONObject event = new JSONObject();
        try {
            // The random id is the key `TelemetryQueue.remove` uses to drop delivered events.
            event.put("id", UUID.randomUUID().toString());
            event.put("type", type);
            event.put("occurredAt", nowIso());
            if (gameSlug != null && !gameSlug.trim().isEmpty()) {
                event.put("gameSlug", gameSlug.trim());
            }
            if (coinDelta != null) {
                event.put("coinDelta", coinDelta);
            }
            if (errorCode != null && !errorCode.trim().isEmpty()) {
                event.put("errorCode", errorCode.trim());
            }
            return event;
        } catch (JSONException exception) {
            Log.w(TAG, "Telemetry event could not be created", exception);
            return null;
        }
    }

    @NonNull
    private static String nowIso() {
        // A new formatter is built per call because `SimpleDateFormat` is not thread-safe. This
        // method runs on the heartbeat thread, caller threads and the crash handler. Output is UTC
        // to the millisecond with a literal Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    @NonNull
    private static Set<String> supportedEventTypes() {
        Set<String> values = new HashSet<>();
        values.add("app_open");
        values.add("heartbeat");
        values.add("app_close");
        values.add("game_launch");
        values.add("game_launch_failed");
        values.add("crash");
        values.add("match_win");
        values.add("match_loss");
        return values;
    }

    @NonNull
    private static Set<String> anonymousEventTypes() {
        Set<String> values = new HashSet<>();
        values.add("app_open");
        values.add("heartbeat");
        values.add("app_close");
        values.add("crash");
        return values;
    }

    @NonNull
    private static String installId(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TELEMETRY_PREFERENCES, Context.MODE_PRIVATE);
        String existing = preferences.getString(INSTALL_ID_KEY, "");
        // A missing or blank stored id creates a new UUID. `apply` writes it asynchronously.
        if (existing != null && !existing.trim().isEmpty()) {
            return existing;
        }
        String created = UUID.randomUUID().toString();
        preferences.edit().putString(INSTALL_ID_KEY, created).apply();
        return created;
    }

    @NonNull
    public static String carromGameSlug() {
        return GAME_SLUG_CARROM;
    }

    @Override
    public void close() {
        stop();
        executor.shutdown();
    }
}
