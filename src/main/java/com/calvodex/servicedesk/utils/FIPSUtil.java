package com.calvodex.servicedesk.utils;

/**
 * Whether the server runs in FIPS mode (setting sdp.fips.enabled, default false).
 */
public class FIPSUtil {

    public static boolean isFIPSModeEnabled() {
        return Boolean.parseBoolean(System.getProperty("sdp.fips.enabled", "false"));
    }
}
