/*
 * Turns off the mail debug flag for one helpdesk, or for the ESM context, when a scheduled task
 * fires. The target comes from the suffix of the running schedule's name. The thread's helpdesk
 * context or ESM mode is switched for the work, and the finally block undoes the same switch.
 * Failures are only logged.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmailDebugScheduleTask implements Task {
    private static final Logger LOGGER = Logger.getLogger(EmailDebugScheduleTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        LOGGER.log(Level.INFO, "EmailDebugScheduleTask.executeTask() start");
        LOGGER.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        // Kept so the finally block can put back the helpdesk the thread had on entry.
        final Long currentThredHelpdeskID = MDHThreadLocal.getHelpdesk();
        Long helpeskId = null;
        try {
            DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), taskContext.getScheduleID(), QueryConstants.EQUAL));
            String scheduleName = scheduleDO.getFirstRow("Schedule").getString("SCHEDULE_NAME");
            // Schedule name ends with "_<helpdeskId>" or "_ESM"
            String helpdeskidstring = scheduleName.substring(scheduleName.lastIndexOf('_') +1);
            // For "MailDebug_42" the suffix "42" gives helpeskId 42, while "MailDebug_ESM" gives
            // null. A name without '_' makes lastIndexOf return -1, so the whole name is parsed.
            helpeskId = ("ESM".equals(helpdeskidstring)) ? null : Long.valueOf(Long.parseLong(helpdeskidstring));
            if(helpeskId == null) {
                MailUtilities.setEsmMailOperation();
            } else if(!Objects.equals(currentThredHelpdeskID, helpeskId)) {
                // The context is switched only when it differs, so the finally block restores it
                // only in that case.
                MDHThreadLocal.setHelpdeskId(helpeskId);
            }

            // Read after the context switch, so the check applies to the target helpdesk or to
            // ESM.
            boolean isMailDebugEnabled = MailUtilities.getInstance().isMailDebugEnabled();
            if(isMailDebugEnabled) {
                Criteria criteria = new Criteria(Column.getColumn("CommonMailProperties", "HELPDESKID"), helpeskId, QueryConstants.EQUAL);
                DataObject commonMailPropsDO = DataAccessUtil.getInstance().get("CommonMailProperties", criteria);
                Row row = commonMailPropsDO.getFirstRow("CommonMailProperties");
                // Changing the row alone does not save it; updateRow and then ResourcesUtil.update
                // persist the change.
                row.set("MAILDEBUG", false);

                commonMailPropsDO.updateRow(row);
                ResourcesUtil.getInstance().update(commonMailPropsDO);
            }
        } catch (Exception exp) {
            // Runs before finally, so this still logs the switched helpdesk, not the original one.
            LOGGER.log(Level.SEVERE, "Exception occurred while disabling email debugging for portalID : " + MDHThreadLocal.getHelpdesk(), exp);
        } finally {
            if(helpeskId == null) {
                // Each branch here mirrors the setup branch chosen above for the same helpeskId.
                MailUtilities.resetEsmMailOperation();
            } else if(!Objects.equals(currentThredHelpdeskID, helpeskId)) {
                MDHThreadLocal.setHelpdeskId(currentThredHelpdeskID);
            }
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // Only logs; there is no state to release.
        LOGGER.log(Level.INFO, "EmailDebugScheduleTask ---> stopTask() called ... ");
    }
}
