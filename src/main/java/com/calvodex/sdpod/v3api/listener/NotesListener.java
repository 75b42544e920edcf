/*
 * Connects note creation and editing to mention handling. Before the save, the note's attachments
 * are validated and its mentions are parsed into a transient object held for the event. After the
 * save, the same transient object is read back to send mention notifications. Both phases choose
 * the NotesAPIUtil instance by the parent entity's name, which is null when the note has no parent
 * entity.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;

import java.util.HashMap;

public class NotesListener implements EntityListener 
{
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		EntityListener.super.beforeDBEvent(event);
		EventType eventType = event.getType();

		NavigationInfo navInfo = event.getNavigationInfo();
		String parentModule = (navInfo.getParentEntity() != null) ? navInfo.getParentEntity().getName() : null;

		if(eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE))
		{
			NotesBean inputBeanObject = (NotesBean)event.new_beanobj;
			NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);

			NotesAPIUtil.getInstance(parentModule).notesAttachmentValidations(inputBeanObject, transObj);
			// A new empty map is passed on each call, so nothing from earlier calls is carried
			// into the parsing.
			NotesAPIUtil.getInstance(parentModule).parseAndSetMentionsInTransientObject(inputBeanObject, transObj, new HashMap<>(), parentModule);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		EntityListener.super.afterDBEvent(event);
		EventType eventType = event.getType();
		NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
		NavigationInfo navInfo = event.getNavigationInfo();
		String parentModule = (navInfo.getParentEntity() != null) ? navInfo.getParentEntity().getName() : null;
		// The parent id comes from the request's navigation info, while the check for a parent
		// uses the event's navigation info.
		Long parentId = (navInfo.getParentEntity() != null) ? event.request.navigationInfo.getParentId() : null;

		if(eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE))
		{
			NotesBean beanObject = (NotesBean)event.new_beanobj;
			// Notifications are sent only for ADD and UPDATE, the same events whose mentions were
			// parsed before the save.
			NotesAPIUtil.getInstance(parentModule).sendMentionNotifications(beanObject, transObj, parentModule, parentId, event.getEntity());
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
