package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.TreeSet;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** The start schedules every scheduled task of the first commit (tasks.properties). */
class ScheduledTasksTest {

    @Test
    void startSchedulesEveryTask() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("sdp.port", String.valueOf(socket.getLocalPort()));
        }
        Server server = SDPServer.start();
        try {
            assertEquals(new TreeSet<>(Arrays.asList("AssetReplenishmentNotificationTask", "InstanceGroupMapping",
                    "AssetAcknowledgmentReminderNotificationTask", "AssetAcknowledgmentNotificationTask", "AssetCMMigrationTask", "SnmpDataSyncTask",
                    "AutoAssignScheduleTask", "CMDBV1APIUsageTask", "UserAuditActivityTask", "DepartmentCMMigrationTask", "RecordMergeTask",
                    "AssetCostUpdateTask", "ErrorlogCleanupScheduleTask", "SccmTask", "SolarwindsTask", "AssetNotificationTask", "SDModuleCleanUpTask",
                    "DCCloudInventorySyncTask", "AzureFullUserSyncTask", "EmailDebugScheduleTask", "O365ScanScheduleTask", "FileCleanupScheduleTask",
                    "PasswordResetNotificationTask", "AzureDeltaUserSyncTask", "SoftwareMeteringCalculationTask")),
                    Scheduler.getInstance().getScheduledTasks());
        } finally {
            server.stop();
            Scheduler.getInstance().shutdown();
        }
    }
}
