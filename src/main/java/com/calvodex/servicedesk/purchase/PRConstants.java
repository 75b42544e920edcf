package com.calvodex.servicedesk.purchase;

/**
 * Error codes of the purchase request API.
 */
public class PRConstants {

    public static final Integer REQUEST_NOT_FOUND = 4004;
    public static final Integer AUTHORIZATION_FAILURE = 4003;
    public static final Integer NO_OPERATION_ALLOWED = 4005;
    public static final Integer NO_APPROVAL_PERMISSION = 4006;
}
