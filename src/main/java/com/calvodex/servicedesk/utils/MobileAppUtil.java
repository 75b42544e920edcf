package com.calvodex.servicedesk.utils;

/**
 * Where the mobile app receives the result of a SAML sign-in.
 */
public class MobileAppUtil {

    public static String getAppSamlEndpoint() {
        return System.getProperty("sdp.mobile.saml.endpoint", "sdpmobile://saml");
    }
}
