/*
 * Walks one DcServerStandIn through the settings action. Domain discovery adds "Local
 * Authentication" to the served domain list. A wrong key is rejected and the right one is saved.
 * The saved server fills the form and passes the connection check, which sends it this server's
 * address. The build check succeeds until sdp.dc.min.build is raised above the served build, and
 * after removal the form is empty. The finally block clears the property and stops the server.
 */
package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

import standin.DcServerStandIn;

/**
 * The Endpoint Central server settings through the action: a server discovered gives its sign-in domains; a saved server
 * (its key checked at the stand-in) is the one
 * the settings page shows, whose connection is checked (this server's address handed to it) and whose build is
 * checked against the oldest supported one; removed, the page has none.
 */
class DCServerSettingsActionTest {

    @Test
    void savedServerIsShownCheckedAndRemoved() throws Exception {
        // The served data holds key "KEY-1", build 114254001 in serverproperties, and a discover
        // answer with domain "CORP" and build_no 110742.
        DcServerStandIn dc = DcServerStandIn.start(0).serve(new JSONObject().put("api_key", "KEY-1").put("serverproperties", new JSONObject().put("build_number", 114254001))
                .put("discover", new JSONObject().put("login_data", new JSONObject().put("domain_list", new org.json.JSONArray().put("CORP"))).put("server_data", new JSONObject().put("build_no", 110742))));
        try {
            String port = String.valueOf(dc.getPort());
            // The answer lists the served domain, then "Local Authentication".
            assertEquals("{\"serverStatus\":[\"CORP\",\"Local Authentication\"]}", Http.call("GET", "/DCServerSettingsAction.do", "operation", "getDomain", "server", "localhost", "port", port, "protocol", "http")[1].trim());
            // A key other than "KEY-1" is reported invalid; the save below with the right key is
            // the one the form shows.
            String[] wrongKey = Http.call("POST", "/DCServerSettingsAction.do", "save", "true", "serverProtocol", "http", "serverName", "localhost", "serverPort", port, "apiKey", "WRONG");
            assertTrue(wrongKey[1].contains("isAIKeyValid:'false'"), wrongKey[1]);
            String[] saved = Http.call("POST", "/DCServerSettingsAction.do", "save", "true", "serverProtocol", "http", "serverName", "localhost", "serverPort", port, "apiKey", "KEY-1");
            assertTrue(saved[1].contains("isServerRunning:'true'"), saved[1]);
            // The form fields are joined back into a URL to compare them with DcServerStandIn's
            // address.
            JSONObject form = new JSONObject(Http.call("GET", "/DCServerSettingsAction.do")[1]).getJSONObject("form");
            assertEquals("http://localhost:" + port, form.get("serverProtocol") + "://" + form.get("serverName") + ":" + form.get("serverPort"));

            assertEquals("<Result>Success</Result>", Http.call("GET", "/DCServerSettingsAction.do", "operation", "CheckConnection")[1]);
            String received = new String(new URL("http://localhost:" + port + "/standin/received").openStream().readAllBytes());
            // The addConfig call carries sdp.port, the free port that Http.base() picked for this
            // server.
            assertTrue(received.contains("action=addConfig&serverProtocol=http&serverName=localhost&serverPort=" + System.getProperty("sdp.port")), received);

            // Before sdp.dc.min.build is set, the answer is Success with min_compat_build 0.
            JSONObject compatible = new JSONObject(Http.call("GET", "/DCServerSettingsAction.do", "operation", "CheckDCBuildCompatability")[1]);
            // 114254002 is one above the served build 114254001, so the next check fails and
            // echoes that minimum.
            System.setProperty("sdp.dc.min.build", "114254002");
            JSONObject tooOld = new JSONObject(Http.call("GET", "/DCServerSettingsAction.do", "operation", "CheckDCBuildCompatability")[1]);
            // All four values are joined into one string so a single assertion shows them
            // together.
            assertEquals("Success 0 Failure 114254002", compatible.get("status") + " " + compatible.get("min_compat_build") + " " + tooOld.get("status") + " " + tooOld.get("min_compat_build"));

            assertEquals("{status:'success', appname:'UEM Products'}", Http.call("POST", "/DCServerSettingsAction.do", "remove", "true")[1]);
            // After removal the form is an empty object.
            assertEquals("{}", new JSONObject(Http.call("GET", "/DCServerSettingsAction.do")[1]).getJSONObject("form").toString());
        } finally {
            // Clears the property so later build checks do not keep the raised minimum.
            System.clearProperty("sdp.dc.min.build");
            dc.stop();
        }
    }
}
