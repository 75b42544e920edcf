/*
 * Checks notification templates that belong to custom modules, then hands off to the general
 * notification validation. On add, an outgoing notification addressed to one of the system's
 * incoming mail aliases is refused. The notification type must be one of four allowed values, and
 * any non-public notification is switched to public before the parent validation runs. It also
 * builds the navigation link to the attachments of the notification a copy was made from.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Map;

public class CustomModuleNotificationValidator extends NotificationValidator {
    public CustomModuleNotificationValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The transient object derived from the request tells whether this notification is an
        // inbound mail, which exempts it from the incoming-server check.
        NotificationTransientObject notifyTrans=NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        NotificationBean notificationBean = (NotificationBean) currentBean;
        ArrayList<String> allowedNotificationTypes = new ArrayList<>();
        allowedNotificationTypes.add("incoming");
        allowedNotificationTypes.add("outgoing");
        allowedNotificationTypes.add("system_notification");
        allowedNotificationTypes.add("approver_reply");
        // The inbound flag is tested before the alias lookup, so inbound notifications never
        // trigger the mail-alias scan.
        if (EntityOperation.ADD.equals(apiRequest.operation) && !notifyTrans.getIsInBoundedMail() && isMailtoIncomingServer(currentBean)) {
            throw new SDPAPIException("mail.to.IncomingServer", 4001);
        }
        // The type must be exactly one of the four listed strings; a null type is also rejected
        // because contains(null) is false here.
        if (!allowedNotificationTypes.contains(notificationBean.getNotificationType())) {
            throw new SDPAPIException(4001, "type");
        }
        // The parent validation always sees is_public as true, because a false value is
        // overwritten rather than rejected.
        if (!notificationBean.getIsPublic()) {
            notificationBean.setIsPublic(Boolean.TRUE);
        }
        return super.validate(diff, currentBean, apiRequest);
    }

    /**
     * Returns an empty list unless the source module is "cm_notification". For example, with first
     * path token T, entity 12 and source notification 34, the single link points to
     * /T/12/notifications/34/attachments.
     */
    protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception {
        ArrayList<NavigationInfo> navInfoList = new ArrayList<>();
        String urlPath = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        if ("cm_notification".equals(copiedFromModule)) {
            urlPath = "/" + apiRequest.firstTokenInPath + "/" + entityId + "/notifications/" + copiedFromModuleID + "/attachments";
            NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
            navInfoList.add(navigationInfo);
        }
        return navInfoList;
    }

    /**
     * Returns true on the first alias found in any recipient field the bean actually carries (to,
     * cc or bcc). The match is a substring test, so an alias counts even when it is embedded in a
     * longer address string.
     */
    protected boolean isMailtoIncomingServer(EntityBeanObject bean) throws Exception{
		NotificationBean notifyBean= (NotificationBean) bean;
		String incomingMail= MailUtilities.getInstance().getIncomingMailAliases();
		String emailTO= notifyBean.getEmailTOAsString();
		String emailCC= notifyBean.getEmailCCAsString();
		String emailBCC= notifyBean.getEmailBCCAsString();
		// When no incoming aliases are configured, no recipient can match.
		if(incomingMail==null) {
			return false;
		}
		// The alias string is split on commas and each piece is used exactly as split, without
		// trimming.
		String[] incomingMails=incomingMail.split(",");
		for (String mail:incomingMails) {
			if(notifyBean.has("to") && emailTO.contains(mail)){
				return true;
			}
			else if(notifyBean.has("cc") && emailCC.contains(mail)){
				return true;
			}
			else if(notifyBean.has("bcc") && emailBCC.contains(mail)){
				return true;
			}
		}
		return false;
	}

}
