package com.calvodex.servicedesk.server;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.security.SecurityUtil;

/**
 * The start of the server: loads the settings (sdp.properties, each overridable by a -D system property), opens the
 * database with its schema and seed data, puts the shipped conf files in the data folder, starts embedded Jetty with
 * the servlets and actions of the product, the task scheduler and the background job scheduler.
 */
public class SDPServer {

    /** Path and servlet class of each servlet that the start mounts. */
    private static final String[][] SERVLETS = {
        {"/api/v3/*", "com.calvodex.sdpod.v3api.APIDispatcherServlet"},
        {"*.do", "com.calvodex.servicedesk.mvc.ActionServlet"},
        {"*.jsp", "com.calvodex.servicedesk.mvc.ActionServlet"},
        {"/PRApproval", "com.calvodex.servicedesk.purchase.action.PRApprovalAction"},
        {"/api/v2/*", "com.calvodex.servicedesk.sdpapi.SDPAPIServlet"},
        {"/api/cmdb/*", "com.calvodex.servicedesk.sdpapi.SDPAPIServlet"},
        {"/SamlRequestServlet", "com.calvodex.servicedesk.authentication.saml.servlet.SDSamlRequestServlet"},
        {"/SamlResponseServlet", "com.calvodex.servicedesk.authentication.saml.servlet.SamlResponse"},
        {"/servlet/OAuthResponseServlet", "com.zoho.authentication.oauth.OAuthResponseServlet"},
        {"/servlet/SDOAuthRequestServlet", "com.calvodex.servicedesk.authentication.oauth.servlet.SDOAuthRequestServlet"},
        {"/servlet/AssetApiServlet", "com.calvodex.servicedesk.asset.apiServlet.AssetApiServlet"},
        {"/servlet/JSTreeServlet", "com.calvodex.servicedesk.servlet.JSTreeServlet"},
        {"/servlet/SDPAERequestHandler", "com.calvodex.servicedesk.servlet.SDPAERequestHandler"},
        {"/servlet/DCIntegrationServlet", "com.calvodex.servicedesk.servlet.DCIntegrationServlet"},
        {"/servlet/IntegrationRelationshipServlet", "com.calvodex.sdpod.v3api.utils.IntegrationRelationshipServlet"},
        {"/servlet/IntegrationRuleServlet", "com.calvodex.sdpod.v3api.utils.IntegrationRuleServlet"},
    };

    /** Files of the server's conf folder and of the seeded custom widget, shipped with the code and put in the data folder when it has none. */
    private static final String[] CONF_FILES = {"conf/dc-menus.xml", "conf/dc-mdm-menus.xml",
        "custom/custom_widget/1/a3f9c2e1b4d84f6a9e0c7b5d2a1f3e8c/plugin-manifest.json", "custom/custom_widget/1/a3f9c2e1b4d84f6a9e0c7b5d2a1f3e8c/index.html"};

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
        RelationalAPI.getInstance().getConnection().close();
        for (String file : CONF_FILES) {
            Path target = Paths.get(SDDataManager.getInstance().getRootDir(), file);
            if (!Files.exists(target)) {
                Files.createDirectories(target.getParent());
                try (InputStream in = SDPServer.class.getResourceAsStream("/" + file)) {
                    Files.copy(in, target);
                }
            }
        }
        // the public key of the server's RSA key pair, for the clients that send secrets encrypted with it
        Files.writeString(Paths.get(SDDataManager.getInstance().getRootDir(), "rsa_public_key"), SecurityUtil.getInstance().getPublicKey());
        Server server = new Server(Integer.getInteger("sdp.port"));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(SecurityFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        for (String[] servlet : SERVLETS) {
            context.addServlet(Class.forName(servlet[1]).asSubclass(Servlet.class), servlet[0]);
        }
        server.setHandler(context);
        server.start();
        Scheduler.start();
        JobScheduler.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start().join();
    }
}
