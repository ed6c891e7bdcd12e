/*
 * Runs at most one update, notice or parser-match dialog per foreground session. Lifecycle
 * callbacks are moved onto the main looper through runOnMain, start a SessionWindow, fetch the
 * configuration on a small background pool, and then show a dialog on the resumed, focused
 * activity. Config, counters, flags and the weak activity references are written only on the main
 * looper. Worker threads share detector under stateLock and report back by posting to mainHandler
 * with the session id they started under. Each callback drops results whose id no longer matches,
 * so late work from a restarted or closed session is ignored. close unregisters the callbacks and
 * cancels queued work.
 */
package net.telratro.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateController implements Application.ActivityLifecycleCallbacks, AutoCloseable {
    /**
     * Two fixed threads and an 8-slot queue, static and so shared by every controller in the
     * process. Once both threads are busy and the queue is full, submit throws
     * RejectedExecutionException, which scheduleFetch and startDetection record as QUEUE_FULL or
     * DETECTION_QUEUE_FULL.
     */
    private static final ThreadPoolExecutor startupExecutor = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), UpdateController::newStartupThread);
    /**
     * Used only by detectParsers. A fetch thread from the startup pool that blocks in get()
     * therefore never waits on a task queued behind itself in its own pool.
     */
    private static final ThreadPoolExecutor detectionExecutor = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4), UpdateController::newDetectionThread);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Timers and retries go through this handler, so cancelPending can clear all of them with
     * removeCallbacksAndMessages(null) without dropping the results that workers posted to
     * mainHandler.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private final SessionWindow session = new SessionWindow();
    private final String rawConfig;
    private final LongProvider versionSource;
    private Application application;
    private final String firstUrl;
    /**
     * Replaced under stateLock by worker threads, each closing the one it replaces, and closed then
     * nulled by cancelPending under the same lock.
     */
    private volatile CloudConfig2 detector;
    private final Object stateLock = new Object();
    private Future<?> pendingTask;
    private long sessionStartMs;
    /**
     * Counts fetch attempts, not failures: scheduleFetch increments it before each submit, which
     * caps a session at 3 fetches. A LinkageError sets it straight to 3 to stop retries.
     */
    private int fetchAttempts;
    /**
     * Caps dialog retries at 120 per session, about 12 s at 100 ms each. It is reset by a new
     * session, or when a different activity resumes after a dialog was shown.
     */
    private int retryCount;
    private boolean callbacksRegistered;
    private boolean closed;
    private boolean fetchScheduled;
    private boolean retryScheduled;
    /**
     * The activity fields are weak references, so the controller never keeps a destroyed activity
     * alive. startedActivities is used to notice when the app has gone to the background.
     */
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    private WeakReference<Activity> dialogActivity = new WeakReference<>(null);
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    private JSONObject config;
    private volatile String lastError = "";
    /**
     * Captured from versionSource during the fetch and reused by runDetection for its own sync.
     */
    private volatile long detectionVersion;
    /**
     * Set from the latest parser matches. While it is true, each resume starts detection again.
     */
    private boolean hasParserMatches;
    private boolean detectionRunning;
    /**
     * The lambda always returns the version given here, so every sync of this instance passes the
     * same value.
     */
    public UpdateController(String rawConfig, long version) throws Exception {
        this(rawConfig, () -> version);
    }
    public UpdateController(String rawConfig, LongProvider versionSource) throws Exception {
        this.rawConfig = rawConfig;
        this.versionSource = versionSource;
        // Throws when "urls" is missing or empty, so construction fails. The first entry is what
        // showUpdate later receives.
        firstUrl = new JSONObject(rawConfig).getJSONArray("urls").getString(0);
        // The initial detector is built without an Application. fetchConfig uses
        // CloudConfig2.create once register has stored one.
        detector = CloudConfig2.fromJson(rawConfig);
    }

    @Override public void onActivityCreated(Activity activity, Bundle saved) {}
    /**
     * Start and stop only maintain the started set. Resume, pause and destroy go through the
     * public handle methods, which can also be called directly when the callbacks are not
     * registered.
     */
    @Override public void onActivityStarted(Activity activity) { runOnMain(() -> trackStarted(activity)); }
    @Override public void onActivityResumed(Activity activity) { handleResumed(activity); }
    @Override public void onActivityPaused(Activity activity) { handlePause(activity); }
    @Override public void onActivityStopped(Activity activity) { runOnMain(() -> trackStopped(activity)); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) { forgetActivity(activity); }

    public void register(Application app) {
        runOnMain(() -> registerCallbacks(app));
    }

    public void handleResumed(Activity activity) {
        runOnMain(() -> onActivityVisible(activity));
    }

    public void handlePause(Activity activity) {
        runOnMain(() -> untrackResumed(activity));
    }

    public void forgetActivity(Activity activity) {
        runOnMain(() -> removeActivity(activity));
    }

    /**
     * True while the window is open, no config has arrived, and either a fetch is in flight or
     * attempts remain. It reads main-thread fields without a lock.
     */
    public boolean isAwaitingConfig() {
        return !closed && session.getRemainingMs(SystemClock.elapsedRealtime()) > 0L
                && config == null && (fetchScheduled || fetchAttempts < 3);
    }

    public long getRemainingMs() { return session.getRemainingMs(SystemClock.elapsedRealtime()); }
    public String getLastError() { return lastError; }
    public long getSessionId() { return session.getSessionId(); }
    /**
     * Runs stop at once on the main looper. From any other thread it only posts stop, so the call
     * returns before anything is torn down.
     */
    @Override public void close() {
        Runnable task = this::stop;
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else mainHandler.post(task);
    }

    /**
     * cancelPending runs first, so tasks of the previous session are interrupted and its detector
     * is closed before the id changes. It also removes the previous expiry timer. Every
     * per-session field is then reset before the new timer is posted.
     */
    private void startSession() {
        cancelPending();
        Activity oldDialog = dialogActivity.get();
        if (oldDialog != null) UpdateDialogs.dismiss(oldDialog);
        dialogActivity.clear();
        sessionStartMs = SystemClock.elapsedRealtime();
        long id = session.beginSession(sessionStartMs);
        fetchAttempts = 0;
        retryCount = 0;
        config = null;
        hasParserMatches = false;
        detectionRunning = false;
        lastError = "";
        Log.i("CloudXpUpdates", "SESSION_START id=" + id);
        // Fires after 12 s. onWindowExpired ignores it if a newer session has started or a dialog
        // was already shown.
        delayHandler.postDelayed(() -> scheduleWindowExpiry(id), SessionWindow.WINDOW_MS);
        scheduleFetch();
    }

    /**
     * Runs on the startup pool. It publishes the new detector only while the session is still
     * current, then syncs within min(4800, remaining − 150) ms. With 3000 ms left the budget is
     * 2850. With 100 ms left it is −50, and the method returns without posting any result.
     */
    private void fetchConfig(long id) {
        try {
            Application app = application;
            String raw = rawConfig;
            CloudConfig2 local = app == null ? CloudConfig2.fromJson(raw) : CloudConfig2.create(app, raw);
            // cancelPending cancels with interruption, so an interrupted worker closes its own
            // detector and exits here before it touches shared state.
            if (Thread.currentThread().isInterrupted()) {
                local.close();
                return;
            }
            synchronized (stateLock) {
                if (Thread.currentThread().isInterrupted() || !session.isCurrent(id, SystemClock.elapsedRealtime())) {
                    local.close();
                    return;
                }
                if (detector != null) detector.close();
                detector = local;
            }
            // versionSource may throw. The catch below then reports the exception as a fetch
            // failure.
            long version = detectionVersion = versionSource.get();
            if (Thread.currentThread().isInterrupted()
                    || !session.isCurrent(id, SystemClock.elapsedRealtime())) return;
            long budget = Math.min(4800L, session.getRemainingMs(SystemClock.elapsedRealtime()) - 150L);
            if (budget <= 0L) return;
            JSONObject synced = local.sync(version, budget);
            // The parser scan gets whatever remains after the sync, minus a 150 ms margin. The
            // value is floored at 0, and at 0 detectParsers returns an empty array.
            long parserBudget = Math.max(0L, session.getRemainingMs(SystemClock.elapsedRealtime()) - 150L);
            synced.put("_parser_matches", detectParsers(synced, parserBudget));
            mainHandler.post(() -> postFetchOk(id, synced));
        } catch (Exception | LinkageError error) {
            mainHandler.post(() -> postFetchFailed(id, error));
        }
    }

    private void retryFetch(long id) {
        runSafely(() -> retryFetchIfValid(id));
    }

    /**
     * The retry timer can fire after the window has closed, so the session is checked again before
     * another fetch.
     */
    private void retryFetchIfValid(long id) {
        if (session.isCurrent(id, SystemClock.elapsedRealtime())) scheduleFetch();
    }

    private void scheduleFetch() {
        final long id = session.getSessionId();
        long remaining = session.getRemainingMs(SystemClock.elapsedRealtime());
        // No fetch runs while one is already in flight, after three attempts, or with 250 ms or
        // less left, since a short remainder leaves the sync no useful budget.
        if (closed || fetchScheduled || config != null || fetchAttempts >= 3 || remaining <= 250L) return;
        fetchScheduled = true;
        // Incremented before submit, so a rejected submit still uses up one of the three attempts.
        fetchAttempts++;
        try {
            pendingTask = startupExecutor.submit(() -> fetchConfig(id));
        } catch (RejectedExecutionException error) {
            fetchScheduled = false;
            lastError = "QUEUE_FULL";
        }
    }

    private void postFetchFailed(long id, Throwable error) {
        runSafely(() -> onFetchFailed(id, error));
    }

    /**
     * The retry delay follows the attempt count. After attempt 1 it is 200 ms, after attempt 2 it
     * is 500 ms, and after attempt 3 no retry is posted.
     */
    private void onFetchFailed(long id, Throwable error) {
        if (!session.isCurrent(id, SystemClock.elapsedRealtime())) return;
        fetchScheduled = false;
        lastError = error.getClass().getSimpleName();
        Log.w("CloudXpUpdates", "CALLBACK_FAILED " + lastError);
        if (error instanceof LinkageError) fetchAttempts = 3;
        if (fetchAttempts < 3) {
            delayHandler.postDelayed(() -> retryFetch(id),
                    fetchAttempts == 1 ? 200L : 500L);
        }
    }

    private void postFetchOk(long id, JSONObject loaded) {
        runSafely(() -> onFetchOk(id, loaded));
    }

    /**
     * Stores the synced config, which includes _parser_matches, and then tries to show a dialog
     * straight away.
     */
    private void onFetchOk(long id, JSONObject loaded) {
        if (!session.isCurrent(id, SystemClock.elapsedRealtime())) return;
        fetchScheduled = false;
        config = loaded;
        Log.i("CloudXpUpdates", "FETCH_OK id=" + id
                + " elapsed_ms=" + (SystemClock.elapsedRealtime() - sessionStartMs));
        scheduleDialogCheck();
    }

    private void postDetectionOk(long id, JSONObject loaded, JSONArray matches) {
        runSafely(() -> onDetectionOk(id, loaded, matches));
    }

    private void postDetectionFailure(long id, Throwable error) {
        runSafely(() -> onDetectionFailed(id, error));
    }

    /**
     * Only the id is compared, not the window end, so detection results started from a dialog
     * still apply after the 12 s window. The current dialog is dismissed so that showDialogIfReady
     * can show the new result. If matches are empty, later resumes do not rescan.
     */
    private void onDetectionOk(long id, JSONObject loaded, JSONArray matches) {
        if (session.getSessionId() != id) return;
        detectionRunning = false;
        config = loaded;
        Activity oldDialog = dialogActivity.get();
        if (oldDialog != null) UpdateDialogs.dismiss(oldDialog);
        dialogActivity.clear();
        hasParserMatches = matches.length() > 0;
        scheduleDialogCheck();
    }

    /**
     * Clears the checking state on the resumed activity and shows a short toast. Config and
     * hasParserMatches are left unchanged.
     */
    private void onDetectionFailed(long id, Throwable error) {
        if (session.getSessionId() != id) return;
        detectionRunning = false;
        lastError = error.getClass().getSimpleName();
        Log.w("CloudXpUpdates", "CALLBACK_FAILED " + lastError);
        Activity active = resumedActivity.get();
        if (active != null) {
            UpdateDialogs.setChecking(active, false);
            Toast.makeText(active,
                    "\u672a\u80fd\u5b8c\u6210\u68c0\u6d4b\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u5e94\u7528\u67e5\u8be2\u6743\u9650\u540e\u91cd\u8bd5",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks one dialog, in this order: parser matches, then update, then notice. When update and
     * notice are both enabled, the update dialog carries the notice text appended to
     * major_version_info. A window that lacks focus or is not attached is treated as an error, so
     * it goes through the 100 ms retry path below.
     */
    private void showDialogIfReady() {
        long id = session.getSessionId();
        Activity activity = resumedActivity.get();
        if (config == null || activity == null
                || !session.isShowable(id, SystemClock.elapsedRealtime())
                || activity.isFinishing() || activity.isDestroyed()) return;
        boolean update = config.optBoolean("update_enabled")
                && config.optBoolean("show_update");
        boolean notice = config.optBoolean("notice_enabled")
                && !config.optString("app_gg").trim().isEmpty();
        JSONArray matches = config.optJSONArray("_parser_matches");
        boolean parser = matches != null && matches.length() > 0
                && config.optJSONObject("parser_detection") != null
                && config.optJSONObject("parser_detection").optBoolean("enabled");
        // When there is nothing to show, or a dialog is already up, the method returns without
        // scheduling a retry.
        if ((!update && !notice && !parser) || UpdateDialogs.isShowing(activity)) return;
        try {
            if (activity.getWindow() == null
                    || !activity.getWindow().getDecorView().isAttachedToWindow()
                    || !activity.hasWindowFocus()) throw new IllegalStateException("Window not ready");
            // The copy is made by serialising, so appending the notice never changes the stored
            // config.
            JSONObject displayConfig = new JSONObject(config.toString());
            if (update && notice) displayConfig.put("major_version_info",
                    displayConfig.optString("major_version_info")
                            + "\n\n应用公告\n" + displayConfig.optString("app_gg"));
            // Checked again because the window may have closed since the first check.
            if (!session.isShowable(id, SystemClock.elapsedRealtime())) return;
            hasParserMatches = parser;
            boolean shown = parser
                    ? UpdateDialogs.showInstalledMatches(activity,
                    displayConfig.optJSONObject("parser_detection"), matches,
                    this::resumeDetection)
                    : update
                    ? UpdateDialogs.showUpdate(activity, displayConfig, firstUrl)
                    : UpdateDialogs.showNotice(activity, displayConfig, () -> finishWindow(id));
            if (shown) {
                // Once marked shown, the session stays showable past the window end, and the
                // expiry timer no longer clears config.
                session.markShown(id, SystemClock.elapsedRealtime());
                dialogActivity = new WeakReference<>(activity);
                Log.i("CloudXpUpdates", "DIALOG_SHOWN id=" + id
                        + " elapsed_ms=" + (SystemClock.elapsedRealtime() - sessionStartMs));
            }
        } catch (Exception | LinkageError error) {
            lastError = "UI_" + error.getClass().getSimpleName();
            // retryScheduled prevents retries from stacking up. The post-increment passes for
            // counts 0 to 119, which allows 120 retries.
            if (!retryScheduled && retryCount++ < 120 && session.isShowable(id, SystemClock.elapsedRealtime())) {
                retryScheduled = true;
                delayHandler.postDelayed(() -> retryDialog(id), 100L);
            }
        }
    }

    private void retryDialog(long id) {
        retryScheduled = false;
        if (session.getSessionId() == id) scheduleDialogCheck();
    }

    private void resumeDetection() { startDetection(); }

    private void finishWindow(long id) { if (session.getSessionId() == id) session.dismiss(); }

    private void scheduleWindowExpiry(long id) {
        runSafely(() -> onWindowExpired(id));
    }

    /**
     * A shown session keeps its config so the dialog can reappear on another activity. Otherwise
     * pending work is cancelled and config is dropped. The log gives lastError as the reason, or
     * no_display when it is empty.
     */
    private void onWindowExpired(long id) {
        if (session.getSessionId() != id || session.isShown()) return;
        cancelPending();
        config = null;
        Log.i("CloudXpUpdates", "WINDOW_EXPIRED id=" + id + " reason="
                + (lastError.isEmpty() ? "no_display" : lastError));
    }

    /**
     * Only the fetch is tracked in pendingTask. The detector is closed under stateLock, so a
     * worker cannot publish and close it at the same moment. Clearing delayHandler drops the
     * expiry timer, fetch retries and dialog retries together.
     */
    private void cancelPending() {
        Future<?> task = pendingTask;
        if (task != null) task.cancel(true);
        synchronized (stateLock) {
            if (detector != null) detector.close();
            detector = null;
        }
        pendingTask = null;
        fetchScheduled = false;
        retryScheduled = false;
        delayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing on a second call. The session is closed first, so every worker's isCurrent
     * check fails, and runSafely then skips all posted results.
     */
    private void stop() {
        if (closed) return;
        closed = true;
        session.close();
        cancelPending();
        Activity dialog = dialogActivity.get();
        if (dialog != null) UpdateDialogs.dismiss(dialog);
        // application is set together with callbacksRegistered in registerCallbacks, so it is
        // non-null here.
        if (callbacksRegistered) application.unregisterActivityLifecycleCallbacks(this);
        startedActivities.clear();
        resumedActivity.clear();
        dialogActivity.clear();
        config = null;
        application = null;
    }

    /**
     * Every result posted back to the main looper passes through here. Nothing runs after close,
     * and a RuntimeException or LinkageError is recorded in lastError instead of propagating on
     * the main thread.
     */
    private void runSafely(Runnable task) {
        if (closed) return;
        try { task.run(); }
        catch (RuntimeException | LinkageError error) {
            lastError = error.getClass().getSimpleName();
            Log.w("CloudXpUpdates", "CALLBACK_FAILED " + lastError);
        }
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runSafely(task);
            return;
        }
        mainHandler.post(() -> runSafely(task));
    }

    private void scheduleDialogCheck() {
        runSafely(this::showDialogIfReady);
    }

    /**
     * On the first resume this registers callbacks using the activity's Application. It starts a
     * session when none exists yet or the app stayed in the background too long, and moves any
     * open dialog off a different activity. It then requests a fetch and a dialog check.
     */
    private void onActivityVisible(Activity activity) {
        if (activity == null) return;
        if (!callbacksRegistered) register(activity.getApplication());
        // isStale clears the background mark on every call. With the mark set at 0 and a resume at
        // 299 s, the result is not stale and that background period is forgotten.
        if (session.getSessionId() == 0L || session.isStale(SystemClock.elapsedRealtime())) startSession();
        Activity oldDialog = dialogActivity.get();
        if (oldDialog != null && oldDialog != activity) {
            UpdateDialogs.dismiss(oldDialog);
            dialogActivity.clear();
        }
        // A different activity gets a fresh set of dialog retries once a dialog has been shown.
        if (resumedActivity.get() != activity && session.isShown()) retryCount = 0;
        resumedActivity = new WeakReference<>(activity);
        if (hasParserMatches) startDetection();
        scheduleFetch();
        scheduleDialogCheck();
    }

    private void registerCallbacks(Application app) {
        if (callbacksRegistered) return;
        application = app;
        app.registerActivityLifecycleCallbacks(this);
        callbacksRegistered = true;
    }

    private void trackStarted(Activity activity) { startedActivities.add(activity); }

    /**
     * Only the last stop that is not a configuration change marks the session as pending.
     */
    private void trackStopped(Activity activity) {
        startedActivities.remove(activity);
        if (startedActivities.isEmpty() && !activity.isChangingConfigurations())
            session.markPending(SystemClock.elapsedRealtime());
    }

    private void untrackResumed(Activity activity) {
        if (resumedActivity.get() == activity) resumedActivity.clear();
    }

    private void removeActivity(Activity activity) {
        startedActivities.remove(activity);
        if (resumedActivity.get() == activity) resumedActivity.clear();
        if (dialogActivity.get() == activity) {
            UpdateDialogs.dismiss(activity);
            dialogActivity.clear();
        }
    }

    /**
     * Runs on the startup pool, not the detection pool. The dialog's activity shows a checking
     * state until a result or failure arrives.
     */
    private void startDetection() {
        if (closed || detectionRunning || !hasParserMatches) return;
        detectionRunning = true;
        Activity activity = dialogActivity.get();
        if (activity != null) UpdateDialogs.setChecking(activity, true);
        final long id = session.getSessionId();
        try { startupExecutor.execute(() -> runDetection(id)); }
        catch (RejectedExecutionException error) {
            detectionRunning = false;
            lastError = "DETECTION_QUEUE_FULL";
            Activity resumed = resumedActivity.get();
            if (resumed != null) {
                UpdateDialogs.setChecking(resumed, false);
                Toast.makeText(resumed, "检测繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a fresh CloudConfig2 and closes it itself if the controller was closed or superseded
     * meanwhile; otherwise it closes the detector it replaces. It then syncs with the saved version
     * and a fixed 4800 ms, and scans with an 1800 ms limit.
     */
    private void runDetection(long id) {
        try {
            CloudConfig2 local = CloudConfig2.create(application, rawConfig);
            synchronized (stateLock) {
                if (closed || session.getSessionId() != id) {
                    local.close();
                    return;
                }
                if (detector != null) detector.close();
                detector = local;
            }
            JSONObject loaded = local.sync(detectionVersion, 4800L);
            JSONArray matches = PackageScanner.scanInstalledPackages(
                    application, loaded.optJSONObject("parser_detection"), 1800L);
            loaded.put("_parser_matches", matches);
            mainHandler.post(() -> postDetectionOk(id, loaded, matches));
        } catch (Exception | LinkageError error) {
            mainHandler.post(() -> postDetectionFailure(id, error));
        }
    }

    /**
     * Returns an empty array when detection is disabled, the budget is used up, or the scan fails
     * or times out. With a budget of 900, the timeout is min(1800, 900) = 900, used both for the
     * scanner and for get.
     */
    private JSONArray detectParsers(JSONObject loaded, long budget) {
        JSONObject config = loaded.optJSONObject("parser_detection");
        if (config == null || !config.optBoolean("enabled") || budget <= 0L) return new JSONArray();
        Future<JSONArray> task = null;
        try {
            long timeout = Math.min(1800L, budget);
            // The scan runs on the detection pool so it can be abandoned after the timeout.
            task = detectionExecutor.submit(() -> PackageScanner.scanInstalledPackages(application, config, timeout));
            return task.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception | LinkageError error) {
            lastError = "DETECTION_" + error.getClass().getSimpleName();
            Log.w("CloudParserDetection", "SCAN_UNAVAILABLE " + error.getClass().getSimpleName());
            return new JSONArray();
        } finally {
            // Cancelling with interruption stops a scan that overran get's timeout.
            if (task != null) task.cancel(true);
        }
    }

    /**
     * Daemon threads do not keep the process from exiting.
     */
    private static Thread newStartupThread(Runnable task) {
        Thread thread = new Thread(task, "cloud-startup");
        thread.setDaemon(true);
        return thread;
    }

    private static Thread newDetectionThread(Runnable task) {
        Thread thread = new Thread(task, "cloud-local-detection");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * May throw. fetchConfig reports the exception as a fetch failure.
     */
    public interface LongProvider {
        long get() throws Exception;
    }

}
