/*
 * Processes one queued JSON message, carried as the task's user object, by running
 * CERuleUtil.consumeMessageQueueData under the help desk and user named in that message. If
 * processing fails, a system log entry is written for the user ID taken from the message's entity
 * event. The thread-local help desk and user that were set before the task ran are restored in a
 * finally block.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.CERuleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InstanceGroupMapping implements Task {
    private static final Logger LOGGER = Logger.getLogger(InstanceGroupMapping.class.getName());
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.INFO, " InstanceGroupMapping called ");
        // Saved so the finally block can restore the thread's context after the message's values
        // replace it.
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        Long currentUserID = MDHThreadLocal.getUserId();
        JSONObject messageObj = (JSONObject)taskContext.getUserObject();
        /**
         *      {
         *          "helpdesk": Long,
         *          "operation": EntityOperation,
         *          "event": EntityEvent,
         *          "userid": Long
         *      }
         * **/
        try {
            // optLong returns 0 when the key is absent, so a missing help desk is set as 0.
            Long helpdeskID = messageObj.optLong("helpdesk");
            Long userID = messageObj.optLong("userid");
            MDHThreadLocal.setHelpdeskId(helpdeskID);
            // A missing or zero "userid" clears the thread-local user instead of setting user 0.
            MDHThreadLocal.setUserId((userID == 0 || userID == JSONObject.NULL) ? null : userID);

            CERuleUtil.getInstance().consumeMessageQueueData(messageObj);
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, "Error occurred while processing instance group mapping task message: {0}", new Object[] { ex.getMessage() });
            try {
                // The operation is taken from the message's "operation" key if present, and
                // otherwise from the event's request.
                EntityEvent event = (EntityEvent)messageObj.get("event");
                EntityOperation operation = (messageObj.has("operation")) ? ((EntityOperation)messageObj.get("operation")) : event.request.operation;
                Long userID;
                // ADD and UPDATE read the ID from the new bean; every other operation reads it
                // from the old read-only bean.
                if (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) {
                    userID = event.new_beanobj.getId();
                }
                else {
                    userID = event.old_ro_beanobj.getId();
                }
                ServiceDeskUtil.getInstance().populateSystemLog("user_group", "user", "Error while processing user group entries for user id: " + userID, ex.getMessage(), 2, 2);
            }
            catch (final Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred while adding system log entry {0}", new Object[] { e });
            }
        }
        finally {
            // Restores the saved help desk and user whether the message succeeded or failed.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
            MDHThreadLocal.setUserId(currentUserID);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        LOGGER.log(Level.INFO, "Stopping InstanceGroupMapping task");
    }
}
