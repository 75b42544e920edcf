/*
 * Runs a scheduled record merge under the helpdesk and user stored in the task's HashMap user
 * object, passing its record_merge_bean JSON to RecordMergeUtil. The thread's own helpdesk and
 * user are saved first and restored in finally. Any merge failure is logged, not rethrown.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.RecordMergeUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RecordMergeTask implements Task {
    private static Logger logger = Logger.getLogger(RecordMergeTask.class.getName());
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "Executing RecordMergeTask in Thread : {0}", Thread.currentThread().getName());
        // These reads happen before the try, so a missing user object or a value of the wrong type
        // fails here without changing the thread-local context.
        HashMap<String, Object> scheduleObj = (HashMap<String, Object>) taskContext.getUserObject();
        Long userId = ((Long)scheduleObj.get("user_id"));
        Long helpdeskId = ((Long)scheduleObj.get("helpdesk_id"));
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        Long currentUserId = MDHThreadLocal.getUserId();
        JSONObject beanObject = ((JSONObject)scheduleObj.get("record_merge_bean"));
        try {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            MDHThreadLocal.setUserId(userId);
            RecordMergeUtil.getInstance().mergeRecords(beanObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        } finally {
            // Restored even after an exception, so the helpdesk and user set for this merge do not
            // remain on the thread.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
            MDHThreadLocal.setUserId(currentUserId);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
