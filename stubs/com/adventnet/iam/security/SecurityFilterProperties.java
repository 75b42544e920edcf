// Stands in for the platform's security layer: the settings of the security filter for a request.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityFilterProperties {

    private static final SecurityFilterProperties INSTANCE = new SecurityFilterProperties();

    public static SecurityFilterProperties getInstance(HttpServletRequest request) {
        return INSTANCE;
    }

    /** Whether content-type detection also looks at the file name (setting sdp.security.mime.byname, default true). */
    public boolean isTikaFileContentAndNameBasedDetectionEnabled() {
        return Boolean.parseBoolean(System.getProperty("sdp.security.mime.byname", "true"));
    }
}
