package com.calvodex.servicedesk.server;

import java.io.InputStream;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The start of the server: loads the settings (sdp.properties, each overridable by a -D system property),
 * and starts embedded Jetty with the servlets of the product.
 */
public class SDPServer {

    public static void loadSettings() throws Exception {
        Properties props = new Properties();
        try (InputStream in = SDPServer.class.getResourceAsStream("/sdp.properties")) {
            props.load(in);
        }
        for (String name : props.stringPropertyNames()) {
            if (System.getProperty(name) == null) {
                System.setProperty(name, props.getProperty(name));
            }
        }
    }

    public static Server start() throws Exception {
        loadSettings();
        Server server = new Server(Integer.getInteger("sdp.port"));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start().join();
    }
}
