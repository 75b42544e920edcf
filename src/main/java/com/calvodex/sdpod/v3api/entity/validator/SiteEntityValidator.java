/*
 * Prepares and checks site input. preProcess first passes changed role associations on a service
 * desk update to RoleAssociationUtil. Outside asset builds, it supplies default settings for a new
 * non-MDH site, checks setting modes and reference sites, and preprocesses translations. validate
 * does nothing while an instance-level backup restore is running. Otherwise it enforces the
 * configured site limit on add, runs the parent checks, then verifies country and default-site
 * input. The MDH helpdesk thread-local is switched per helpdesk during default-site checks and
 * restored afterwards.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteEntityValidator extends DefaultEntityValidator {
	public SiteEntityValidator(Entity entity) {
		super(entity);
	}

	public void preProcess( Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if( ServiceDeskUtil.getInstance().isServiceDeskBuild() && apiRequest.operation == EntityOperation.UPDATE && diff.containsKey("role_associations")) {
			JSONArray oldRoleAssociations = (JSONArray) diff.get("role_associations").getOldValue();
			JSONArray inputRoleAssociations = currentBean.getJSONArray("role_associations"); 
			// A null ID array counts as a single update; any array whose length is not one,
			// including zero, counts as bulk.
			boolean isBulkOperation = apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length != 1;
			RoleAssociationUtil.getInstance().handleRoleAssociationInput(oldRoleAssociations, inputRoleAssociations, isBulkOperation);
		}
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			//Create site operation
			if(!MDHSettings.getInstance().isMDHSetup() && EntityOperation.ADD.equals(apiRequest.operation) && !currentBean.has("settings")) {
				// Holidays, technicians, business rules, groups and SLA all share one "refer" mode
				// object, and departments get "custom".
				JSONObject defaultSettingOption = new JSONObject();
				JSONObject referMode = new JSONObject();
				referMode.put("mode", "refer");
				defaultSettingOption.put("holidays", referMode);
				defaultSettingOption.put("technicians", referMode);
				defaultSettingOption.put("business_rules", referMode);
				defaultSettingOption.put("groups", referMode);
				defaultSettingOption.put("sla", referMode);
				defaultSettingOption.put("departments", new JSONObject().put("mode", "custom"));
				currentBean.put("settings", defaultSettingOption);
			}
			verifySiteRelatedSettingInput(diff, currentBean, apiRequest);
			TranslationUtil.getInstance().preProcessInputData(currentBean, entity.getName());
		}
		
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// During a restore, this returns true before any check runs, including the parent's.
		if (MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null) {
			return true;
		}

		if (EntityOperation.ADD.equals(apiRequest.operation)) {
			verifySiteCreationLimit();
		}

		super.validate(diff, currentBean, apiRequest);
		verifyCountryInput(diff, currentBean);
		verifyDefaultSiteInput(diff, currentBean);
		return true;
	}

	private void verifySiteCreationLimit() throws Exception {
		// The limit comes from global config and defaults to "3000". With 3000 sites from
		// getAllSite(true), 3000 >= 3000 and the add is refused with 4018.
		final String maxSiteCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MaxSiteCount", "SiteCreationLimit", "3000");
		long maxSiteCount = Long.parseLong(maxSiteCountStr);

		int currentActiveSiteCount = ServiceDeskUtil.getInstance().getAllSite(true).size();

		if (currentActiveSiteCount >= maxSiteCount) {
			throw new SDPAPIException("api.add.record.limit.reached", 4018);
		}
	}

	private void verifyCountryInput(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// A null diff means the country is checked no matter what changed.
		if(diff==null || diff.containsKey("country")) {
			String countryName = currentBean.optString("country");
			if(!countryName.equals("")) {
				JSONObject list_info = new JSONObject();
				JSONObject search_criteria = new JSONObject();
				search_criteria.put("field", "name");
				search_criteria.put("value", countryName);
				search_criteria.put("condition", "is");
				list_info.put("search_criteria", search_criteria);
				JSONArray result = SDPAPIUtil.getJSONArrayForEntity("country", list_info, null, true, true);
				// The exact-name search must match one country; zero or several matches are
				// rejected.
				if(result.length()!=1) {
					throw new SDPAPIException(4001, "country");
				}
			}
		}
	}
	private void verifyDefaultSiteInput(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		if(diff != null && diff.containsKey("is_default_site")) {
			// Changing the default-site flag and settings in one request is refused.
			if(diff.containsKey("settings")) {
				throw new SDPAPIException("site.edit.settins.defaltsite.together.warning", 4001, "site_settings");
			}
			if(MDHSettings.getInstance().isMDHSetup()) {
				//in every active helpdesk the site must be its own parent site
				Long prevHelpdesk = MDHThreadLocal.getHelpdesk();
				// The finally block restores the caller's helpdesk even when a check throws, so
				// later code on this thread sees the original helpdesk.
				try {
					for(Long helpdesk: MDHSettings.getInstance().getHelpdeskIDsByIndex()) {
						if(!MDHSettings.getInstance().isRetiredHelpdesk(helpdesk)) {
							MDHThreadLocal.setHelpdeskId(helpdesk);
							// In every non-retired helpdesk, the site's parent site must be its
							// own id.
							if(TechSiteMappingUtil.getInstance().getParentSiteID(currentBean.optLong("id"))!=currentBean.optLong("id")) {
								throw new SDPAPIException("site.esm.marking.default.site.failure", new Object[] {currentBean.optString("name")}, 4001,
										EntityFields.getIdentifierField(entity).getName());					
							}
						}
					}
				}
				finally {
					MDHThreadLocal.setHelpdeskId(prevHelpdesk);
				}
			}
			else {
				if(currentBean.optJSONObject("settings")!=null) {
					JSONObject holidayObj= currentBean.optJSONObject("settings").optJSONObject("holidays");
					JSONObject opObject= currentBean.optJSONObject("settings").optJSONObject("operational_hours");
					JSONObject grpObject= currentBean.optJSONObject("settings").optJSONObject("groups");
					// Without MDH, the site cannot become the default while holidays, operational
					// hours or groups use "refer" mode, compared case-insensitively.
					if((holidayObj!=null && holidayObj.optString("mode").equalsIgnoreCase("refer")) || 
					(opObject!=null && opObject.optString("mode").equalsIgnoreCase("refer")) ||
					(grpObject!=null && grpObject.optString("mode").equalsIgnoreCase("refer"))) {
						throw new SDPAPIException("site.refersite.marking.default.site.failure", 4001, "is_default_site");				
					}
				}
			}
		}
	}

	private void verifySiteRelatedSettingInput(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// Runs only when the thread carries a non-null helpdesk ID of 0 or more.
		if(MDHThreadLocal.getHelpdesk()!=null && MDHThreadLocal.getHelpdesk() >= 0L) {
			if(apiRequest.operation.equals(EntityOperation.UPDATE) && currentBean.get("id") != null) {
				// On update, a bean whose id equals the default site ID is refused before any
				// setting is examined.
				if(ServiceDeskUtil.getInstance().getDefaultSiteId().equals(currentBean.get("id"))) {
					throw new SDPAPIException("site.related.settings.basesite.failure",4001, EntityFields.getIdentifierField(entity).getName());
				}
			}
			// Settings are checked on add, or on update only when settings changed.
			if(EntityOperation.ADD.equals(apiRequest.operation) || diff.containsKey("settings")) {
				int bulkReferCountForGroupTechSLA = 0;
				Long referSiteIDDiffCheck = -1L;
				String modeDiffCheck = "";
				//no setting was provided, throw error when they provide not matched setting of bulk reference site setting modes.
				List<String> missingSettings = new ArrayList<>();  
				List<String> tech_group_SLA = new ArrayList<>();
				tech_group_SLA.add("settings.sla");
				tech_group_SLA.add("settings.technicians");
				tech_group_SLA.add("settings.groups");
				JSONObject settingsObj = (JSONObject) currentBean.get("settings");
				// Each SETTINGSMAP value names a setting; present ones are validated, and absent
				// ones count as missing only on add.
				Iterator iterator = SiteUtil.SETTINGSMAP.entrySet().iterator(); 
				while (iterator.hasNext()) { 
					Map.Entry mapElement = (Map.Entry)iterator.next(); 
					String configName = (String)mapElement.getValue();
					if(settingsObj.has(configName)) {
						JSONObject setting = settingsObj.getJSONObject(configName);
						String mode = setting.getString("mode");
						boolean isCustomMode = mode.equals("custom");
						boolean isReferMode = mode.equals("refer");
						//departments allow only custom mode, or copy mode outside ESM
						if(configName.equals("departments")) {
							// Copy mode for departments is accepted only outside MDH; any other
							// mode fails for settings.departments.
							boolean isCopyModeAndNonESMSetup = mode.equals("copy") && !MDHSettings.getInstance().isMDHSetup();
							if(isCustomMode || isCopyModeAndNonESMSetup) {
								continue;
							}
							throw new SDPAPIException(4001, "settings." + configName);
						}
						// A reference site is validated only when refer mode actually names a
						// site.
						if (isReferMode && setting.has("site")) {
							isValidReferSite(setting, configName, apiRequest.entityId);
						}
						//operational hours and holidays are left out of the common mode check below
						if(configName.equals("operational_hours") || configName.equals("holidays")) {
							continue;
						}
						Long referSiteID = SiteUtil.getInstance().getReferenceSiteId(setting);
						// A setting without a reference site gets -2, so it never matches the -1
						// "unset" marker. For example, custom technicians and custom groups both
						// give -2 and agree, but SLA referring to site 5 fails because 5 differs
						// from -2.
						referSiteID = referSiteID == null ? -2L : referSiteID;
						//the remaining settings must share one mode and one reference site
						if(modeDiffCheck.equals("")) {
							modeDiffCheck = mode;
						}
						if(!modeDiffCheck.equals(mode)) {
							throw new SDPAPIException(4001, tech_group_SLA);
						}
						if(referSiteIDDiffCheck == -1L) {
							referSiteIDDiffCheck = referSiteID;
						}
						if(!referSiteIDDiffCheck.equals(referSiteID)) {
							throw new SDPAPIException(4001, tech_group_SLA);
						}
						bulkReferCountForGroupTechSLA++;
					}
					else {
						if(EntityOperation.ADD.equals(apiRequest.operation)) {
							missingSettings.add("settings."+configName);
						}
					}
				}
				if(missingSettings.size()!=0) {
					throw new SDPAPIException(4012,missingSettings);
				}
				// The shared-mode settings must number exactly 0 or 3; an update carrying only two
				// of them fails with the SLA, technicians and groups error.
				if(bulkReferCountForGroupTechSLA != 0 && bulkReferCountForGroupTechSLA != 3) {
					throw new SDPAPIException(4001, tech_group_SLA);
				}
			}
		}
	}

	/**
	 * Loads the referenced site through an internal GET call. It rejects the setting when that
	 * site is not found, is the site being edited, uses refer mode itself for this setting, or is
	 * deleted.
	 */
	private void isValidReferSite(JSONObject setting, String configName, Long inputSiteID) throws Exception {
		Long siteID = SiteUtil.getInstance().getReferenceSiteId(setting);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("site", siteID, EntityOperation.GET, null, null, true, null);
		JSONObject site = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("site");
		// The null check comes first because the later checks read from the loaded site.
		if (site == null) {
			throw new SDPAPIException(4001, "settings." + configName);
		}
		if ((inputSiteID != null) && (inputSiteID.equals(siteID))) {
			throw new SDPAPIException(4001, "settings." + configName);
		}
		// A referenced site that itself refers for this setting is refused, so reference chains
		// never form.
		if (((JSONObject) site.getJSONObject("settings").get(configName)).getString("mode").equals("refer")) {
			throw new SDPAPIException(4001, "settings." + configName);
		}
		if(site.getBoolean("deleted")) {
			throw new SDPAPIException(4001, "settings." + configName);
		}
	}
}
