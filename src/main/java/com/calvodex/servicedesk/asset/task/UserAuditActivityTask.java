/*
 * Scheduled task that, when the current time is within five days of the first day of next month,
 * makes sure that month's user audit table and its advance log table exist, creating whichever is
 * absent. Any exception during that work is logged and triggers a notification to administrators,
 * chosen by whether MDH setup is active.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAuditActivityTask implements Task {
    static Logger logger = Logger.getLogger(UserAuditActivityTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "UserAuditActivityTask execution started");
        try {

            // Midnight on the first day of next month, in the system zone; a run on 27 March at
            // noon gives 1 April 00:00.
            LocalDateTime refDate = LocalDate.now().plusMonths(1).withDayOfMonth(1).atStartOfDay();
            long futureDateMillis = refDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

            long currentMillis = System.currentTimeMillis();

            long differenceMillis = futureDateMillis - currentMillis;

            // The bound is inclusive, so 27 March at noon (4.5 days before 1 April) qualifies,
            // while earlier days do not.
            boolean isLessThan5Days = differenceMillis <= TimeUnit.DAYS.toMillis(5);
            if (isLessThan5Days) {
                // Built from refDate, so a December run targets January of the following year.
                String newTableName = "USERAUDITLOG_"+refDate.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase()+"_"+refDate.getYear();
                TableDefinition refTableDef =  MetaDataUtil.getTableDefinitionByName(newTableName);
                // The existence checks let the task run on each of the last days of the month
                // without creating a table twice.
                if (refTableDef == null) {
                    UserAuditUtil.getInstance().createUserAuditDynamicTable(newTableName);
                }
                String advLogTableName = UserAuditUtil.getInstance().getAdvLogTableName(newTableName);
                // Checked separately from the main table, so a run that created only the main
                // table still gets its advance log table on a later run.
                if (!(UserAuditUtil.getInstance().isTableExists(advLogTableName))) {
                    UserAuditUtil.getInstance().createUserAuditAdvanceLogTable(newTableName);
                }
            }
            logger.log(Level.INFO, "UserAuditActivityTask execution ended");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in UserAuditTableCreationTask executeTask method ", e);
            try {
                ArrayList<Long> adminUserList;
                // Recipients are the organization admins under MDH setup, otherwise the keys of
                // the SD admin map.
                if (MDHSettings.getInstance().isMDHSetup()) {
                    adminUserList = new ArrayList<>(MDHSettings.getInstance().getAllOrganizationAdmins());
                }else{
                    adminUserList = new ArrayList<>(MDHUtil.getInstance().getSDAdminList().keySet());
                }
                TechnicianSpaceUtil.getInstance().addUsersNotification("audit_log",0L,"audit-table-creation", ServiceDeskUtil.getInstance().getSystemUser(),adminUserList,null);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in UserAuditTableCreationTask while sending notification ", ex);
            }
        }
    }

    @Override
    public void stopTask() {
        // Only logs, since the task holds no state to release.
        logger.log(Level.INFO, "UserAuditTableCreationTask Stopped");
    }
}
