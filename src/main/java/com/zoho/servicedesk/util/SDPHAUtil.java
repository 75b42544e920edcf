package com.zoho.servicedesk.util;

/**
 * Whether the server runs as one node of a high-availability pair (setting sdp.ha.enabled).
 */
public class SDPHAUtil {

    private static SDPHAUtil instance;

    public static synchronized SDPHAUtil getInstance() {
        if (instance == null) {
            instance = new SDPHAUtil();
        }
        return instance;
    }

    public boolean isHAConfigured() {
        return Boolean.parseBoolean(System.getProperty("sdp.ha.enabled", "false"));
    }
}
