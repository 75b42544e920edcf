/*
 * Handles notifications that belong to custom-module records by adding checks on top of the base
 * notification handler. An internal call made as the system user is always authorized. Any other
 * call needs the base authorization and, for non-GET operations, an active parent module taken
 * from the parent info or the navigation info. When the allowed recipients are listed, the base
 * criteria are narrowed by the combined view permission of the grandparent custom module. Replies
 * can be threaded to an earlier notification through its stored message ID, and the two reply and
 * forward template types can skip template authorisation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleNotificationHandler extends NotificationHandler {
    public CustomModuleNotificationHandler(Entity entity) {
		super(entity);
	}

	@Override public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// An internal call made as the system user bypasses every other check, even when the base
		// authorization above failed.
		if (apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) && apiRequest.isInternalCall()) {
			return true;
		}
		if (!isAuthorized) {
			return false;
		}
		// A non-GET operation needs an active custom module as its parent. The parent comes from
		// the auth info first and falls back to the navigation info, and the request is denied
		// when neither gives one.
		if (apiRequest.operation != EntityOperation.GET) {
			Entity parentEntity = info.parentInfo != null ? info.parentInfo.getParentEntity() : null;
			if (parentEntity == null && apiRequest.navigationInfo != null) {
					parentEntity = apiRequest.navigationInfo.getParentEntity();
			}
			// The parent must be an SDModule here, because it is cast before its active flag is
			// read.
			return parentEntity != null && ((SDModule) parentEntity).isActive();
		}
		return true;
	}

	 @Override
	 protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
	        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	        // Only the recipient field is narrowed. The grandparent of the navigation names the
	        // custom module, whose combined view permission is parsed as a rule with the referred
	        // entity's search_criteria validator and turned into criteria. That criteria is merged
	        // into the base one, so recipients are limited to the users the permission allows.
	        if(referringField.getName().equals("recipient")){
	            String notificationParentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
	            JSONArray permission =  CustomPermissionUtil.getCombinedViewPermission(SDModuleUtil.getEntityID(notificationParentEntity));
	            DefaultEntityHandler referringFieldHandler = (DefaultEntityHandler) referringField.getRefEntity().getHandlerInstance();
	            Rule rule = RuleParser.getRule(permission, referringFieldHandler.getRuleValidatorInstance(referringField.getRefEntity(),null,null,"search_criteria"));
	            Criteria permittedUsersCriteria = rule.getAsCriteria(referringFieldHandler.new EntityCriteriaRuleConvertor(referringField.getRefEntity(),null,null,null));
	            crit = SDPAPIUtil.mergeCriteria(crit, permittedUsersCriteria, true);
	        }
	        return crit;
	  }
	   /**
	    * Returns true only for the custom-module reply and forward email template names; any other
	    * value, including null, gives false.
	    */
	   protected Boolean canSkipNotificationTemplateAuthorisation(String templateType) {
		   ArrayList<String> authorisedTemplates = new ArrayList<>();
		   authorisedTemplates.add("CustomModule_Reply_E-Mail");
		   authorisedTemplates.add("CustomModule_Forward_E-Mail");
		   if(authorisedTemplates.contains(templateType)){
			   return true;
		   }
		   return false;
	   }

	   /**
	    * Only a notification copied from a cm_notification record is threaded: the source record
	    * is looked up by NOTIFICATIONID and its MESSAGEID becomes the In-Reply-To value of the
	    * transient notification.
	    */
	   public void setInReplyTo(APIRequest apiRequest, NotificationTransientObject notifyTrans) throws Exception {
			NotificationBean notifyBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
			JSONObject copiedFromObj = notifyBean.optJSONObject("copied_from");
			Long copiedFromModuleID = null;
			String copiedFromModule = null;
			if (copiedFromObj != null) {
				// optLong gives 0 when copied_from has no id, so the lookup below then searches
				// for notification ID 0.
				copiedFromModuleID = copiedFromObj.optLong("id");
				copiedFromModule = copiedFromObj.optString("module");
			}
			if ("cm_notification".equals(copiedFromModule)) {
				DataObject notifDO = DataAccessUtil.getInstance().get("CustomModuleNotification", new Criteria(Column.getColumn("CustomModuleNotification", "NOTIFICATIONID"), copiedFromModuleID, QueryConstants.EQUAL));
				// When no row matches, the transient notification is left unchanged.
				if (notifDO.containsTable("CustomModuleNotification")) {
					String inReplyTo = String.valueOf(notifDO.getRow("CustomModuleNotification").get("MESSAGEID"));
					notifyTrans.setInReplyTo(inReplyTo);
				}
			}
		}
		/**
		 * Delegates unchanged to the base handler with the same arguments.
		 */
		@Override
	    public void replaceTemplateDollarVariables(String description, String subject, EntityBeanObject bean, JSONObject resultJson, String templateType, NotificationBean notifyBean, String mode) throws Exception {
	        super.replaceTemplateDollarVariables(description, subject, bean, resultJson, templateType, notifyBean, mode);
	}
}
