/*
 * Status codes that the integration responses put under "status_code". The 2000 range marks
 * non-error outcomes and the 4000 range marks errors.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Status codes of the integration sync endpoints.
 */
public class IntegrationSyncRuleConstants {

    public static final Long SUCCESS = 2000L;
    public static final Long RELATIONSHIP_AVAILABLE = 2001L;
    public static final Long RELATIONSHIP_BULK_DELETE_SUCCESS = 2002L;
    public static final Long INVALID_INPUT = 4001L;
    public static final Long DEVICE_NOT_SYNCED = 4007L;
    public static final Long UNKNOWN_ERROR = 4000L;
}
