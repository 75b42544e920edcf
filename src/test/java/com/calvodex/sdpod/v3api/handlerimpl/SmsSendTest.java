/*
 * Sends one SMS through the v3 send_sms operation to a local gateway started by SmsStandIn. The
 * gateway is registered in the database as a service with a send_sms action, and SmsConfig points
 * at that service.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

import standin.SmsStandIn;

/** POST /api/v3/sms/send_sms sends a text through the configured gateway (the SMS stand-in) and answers with what the gateway said. */
class SmsSendTest {

    @Test
    void textGoesThroughTheGateway() throws Exception {
        Http.base(); // its settings loaded first: the gateway's address is then the stand-in's
        // The gateway's directory is set to a fresh temporary directory before the gateway starts.
        System.setProperty("sdp.standin.sms.dir", Files.createTempDirectory("sms").toString());
        // Port 0 lets the system pick a free port, and getPort gives the one taken.
        SmsStandIn gateway = SmsStandIn.start(0);
        // setProperty returns the former value, which the finally block puts back.
        String previousUrl = System.setProperty("sdp.sms.url", "http://localhost:" + gateway.getPort() + "/sms");
        try {
            TestDb.exec("INSERT INTO \"ServiceDefinition\" (\"SERVICEID\", \"NAME\") VALUES (?, ?)", 9401L, "Stand-in SMS gateway");
            TestDb.exec("INSERT INTO \"ServiceAction\" (\"ACTIONID\", \"NAME\", \"SERVICEID\") VALUES (?, ?, ?)", 9402L, "send_sms", 9401L);
            // SmsConfig points at service 9401, whose name must come back as the provider.
            TestDb.exec("INSERT INTO \"SmsConfig\" (\"SMSMAIL\", \"SERVICEID\") VALUES (?, ?)", false, 9401L);

            // One valid and one malformed recipient, so the description reads "1 of 2 sent"; the
            // credits come from the gateway's answer.
            JSONObject input = new JSONObject().put("send_sms", new JSONObject().put("message", "Server room too hot").put("recipients", "+15551230001,not-a-number"));
            JSONObject sent = Http.v3("POST", "sms/send_sms", input, 200).getJSONObject("send_sms");
            assertEquals("Stand-in SMS gateway", sent.getString("provider"));
            assertEquals("1 of 2 sent", sent.getString("description"));
            assertEquals(99, sent.getInt("credits"));
        } finally {
            System.setProperty("sdp.sms.url", previousUrl);
            gateway.stop();
        }
    }
}
