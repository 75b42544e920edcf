package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Limits of report exports (global configuration of category "Reports").
 */
public class ReportStabilityUtil {

    private static ReportStabilityUtil instance;

    public static synchronized ReportStabilityUtil getInstance() {
        if (instance == null) {
            instance = new ReportStabilityUtil();
        }
        return instance;
    }

    /** Rows per exported file (MAX_ROWS_TO_EXPORT, default 10000). */
    public int getMaxRowsToBeExported() throws Exception {
        return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ROWS_TO_EXPORT", "Reports", "10000"));
    }

    /** Days an exported report's link stays valid (REPORT_LINK_EXPIRY, default 7). */
    public int getReportLinkExpiry() throws Exception {
        return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("REPORT_LINK_EXPIRY", "Reports", "7"));
    }
}
