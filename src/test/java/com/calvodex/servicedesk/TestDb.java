package com.calvodex.servicedesk;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.server.Http;

import standin.DcCloudStandIn;
import standin.MailStandIn;
import standin.O365StandIn;

/** Plain SQL on the started server's database (rows the tests prepare and what they check), and the stand-ins of the tests' mail, Microsoft and Endpoint Central cloud hosts. */
public final class TestDb {

    private static MailStandIn mail;
    private static O365StandIn o365;

    private TestDb() {
    }

    /** Points the program's outgoing mail at the mail stand-in (started once, on a free port, keeping mails in a fresh folder); the shared server's start calls it. */
    public static synchronized void startMail() throws Exception {
        if (mail == null) {
            System.setProperty("sdp.standin.mail.dir", Files.createTempDirectory("sdp-mail").toString());
            mail = MailStandIn.start(0);
            System.setProperty("sdp.mail.host", "localhost");
            System.setProperty("sdp.mail.port", String.valueOf(mail.getPort()));
        }
    }

    /** The mails the stand-in has kept so far, each as its headers and its body, a base64 body and subject decoded. */
    public static List<String> mails() {
        List<String> texts = new ArrayList<>();
        try {
            if (Files.isDirectory(MailStandIn.folder())) {
                try (Stream<Path> files = Files.list(MailStandIn.folder())) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        String mail = Files.readString(file, StandardCharsets.UTF_8);
                        int split = mail.indexOf("\r\n\r\n");
                        String headers = split < 0 ? mail : mail.substring(0, split);
                        String body = split < 0 ? "" : mail.substring(split + 4);
                        if (headers.contains("Content-Transfer-Encoding: base64")) {
                            body = new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8);
                        }
                        Matcher subject = Pattern.compile("=\\?UTF-8\\?B\\?([^?]*)\\?=").matcher(headers);
                        headers = subject.find() ? headers.replace(subject.group(), new String(Base64.getDecoder().decode(subject.group(1)), StandardCharsets.UTF_8)) : headers;
                        texts.add(headers + "\r\n\r\n" + body);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return texts;
    }

    /** Waits (up to 20 s) for a mail, after the first since ones kept, to the address whose text holds each of the parts; gives whether one came. */
    public static boolean awaitMail(int since, String to, String... parts) throws InterruptedException {
        return await(() -> mails().stream().skip(since).anyMatch(m -> m.contains("X-Envelope-To: " + to) && Stream.of(parts).allMatch(m::contains)));
    }

    /** The Microsoft host stand-in of the tests (started once), the program's settings pointed at it; holds the tenant posted with its data. */
    public static synchronized O365StandIn o365(String tenantId, JSONObject data) throws Exception {
        if (o365 == null) {
            o365 = O365StandIn.start(0);
            System.setProperty("sdp.o365.login.url", "http://localhost:" + o365.getPort());
            System.setProperty("sdp.o365.graph.url", "http://localhost:" + o365.getPort() + "/graph");
        }
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + o365.getPort() + "/standin/tenants/" + tenantId).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.getOutputStream().write(data.toString().getBytes(StandardCharsets.UTF_8));
        if (con.getResponseCode() != 200) {
            throw new IllegalStateException("tenant " + tenantId + " not stored");
        }
        return o365;
    }

    /** An Endpoint Central cloud stand-in answering from the account, its certificate trusted by the program (the JDK's trust store settings). */
    public static DcCloudStandIn dcCloud(JSONObject account) throws Exception {
        Http.base();
        DcCloudStandIn cloud = DcCloudStandIn.start(0).serve(account);
        System.setProperty("javax.net.ssl.trustStore", DcCloudStandIn.keyStore());
        System.setProperty("javax.net.ssl.trustStorePassword", DcCloudStandIn.keyStorePassword());
        return cloud;
    }

    /** Runs an INSERT/UPDATE/DELETE on the started server's database; gives the generated key of an insert (or the update count). */
    public static Long exec(String sql, Object... params) {
        return (Long) run(sql, false, params);
    }

    /** The first column of the first row of the query on the started server's database, or null when it gives no row. */
    public static Object value(String sql, Object... params) {
        return run(sql, true, params);
    }

    private static Object run(String sql, boolean query, Object... params) {
        try {
            Http.base();
            try (Connection con = RelationalAPI.getInstance().getConnection();
                 PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                if (query) {
                    try (ResultSet rs = ps.executeQuery()) {
                        return rs.next() ? rs.getObject(1) : null;
                    }
                }
                long count = ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    Object key = rs.next() ? rs.getObject(1) : null;
                    return key instanceof Number ? ((Number) key).longValue() : count;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Waits (up to 20 s) until the condition holds; gives whether it does. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
