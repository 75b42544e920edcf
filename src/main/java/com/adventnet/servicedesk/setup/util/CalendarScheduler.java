package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * Turns scheduled tasks ("Task_Input" by SCHEDULE_NAME; ADMIN_STATUS 3 on, 4 off) on and off.
 */
public class CalendarScheduler {

    static final int ENABLED = 3;
    static final int DISABLED = 4;

    private static void setStatus(String scheduleName, int status) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        Iterator<Row> it = dataObject.getRows("Task_Input");
        while (it.hasNext()) {
            Row row = it.next();
            row.set("ADMIN_STATUS", status);
            dataObject.updateRow(row);
        }
        DataAccessUtil.getInstance().update(dataObject);
    }

    public static void disableTaskInputForSchedule(String scheduleName) throws Exception {
        setStatus(scheduleName, DISABLED);
    }

    /** Turns the schedule on, adding it (due now) when it does not exist. */
    public static void enableCriticalTaskInputForSchedule(String scheduleName, String templateName) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            Row row = new Row("Task_Input");
            row.set("SCHEDULE_NAME", scheduleName);
            row.set("TEMPLATE_NAME", templateName);
            row.set("SCHEDULE_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date()));
            row.set("ADMIN_STATUS", ENABLED);
            dataObject.addRow(row);
            DataAccessUtil.getInstance().add(dataObject);
        } else {
            setStatus(scheduleName, ENABLED);
        }
    }
}
