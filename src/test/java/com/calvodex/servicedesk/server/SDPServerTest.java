package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/**
 * The start (the tests' shared server): it answers over HTTP and schedules every scheduled task of the first commit
 * (tasks.properties); the tasks that others hand their input to are run on demand.
 */
class SDPServerTest {

    @Test
    void startAnswersAndSchedulesEveryTask() throws Exception {
        assertEquals("200", Http.call("GET", "/api/v3/asset_states")[0]);
        assertEquals(new TreeSet<>(Arrays.asList("AssetReplenishmentNotificationTask", "InstanceGroupMapping",
                "AssetAcknowledgmentReminderNotificationTask", "AssetCMMigrationTask", "SnmpDataSyncTask",
                "AutoAssignScheduleTask", "CMDBV1APIUsageTask", "UserAuditActivityTask", "DepartmentCMMigrationTask",
                "AssetCostUpdateTask", "ErrorlogCleanupScheduleTask", "SccmTask", "SolarwindsTask", "SDModuleCleanUpTask",
                "DCCloudInventorySyncTask", "AzureFullUserSyncTask", "EmailDebugScheduleTask", "O365ScanScheduleTask", "FileCleanupScheduleTask",
                "AzureDeltaUserSyncTask", "SoftwareMeteringCalculationTask")),
                Scheduler.getInstance().getScheduledTasks());
    }
}
