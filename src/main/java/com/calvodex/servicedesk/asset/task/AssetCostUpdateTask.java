/*
 * Runs as a scheduled task that, for each helpdesk in MDHSettings, switches the thread to that
 * helpdesk and asks AssetCostUtil to recompute the current cost of all resources. A failure in one
 * helpdesk is logged and the next is still processed, and the thread's original helpdesk is
 * restored at the end.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetCostUpdateTask implements Task{
    
    static Logger logger = Logger.getLogger(AssetCostUpdateTask.class.getName());
    
    public AssetCostUpdateTask() throws Exception {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        logger.log(Level.INFO,"AssetCostUpdateTask instantiated. ");
    }

    @Override
    public void executeTask(TaskContext tc) {
        logger.log(Level.INFO,"CostTask Executed.");
        Long prevHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            // With a raw Map the keys are cast to Long inside the per-helpdesk try, so a non-Long
            // key fails there and is logged like any other error.
            Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
            for (Object keyObj : helpdeskDetails.keySet()) {
                try {
                    MDHThreadLocal.setHelpdeskId((Long) keyObj);
                    AssetCostUtil.getInstance().updateCurrentCostForAllResources();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while trying to update the cost in the Thread : {0} ~ Error Message : {1}", new Object[]{Thread.currentThread().getName(), ex.getMessage()});
                } finally {
                    logger.log(Level.INFO, "After invoking CostTask for helpdesk");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to instantiate AssetCostUpdateTask", ex.getMessage());
        } finally {
            // The loop leaves the thread on the last helpdesk visited, so this resets it even if
            // reading the helpdesk list fails.
            MDHThreadLocal.setHelpdeskId(prevHelpdeskID);
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO,"CostTask Stopped");
    }
    
}
