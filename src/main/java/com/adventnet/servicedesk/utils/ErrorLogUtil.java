/*
 * Writes one row to the ErrorLog table per call and can hand back the new row's id. Every public
 * overload funnels into populateSystemLogRetID, which stamps the current time, stores the row
 * through the shared DataAccessUtil and reads ERRORLOGID back from the same Row object.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The system log (table "ErrorLog"): module, sub-module, message, details, type, action, the time
 * it occurred and the user it concerns.
 */
public class ErrorLogUtil {

    /**
     * Created lazily by getInstance; the class keeps no other state, so the single instance only
     * serves as a handle.
     */
    private static ErrorLogUtil instance;

    /**
     * Synchronized so that two threads calling for the first time can't each build their own
     * instance.
     */
    public static synchronized ErrorLogUtil getInstance() {
        if (instance == null) {
            instance = new ErrorLogUtil();
        }
        return instance;
    }

    public void populateSystemLog(String module, String subModule, String message, String details, int type, int action) throws Exception {
        populateSystemLogRetID(module, subModule, message, details, type, action, null);
    }

    public void populateSystemLog(String module, String subModule, String message, String details, int type, int action, Long userId) throws Exception {
        populateSystemLogRetID(module, subModule, message, details, type, action, userId);
    }

    public void populateCommonSystemLog(String module, String subModule, String message, String details, int type, int action) throws Exception {
        populateSystemLogRetID(module, subModule, message, details, type, action, null);
    }

    public Long populateCommonSystemLogRetID(String module, String subModule, String message, String details, int type, int action) throws Exception {
        return populateSystemLogRetID(module, subModule, message, details, type, action, null);
    }

    /**
     * Nothing here sets ERRORLOGID; the value returned is whatever the row holds once
     * DataAccessUtil's add has stored it. OCCURREDTIME is milliseconds since the epoch at the
     * moment of this call, which may be later than the event being logged.
     */
    public Long populateSystemLogRetID(String module, String subModule, String message, String details, int type, int action, Long userId) throws Exception {
        Row row = new Row("ErrorLog");
        row.set("MODULE", module);
        row.set("SUBMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("TYPE", type);
        row.set("ACTION", action);
        row.set("OCCURREDTIME", System.currentTimeMillis());
        // May be null; the three overloads that take no user all pass null here.
        row.set("USERID", userId);
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
        return row.getLong("ERRORLOGID");
    }
}
