/*
 * Tracks one display window at a time, identified by an increasing id. beginSession opens a 12 s
 * window, markShown lets a shown dialog outlive it, dismiss ends it, and close retires the current
 * id permanently. Every method is synchronized, so the main thread and worker threads can query
 * one instance.
 */
package net.telratro.sdk;

public final class SessionWindow {
    public static final long WINDOW_MS = 12_000L;
    public static final long MAX_WINDOW_MS = 300_000L;
    private long sessionId;
    private long windowEnd;
    private long pendingSinceMs = -1L;
    private boolean shown;
    private boolean dismissed;
    private boolean closed;

    public synchronized long beginSession(long nowElapsedRealtime) {
        if (closed) return sessionId;
        sessionId++;
        windowEnd = nowElapsedRealtime + WINDOW_MS;
        pendingSinceMs = -1L;
        shown = false;
        dismissed = false;
        return sessionId;
    }

    public synchronized long getSessionId() { return sessionId; }
    public synchronized boolean isCurrent(long id, long nowElapsedRealtime) {
        return !closed && sessionId > 0L && sessionId == id && nowElapsedRealtime < windowEnd;
    }
    public synchronized boolean isShowable(long id, long nowElapsedRealtime) {
        return !dismissed && !closed && sessionId == id
                && (shown || isCurrent(id, nowElapsedRealtime));
    }

    public synchronized long getRemainingMs(long nowElapsedRealtime) {
        if (closed) return 0L;
        return Math.max(0L, windowEnd - nowElapsedRealtime);
    }

    public synchronized void markPending(long nowElapsedRealtime) {
        if (pendingSinceMs < 0L) pendingSinceMs = nowElapsedRealtime;
    }

    /**
     * Reads and clears the background mark in one call. It is true only after at least 300 s, for
     * example with the mark at 10 000 ms and the check at 310 000 ms.
     */
    public synchronized boolean isStale(long nowElapsedRealtime) {
        boolean stale = !closed
                && pendingSinceMs >= 0L
                && nowElapsedRealtime - pendingSinceMs >= MAX_WINDOW_MS;
        pendingSinceMs = -1L;
        return stale;
    }

    public synchronized boolean markShown(long id, long nowElapsedRealtime) {
        if (!isShowable(id, nowElapsedRealtime)) return false;
        shown = true;
        return true;
    }

    public synchronized boolean isShown() { return shown; }
    public synchronized void dismiss() {
        // Dismissal only takes effect after a dialog has been shown.
        if (shown) dismissed = true;
    }
    public synchronized void close() {
        closed = true;
        // Bumping the id makes every id that callers still hold fail the equality checks in
        // isCurrent and isShowable.
        sessionId++;
    }
}
