/*
 * Holds one pending HTTPS connection for an ApiClient and settles it one way. select hands the
 * connection over and cancels its timeout. cancel removes it from the owner's pending set and
 * disconnects it unless it was already selected. Both methods are synchronized on the attempt, so
 * select and cancel cannot both take effect.
 */
package net.telratro.sdk;

import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledFuture;

import javax.net.ssl.HttpsURLConnection;

public final class RouteAttempt {
    public final ApiClient owner;
    public final HttpsURLConnection connection;
    public boolean cancelled, selected;
    public ScheduledFuture scheduledTimeout;
    public RouteAttempt(ApiClient owner, HttpsURLConnection connection) {
        this.owner = owner;
        this.connection = connection;
    }
    public synchronized HttpsURLConnection select() throws SocketTimeoutException {
        if (cancelled || Thread.currentThread().isInterrupted())
            throw new SocketTimeoutException("线路选择超时");
        selected = true;
        if (scheduledTimeout != null) scheduledTimeout.cancel(false);
        return connection;
    }
    public synchronized void cancel() {
        if (selected || cancelled) return;
        cancelled = true;
        owner.pendingConnections.remove(connection);
        ApiClient.disconnect(connection);
    }
}
