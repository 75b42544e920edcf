/*
 * Guides notification records through the save. Before an add, it applies visibility and mail-skip
 * choices unless the request's transient object says to skip them, then defaults the
 * system-notification flag. After an add, a draft replaces any existing draft and marks the module
 * fields as having a draft, while a non-draft clears drafts for the parent module. Deleting a
 * draft marks the fields as having none. The hook methods are empty and protected, so behaviour
 * changes only in subclasses that override them.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

public class NotificationListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		NotificationBean notifyBean = (NotificationBean) event.new_beanobj;
		NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
		if (event.getType().equals(EventType.ADD)) {
			if(!notifytrans.getSkipSetVisibilityMode()) {
				setVisibilityMode(notifyBean);
			}
			if(!notifytrans.getSkipSendNotification()) {
				setSkipSendingMail(notifytrans,notifyBean);
			}
		}
		// The default listener step runs between the two ADD passes, and the system flag is then
		// set on the bean as it stands after that step.
		EntityListener.super.beforeDBEvent(event);

		if(EventType.ADD.equals(event.getType())) {
			setIsSystemNotificationInInput((NotificationBean) event.new_beanobj, notifytrans);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityListener.super.afterDBEvent(event);
		NotificationBean notifyBean = (NotificationBean) event.new_beanobj;
		// The parent id from the request's navigation info serves as the module id for draft
		// handling.
		Long moduleID = event.request.navigationInfo.getParentId();
		NotificationV3APIUtil.getNotificationTransientObject(event.request);
		if (event.getType().equals(EventType.ADD)) {
			if (notifyBean.getIsDraft()) {
				deleteExistingDraft(event.request);
				updateModuleMappedFields(event , moduleID ,true);
			} else { 
				deleteDrafts(event, moduleID);
			}
		}else if (event.getType() == EventType.DELETE) {
			NotificationBean oldBean = (NotificationBean) event.old_ro_beanobj;
			if(oldBean.getIsDraft()) {
				updateModuleMappedFields(event , moduleID ,false);
			}
		}
	}

	protected void setIsSystemNotificationInInput(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception {
		// This only fills in a missing flag, so an explicit true or false from the input is kept.
		if(notifyBean.getIsSystemNotification() == null) {
			notifyBean.setIsSystemNotification(Boolean.FALSE);
		}
	}

	/**
	 * hasDraft is true after a draft is added and false after a draft is deleted.
	 */
	protected void updateModuleMappedFields(EntityEvent event, Long moduleID, boolean hasDraft) throws Exception{
	}

	protected void setSkipSendingMail(NotificationTransientObject notifytrans, NotificationBean notifyBean) throws Exception {
	}

	protected void deleteDrafts(EntityEvent event, Long moduleID) throws Exception {
	}
	protected void deleteExistingDraft(APIRequest apiRequest) throws Exception {
	}
	protected void setVisibilityMode(NotificationBean notifyBean) throws Exception {
	}
}
