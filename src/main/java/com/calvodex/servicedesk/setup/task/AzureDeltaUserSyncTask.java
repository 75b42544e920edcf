/*
 * Runs a scheduled delta import of users from every Microsoft Entra ID (Azure) domain, passing
 * false to the shared sync utility where the full-sync task passes true. It first checks that the
 * predefined import password meets the password policy and otherwise records a system log entry
 * and a user notification instead. While it runs it raises a static flag that the full-sync task
 * polls. It also skips its own work when the full-sync schedule is reported as running.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.azure.UserSyncUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AzureDeltaUserSyncTask implements Task {

    /**
     * Read by AzureFullUserSyncTask, which waits while this is true. It is cleared in the finally
     * block, so an exception during the sync still releases a waiting full sync.
     */
    public static final AtomicBoolean IS_TASK_RUNNING = new AtomicBoolean(false);
    Logger logger = Logger.getLogger(AzureDeltaUserSyncTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "Delta Sync::: AzureDeltaUserSyncSchedule start..");
        try {
            MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
            IS_TASK_RUNNING.set(true);
            if (ADUtil.getInstance().validPredefinedPassword()) {
                boolean isFullSyncRunning = false;
                try {
                    // If this check throws, isFullSyncRunning stays false and the delta sync goes
                    // ahead.
                    isFullSyncRunning = ADUtil.getInstance().isScheduleRunning("AzureFullUserSyncSchedule", "AzureFullUserSyncTemplate");
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in checking Azure Full User Sync status", ex);
                }
                if (!isFullSyncRunning) {
                    logger.log(Level.INFO, "Azure Delta Sync::: Full sync schedule not running, hence continuing with delta sync.");
                    UserSyncUtil.getInstance().syncUsersFromAllAzureDomains(false);
                } else {
                    logger.log(Level.INFO, "Azure Delta Sync::: Full sync schedule is running, hence delta sync is skipped");
                }
            } else {
                // On a password mismatch no sync happens; the returned log ID links the user
                // notification to this system log entry.
                Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Microsoft Entra ID User Import", "Microsoft Entra ID User Import Delta Sync not initiated as the Predefined Password configured for user import mismatches Password Policy Configuration under Security Settings. ", "", 1, 4);
                ADUtil.getInstance().updateUserOpNotify(errorLogId, 0L, "azure-pwd-policy-mismatch", 0);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during Azure delta sync:::", e);
        } finally {
            MDHThreadLocal.removeAdditionalInfo("isSchedule");
            IS_TASK_RUNNING.set(false);
        }
        logger.log(Level.INFO, "Delta Sync::: AzureDeltaUserSyncSchedule end..");
    }

    @Override
    public void stopTask() {

    }
}
