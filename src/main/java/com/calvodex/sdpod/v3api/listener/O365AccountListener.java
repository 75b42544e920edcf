/*
 * Writes tenant lifecycle events to the system log after each database change. Deleting a tenant
 * that had a schedule also removes its scan schedule. Adding a tenant logs the new tenant. An
 * update is logged only when the schedule id goes from set to null.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.O365Util;

public class O365AccountListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		

		EventType eventType = event.getType();
		
		if (EventType.DELETE.equals(eventType)) {
			if (event.old_ro_beanobj.get("schedule_id")!=null) {
				// The schedule is found by a name built as O365_Tenant_, then the tenant name,
				// then _Schedule.
				O365Util.getInstance().deleteO365ScanSchedule("O365_Tenant_" + event.old_ro_beanobj.get("tenant_name")+ "_Schedule");
				ServiceDeskUtil.getInstance().populateSystemLog("O365", "O365 Tenant schedule", "Tenant : "+event.old_ro_beanobj.get("tenant_name")+" has been deleted in Tenant delete operation." , "", 2, 3);
			}
		}
		if (EventType.ADD.equals(eventType)) {
			ServiceDeskUtil.getInstance().populateSystemLog("O365", "O365 Tenant schedule", "Tenant : "+event.new_beanobj.get("tenant_name")+" has been added in Tenant add operation." , "", 2, 1);
		}
		if (EventType.UPDATE.equals(eventType)) {
			// Clearing the schedule id is only logged here, and no scan schedule is deleted.
			if (event.old_ro_beanobj.get("schedule_id")!=null && event.new_beanobj.get("schedule_id")==null ) {
				ServiceDeskUtil.getInstance().populateSystemLog("O365", "O365 Tenant schedule", "Tenant : "+event.old_ro_beanobj.get("tenant_name")+" has been updated in Tenant update operation." , "", 2, 3);
			}
		}
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
