/*
 * Calls the cloud service over HTTPS. Each request races the configured endpoints through
 * RaceExecutor.invokeAnyWithin on the client's own pool. Every route holds its connection in a
 * RouteAttempt, which a scheduled timeout cancels at the deadline unless the route selected it
 * first. A response body must carry a base64 Ed25519 signature of its bytes in X-Signature, checked
 * with the configured SubjectPublicKeyInfo key. A 5xx answer is retryable, while a 4xx answer or a
 * bad signature is fatal and ends the race.
 */
package net.telratro.sdk;

import app.support.RaceExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ApiClient {
    private static final long DEFAULT_TIMEOUT_MS = 8000L;
    public final Set<HttpsURLConnection> pendingConnections = ConcurrentHashMap.newKeySet();
    private final String[] endpoints;
    private final int appId;
    private final String deviceId;
    private final PublicKey publicKey;
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16), task -> daemon(task, "cloud-route"));
    private final ScheduledExecutorService scheduledTimeout =
            Executors.newSingleThreadScheduledExecutor(task -> daemon(task, "cloud-route-timeout"));

    public ApiClient(String[] endpoints, int appId, String deviceId, String publicKeyPem) throws GeneralSecurityException {
        this.endpoints = endpoints;
        this.appId = appId;
        this.deviceId = deviceId;
        byte[] key = Base64.getDecoder().decode(publicKeyPem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", ""));
        publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key));
        executor.allowCoreThreadTimeOut(true);
    }

    public JSONObject fetchStatus(long version, long timeoutMs) throws Exception {
        return request("/status", "&version=" + version, timeoutMs);
    }

    public JSONObject fetchStartupStatus(long version, long timeoutMs) throws Exception {
        return request("/startup", "&version=" + version, timeoutMs);
    }

    public JSONObject fetchUpdate(long timeoutMs) throws Exception {
        return request("/update", "", timeoutMs);
    }

    public JSONObject fetchNotice() throws Exception {
        return request("/notice", "", DEFAULT_TIMEOUT_MS);
    }

    public JSONObject fetchFiles() throws Exception {
        return request("/files", "", DEFAULT_TIMEOUT_MS);
    }

    private JSONObject request(String path, String query, long timeoutMs) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        String suffix = path + "?app_id=" + appId + "&device_id="
                + URLEncoder.encode(deviceId, "UTF-8") + query;
        return (JSONObject) RaceExecutor.invokeAnyWithin(endpoints, executor, deadline,
                (route, routeDeadline) -> fetch(route + suffix, routeDeadline));
    }

    private JSONObject fetch(String url, long deadline) throws Exception {
        long remainingMs = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout((int) Math.min(Integer.MAX_VALUE, remainingMs));
        connection.setReadTimeout((int) Math.min(Integer.MAX_VALUE, remainingMs));
        pendingConnections.add(connection);
        RouteAttempt attempt = new RouteAttempt(this, connection);
        try {
            attempt.scheduledTimeout = scheduledTimeout.schedule(attempt::cancel, remainingMs, TimeUnit.MILLISECONDS);
            int code = connection.getResponseCode();
            HttpsURLConnection selected = attempt.select();
            if (code >= 500) throw new RequestException(-16, "server", true, "服务端暂时不可用（HTTP " + code + "）");
            if (code < 200 || code >= 300) throw new FatalRequestException(-16, "http", "服务端拒绝请求（HTTP " + code + "）");
            byte[] body;
            try (InputStream input = selected.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
                body = out.toByteArray();
            }
            verify(body, selected.getHeaderField("X-Signature"));
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } finally {
            if (attempt.scheduledTimeout != null) attempt.scheduledTimeout.cancel(false);
            // Does nothing once the route selected the connection.
            attempt.cancel();
            pendingConnections.remove(connection);
        }
    }

    private void verify(byte[] body, String header) throws FatalRequestException {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(body);
            if (header != null && verifier.verify(Base64.getDecoder().decode(header.trim()))) return;
        } catch (GeneralSecurityException | IllegalArgumentException ignored) {
        }
        throw new FatalRequestException(-4, "signature", "响应验签失败");
    }

    public static void disconnect(HttpsURLConnection connection) {
        try {
            connection.disconnect();
        } catch (RuntimeException ignored) {
        }
    }

    public void shutdown() {
        executor.shutdownNow();
        scheduledTimeout.shutdownNow();
        for (HttpsURLConnection connection : pendingConnections) disconnect(connection);
        pendingConnections.clear();
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    /** A failed request; code is the SDK error code that SdkException.wrap reports. */
    public static class RequestException extends IOException {
        public final int code;
        public final String kind;
        public final boolean retryable;

        public RequestException(int code, String kind, boolean retryable, String message) {
            super(message);
            this.code = code;
            this.kind = kind;
            this.retryable = retryable;
        }
    }

    /** A failure that another route would not mend, so the race stops on it. */
    public static final class FatalRequestException extends RequestException {
        public FatalRequestException(int code, String kind, String message) {
            super(code, kind, false, message);
        }
    }
}
