/*
 * Runs CloudConfig2 against a CloudStandIn over HTTPS: the fields that sync, heartbeat and the
 * other calls return; switched-off features answered locally; a silent route losing to one that
 * answers; and the error codes for an unknown app or a foreign key. Each test trusts the server's
 * TLS context before its first request and closes every config it makes.
 */
package net.telratro.sdk;

import static com.zalravio.pink.PinkExample.trust;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cloud.CloudStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudConfig2Test {
    /** A public key that signed nothing the stand-in sends. */
    public static String foreignKey() throws Exception {
        // A fresh Ed25519 key each call, wrapped as PEM with MIME base64 lines.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
    }

    @Test
    public void callsAnswerFromTheCloud() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start()) {
            trust(cloud);
            CloudConfig2 content = CloudConfig2.fromJson(cloud.clientConfig());
            JSONObject status = content.sync(1, 5000);
            assertTrue(status.getBoolean("show_update"));
            assertEquals("b3", status.getString("version"));
            assertEquals(cloud.app.getString("notice"), status.getString("app_gg"));
            assertTrue(status.getJSONObject("parser_detection").getBoolean("enabled"));
            assertFalse(content.heartbeat(2).getBoolean("show_update"));
            assertEquals(cloud.app.getString("download_path"), content.getUpdate(5000).getString("major_download_url"));
            assertEquals(cloud.app.getString("notice"), content.getNotice().getString("app_gg"));
            assertEquals("pink-b3.apk", content.getFiles().getJSONArray("list").getJSONObject(0).getString("name"));
            content.close();

            // Built from the application context instead of bare JSON, it answers sync the same
            // way.
            CloudConfig2 device = CloudConfig2.create(RuntimeEnvironment.getApplication(), cloud.clientConfig());
            assertTrue(device.sync(1, 5000).getBoolean("show_update"));
            device.close();
        }
    }

    @Test
    public void switchedOffFeaturesGiveFixedAnswers() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start()) {
            trust(cloud);
            // Updates, notice and files are off; only parser detection still needs the cloud.
            JSONObject options = new JSONObject(cloud.clientConfig()).put("features", new JSONObject()
                    .put("updates", false).put("notice", false).put("files", false).put("parser_detection", true));
            CloudConfig2 parserOnly = CloudConfig2.fromJson(options.toString());
            JSONObject status = parserOnly.sync(1, 5000);
            // Switched-off features give fixed answers: every flag false, an empty notice text and
            // an empty files list.
            assertFalse(status.getBoolean("update_enabled") || status.getBoolean("show_update") || status.getBoolean("notice_enabled"));
            assertEquals("", status.getString("app_gg"));
            assertTrue(status.has("parser_detection"));
            assertFalse(parserOnly.getUpdate(5000).getBoolean("show_update"));
            assertFalse(parserOnly.getNotice().getBoolean("notice_enabled"));
            assertEquals(0, parserOnly.getFiles().getJSONArray("list").length());
            parserOnly.close();

            // With nothing to ask, no request is made: the URL need not answer.
            options.put("urls", new JSONArray().put("https://localhost:1")).getJSONObject("features").put("parser_detection", false);
            CloudConfig2 none = CloudConfig2.fromJson(options.toString());
            assertFalse(none.sync(1, 5000).has("parser_detection"));
            none.close();
        }
    }

    @Test
    public void answeringRouteWinsOverASilentOne() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start();
             ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            trust(cloud);
            JSONObject options = new JSONObject(cloud.clientConfig());
            // The first route is a loopback socket that is never accepted from, so it connects but
            // never answers; the second route is the real server.
            options.put("urls", new JSONArray().put("https://localhost:" + silent.getLocalPort()).put(cloud.url()));
            CloudConfig2 config = CloudConfig2.fromJson(options.toString());
            assertEquals("b3", config.getUpdate(5000).getString("version"));
            config.close();
        }
    }

    @Test
    public void unknownAppAndForeignSignatureAreFatal() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start()) {
            trust(cloud);
            JSONObject options = new JSONObject(cloud.clientConfig());
            // The same options object is edited in place: the second call replaces app_id 99 with
            // 7 and adds the foreign key.
            assertFatal(options.put("app_id", 99), -16);
            assertFatal(options.put("app_id", 7).put("public_key", foreignKey()), -4);
        }
    }

    private static void assertFatal(JSONObject options, int code) throws Exception {
        CloudConfig2 config = CloudConfig2.fromJson(options.toString());
        try {
            config.getNotice();
            fail("answered");
        } catch (ApiClient.FatalRequestException error) {
            // Both faults map to a fixed code that is not retryable: -16 for the unknown app and
            // -4 for the foreign signature.
            assertEquals(code, SdkException.wrap(error).code);
            assertFalse(SdkException.wrap(error).retryable);
        } finally {
            // Closed in finally so the config is released whether the call threw or answered.
            config.close();
        }
    }
}
