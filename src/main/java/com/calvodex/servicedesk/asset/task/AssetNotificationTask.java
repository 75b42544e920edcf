/*
 * Sends an asset or loan notification mail described by a JSON object handed to a scheduled task,
 * then records the sent notification against asset owner history or loan history, and optionally
 * stores an in-app dynamic notification for the users involved. executeTask takes the JSON from
 * the task context and passes it to sendNotificationAsJob, which switches the thread's helpdesk id
 * to the payload's PORTALID; executeTask restores the previous id afterwards. History is updated
 * only when the mail call returns a message, and the id from the notification table is what gets
 * linked into the history.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetNotificationTask implements Task
{
    private final Logger logger = Logger.getLogger(AssetNotificationTask.class.getName());
    public AssetNotificationTask()
    {
        logger.log(Level.INFO,"AssetNotificationTask instantiated. ");
    }
    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException
    {
        logger.log(Level.INFO,"AssetNotificationTask ---> executeTask() called ... ");
        logger.log(Level.INFO,"Thread name is : {0}",Thread.currentThread().getName());
        // Saved before the send because sendNotificationAsJob replaces the thread's helpdesk id
        // with the payload's PORTALID; the finally block puts it back so later work on the same
        // thread does not run under the payload's portal.
        Long oldPortalID = MDHThreadLocal.getHelpdesk();
        try
        {
            // The user object must be a JSONObject; any other type fails the cast and, like every
            // other failure here, is only logged, so the task engine never sees an exception from
            // this method.
            JSONObject data = (JSONObject) tc.getUserObject();
            this.sendNotificationAsJob(data);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE," Exception while trying to send notification." +e);
            return;
        }
        finally
        {
            MDHThreadLocal.setHelpdeskId(oldPortalID);
        }

    }
    @Override
    public void stopTask() throws TaskExecutionException 
    {
        logger.log(Level.INFO,"AssetNotificationTask ---> stopTask() called ... ");
    }
    
    public void sendNotificationAsJob(JSONObject notificationObject) throws Exception
    {
        // Missing keys yield empty strings and a PORTALID of 0, since optString and optLong fall
        // back to those defaults rather than throwing.
        String toAddress = notificationObject.optString("to");
		String subToUser = notificationObject.optString("subject");
		String mesgToUser = notificationObject.optString("message");
		String ccAddress = notificationObject.optString("cc");
		String notificationName = notificationObject.optString("notification_name");
                Long portalID = notificationObject.optLong("PORTALID");
		
		// Module resolves in three ways: an explicit MODULE key wins and also supplies MODULEID;
		// otherwise the four loan notification names map to Loan; anything else stays Asset with
		// no module id. For example, NewLoanNotification without MODULE gives Loan and a null
		// moduleID.
		String module = "Asset";
		Long moduleID = null;
                if(notificationObject.has("MODULE"))
                {
                    module = notificationObject.optString("MODULE");
                    moduleID = notificationObject.optLong("MODULEID");
                }
                else if ("LoanExpiryNotification".equals(notificationName)|| "NewLoanNotification".equals(notificationName) || "ReturnAssetNotification".equals(notificationName) || "ExtendLoanNotification".equals(notificationName))
                {
                    module = "Loan";
                }
                
                // Set before the mail call and the table writes that follow, so they all run with
                // the payload's portal as the thread's helpdesk id.
                MDHThreadLocal.setHelpdeskId(portalID);
                
                String message = NotificationFactory.getInstance().sendMailNotification( null, toAddress, subToUser, mesgToUser, ccAddress, null, "text/html", null, null, null, null, null, module, null,true);
                
                // A null message means no mail went out; then neither the notification table nor
                // the owner or loan history is touched, though the dynamic notification below
                // still runs.
                if(message!=null)
                {
                    Long notificationId = NotificationFactory.getInstance().populateNotificationTable(null, null, subToUser, mesgToUser, notificationName, message, toAddress, ccAddress, null, null, module);
                    updateNotificationHistory(notificationName,notificationId,notificationObject);
                }
                else
                {
                    logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sent for {0}.",notificationName);
                }
                
                //---------> DYNAMIC NOTIFICATION <------------//
                boolean sendDynamicNotification = notificationObject.optBoolean("send_dynamic_notification");
                
                if(sendDynamicNotification)
                {
                    // CUSTOMID stays null when the key is absent, whereas both user ids fall back
                    // to 0 through optLong.
                    Long customLoanId = null;
                    if(notificationObject.has("CUSTOMID"))
                    {
                        customLoanId = notificationObject.optLong("CUSTOMID");
                    }
                    Long taskUserId = notificationObject.optLong("TASKUSERID");
                    Long userId = notificationObject.optLong("USERID");
                    // The notification type is the same for every module and notification name
                    // that reaches this branch.
                    String notifyType = "Loan-Expired";
                    
                    DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
                    Row notifyRow = new Row("DynamicNotifications");
                    notifyRow.set("MODULEID", moduleID);
                    notifyRow.set("CUSTOMID", customLoanId);
                    notifyRow.set("MODULE", module);
                    notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());

                    notifyRow.set("NOTIFY_TYPE", notifyType);
                    notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                    notifDO.addRow(notifyRow);  
                    
                    Row users_notifyRow = new Row("UserNotifications");
                    // The id is read from the notification row before anything is saved, so the
                    // user rows must go into the same DataObject as that row and be added with it
                    // in one call.
                    users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
                    users_notifyRow.set("USERID", userId);
                    users_notifyRow.set("ISREAD", false);
                    notifDO.addRow(users_notifyRow); 

                    // Both ids are boxed from optLong and never null; when the task user matches
                    // the user, or both keys are missing and each is 0, only one user row is
                    // created.
                    if(!userId.equals(taskUserId))
                    {
                        users_notifyRow = new Row("UserNotifications");
                        users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
                        users_notifyRow.set("USERID", taskUserId);
                        users_notifyRow.set("ISREAD", false);
                        notifDO.addRow(users_notifyRow); 
                    }
                    
                    // The pushed DataObject is the one returned by add, not the one built here;
                    // the user cache is refreshed only when that result holds the
                    // DynamicNotifications table.
                    DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
                    NotificationActionInvoker.getInstance().pushNotification(addedDO);
                    if(addedDO.containsTable("DynamicNotifications"))
                    {
                        NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
                    }
                }
    }
	
	/**
	 * Links the just-created notification id to the history records the mail was about; names
	 * other than the assign, de-assign and four loan names fall through with no update.
	 */
	private void updateNotificationHistory(String notificationName, Long notificationId,JSONObject notificationObject) throws Exception {
        
		Long userId = notificationObject.optLong("USERID");
		Long taskUserId = notificationObject.optLong("TASKUSERID");
		DataObject dObj = null;
		
		if("AssignOwnerNotification".equals(notificationName)) {
			
			// ASSETID must be a JSON array here; arrays longer than 5000 are logged at FINE and
			// skipped, leaving no history row linked.
			JSONArray resourceIds = notificationObject.optJSONArray("ASSETID");
			if(5000<resourceIds.length()){
				logger.log(Level.FINE, "Default array limit exceeded.Unable to process");
				return;
			}
			
			Long[] assetIds = new Long[resourceIds.length()];
			for(int i=0;i<resourceIds.length();i++) {
				assetIds[i] = resourceIds.optLong(i);
			}
			// comparators: 0 = equal, 1 = not equal, 8 = in
			Criteria cri = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), assetIds, QueryConstants.IN);
			// Matches only open ownership records, those with no end time, for the listed assets
			// and the exact user and task user pair; every match gets the assign notification id
			// and all are written in one update.
			cri = cri.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, QueryConstants.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "USERID"), userId, QueryConstants.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "TASKUSERID"), taskUserId, QueryConstants.EQUAL));
			
			DataObject finalDO = DataAccessUtil.getInstance().get("ResourceOwnerHistory", cri);
			if (finalDO != null) {
				Iterator itr = finalDO.getRows("ResourceOwnerHistory");
				while(itr.hasNext())
				{
					Row ownerRow = (Row) itr.next();
					if(ownerRow!=null) {
						ownerRow.set("ASSIGNNOTIFICATIONID", notificationId);
						finalDO.updateRow(ownerRow);
					}
				}
				DataAccessUtil.getInstance().update(finalDO);
			}
		}else if("DeAssignOwnerNotification".equals(notificationName)) {
			
			// Here ASSETID is read as a single number, unlike the array the assign branch expects.
			Long resourceId = notificationObject.optLong("ASSETID");
			
			Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			// Only records that already have an end time qualify, and of those only the last row
			// returned is changed: its end time is set to now and, when it has a user, it takes
			// the de-assign notification id.
			ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, QueryConstants.NOT_EQUAL));
			ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "TASKUSERID"), taskUserId, QueryConstants.EQUAL));
			ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "USERID"), userId, QueryConstants.EQUAL));
			dObj = DataAccessUtil.getInstance().get("ResourceOwnerHistory", ownerCriteria);
			
			if(dObj!=null){

				Row existingRow = dObj.getLastRow("ResourceOwnerHistory");
				existingRow.set("ENDTIME", System.currentTimeMillis());
				Long oldUserId = existingRow.getLong("USERID");

				if(oldUserId != null)
	                                existingRow.set("DEASSIGNNOTIFICATIONID", notificationId);
				dObj.updateRow(existingRow);
				ResourcesUtil.getInstance().update(dObj);
			}
		}else if ("LoanExpiryNotification".equals(notificationName)|| "NewLoanNotification".equals(notificationName) || "ReturnAssetNotification".equals(notificationName) || "ExtendLoanNotification".equals(notificationName))
                {
                        // MODULEID is read as the loan id; isEscalated is true only for
                        // LoanExpiryNotification, while the other three loan names pass false.
                        Long loanId = notificationObject.optLong("MODULEID");
                        JSONArray assetIds = notificationObject.optJSONArray("ASSETID");
                        boolean isEscalated = false;
                        if("LoanExpiryNotification".equals(notificationName))
                        {
                               isEscalated = true;
                        }
                        AssetLoanUtil.getInstance().updateNotificationHistory(notificationName, loanId, assetIds,isEscalated,notificationId);
                }
	}
}
