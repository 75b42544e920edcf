package com.calvodex.servicedesk.utils;

/**
 * Features that MSP and SCP builds may switch on (settings sdp.feature.office365 and sdp.feature.software.metering, default off).
 */
public class FeatureConfigurator {

    public static final boolean IS_OFFICE_365_ENABLED = Boolean.parseBoolean(System.getProperty("sdp.feature.office365", "false"));
    public static final boolean IS_SOFTWARE_METERING_ENABLED = Boolean.parseBoolean(System.getProperty("sdp.feature.software.metering", "false"));
}
