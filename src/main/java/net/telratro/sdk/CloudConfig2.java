/*
 * Loads a JSON startup configuration and answers status, update, notice and file requests through
 * ApiClient, forcing switched-off features to fixed false or empty answers. fromJson builds only a
 * content-only client, while create also derives a per-device id and a second client that then
 * serves sync. close shuts down both clients.
 */
package net.telratro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudConfig2 {
    private final boolean updatesEnabled;
    private final boolean noticeEnabled;
    private final boolean filesEnabled;
    private final boolean parserDetection;
    private final ApiClient client;
    /**
     * Set only by create; stays null, with remoteEnabled false, for instances built by fromJson.
     */
    private ApiClient remoteClient;
    private boolean remoteEnabled;

    private CloudConfig2(String config) throws Exception {
        JSONObject options = new JSONObject(config);
        // schema_version must be exactly 1 and heartbeat_required absent or false; a missing
        // schema_version, urls, app_id or public_key makes the JSON getter throw.
        if (options.getInt("schema_version") != 1 || options.optBoolean("heartbeat_required", false)) throw new IllegalArgumentException("Unsupported configuration");
        JSONObject features = options.optJSONObject("features");
        // With no features object, updates, notice and files are on and parser detection is off;
        // inside it each missing key takes the same default.
        updatesEnabled = features == null || features.optBoolean("updates", true);
        noticeEnabled = features == null || features.optBoolean("notice", true);
        filesEnabled = features == null || features.optBoolean("files", true);
        parserDetection = features != null && features.optBoolean("parser_detection", false);
        JSONArray urls = options.getJSONArray("urls");
        String[] endpoints = new String[urls.length()];
        for (int index = 0; index < endpoints.length; index++) endpoints[index] = urls.getString(index);
        client = new ApiClient(endpoints, options.getInt("app_id"), "content-only", options.getString("public_key"));
    }

    public static CloudConfig2 create(Context context, String config) throws Exception {
        CloudConfig2 result = new CloudConfig2(config);
        JSONObject options = new JSONObject(config);
        String identity = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Fall back to a persisted random id when ANDROID_ID is missing or the known placeholder value
        if (identity == null || identity.isEmpty() || "9774d56d682e549c".equals(identity)) {
            // The stored id is scoped per app_id, and commit writes it synchronously so a later
            // create in the same app reads it back and derives the same device id.
            SharedPreferences preferences = context.getSharedPreferences("cloud-startup-id-" + options.getInt("app_id"), Context.MODE_PRIVATE);
            identity = preferences.getString("id", null);
            if (identity == null) {
                identity = UUID.randomUUID().toString();
                preferences.edit().putString("id", identity).commit();
            }
        }
        // The device id is popup- plus 64 hex digits of SHA-256 over app_id, a colon and the
        // identity; e.g. app_id 7 and identity abc hash the text 7:abc.
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest((options.getInt("app_id") + ":" + identity).getBytes("UTF-8"));
        StringBuilder deviceId = new StringBuilder("popup-");
        for (byte value : bytes) deviceId.append(String.format("%02x", value & 255));
        JSONArray urls = options.getJSONArray("urls");
        String[] endpoints = new String[urls.length()];
        for (int index = 0; index < endpoints.length; index++) endpoints[index] = urls.getString(index);
        result.remoteClient = new ApiClient(endpoints, options.getInt("app_id"), deviceId.toString(), options.getString("public_key"));
        result.remoteEnabled = true;
        return result;
    }

    public static CloudConfig2 fromJson(String config) throws Exception { return new CloudConfig2(config); }
    public void close() { client.shutdown(); if (remoteClient != null) remoteClient.shutdown(); }
    public JSONObject sync(long version, long timeoutMs) throws Exception {
        // The device-specific client wins when present; otherwise status is fetched only if
        // updates, notice or parser detection is on, and with all three off no request is made.
        // The files switch plays no part here.
        JSONObject result = remoteEnabled ? remoteClient.fetchStartupStatus(version, timeoutMs) : updatesEnabled || noticeEnabled || parserDetection ? client.fetchStatus(version, timeoutMs) : new JSONObject();
        if (!parserDetection) result.remove("parser_detection");
        // These overrides run after the fetch, so a server reply can never turn a disabled feature
        // back on.
        if (!updatesEnabled) result.put("update_enabled", false).put("show_update", false);
        if (!noticeEnabled) result.put("notice_enabled", false).put("app_gg", "");
        return result;
    }
    public JSONObject getUpdate(long timeout) throws Exception { return updatesEnabled ? client.fetchUpdate(timeout) : new JSONObject().put("update_enabled", false).put("show_update", false); }
    public JSONObject getNotice() throws Exception { return noticeEnabled ? client.fetchNotice() : new JSONObject().put("notice_enabled", false).put("app_gg", ""); }
    public JSONObject getFiles() throws Exception { return filesEnabled ? client.fetchFiles() : new JSONObject().put("list", new JSONArray()); }
    /**
     * Same as sync except that the timeout is fixed at 4800 ms.
     */
    public JSONObject heartbeat(long version) throws Exception { return sync(version, 4800); }
}
