/*
 * Sends an asset acknowledgement email as a task-engine job, using a JSON payload carried in the
 * task context. executeTask passes the payload to sendAcknowledgementNotificationAsJob, which may
 * switch the thread's helpdesk id to the payload's PORTALID, sends the mail through
 * NotificationFactory, and writes a notification record only when the send returns a message. Both
 * methods put back the helpdesk id they captured on entry, and executeTask logs any failure
 * instead of rethrowing it.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetAcknowledgmentNotificationTask implements Task {

	private final Logger logger = Logger.getLogger(AssetAcknowledgmentNotificationTask.class.getName());

	public AssetAcknowledgmentNotificationTask() {
		logger.log(Level.INFO, "AssetAcknowledgmentNotificationTask instantiated. ");
	}

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException {
		logger.log(Level.INFO, "AssetAcknowledgmentNotificationTask ---> executeTask() called ... ");

		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());

		// Captured before any work so the finally block can restore it even if sending throws.
		Long oldPortalID = MDHThreadLocal.getHelpdesk();
		try {
			// Any failure here, including a non-JSON user object, falls into the catch below and
			// only gets logged.
			JSONObject data = (JSONObject) context.getUserObject();
			sendAcknowledgementNotificationAsJob(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while trying to send AssetAcknowledgmentNotificationTask notification {0}", e.getMessage());
		} finally {
			MDHThreadLocal.setHelpdeskId(oldPortalID);
			logger.log(Level.INFO, "Resetting threadlocal to previous helpdesk {0}", oldPortalID);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.INFO, "AssetAcknowledgmentNotificationTask ---> stopTask() called ... ");
	}

	public void sendAcknowledgementNotificationAsJob(JSONObject notificationObject) throws Exception {
		// optString lets missing keys pass without throwing.
		String toAddress = notificationObject.optString("to");
		String subToUser = notificationObject.optString("subject");
		String mesgToUser = notificationObject.optString("message");
		String ccAddress = notificationObject.optString("cc");
		String notificationName = notificationObject.optString("notification_name");

		Long previousPortalID = MDHThreadLocal.getHelpdesk();
		Long portalID = previousPortalID;

		// Without PORTALID the mail goes out under the helpdesk already on the thread.
		if (notificationObject.has("PORTALID")) {
			portalID = notificationObject.optLong("PORTALID");
		}
		try {

			// Null only when the payload has no PORTALID and the thread had no helpdesk set.
			if (portalID != null) {
				MDHThreadLocal.setHelpdeskId(portalID);
			}
			String module = "Asset";
			String message = NotificationFactory.getInstance().sendMailNotification(null, toAddress, subToUser, mesgToUser, ccAddress, null, "text/html", null, null, null, null, null, module, null, true);
			// A null result means the mail was not sent, so no notification row is written.
			if (message != null) {
				NotificationFactory.getInstance().populateNotificationTable(null, null, subToUser, mesgToUser, notificationName, message, toAddress, ccAddress, null, null, module);
			} else {
				logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sent for {0}", notificationName);
			}
		} finally {
			if (previousPortalID != null) {
				MDHThreadLocal.setHelpdeskId(previousPortalID);
			}
			logger.log(Level.INFO, "Resetting threadlocal to previous helpdesk {0}", previousPortalID);
		}
	}
}
