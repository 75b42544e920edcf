package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Scheduler;

import java.text.SimpleDateFormat;

/**
 * Scheduled tasks of the administrator ("Task_Input" by SCHEDULE_NAME, repeated by "Periodic").
 */
public class AdminUtil {

    private static AdminUtil instance;

    public static synchronized AdminUtil getInstance() {
        if (instance == null) {
            instance = new AdminUtil();
        }
        return instance;
    }

    /**
     * Turns the task's schedule on from the start time (yyyy-MM-dd HH:mm:ss) every period of the
     * unit, and hands its first run to the task engine.
     */
    public void resumeTask(String taskName, String startTime, Long period, String unit) throws Exception {
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startTime).getTime();
        DataAccessUtil dataAccess = DataAccessUtil.getInstance();
        String taskClass = Scheduler.getInstance().getTaskClassName(taskName);
        DataObject inputs = dataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_NAME"), taskName, QueryConstants.EQUAL));
        boolean isNew = inputs.isEmpty();
        Row input = isNew ? new Row("Task_Input") : inputs.getFirstRow("Task_Input");
        input.set("SCHEDULE_NAME", taskName);
        input.set("TASK_CLASS", taskClass);
        input.set("ADMIN_STATUS", 3);
        input.set("SCHEDULE_TIME", new java.sql.Timestamp(start));
        if (isNew) {
            inputs.addRow(input);
        } else {
            inputs.updateRow(input);
        }
        dataAccess.update(inputs);
        Long scheduleId = input.getLong("SCHEDULE_ID");
        if (scheduleId != null) {
            DataObject periodic = dataAccess.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            Row row = periodic.isEmpty() ? new Row("Periodic") : periodic.getFirstRow("Periodic");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("TIME_PERIOD", period);
            row.set("UNIT_OF_TIME", unit);
            if (periodic.isEmpty()) {
                periodic.addRow(row);
            } else {
                periodic.updateRow(row);
            }
            dataAccess.update(periodic);
        }
        if (taskClass != null) {
            Scheduler.getInstance().forceExecuteTask(taskClass, Math.max(0L, start - System.currentTimeMillis()), scheduleId, null, 0, null, taskName);
        }
    }
}
