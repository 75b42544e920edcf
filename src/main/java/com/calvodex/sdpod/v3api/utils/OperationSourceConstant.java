package com.calvodex.sdpod.v3api.utils;

/**
 * Lists uppercase source labels such as API, CSV, client, scan and integration; three of them, the
 * mobile client and the internal and external API ones, contain a space.
 */
public class OperationSourceConstant {

    public static final String API = "API";
    public static final String CSV = "CSV";
    public static final String CLIENT = "CLIENT";
    public static final String SCAN = "SCAN";
    public static final String OTHERS = "OTHERS";
    public static final String INTEGRATION = "INTEGRATION";
    public static final String MOBILE_CLIENT = "MOBILE CLIENT";
    public static final String INTERNAL_API = "INTERNAL API";
    public static final String EXTERNAL_API = "EXTERNAL API";
}
