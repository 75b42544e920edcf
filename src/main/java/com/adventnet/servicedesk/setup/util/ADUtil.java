package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * User import from a directory: its settings (global configuration of category "ActiveDirectory";
 * the predefined password of imported users is PREDEFINED_PASSWORD of "UserImport"), its schedules
 * ("Task_Input" with "Periodic"; EXECUTION_STATUS RUNNING while one runs) and the notices of its
 * failures to users ("UserOpNotify").
 */
public class ADUtil {

    private static ADUtil instance;

    public static synchronized ADUtil getInstance() {
        if (instance == null) {
            instance = new ADUtil();
        }
        return instance;
    }

    /** The directory settings by parameter; LAST_IMPORTED_AT is "0" until a first import. */
    public HashMap<String, String> getADConfigDetails() throws Exception {
        HashMap<String, String> config = new HashMap<>();
        config.put("LAST_IMPORTED_AT", "0");
        Iterator<Row> it = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ActiveDirectory", QueryConstants.EQUAL, false)).getRows("GlobalConfig");
        while (it.hasNext()) {
            Row row = it.next();
            config.put(row.getString("PARAMETER"), row.getString("PARAMVALUE"));
        }
        return config;
    }

    /** The schedule's "Task_Input" row with its "Periodic" row. */
    public DataObject getScheduleObject(String scheduleName) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        if (!dataObject.isEmpty()) {
            dataObject.merge(DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), dataObject.getFirstValue("Task_Input", "SCHEDULE_ID"), QueryConstants.EQUAL)));
        }
        return dataObject;
    }

    public boolean isScheduleRunning(String scheduleName, String templateName) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Task_Input", "EXECUTION_STATUS"), "RUNNING", QueryConstants.EQUAL, false)));
        return !dataObject.isEmpty();
    }

    /** Records a notice of the logged failure for the user (0: every administrator). */
    public void updateUserOpNotify(Long errorLogId, Long entityId, String operation, int userId) throws Exception {
        Row row = new Row("UserOpNotify");
        row.set("ERRORLOGID", errorLogId);
        row.set("ENTITYID", entityId);
        row.set("OPERATION", operation);
        row.set("USERID", (long) userId);
        row.set("NOTIFIEDTIME", System.currentTimeMillis());
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }

    /** Whether the predefined password of imported users meets the password policy (any password when the policy is off). */
    public boolean validPredefinedPassword() throws Exception {
        String password = GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED_PASSWORD", "UserImport");
        if (password == null || password.isEmpty()) {
            return false;
        }
        JSONObject policy = SecuritySettingsUtil.getPasswordPolicy();
        if (!Boolean.parseBoolean(policy.optString("enabled", "false"))) {
            return true;
        }
        boolean valid = password.length() >= policy.optInt("min_length", 0);
        if (policy.optBoolean("mixed_case", false)) {
            valid &= !password.equals(password.toLowerCase()) && !password.equals(password.toUpperCase());
        }
        if (policy.optBoolean("numbers", false)) {
            valid &= password.matches(".*\\d.*");
        }
        if (policy.optBoolean("special_characters", false)) {
            valid &= password.matches(".*[^A-Za-z0-9].*");
        }
        return valid;
    }
}
