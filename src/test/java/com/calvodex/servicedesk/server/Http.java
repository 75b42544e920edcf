package com.calvodex.servicedesk.server;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.BehindLicence;

/**
 * For the tests of servlets, actions and the older API: one started server for the test run (with /behind/v3/* beside /api/v3/*), a call over HTTP as
 * the administrator (the answer's status and body), and SQL on the server's database.
 */
public final class Http {

    private static String base;
    private static ServletContextHandler context;

    public static synchronized String base() throws Exception {
        if (base == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("sdp.port", String.valueOf(socket.getLocalPort()));
            }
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
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append(query.length() == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base() + path + query).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("technician", "administrator");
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

    private static JSONObject v3(String prefix, String method, String path, JSONObject input, int[] status) throws Exception {
        String[] answer = input == null ? call(method, prefix + path) : call(method, prefix + path, "input_data", input.toString());
        status[0] = Integer.parseInt(answer[0]);
        return new JSONObject(answer[1]);
    }

    /** Runs the SQL with the values; returns the first column of the first row of a query (null if none). */
    public static Object sql(String sql, Object... values) throws Exception {
        base();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            if (!ps.execute()) {
                return ps.getUpdateCount();
            }
            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
