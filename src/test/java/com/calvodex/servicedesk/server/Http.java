package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.BehindLicence;
import com.calvodex.servicedesk.TestDb;

/**
 * For the tests of servlets, actions and the older API: one started server for the test run (with /behind/v3/* beside /api/v3/*), a call over HTTP as
 * the administrator (the answer's status and body) or another user, and the parts of v3 answers the tests read.
 */
public final class Http {

    private static String base;
    private static ServletContextHandler context;

    public static synchronized String base() throws Exception {
        if (base == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("sdp.port", String.valueOf(socket.getLocalPort()));
            }
            TestDb.startMail(); // the program's mail goes to the mail stand-in
            context = (ServletContextHandler) SDPServer.start().getHandler();
            context.addServlet(BehindLicence.class, "/behind/v3/*");
            base = "http://localhost:" + System.getProperty("sdp.port");
        }
        return base;
    }

    /** The server's session that the JSESSIONID cookie of an answer's Set-Cookie names. */
    public static HttpSession session(String setCookie) {
        SessionHandler sessions = context.getSessionHandler();
        return sessions.getSession(sessions.getSessionIdManager().getId(setCookie.replaceFirst("^JSESSIONID=([^;]*).*", "$1")));
    }

    /** Calls method path with the parameters (name, value, ...) in the query; returns {status, body, Set-Cookie}. */
    public static String[] call(String method, String path, String... params) throws Exception {
        return callAs("administrator", method, path, params);
    }

    /** As call, signed in as the user of that login. */
    public static String[] callAs(String login, String method, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append(query.length() == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base() + path + query).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("technician", login);
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String[]{String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8), conn.getHeaderField("Set-Cookie")};
        }
    }

    /** Calls /api/v3/{path} with the input as input_data; sets status[0] to the HTTP status; returns the answer's JSON. */
    public static JSONObject v3(String method, String path, JSONObject input, int[] status) throws Exception {
        return v3("/api/v3/", method, path, input, status);
    }

    /** As v3, but the request runs through the entity's handler from just behind the licence check (BehindLicence). */
    public static JSONObject behind(String method, String path, JSONObject input, int[] status) throws Exception {
        return v3("/behind/v3/", method, path, input, status);
    }

    /** As v3, asserting the answer's HTTP status. */
    public static JSONObject v3(String method, String path, JSONObject input, int expected) throws Exception {
        return v3("/api/v3/", method, path, input, expected);
    }

    /** Adds the record of the entity through /api/v3/{path}; gives its id. */
    public static String add(String path, String entity, JSONObject record) throws Exception {
        return v3("POST", path, new JSONObject().put(entity, record), 200).getJSONObject(entity).get("id").toString();
    }

    /** As behind, asserting the answer's HTTP status. */
    public static JSONObject behind(String method, String path, JSONObject input, int expected) throws Exception {
        return v3("/behind/v3/", method, path, input, expected);
    }

    /** As behind, with the record as the input's entity. */
    public static JSONObject behind(String method, String path, String entity, JSONObject record, int expected) throws Exception {
        return behind(method, path, record == null ? null : new JSONObject().put(entity, record), expected);
    }

    private static JSONObject v3(String prefix, String method, String path, JSONObject input, int expected) throws Exception {
        int[] status = new int[1];
        JSONObject answer = v3(prefix, method, path, input, status);
        assertEquals(expected, status[0], answer.toString());
        return answer;
    }

    private static JSONObject v3(String prefix, String method, String path, JSONObject input, int[] status) throws Exception {
        String[] answer = input == null ? call(method, prefix + path) : call(method, prefix + path, "input_data", input.toString());
        status[0] = Integer.parseInt(answer[0]);
        return new JSONObject(answer[1]);
    }

    /** The status_code of an answer's response_status. */
    public static int code(JSONObject answer) {
        return answer.getJSONObject("response_status").getInt("status_code");
    }

    /** The first message of an answer's response_status. */
    public static String message(JSONObject answer) {
        return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
    }

    /** A reference to the record of that id. */
    public static JSONObject ref(long id) {
        return new JSONObject().put("id", id);
    }

    /** The text encrypted with the server's public key (rsa_public_key), as a client sends a secret; base64. */
    public static String encrypted(String text) throws Exception {
        base(); // the server writes its key as it starts
        String key = Files.readString(Paths.get(SDDataManager.getInstance().getRootDir(), "rsa_public_key"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
