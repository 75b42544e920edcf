package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/**
 * The error log cleanup task, run as its schedule runs it, deletes the system log's old rows and their attachments
 * (30 days for other rows, 90 for errors, the seeded settings).
 */
class ErrorlogCleanupScheduleTaskTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static Row errorLog(DataObject dobj, String type, long age) throws Exception {
        Row row = new Row("ErrorLog");
        row.set("MODULE", "persistence-test");
        row.set("TYPE", type);
        row.set("OCCURREDTIME", System.currentTimeMillis() - age);
        dobj.addRow(row);
        return row;
    }

    private static Criteria testRows() {
        return new Criteria(Column.getColumn("ErrorLog", "MODULE"), "persistence-test", 0);
    }

    @Test
    void deletesOldLogsAndTheirAttachments() throws Exception {
        DataObject dobj = new WritableDataObject();
        Row oldInfo = errorLog(dobj, "Info", 40 * DAY);
        Row recentInfo = errorLog(dobj, "Info", DAY);
        Row oldError = errorLog(dobj, "Error", 100 * DAY);
        Row keptError = errorLog(dobj, "Error", 40 * DAY);
        for (Row log : new Row[] {oldInfo, recentInfo}) {
            Row attachment = new Row("ErrorLogAttachments");
            attachment.set("ATTACHMENTID", 990000L + (log == oldInfo ? 1 : 2));
            attachment.set("ERRORLOGID", log.get("ERRORLOGID"));
            dobj.addRow(attachment);
        }
        DataAccess.add(dobj);
        assertTrue(oldInfo.get("ERRORLOGID") instanceof Long);
        assertEquals(oldInfo.get("ERRORLOGID"), dobj.getFirstValue("ErrorLogAttachments", "ERRORLOGID"));

        Scheduler.getInstance().runNow("ErrorlogCleanupScheduleTask");
        DataObject left = DataAccess.get("ErrorLog", testRows());
        assertEquals(2, left.size("ErrorLog"));
        assertTrue(left.getRow("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), recentInfo.get("ERRORLOGID"), 0)) != null);
        assertTrue(left.getRow("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), keptError.get("ERRORLOGID"), 0)) != null);
        assertEquals(1, DataAccess.get("ErrorLogAttachments", new Criteria(Column.getColumn("ErrorLogAttachments", "ATTACHMENTID"), new Long[] {990001L, 990002L}, 8)).size("ErrorLogAttachments"));

        Row recent = left.getRow("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "TYPE"), "Info", 0));
        recent.set("OCCURREDTIME", System.currentTimeMillis() - 60 * DAY);
        left.updateRow(recent);
        DataAccess.update(left);
        Scheduler.getInstance().runNow("ErrorlogCleanupScheduleTask");
        left = DataAccess.get("ErrorLog", testRows());
        assertEquals(1, left.size("ErrorLog"));
        assertEquals("Error", left.getFirstValue("ErrorLog", "TYPE"));
        assertTrue(DataAccess.get("ErrorLogAttachments", new Criteria(Column.getColumn("ErrorLogAttachments", "ATTACHMENTID"), new Long[] {990001L, 990002L}, 8)).isEmpty());
    }
}
