/*
 * Rows are inserted into ErrorLog with chosen ages under a test-only module, and the cleanup task
 * is run at once through the scheduler. The surviving ids are then compared as ordered comma
 * lists.
 */
package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/**
 * The error log cleanup task, run as its schedule runs it, deletes the system log's old rows and their attachments
 * (30 days for other rows, 90 for errors, the seeded settings).
 */
class ErrorlogCleanupScheduleTaskTest {

    /**
     * One day in milliseconds is 86 400 000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The row's time is now minus the given age, and the generated ERRORLOGID is returned.
     */
    private static Long errorLog(String type, long age) {
        return exec("INSERT INTO \"ErrorLog\" (\"MODULE\", \"TYPE\", \"OCCURREDTIME\") VALUES ('cleanup-test', ?, ?)", type, System.currentTimeMillis() - age);
    }

    @Test
    void deletesOldLogsAndTheirAttachments() throws Exception {
        // Info rows older than 30 days go: this one at 40 days is deleted, and the one at 1 day
        // stays. Errors go after 90 days: 100 days is deleted, and 40 days stays.
        Long oldInfo = errorLog("Info", 40 * DAY);
        Long recentInfo = errorLog("Info", DAY);
        errorLog("Error", 100 * DAY);
        Long keptError = errorLog("Error", 40 * DAY);
        // One attachment hangs on a row that will be deleted and one on a row that is kept.
        exec("INSERT INTO \"ErrorLogAttachments\" (\"ATTACHMENTID\", \"ERRORLOGID\") VALUES (990001, ?), (990002, ?)", oldInfo, recentInfo);

        Scheduler.getInstance().runNow("ErrorlogCleanupScheduleTask");

        // The module filter limits the check to this test's rows, and the expected list is in id
        // order, matching ORDER BY.
        assertEquals(recentInfo + "," + keptError, value("SELECT LISTAGG(\"ERRORLOGID\", ',') WITHIN GROUP (ORDER BY \"ERRORLOGID\") FROM \"ErrorLog\" WHERE \"MODULE\" = 'cleanup-test'"));
        // Only the kept row's attachment, 990002, must remain.
        assertEquals("990002", value("SELECT LISTAGG(\"ATTACHMENTID\", ',') FROM \"ErrorLogAttachments\" WHERE \"ATTACHMENTID\" IN (990001, 990002)"));
    }
}
