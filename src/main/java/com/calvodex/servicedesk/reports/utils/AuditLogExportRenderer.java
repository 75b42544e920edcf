package com.calvodex.servicedesk.reports.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * How the cells of an exported audit log are shown: times (columns ending in TIME) as dates, the rest as text.
 */
public class AuditLogExportRenderer {

    public String render(String columnName, Object value) {
        if (value == null) {
            return "";
        }
        if (columnName != null && columnName.toUpperCase().endsWith("TIME") && value instanceof Number) {
            return new SimpleDateFormat("MMM d, yyyy HH:mm:ss").format(new Date(((Number) value).longValue()));
        }
        return value.toString();
    }
}
