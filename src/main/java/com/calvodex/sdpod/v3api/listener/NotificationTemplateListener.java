/*
 * Records an admin audit history entry when a notification template is edited in the service desk
 * build. A template qualifies only if it belongs to the request or notes module and its
 * notification type is in the bridge's image-supported set. Only changes to the subject or content
 * count. The subject is logged as title and the content as description, with null or JSON null
 * values turned into empty strings. Every exception is caught and printed, so an audit failure
 * does not fail the template update.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationTemplateListener implements EntityListener {
	
	private static Logger logger = Logger.getLogger(NotificationTemplateListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
	}

	@Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        try {
            if (EventType.UPDATE.equals(event.getType()) && ServiceDeskUtil.getInstance().isServiceDeskBuild()) { 

                NotificationTemplateBean eobj = (NotificationTemplateBean) event.new_beanobj;
                // The bridge is loaded by class name through reflection. A missing class raises an
                // exception, which the catch below absorbs.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                
                // Module names are compared without regard to case, so "Notes" qualifies as well.
                if (eobj.getModuleName() != null && (eobj.getModuleName().equalsIgnoreCase("request") || eobj.getModuleName().equalsIgnoreCase("notes")) && eobj.getNotificationType() != null && sdpBridge.getImageSupportedNotifyTypeFromRules().contains(eobj.getNotificationType())){
                    
                	Map<String, FieldDiff> diffValues = event.differingValues;
                    // An update that changes only other fields writes no audit entry.
                    if( !diffValues.isEmpty() && (diffValues.containsKey("subject") || diffValues.containsKey("content"))) {
                        List<FieldDiff> historyDiffValues = new ArrayList<>();

                        if(diffValues.containsKey("subject")) {
                        historyDiffValues.add(new FieldDiff("title", diffValues.get("subject").getOldValue(), diffValues.get("subject").getNewValue()));
                        }
                        if(diffValues.containsKey("content")) {
                        Object oldVal = diffValues.get("content").getOldValue();
                        Object newVal = diffValues.get("content").getNewValue();
                        // For example, content going from JSON null to some text logs an empty
                        // string as the old description.
                        historyDiffValues.add(new FieldDiff("description", (oldVal == null || JSONObject.NULL.equals(oldVal)) ? "" : oldVal, (newVal == null || JSONObject.NULL.equals(newVal)) ? "" : newVal));							
                        }

                        // The entry is filed as an edit of request_notification_rule and keyed by
                        // the template id.
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory( historyDiffValues, null,
                        AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "request_notification_rule", eobj.getId(), null, null ,null));
                    }
            } } }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
        
    }
    
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
