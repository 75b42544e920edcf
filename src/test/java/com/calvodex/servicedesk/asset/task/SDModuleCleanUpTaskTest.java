package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/**
 * The cleanup of the seeded custom web-tab module (cm_visitor, trash and inactive cleanup on) removes the records trashed
 * more than 30 days ago and those inactive and untouched for 30 days, and keeps the others.
 */
class SDModuleCleanUpTaskTest {

    @Test
    void expiredRecordsAreRemoved() throws Exception {
        long now = System.currentTimeMillis(), old = now - 40L * 24 * 3600 * 1000;
        exec("INSERT INTO \"CmVisitor\" (\"ID\", \"NAME\", \"UPDATED_TIME\", \"DELETED_TIME\", \"INACTIVE\") VALUES"
                + " (9001, 'trashed long ago', ?, ?, FALSE), (9002, 'trashed today', ?, ?, FALSE), (9003, 'inactive long', ?, NULL, TRUE), (9004, 'in use', ?, NULL, FALSE)",
                old, old, now, now, old, old);

        Scheduler.getInstance().runNow("SDModuleCleanUpTask");

        assertEquals(2L, value("SELECT COUNT(*) FROM \"CmVisitor\" WHERE \"ID\" IN (9002, 9004)"));
        assertEquals(0L, value("SELECT COUNT(*) FROM \"CmVisitor\" WHERE \"ID\" IN (9001, 9003)"));
    }
}
