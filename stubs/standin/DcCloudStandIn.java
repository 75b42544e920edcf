// Stands in for the cloud edition of Endpoint Central (UEM): its app server (the integration's "url" variable,
// which the program insists is https) and its download server, where the agents' inventory files wait. It serves
// https with a key pair and self-signed certificate for localhost made at its start (keytool of this JDK) and kept
// in the PKCS12 store of the setting sdp.standin.dccloud.keystore (default {java.io.tmpdir}/dccloud-standin.p12,
// password of sdp.standin.dccloud.keystore.password, default "standin"); the program trusts it when started with
// -Djavax.net.ssl.trustStore={that file} -Djavax.net.ssl.trustStorePassword={that password}.
// It answers from the account that a try gives it: the JSON file of the setting sdp.standin.dccloud.data, or a JSON
// posted to /standin/account (replaces what it holds):
//   {"access_tokens": ["<token>", ...], "refresh_tokens": ["<token>", ...], "x_service": "<service of the download server>",
//    "inventory": ["<scan XML of a computer>", ...], "resources": [<machine ids known to the server>],
//    "integrated": "<the product integrated with the account, if one is>"}
// It also stands for the accounts host that refreshes tokens (the program reaches it through the setting
// sdp.dccloud.accounts.url = https://localhost:{port}): POST /oauth/v2/token with grant_type=refresh_token and a
// refresh_token of the account's "refresh_tokens" answers a new access token, which the app server then takes;
// any other answers {"error": "invalid_code"}.
// Calls (Authorization header with the OAuth token, as the program sends it; an unknown token answers
// {"errorMsg": "INVALID_OAUTHTOKEN"}):
//   PUT the integration's settings path (as the program calls it)    -> {"Status": "Success Integrated"}, the account then integrated
//       with ServiceDeskPlusOP (its settings kept); refused (errorCode 110041) while another product is integrated
//   GET /dcapi/udserver/webDownloadData                                 -> {"downloadUrlForOauth": ".../download", "x_service ": ...}
//   GET /download?x-service=..&x-cli-msg=..&event-id=..                 -> the waiting inventory files, up to 15 a call
//       (header x-meta-payload-size: the size of a leading {"meta-data": [{"file-size": n}, ...]}); 403 when none wait
//   POST /dcapi/integrations/scanSettings/configure {"resourceId", ...} -> {"status": true when the machine is known}
//   DELETE /dcapi/integrations/application/servicedeskplusop            -> {}, the integration ended; refused when there is none
// Full-scan requests it received are listed at GET /standin/received.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DcCloudStandIn extends HttpStandIn {

    private static final int BATCH = 15;
    private static final String APP = "ServiceDeskPlusOP";

    private volatile JSONObject data = new JSONObject();
    private int handedOut;

    public static DcCloudStandIn start(int port) throws Exception {
        DcCloudStandIn standIn = new DcCloudStandIn();
        JSONObject file = dataFile("sdp.standin.dccloud.data");
        if (file != null) {
            standIn.serve(file);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        standIn.listen(server);
        return standIn;
    }

    /** The path of the key store (made at the start) that holds the certificate it serves. */
    public static String keyStore() {
        return System.getProperty("sdp.standin.dccloud.keystore", new File(System.getProperty("java.io.tmpdir"), "dccloud-standin.p12").getPath());
    }

    public static String keyStorePassword() {
        return System.getProperty("sdp.standin.dccloud.keystore.password", "standin");
    }

    private static SSLContext sslContext() throws Exception {
        File store = new File(keyStore());
        store.delete();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "standin",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", keyStorePassword()).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, keyStorePassword().toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, keyStorePassword().toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Takes the account to answer from (as posted to /standin/account); its inventory waits anew. */
    public synchronized DcCloudStandIn serve(JSONObject account) {
        data = account;
        handedOut = 0;
        return this;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            String body = read(exchange.getRequestBody());
            if (path.equals("/standin/account")) {
                serve(new JSONObject(body));
                send(exchange, 200, new JSONObject().put("status", "stored"));
                return;
            }
            if (path.equals("/standin/received")) {
                send(exchange, 200, new JSONObject().put("received", received()));
                return;
            }
            if (path.equals("/oauth/v2/token") && method.equals("POST")) {
                send(exchange, 200, refresh(form(body)));
                return;
            }
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Zoho-oauthtoken ", "");
            JSONArray tokens = data.optJSONArray("access_tokens");
            if (tokens == null || !tokens.toList().contains(auth)) {
                send(exchange, 401, new JSONObject().put("errorCode", "10002").put("errorMsg", "INVALID_OAUTHTOKEN"));
            } else if (path.equals("/dcapi/integrations/application/ServiceDeskPlusOP/settings") && method.equals("PUT")) {
                integrate(exchange, new JSONObject(body));
            } else if (path.equals("/dcapi/udserver/webDownloadData") && method.equals("GET")) {
                String base = "https://localhost:" + getPort();
                send(exchange, 200, new JSONObject().put("downloadUrlForOauth", base + "/download").put("x_service ", data.optString("x_service")));
            } else if (path.equals("/download") && method.equals("GET")) {
                download(exchange, form(exchange.getRequestURI().getRawQuery()));
            } else if (path.equals("/dcapi/integrations/scanSettings/configure") && method.equals("POST")) {
                JSONObject request = new JSONObject(body);
                keep(request);
                JSONArray resources = data.optJSONArray("resources");
                send(exchange, 200, new JSONObject().put("status", resources != null && resources.toList().contains(request.opt("resourceId"))));
            } else if (path.equals("/dcapi/integrations/application/servicedeskplusop") && method.equals("DELETE")) {
                removeIntegration(exchange);
            } else {
                send(exchange, 404, new JSONObject().put("errorMsg", "not found: " + method + " " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, new JSONObject().put("errorMsg", String.valueOf(e.getMessage())));
        }
    }

    /** Integrates the account with this product, keeping its settings; refused while another product is integrated. */
    private synchronized void integrate(HttpExchange exchange, JSONObject settings) throws IOException {
        if (!data.optString("integrated", APP).equals(APP)) {
            send(exchange, 400, new JSONObject().put("errorCode", "110041").put("errorMsg", data.getString("integrated") + " is integrated"));
            return;
        }
        data.put("integrated", APP).put("settings", settings);
        send(exchange, 200, new JSONObject().put("Status", "Success Integrated"));
    }

    /** Ends this product's integration; refused when it is not integrated. */
    private synchronized void removeIntegration(HttpExchange exchange) throws IOException {
        if (!APP.equals(data.opt("integrated"))) {
            send(exchange, 400, new JSONObject().put("errorMsg", APP + " is not integrated"));
            return;
        }
        data.remove("integrated");
        data.remove("settings");
        send(exchange, 200, new JSONObject());
    }

    private synchronized JSONObject refresh(Map<String, String> form) {
        JSONArray refreshTokens = data.optJSONArray("refresh_tokens");
        if (!"refresh_token".equals(form.get("grant_type")) || refreshTokens == null || !refreshTokens.toList().contains(form.get("refresh_token"))) {
            return new JSONObject().put("error", "invalid_code");
        }
        String token = "tok-" + UUID.randomUUID();
        if (data.optJSONArray("access_tokens") == null) {
            data.put("access_tokens", new JSONArray());
        }
        data.getJSONArray("access_tokens").put(token);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
    }

    private void download(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!data.optString("x_service").equals(query.get("x-service"))) {
            send(exchange, 400, new JSONObject().put("errorMsg", "unknown x-service"));
            return;
        }
        JSONArray inventory = data.optJSONArray("inventory") == null ? new JSONArray() : data.getJSONArray("inventory");
        JSONArray sizes = new JSONArray();
        ByteArrayOutputStream files = new ByteArrayOutputStream();
        synchronized (this) {
            for (; handedOut < inventory.length() && sizes.length() < BATCH; handedOut++) {
                byte[] file = inventory.getString(handedOut).getBytes(StandardCharsets.UTF_8);
                sizes.put(new JSONObject().put("file-size", file.length));
                files.write(file);
            }
        }
        if (sizes.isEmpty()) {
            send(exchange, 403, new JSONObject().put("errorMsg", "no files"));
            return;
        }
        byte[] meta = new JSONObject().put("meta-data", sizes).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("x-meta-payload-size", String.valueOf(meta.length));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, meta.length + files.size());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(meta);
            files.writeTo(out);
        }
    }

    public static void main(String[] args) throws Exception {
        DcCloudStandIn standIn = start(Integer.parseInt(args.length > 0 ? args[0] : "8384"));
        System.out.println("Endpoint Central cloud stand-in on https://localhost:" + standIn.getPort() + " (trust store " + keyStore() + ")");
    }
}
