/*
 * Stand-in for the cloud service, which cannot be had here: an HTTPS server on localhost that
 * answers /status, /startup, /update, /notice and /files from an app.json (stubs/cloud/app.json),
 * signing every body with an Ed25519 key made at start (X-Signature). Its certificate is made at
 * start with the JDK's keytool. It hands the host the client config and an SSLContext that trusts
 * that certificate. app may be changed while it runs; every answer reads it anew.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudStandIn implements AutoCloseable {
    public final JSONObject app;
    private final KeyPair signing;
    private final SSLContext context;
    private final HttpsServer server;

    public CloudStandIn(Path appJson) throws Exception {
        app = new JSONObject(new String(Files.readAllBytes(appJson), StandardCharsets.UTF_8));
        signing = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        context = tlsContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::answer);
        server.start();
    }

    /** The stand-in with stubs/cloud/app.json, run from the project folder. */
    public static CloudStandIn start() throws Exception {
        return new CloudStandIn(Paths.get("stubs", "cloud", "app.json"));
    }

    public SSLContext sslContext() {
        return context;
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** The host's cloud config for the module: schema 1, this server's URL, app id, key, features. */
    public String clientConfig() throws Exception {
        return new JSONObject()
                .put("schema_version", 1)
                .put("urls", new JSONArray().put(url()))
                .put("app_id", app.getInt("app_id"))
                .put("public_key", "-----BEGIN PUBLIC KEY-----\n"
                        + Base64.getMimeEncoder().encodeToString(signing.getPublic().getEncoded())
                        + "\n-----END PUBLIC KEY-----\n")
                .put("features", app.getJSONObject("features"))
                .toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) query.put(pair.substring(0, split), pair.substring(split + 1));
            }
            JSONObject body = null;
            if (String.valueOf(app.getInt("app_id")).equals(query.get("app_id"))) {
                body = answer(exchange.getRequestURI().getPath(), Long.parseLong(query.getOrDefault("version", "0")));
            }
            byte[] bytes = (body == null ? new JSONObject().put("error", "not found") : body)
                    .toString().getBytes(StandardCharsets.UTF_8);
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(signing.getPrivate());
            signer.update(bytes);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().add("X-Signature", Base64.getEncoder().encodeToString(signer.sign()));
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    private JSONObject answer(String path, long version) throws Exception {
        JSONObject update = new JSONObject()
                .put("update_enabled", app.getBoolean("update_enabled"))
                .put("show_update", app.getBoolean("update_enabled") && version < app.getLong("latest_version_code"))
                .put("name", app.getString("name"))
                .put("version", app.getString("latest_version_name"))
                .put("major_version_info", app.getString("update_text"))
                .put("major_download_url", app.getString("download_path"));
        JSONObject notice = new JSONObject()
                .put("notice_enabled", app.getBoolean("notice_enabled"))
                .put("app_gg", app.getString("notice"));
        switch (path) {
            case "/status":
            case "/startup":
                return update.put("notice_enabled", notice.get("notice_enabled"))
                        .put("app_gg", notice.get("app_gg"))
                        .put("parser_detection", app.getJSONObject("parser_detection"));
            case "/update":
                return update;
            case "/notice":
                return notice;
            case "/files":
                return new JSONObject().put("list", app.getJSONArray("files"));
            default:
                return null;
        }
    }

    /** A PKCS12 key store made by keytool for localhost, serving and trusting the same certificate. */
    private static SSLContext tlsContext() throws Exception {
        File store = File.createTempFile("cloud-stand-in", ".p12");
        store.delete();
        String password = UUID.randomUUID().toString();
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "cloud", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password)
                .redirectErrorStream(true).start();
        byte[] output = keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + new String(output, StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password.toCharArray());
        } finally {
            store.delete();
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("cloud", keys.getCertificate("cloud"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }
}
