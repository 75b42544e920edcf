package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** The start schedules every scheduled task of the first commit (tasks.properties); the tasks that others hand their input to are run on demand. */
class ScheduledTasksTest {

    @Test
    void startSchedulesEveryTask() throws Exception {
        Http.base();
        assertEquals(new TreeSet<>(Arrays.asList("AssetReplenishmentNotificationTask", "InstanceGroupMapping",
                "AssetAcknowledgmentReminderNotificationTask", "AssetCMMigrationTask", "SnmpDataSyncTask",
                "AutoAssignScheduleTask", "CMDBV1APIUsageTask", "UserAuditActivityTask", "DepartmentCMMigrationTask",
                "AssetCostUpdateTask", "ErrorlogCleanupScheduleTask", "SccmTask", "SolarwindsTask", "SDModuleCleanUpTask",
                "DCCloudInventorySyncTask", "AzureFullUserSyncTask", "EmailDebugScheduleTask", "O365ScanScheduleTask", "FileCleanupScheduleTask",
                "AzureDeltaUserSyncTask", "SoftwareMeteringCalculationTask")),
                Scheduler.getInstance().getScheduledTasks());
    }
}
