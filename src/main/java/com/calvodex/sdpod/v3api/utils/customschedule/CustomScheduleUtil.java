package com.calvodex.sdpod.v3api.utils.customschedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import org.json.JSONObject;

/**
 * Custom schedules (entity "custom_schedule"), which run reports on a schedule of the task engine
 * (Schedule: SCHEDULE_ID, IS_ENABLED).
 */
public class CustomScheduleUtil {

    private static CustomScheduleUtil util = null;

    public CustomScheduleUtil() {
    }

    public static synchronized CustomScheduleUtil getInstance() {
        if (util == null) {
            util = new CustomScheduleUtil();
        }
        return util;
    }

    public JSONObject getCustomSchedulerObj(Long customScheduleId, Long userId) throws Exception {
        EntityBeanObject schedule = EntityBeanUtil.getTempObject("custom_schedule", customScheduleId);
        return new JSONObject().put("custom_schedule", schedule);
    }

    /**
     * Turns the task engine's schedule on or off; false when there is no such schedule.
     */
    public boolean handleEnableStatus(Long scheduleId, boolean enable) throws Exception {
        if (scheduleId == null) {
            return false;
        }
        UpdateQueryImpl query = new UpdateQueryImpl("Schedule");
        query.setUpdateColumn("IS_ENABLED", enable);
        query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        return DataAccess.update(query) > 0;
    }

    /**
     * Records the schedule's state and who changed it; false when there is no such custom schedule.
     */
    public boolean updateCustomSchedule(Long customScheduleId, boolean enable, Long userId) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("CustomSchedule");
        query.setUpdateColumn("IS_ENABLED", enable);
        query.setUpdateColumn("LAST_UPDATED_BY", userId);
        query.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
        query.setCriteria(new Criteria(Column.getColumn("CustomSchedule", "ID"), customScheduleId, QueryConstants.EQUAL));
        return DataAccess.update(query) > 0;
    }

    /**
     * Report id to report name, of all reports.
     */
    public JSONObject getReportNamesObj() throws Exception {
        JSONObject names = new JSONObject();
        DataObject dataObject = DataAccess.get("Reports", (Criteria) null);
        if (dataObject.containsTable("Reports")) {
            dataObject.getRows("Reports").forEachRemaining(row -> names.put(String.valueOf(row.get("REPORTID")), row.get("REPORTNAME")));
        }
        return names;
    }

    /**
     * The schedule's arguments (comma-separated report ids) as report names.
     */
    public String convertArugumentsIdsToReportNames(String argumentIds, JSONObject reportNames) {
        StringBuilder names = new StringBuilder();
        for (String id : argumentIds.split(",")) {
            String trimmed = id.trim();
            if (!trimmed.isEmpty()) {
                names.append(names.length() > 0 ? ", " : "").append(reportNames.optString(trimmed, trimmed));
            }
        }
        return names.toString();
    }
}
