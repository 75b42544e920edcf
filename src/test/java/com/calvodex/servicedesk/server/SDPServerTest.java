package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

class SDPServerTest {

    @Test
    void startsAndAnswersOverHttp() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("sdp.port", String.valueOf(port));
        Server server = SDPServer.start();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/api/v3/assets").openConnection();
            assertTrue(conn.getResponseCode() > 0);
        } finally {
            server.stop();
        }
    }
}
