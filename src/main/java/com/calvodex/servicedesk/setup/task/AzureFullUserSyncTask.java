/*
 * Runs a scheduled full import of users from every Microsoft Entra ID (Azure) domain, guarded by
 * the same predefined-password policy check as the delta task. Before syncing, it polls the delta
 * task's static running flag every 4 seconds and starts only once that flag is cleared. On a
 * password mismatch it logs and notifies instead of syncing.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.azure.UserSyncUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AzureFullUserSyncTask implements Task {

    Logger logger = Logger.getLogger(AzureFullUserSyncTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "Full Sync::: AzureFullUserSyncSchedule start..");
        try {
            MDHThreadLocal.setAdditionalInfo("isSchedule", "true");

            if(ADUtil.getInstance().validPredefinedPassword()) {
                // There is no timeout, so the loop ends only when the delta task clears the flag.
                // An interrupt during sleep throws InterruptedException, which is caught below,
                // and the sync is skipped.
                while (AzureDeltaUserSyncTask.IS_TASK_RUNNING.get()) {
                    logger.log(Level.INFO, "Full sync ::: Waiting for azure delta sync to complete");
                    Thread.sleep(4000);
                }
                UserSyncUtil.getInstance().syncUsersFromAllAzureDomains(true);
            } else {
                Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Microsoft Entra ID User Import", "Microsoft Entra ID User Import Full Sync not initiated as the Predefined Password configured for user import mismatches Password Policy Configuration under Security Settings. ", "", 1, 4);
                ADUtil.getInstance().updateUserOpNotify(errorLogId, 0L, "azure-pwd-policy-mismatch", 0);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during Azure full sync:::", e);
        } finally {
            // Removed even on failure, so the schedule marker does not stay on this thread after
            // the run.
            MDHThreadLocal.removeAdditionalInfo("isSchedule");
        }
        logger.log(Level.INFO, "Full Sync::: AzureFullUserSyncSchedule end..");
    }

    @Override
    public void stopTask() {

    }
}
