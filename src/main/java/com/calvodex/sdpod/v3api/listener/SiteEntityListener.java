/*
 * Runs follow-up work around each site add or update. Before the write, it flags the thread's
 * additional info as common data. After the write, it opens its own transaction when the request
 * allows it, syncs a site rename to DC and builds and saves per-helpdesk site settings. When no
 * helpdesk is bound to the thread, it does this once for each helpdesk that is not retired. It
 * also pushes a parent's new "refer" settings down to other sites, and only after the commit does
 * it delete custom groups and holidays.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class SiteEntityListener implements EntityListener{
	
	private static final Logger LOGGER = Logger.getLogger(SiteEntityListener.class.getName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// True for any update whose diff holds "settings", even if other fields changed too. Such
		// updates leave the IS_COMMON_DATA flag unset, while adds and other updates set it.
		boolean isSettingsOnlyEdit = EntityOperation.UPDATE == event.request.operation && event.differingValues != null && event.differingValues.containsKey("settings");
		if (!isSettingsOnlyEdit) {
			  MDHThreadLocal.setAdditionalInfo("IS_COMMON_DATA", "true");
		}
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Cleared whether or not beforeDBEvent set it, so the flag never leaks past this event.
		MDHThreadLocal.removeAdditionalInfo("IS_COMMON_DATA");
		APIRequest apiRequest = event.request;
		Boolean canBeginTxn = apiRequest.beginNewTxn;
		TransactionManager txnMgr = null;
        String newSiteName = event.new_beanobj.getString("name");
        // On an add there is no old bean, so oldSiteName is null and the equals check below always
        // triggers the DC sync.
        String oldSiteName = event.old_ro_beanobj == null ? null : event.old_ro_beanobj.getString("name");
		try {
            if (canBeginTxn) {
                txnMgr = ResourcesUtil.getInstance().getUserTransaction();
                txnMgr.begin();
            }
            // Example: renaming "A" to "B" syncs DC with both names and the site id, while an edit
            // that keeps the name skips the sync.
            if(!newSiteName.equals(oldSiteName)){
                DCCommonUtil.getInstance().updateSitesToDC(newSiteName, oldSiteName, event.new_beanobj.getLong("id"));
            }
			// A positive helpdesk means the thread is already scoped, so the work runs once;
			// otherwise it fans out across helpdesks.
			if (MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() > 0) {
				instanceLevelAfterDBEvent(event);
			}
			else {
				Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
				Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
				// The previous helpdesk and validation flag are saved so the finally block
				// restores the thread context even if one helpdesk fails midway.
				Boolean oldUserSkipValidation = MDHThreadLocal.skipUserValidation();
				try {
					MDHThreadLocal.setUserSkipValidation(true);
					for (Object helpDeskKey : helpdeskDetails.keySet()) {
						//Not processing requests for retired helpdesks in the retired state
                        if(!MDHSettings.getInstance().isRetiredHelpdesk((Long) helpDeskKey)) {
                            MDHThreadLocal.setHelpdeskId((Long) helpDeskKey);
                            instanceLevelAfterDBEvent(event);
                        }
					}
				} finally {
					MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
					MDHThreadLocal.setUserSkipValidation(oldUserSkipValidation);
				}
			}
			// Commits only a transaction this listener began; otherwise the caller's transaction
			// owns the commit.
			if (txnMgr != null) {
				txnMgr.commit();
			}
        }catch(Exception e) {
			if (txnMgr != null) {
				txnMgr.rollback();
			}
			// Rethrown after rollback, so the post-commit cleanup below is skipped on failure.
			throw e;
		}
		// Runs outside the transaction above; its own errors are logged, never thrown.
		deleteCustomConfigsPostCommit(event);
	}
	
	private void instanceLevelAfterDBEvent(EntityEvent event) throws Exception {
		DataObject dataObject = getDOForAfterDBEvent(event);
		// An empty DataObject skips the write, as with every update (the edit DO is always empty)
		// or an add outside an MDH setup.
		if (dataObject.getTableNames().size() != 0) {
			DataAccessUtil.getInstance().update(dataObject);
		}
		handlePostDOUpdate(event);
	}
	
	private DataObject getDOForAfterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		DataObject dataObject = new WritableDataObject();
		// Operations other than ADD and UPDATE yield an empty DataObject.
		if (EntityOperation.ADD == apiRequest.operation) {
			dataObject.merge(getDOForAddOperation(event));
		} else if (EntityOperation.UPDATE == apiRequest.operation) {
			dataObject.merge(getDOForEditOperation(event));
		}
		return dataObject;
		
	}
	
	private DataObject getDOForAddOperation(EntityEvent event) throws Exception {
		DataObject dataObject = new WritableDataObject();
		Long siteID = (Long)event.new_beanobj.getLong("id");
		if (MDHSettings.getInstance().isMDHSetup()) {
			dataObject.merge(SiteUtil.getInstance().getSiteRelatedSettingsDOForAddOperation(null, siteID));
		}
		
		return dataObject;
	}
	
	/**
	 * Always empty, so updates persist nothing here and rely on handlePostDOUpdate.
	 */
	private DataObject getDOForEditOperation(EntityEvent event) throws Exception {
		DataObject dataObject = new WritableDataObject();
		return dataObject;
	}

	private void handleRegionChange(EntityEvent event) throws Exception{
		
	}
	
	/**
	 * For each setting config whose mode changed to "refer", sends the new settings to the site
	 * IDs that SiteUtil returns for that config, "refer" and this site, using bulk site updates.
	 * Groups, sla and technicians are gathered into one combined call; every other config gets its
	 * own call.
	 */
	private void handleParentSiteSettingChange(EntityEvent event) throws Exception{
		FieldDiff fieldDiff = event.differingValues.get("settings");
		Iterator iterator = SiteUtil.SETTINGSMAP.entrySet().iterator();
		ArrayList<String> groupSLATech = new ArrayList<String>();
		groupSLATech.add("groups");
		groupSLATech.add("sla");
		groupSLATech.add("technicians");
		JSONObject groupSLATechBRInput = new JSONObject();
		ArrayList<Long> childIDSiteArrayForGroupSLATechBR = null;
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String configName = (String)entry.getValue();
			// getJSONObject throws if a config name from SETTINGSMAP is missing from either the
			// old or the new settings value.
			JSONObject oldSettings = ((JSONObject)fieldDiff.getOldValue()).getJSONObject(configName);
			JSONObject newSettings = ((JSONObject)fieldDiff.getNewValue()).getJSONObject(configName);
			Long siteID = event.new_beanobj.getLong("id");
			int configID = SiteUtil.getInstance().getConfigIdForName(configName);
			if (!oldSettings.getString("mode").equals(newSettings.getString("mode"))) {
				if (newSettings.getString("mode").equals("refer")) {
					ArrayList<Long> childIDSiteArray = SiteUtil.getInstance().getSitesForConfig(configID, "refer", siteID);
					if (childIDSiteArray.size() != 0) {
						JSONObject newInput = new JSONObject();
						newInput.put(configName, newSettings);
						if (groupSLATech.contains(configName)) {
							groupSLATechBRInput.put(configName, newSettings);
							// Only the list from the last of these three configs to pass here is
							// kept. For example, if groups and then sla both switch to "refer",
							// both settings go to sla's site list.
							childIDSiteArrayForGroupSLATechBR = (ArrayList<Long>) childIDSiteArray.clone();
						}
						else {
							JSONObject newInputSettings = new JSONObject();
							newInputSettings.put("settings",newInput);
							// Any failed bulk update throws, which makes afterDBEvent roll back a
							// transaction it began.
							APIRequest apiRequest2 = SDPAPIUtil.invokeBulkUpdateAPI("site", childIDSiteArray.toArray(new Long[childIDSiteArray.size()]), null, newInputSettings, MDHThreadLocal.getUserId(), true, true, true, false, null, false, true);
							if (apiRequest2.result.er.getFinalStatus() != MessageType.SUCCESS) {
								throw new Exception("Error in updating child's referring sites");
							}
						}
					}
				}
			}
		}
		// Runs one bulk update for all gathered group, SLA and technician settings.
		if (groupSLATechBRInput.length()!=0) {
			JSONObject newInputSettings = new JSONObject();
			newInputSettings.put("settings",groupSLATechBRInput);
			APIRequest apiRequest2 = SDPAPIUtil.invokeBulkUpdateAPI("site", childIDSiteArrayForGroupSLATechBR.toArray(new Long[childIDSiteArrayForGroupSLATechBR.size()]), null, newInputSettings, MDHThreadLocal.getUserId(), true, true, true, false, null, false, true);
			if (apiRequest2.result.er.getFinalStatus() != MessageType.SUCCESS) {
				throw new Exception("Error in updating child's referring sites");
			}
		}
		
	}

	/**
	 * Only applies to updates. With a single entity id and a "site" object, it cleans up that
	 * entity. Translation requests are skipped. Input without entity IDs is read as a "sites"
	 * array where each element carries its own id. Any other input applies one shared "site"
	 * settings object to every entity id.
	 */
	private void deleteCustomConfigsPostCommit(EntityEvent event) {
		APIRequest apiRequest = event.request;
		if (EntityOperation.UPDATE != apiRequest.operation) {
			return;
		}
		try {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			if (apiRequest.inputData.getEntityId() != null && inputJSON.optJSONObject("site") != null) {
				JSONObject settings = inputJSON.getJSONObject("site").optJSONObject("settings");
				// The mode check ignores case. A missing "mode" throws and is caught by the logger
				// below, which stops the remaining deletions.
				if (settings != null && settings.optJSONObject("groups") != null && settings.optJSONObject("groups").getString("mode").equalsIgnoreCase("refer")) {
					SiteUtil.getInstance().deleteCustomSiteSupportGroups(apiRequest.entityId);
				}

				if (settings != null && settings.optJSONObject("holidays") != null && settings.optJSONObject("holidays").getString("mode").equalsIgnoreCase("refer")) {
					SiteUtil.getInstance().deleteCustomSiteHolidays(apiRequest.entityId);
				}
			} else if (apiRequest.getTransientValue("for_translation") != null) {
				return;
			} else if (apiRequest.inputData.getEntityIDs() == null) {
				// Each array element must carry an "id", or getLong throws and the rest of the
				// loop is skipped.
				for (int j = 0; j < inputJSON.getJSONArray("sites").length(); j++) {
					JSONObject siteSettings = inputJSON.optJSONArray("sites").optJSONObject(j).optJSONObject("settings");
					if (siteSettings != null && siteSettings.optJSONObject("groups") != null && siteSettings.optJSONObject("groups").getString("mode").equalsIgnoreCase("refer")) {
						SiteUtil.getInstance().deleteCustomSiteSupportGroups(inputJSON.getJSONArray("sites").getJSONObject(j).getLong("id"));
					}
					if (siteSettings != null && siteSettings.optJSONObject("holidays") != null && siteSettings.optJSONObject("holidays").getString("mode").equalsIgnoreCase("refer")) {
						SiteUtil.getInstance().deleteCustomSiteHolidays(inputJSON.getJSONArray("sites").getJSONObject(j).getLong("id"));
					}
				}
			} else {
				JSONObject siteObj = inputJSON.optJSONObject("site");
				JSONObject siteSettings = siteObj != null ? siteObj.optJSONObject("settings") : null;
				if (siteSettings != null && siteSettings.optJSONObject("groups") != null && siteSettings.optJSONObject("groups").getString("mode").equalsIgnoreCase("refer")) {
					for (int j = 0; j < apiRequest.inputData.getEntityIDs().length; j++) {
						SiteUtil.getInstance().deleteCustomSiteSupportGroups(apiRequest.inputData.getEntityIDs()[j]);
					}
				}
				if (siteSettings != null && siteSettings.optJSONObject("holidays") != null && siteSettings.optJSONObject("holidays").getString("mode").equalsIgnoreCase("refer")) {
					for (int j = 0; j < apiRequest.inputData.getEntityIDs().length; j++) {
						SiteUtil.getInstance().deleteCustomSiteHolidays(apiRequest.inputData.getEntityIDs()[j]);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in post-commit cleanup of custom configs for site edit", e);
		}
	}

	/**
	 * Assumes differingValues is set for updates, since containsKey is called without a null
	 * check.
	 */
	private void handlePostDOUpdate(EntityEvent event) throws Exception{
		APIRequest apiRequest = event.request;
		if (EntityOperation.UPDATE == apiRequest.operation) {
			if (event.differingValues.containsKey("region")) {
				handleRegionChange(event);
			}
			if (event.differingValues.containsKey("settings")) {
				handleParentSiteSettingChange(event);
			}
		}
	}

}
