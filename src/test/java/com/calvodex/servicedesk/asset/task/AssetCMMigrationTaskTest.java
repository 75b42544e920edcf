package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** The asset migration fills each asset's creation time and creator from its first state history entry and records Completed. */
class AssetCMMigrationTaskTest {

    @Test
    void createdTimeAndCreatorComeFromFirstStateHistory() throws Exception {
        Long resourceId = exec("INSERT INTO \"Resources\" (\"RESOURCENAME\") VALUES ('migrated-desktop')");
        exec("INSERT INTO \"ResourceStateHistory\" (\"RESOURCEID\", \"RESOURCESTATEID\", \"STARTTIME\", \"USERID\") VALUES (?, 2, 1700000000000, 1)", resourceId);
        exec("INSERT INTO \"ResourceStateHistory\" (\"RESOURCEID\", \"RESOURCESTATEID\", \"PREVRESOURCESTATEID\", \"STARTTIME\", \"USERID\") VALUES (?, 1, 2, 1700000500000, 2)", resourceId);

        Scheduler.getInstance().runNow("AssetCMMigrationTask");

        assertEquals(1700000000000L, value("SELECT \"CREATEDTIME\" FROM \"Resources\" WHERE \"RESOURCEID\" = ?", resourceId));
        assertEquals(1L, value("SELECT \"CREATEDBY\" FROM \"Resources\" WHERE \"RESOURCEID\" = ?", resourceId));
        assertEquals("Completed", value("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'AssetCMMigrationStatus'"));
    }
}
