package com.calvodex.sdpod.v3api.utils;

/**
 * States of a maintenance (MaintenanceDetails.STATE).
 */
public class MaintenanceConstants {

    public static final Integer MAINTENANCE_STATE_ENABLE = 1;
}
