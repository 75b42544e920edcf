/*
 * Reacts to edits and deletes on portal (service desk instance) entities and on the
 * associate_portal_requester entity. beforeDBEvent runs first: it checks the caller's role and the
 * instance status, drops or rewrites entries in the per-field diff map, applies license, owner and
 * requester changes through the instance factory or user utility, and strips those keys from the
 * request's pending bean. afterDBEvent then records a system-log message and a user or admin audit
 * entry for each changed field, and clears role caches and sessions when the status changes. Both
 * handlers read the event's old read-only bean, its new bean and its diff map.
 * validateUpdatePortalData and isUpdateAllowed decide which fields each status and role may
 * change, and updateHelpdeskStatus writes a status straight to the HelpDeskDetails table.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.deluge.integration.CFIntegTaskConfigProvider;
import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; the only field is the class-wide logger shared by every call.
 */
public class MDHApiListener implements EntityListener {
	
	private static Logger logger = Logger.getLogger(MDHApiListener.class.getName());


	/**
	 * Handles UPDATE events for the portal and associate_portal_requester entities, and DELETE
	 * events for whatever entity the listener is attached to. Other event types fall through to
	 * the return. Any exception is printed and rethrown, so a failure in one logging step skips
	 * every step after it.
	 */
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		try{
			Entity entity = event.getEntity();
	        // One audit payload is reused for every changed field. Each branch overwrites its name
	        // key before calling addUserAuditLogs, so an edit that touches both name and
	        // description yields two audit entries sharing module, module_id and action.
	        JSONObject userauditlogMap = new JSONObject();
	        userauditlogMap.put("module",event.getEntity().getName());
			if(EventType.UPDATE.equals(event.getType())) {
				Map<String, FieldDiff> differingValues = event.differingValues;
				JSONObject oldJson = event.old_ro_beanobj;
				JSONObject newJson = event.new_beanobj;
				// The instance id is taken from the old bean and used for the cache, session,
				// bridge and audit calls below.
				Long helpdeskID = event.old_ro_beanobj.getId();
				String message = null;
				userauditlogMap.put("module_id",helpdeskID);
				userauditlogMap.put("action","edit");
				if("portal".equals(entity.getName())) {
					// Custom portals are logged under the "custom instance" category and get the
					// word Custom in audit text; all other portals are logged as a service desk
					// instance.
					boolean isCustomPortal = MDHSettings.getInstance().isCustomHelpdesk(newJson.getLong("id"));
					String existingPortalName = oldJson.getString("name");
					if(differingValues.containsKey("name")){
						
						
						// The new name is read from the diff for the system log, while the audit
						// text below reads it from the new bean.
						String helpdeskName = (String) differingValues.get("name").getNewValue();
						if(isCustomPortal) {
						
							message = existingPortalName + " custom instance 'Name' changed to '" + helpdeskName + "'";
							MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "custom instance", message, "custom instance name changed", "Update", MDHThreadLocal.getUserId());
						}
						else {
							message = existingPortalName + " instance 'Name' changed to '" + helpdeskName + "'";
							MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance name changed", "Update", MDHThreadLocal.getUserId());
							}
						userauditlogMap.put("name", "The "+(isCustomPortal?"Custom":"")+" portal '"+ oldJson.getString("name")+"' has been successfully renamed to '"+newJson.getString("name")+"'.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
					}
					// For a move from License expired to Production, only the owners' role cache
					// is cleared. A move into Retired or License expired also ends non-owner
					// sessions, reloads integration function metadata and disables the parser
					// through the bridge; Retired additionally drops the allowed roles. Any other
					// transition is only logged and audited.
					if (differingValues.containsKey("status")) {
                        String oldStatus = oldJson.getJSONObject("status").getString("internal_name");
                        String newStatus = newJson.getJSONObject("status").getString("internal_name");
                        if("Production".equals(newStatus) && "License expired".equals(oldStatus)){
                            MDHSettings.getInstance().removeAllOwnersRoleCache(helpdeskID);
                        }
                        else if("Retired".equals(newStatus) || "License expired".equals(newStatus)) {
						    MDHSettings.getInstance().removeAllOwnersRoleCache(helpdeskID);
						    MDHSettings.getInstance().removeNonOwnersActiveSessions(helpdeskID);
						    if("Retired".equals(newStatus)){
							    MDHSettings.getInstance().removeHelpdeskAllowedRoles(helpdeskID);
						    }
                            // A failure to reload integration metadata is logged and swallowed, so
                            // the status change is still logged and audited.
                            try {
                                CFIntegTaskConfigProvider.loadIntegrationFunctionMeta(true);
                            } catch (Exception ex) {
                                Logger.getLogger(MDHApiListener.class.getName()).log(Level.SEVERE, "Exception while loading entities for Custom Function Integration Functions", ex);
                            }
						    // The bridge is loaded by class name and instantiated by reflection on
						    // each use. If the class cannot be found or built, the exception
						    // reaches the outer catch and the rest of the handler is skipped.
						    AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						    aeSdpBridgeInterface.disableZiaParser(helpdeskID);
						}
						message = existingPortalName + " instance 'Status' changed from '"+oldStatus+"' to '"+newStatus+"'";
                        MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance status has changed", "Update", MDHThreadLocal.getUserId());
						userauditlogMap.put("name", "The status of the "+(isCustomPortal?"Custom":"")+" portal '"+ newJson.getString("name")+"' has been successfully updated.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
                    }
					if(differingValues.containsKey("description")) {
						userauditlogMap.put("name", "The description for the "+(isCustomPortal?"Custom":"")+" portal '"+ newJson.getString("name")+"' has been successfully updated.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);	
						if(isCustomPortal) {
							message = existingPortalName + " custom instance 'description' changed from '"+oldJson.optString("description","")+"' to '"+newJson.optString("description","")+"'";
							MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "custom instance", message, "custom instance description has changed","Update", MDHThreadLocal.getUserId());
							}
							else {
								message = existingPortalName + " instance 'description' changed from '"+oldJson.optString("description","")+"' to '"+newJson.optString("description","")+"'";
								MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance description has changed","Update",  MDHThreadLocal.getUserId());
								}
					}
					// For a license change, the bridge first re-checks agents for the instance;
					// then at most one FieldDiff is built for the admin audit history. Example:
					// old Standard with 5 techs and new Standard with 10 techs gives the diff
					// "Standard 5 Tech" to "Standard 10 Tech". When the edition also differs, only
					// the edition diff is kept.
					if(differingValues.containsKey("license_details")) {
                        AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        aeSdpBridgeInterface.checkAndHandleZiaAgents(helpdeskID, null);
						String licensename = newJson.getJSONObject("license_details").getString("name");
						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
						// A license named NO_LICENSE_ALLOCATED_ followed by the instance id marks
						// a removal. For example, for instance 7 the name NO_LICENSE_ALLOCATED_7
						// records the old edition going to an empty value.
						if(licensename.equals("NO_LICENSE_ALLOCATED_"+helpdeskID)) {
							fieldDiffArrayList.add(new FieldDiff("license_details", oldJson.getJSONObject("license_details").getString("edition"), ""));		
							message = "License removed in " + existingPortalName + " instance";
						}
						else {
							message = newJson.getJSONObject("license_details").getString("edition") + " edition license assigned as a new license in "+ existingPortalName +" instance";
							// Allocating a Standard edition (any case) to an instance whose type
							// name is IT turns off scan schedules.
							if("Standard".equalsIgnoreCase(newJson.getJSONObject("license_details").getString("edition")) && "IT".equalsIgnoreCase(newJson.getJSONObject("type").getString("name"))){
								ScanUtil.getInstance().disableScanScheduleForStd();
							}
							// An old license name with the placeholder prefix means this is a
							// first allocation, so the diff runs from empty to the new edition.
							if(oldJson.getJSONObject("license_details").getString("name").startsWith("NO_LICENSE_ALLOCATED_") ) {
								fieldDiffArrayList.add(new FieldDiff("license_details", "", newJson.getJSONObject("license_details").getString("edition")));
							}
							else if(!oldJson.getJSONObject("license_details").getString("edition").equalsIgnoreCase(newJson.getJSONObject("license_details").getString("edition"))){
								fieldDiffArrayList.add(new FieldDiff("license_details", oldJson.getJSONObject("license_details").getString("edition"), newJson.getJSONObject("license_details").getString("edition")));
							}
							else if(! ( oldJson.getJSONObject("license_details").getLong("no_of_techs") == newJson.getJSONObject("license_details").getLong("no_of_techs"))) {
								Long oldTechCount = oldJson.getJSONObject("license_details").getLong("no_of_techs");
								Long newTechcount = newJson.getJSONObject("license_details").getLong("no_of_techs");
							fieldDiffArrayList.add(new FieldDiff("license_details", oldJson.getJSONObject("license_details").getString("edition") + " " + oldTechCount + " Tech", newJson.getJSONObject("license_details").getString("edition")  + " " + newTechcount + " Tech"));
							}
						}
						HashMap paramMap = new HashMap();
						paramMap.put("module", event.getEntity().getName());
						paramMap.put("entityId", helpdeskID);
						paramMap.put("operation", "edit");
						paramMap.put("name","The license details for the "+(isCustomPortal?"Custom":"")+" portal '"+ newJson.getString("name")+"' have been successfully updated.");
						// For an instance whose new status is Retired, the admin audit entry
						// carries the system user id; otherwise no userId is passed in the map.
						if("Retired".equals(newJson.getJSONObject("status").getString("internal_name"))){
							paramMap.put("userId",MDHUsers.getInstance().getSystemUser());
						}
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
						MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance license has changed","Update", MDHThreadLocal.getUserId());
						
					}
					// Owner names are joined with " ," for both the new and old lists; for
					// example, owners A and B give "A ,B". Both loops read index 0 first, so each
					// owners array must hold at least one element or getJSONObject(0) throws.
					if(differingValues.containsKey("owners")) {
						message = "ServiceDesk instance owners are modified in "+existingPortalName+" instance.\nNew owners are : ";
						JSONArray ownersArray = newJson.getJSONArray("owners");
						String names = ownersArray.getJSONObject(0).getString("name");
						
						for(int i = 1; i < ownersArray.length( ); i++ ) {
							names = names + " ," + ownersArray.getJSONObject(i).getString("name");
						}
						
						message = message + names;
						JSONArray existingOwnersArray = oldJson.getJSONArray("owners");
						String existingOwnernames = existingOwnersArray.getJSONObject(0).getString("name");
						
						for(int k = 1; k < existingOwnersArray.length( ); k++ ) {
							existingOwnernames = existingOwnernames + " ," + existingOwnersArray.getJSONObject(k).getString("name");
						}
						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
						fieldDiffArrayList.add(new FieldDiff("owners", existingOwnernames, names));
						HashMap paramMap = new HashMap();
						paramMap.put("module", event.getEntity().getName());
						paramMap.put("entityId", helpdeskID);
						paramMap.put("operation", "edit");
						paramMap.put("name", "The owner of the '"+ newJson.getString("name")+"' "+(isCustomPortal?"Custom":"")+" portal has been successfully updated.");
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
						MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance owners are changed","Update", MDHThreadLocal.getUserId());
						}
					// URL changes are logged and audited only for custom portals. The alias_url
					// and logo_url changes below are audited for every portal.
					if(isCustomPortal) {
						
					if(differingValues.containsKey("url")) {
						message = existingPortalName + " custom instance 'URL' changed from '"+oldJson.getString("url")+"' to '"+newJson.getString("url")+"'";
						MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "custom instance", message, "custom instance URL has changed", "Update", MDHThreadLocal.getUserId());
						userauditlogMap.put("name", "the '"+newJson.getString("name")+"' custom portal URL has been updated successfully.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
					}
					}
					if(differingValues.containsKey("alias_url")) {
						userauditlogMap.put("name", "The "+(isCustomPortal?"Custom":"")+" portal '"+ newJson.getString("name")+"' alias URL has been updated successfully.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
					}
					if(differingValues.containsKey("logo_url")) {
						userauditlogMap.put("name", "The "+(isCustomPortal?"Custom":"")+" portal '"+ newJson.getString("name")+"' logo has been updated successfully.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
					}
					// A short_name change reloads integration function metadata; any failure is
					// logged and swallowed.
					if (differingValues.containsKey("short_name")) {
						try {
							CFIntegTaskConfigProvider.loadIntegrationFunctionMeta(true);
						} catch (Exception ex) {
							Logger.getLogger(MDHApiListener.class.getName()).log(Level.SEVERE, "Exception while loading entities for Custom Function Integration Functions", ex);
						}
                    }

				}
            	else if("associate_portal_requester".equals(entity.getName())) {
					// Only a change to is_alluser_as_requester is logged. The message ends with
					// either "All user as requester" or the text of the new requester conditions.
					if(differingValues.containsKey("is_alluser_as_requester")) {
						String criteriaStr = "";
						// The instance name comes from the id-to-name map; String.valueOf turns a
						// missing entry into the text "null".
						message = String.valueOf(MDHSettings.getInstance().getAllHelpdeskNames().get(helpdeskID))+" instance user's type has changed.\nNew user's list conditions:\n";
						if(newJson.getBoolean("is_alluser_as_requester")){
							message = message + "All user as requester";
						}
						else{
							JSONArray reqConditions = newJson.getJSONArray("requester_conditions"); 
							for(int i = 0; i < reqConditions.length( ); i++){
								JSONObject criteria = reqConditions.getJSONObject(i);
								String value = criteria.getJSONArray("values").toString();
								// A logical operator of "-" marks a condition with no joining
								// operator, so nothing is prepended. The values array's JSON text
								// has its outer brackets cut off. Example: {"-", dept, is, ["HR"]}
								// followed by {"AND", site, is, ["X"]} gives: dept is "HR" AND
								// site is "X".
								if(!criteria.getString("logical_operator").equals("-")) {
									criteriaStr=criteriaStr + criteria.getString("logical_operator") +" ";
								}
								criteriaStr = criteriaStr + criteria.getString("field") +" "+ criteria.getString("condition") +" "+value.substring(1,value.length()-1)+" ";
							}
							message = message + criteriaStr;
						}
						MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance user's type has changed","Update", MDHThreadLocal.getUserId());
					}
				}				
			}
			else if (EventType.DELETE.equals(event.getType())) {
				// On delete, alias_url is set to JSON null on the event's old bean itself, and
				// that bean is passed to saveInstanceAliasURL with a DELETE operation. Integration
				// metadata is then reloaded, with failures only logged.
				JSONObject inputJSON = event.old_ro_beanobj;
				inputJSON.put("alias_url", JSONObject.NULL);
				MDHSettings.getInstance().saveInstanceAliasURL(EntityOperation.DELETE, inputJSON);
				try {
					CFIntegTaskConfigProvider.loadIntegrationFunctionMeta(true);
				} catch (Exception ex) {
					Logger.getLogger(MDHApiListener.class.getName()).log(Level.SEVERE, "Exception while loading entities for Custom Function Integration Functions", ex);
				}
				userauditlogMap.put("module_id",event.old_ro_beanobj.getId());
				userauditlogMap.put("action", "Delete");
				// The Custom wording is used only when the old bean's type.internal_name equals
				// Custom, ignoring case. Each lookup is guarded by has, so a bean without a type
				// falls to the generic text.
				if(inputJSON.has("type") && inputJSON.getJSONObject("type").has("internal_name") && (inputJSON.getJSONObject("type").getString("internal_name").equalsIgnoreCase("Custom")))
				{
					userauditlogMap.put("name", "The  Custom portal '"+ inputJSON.getString("name")+"' has been successfully deleted.");
				}
				else
				{
					userauditlogMap.put("name", "The portal '"+ inputJSON.getString("name")+"' has been successfully deleted.");
				}
				UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
			}
			return;
		}
		catch (Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Always reports that no notification is wanted when a delete fails.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
	/**
	 * Runs before the write. It can veto the write by throwing SDPAPIException, or reshape it by
	 * removing keys from the request's current bean and by editing the diff map. Asset builds
	 * reject every event with 11002. The owner and org-admin flags are computed once for the old
	 * instance id and reused by both the delete and update paths.
	 */
	@Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
		if(MDHSettings.getInstance().isAssetBuild()){
			throw new SDPAPIException("mdh.unsupported.operation",11002);
		}
		Long helpdeskID = event.old_ro_beanobj.getId();
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		boolean isPortalOwner = MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskID,userID);
        boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
        try{
			JSONObject oldJson = event.old_ro_beanobj;
			// Deleting a non-custom portal is carried out here through the factory; custom portals
			// skip this block. IT-type instances, and the default instance when isSCPLicense is
			// true, are always refused with 11243.
			if (event.getEntity().getName().equals("portal") && EventType.DELETE.equals(event.getType())&& !MDHSettings.getInstance().isCustomHelpdesk(oldJson.getLong("id"))) {
				if(oldJson.getJSONObject("type").getString("internal_name").equals("IT") || (MDHLicense.isSCPLicense() && MDHSettings.getInstance().isDefaultHelpdesk(oldJson.getLong("id")))){
					throw new SDPAPIException("mdh.it.instance.requesters",11243);
				}
                String statusName = oldJson.getJSONObject("status").getString("internal_name");
                String message = oldJson.getString("name") + " instance is deleted";
                DTObject dto = null;
				Long helpdeskId = oldJson.getLong("id");
				// The status decides who may delete. New needs an organization admin (11111).
				// Production and License expired are refused (11002). Any other status needs a
				// portal owner (11113).
				if ("New".equals(statusName)) {
					if (!MDHSettings.getInstance().isOrganizationAdmin()) {
						throw new SDPAPIException("mdh.instance.operation.privilege",
								new String[] { "Organization admin", "delete", statusName }, 11111,
								new ArrayList());
					}
					dto = new MDHFactory().deleteHelpdesk(helpdeskId);
				} else if ("Production".equals(statusName) || "License expired".equals(statusName)) {
					throw new SDPAPIException("mdh.unsupported.operation",11002);
				} else {
					if (!isPortalOwner) {
						throw new SDPAPIException("mdh.instance.operation.privilege",
								new String[] { "servicedesk instance admin", "delete", statusName }, 11113,
								"status");
					}
					dto = new MDHFactory().deleteHelpdesk(helpdeskId);
				}
				// A non-200 factory result becomes an SDPAPIException carrying the DTO's status
				// code. The message is the DTO's own message, or the text for its i18n key when
				// the message is null.
				if (dto.statusCode.intValue() != 200) {
					String msg = dto.message;
					if (msg == null) {
						msg = SDResourceBundle.getI18nMsg(dto.i18nKey);
					}
					throw new SDPAPIException(msg, dto.statusCode.intValue());
				}
				MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance deletion", "Delete", MDHThreadLocal.getUserId());
			}

			else if(EventType.UPDATE.equals(event.getType())) {
				// The current bean object is the pending write. fieldsToBeRemoved collects keys to
				// strip from it after this listener's own calls succeed.
				EntityBeanObject currentUpdateObject = event.request.inputData.getCurrentBeanObject();
				HashSet<String> fieldsToBeRemoved = new HashSet<>();
				JSONObject newJson = event.new_beanobj;
				Map<String, FieldDiff> differingValues = event.differingValues;
				DTObject dto = null;
				// owners and license_details are always stripped from a non-custom portal update;
				// they take effect only through the updateHelpDesk call below.
				if ("portal".equals(event.getEntity().getName()) && !MDHSettings.getInstance().isCustomHelpdesk(newJson.getLong("id"))) {
					fieldsToBeRemoved.add("owners");
					fieldsToBeRemoved.add("license_details");
					JSONObject statusJson = newJson.getJSONObject("status");
					// A status sent by id only gets its internal name filled in from the status
					// map. A status with neither id nor internal_name fails with 4001.
					if (!statusJson.has("internal_name")) {
						if (!statusJson.has("id")) // No I18N
						{
							throw new SDPAPIException(4001, "status");
						}
						statusJson.put("internal_name", // No I18N
								MDHSettings.getInstance().getPortalStatusDetails()
										.get(statusJson.getLong("id")));
                    }
                    String statusName = oldJson.getJSONObject("status").getString("internal_name");

                    // A license diff is dropped when the new license has the same name as the old
                    // one, or when it is a removal and nothing was allocated. Example: for
                    // instance 7, an old name of NO_LICENSE_ALLOCATED_7 with a null new value
                    // removes the diff.
                    FieldDiff licenseDiff = differingValues.containsKey("license_details") ? differingValues.get("license_details") : null;
                    String existingLicenseName = null;
                    if(licenseDiff != null){
						// org.json's NULL object compares equal to null, so a JSON null new value
						// counts as license removal and becomes a Java null here.
						JSONObject newLicenseObj = (JSONObject) (licenseDiff.getNewValue().equals(null) ? null : licenseDiff.getNewValue());
						existingLicenseName = ((JSONObject) licenseDiff.getOldValue()).getString("name") ;
						if(newLicenseObj != null ? existingLicenseName.equals(newLicenseObj.getString("name")) : ("NO_LICENSE_ALLOCATED_" + helpdeskID).equals(existingLicenseName)){
							differingValues.remove("license_details");
							licenseDiff =null;
						}
						if (SDDataManager.getInstance().isDemoBuild() && differingValues.containsKey("license_details")) {
							logger.log(Level.SEVERE, "this feature is not available for demo setup");
							throw new SDPAPIException("sdp.demo.errormsg", 4001);
						}
					}
                    // When isMDHSetup is false, only logo_url and license_details may differ; any
                    // other differing key fails with 11002.
                    List<String> differingKeys = new ArrayList<String>(differingValues.keySet());
                    differingKeys.removeAll(List.of("logo_url","license_details"));
					if (!MDHSettings.getInstance().isMDHSetup() && differingKeys.size() != 0)  {
						throw new SDPAPIException("mdh.unsupported.operation", 11002);// No I18N
					}
					// On New, a caller who is not an org admin is refused unless the status itself
					// changes. On Production, Pre-Production or License expired, a non-owner who
					// sends a license change has every other diff cleared and stripped, so only
					// the license goes through, marked by isLicenseUpdateByOrgAdmin. An owner who
					// is not an org admin has the license diff dropped instead.
					if ("New".equals(statusName) && !isOrgAdmin) {
						if(!differingValues.containsKey("status")){
						throw new SDPAPIException("mdh.instance.operation.privilege",
								new String[] { "Organization admin", "update", statusName }, 11111, "status");
						}
					} else if ("Production".equals(statusName) || "Pre-Production".equals(statusName) || "License expired".equals(statusName)) {
						if (!isPortalOwner) {
						    if(licenseDiff != null){
							fieldsToBeRemoved.addAll(differingValues.keySet());
							differingValues.clear();
							differingValues.put("license_details", licenseDiff);
							newJson.put("isLicenseUpdateByOrgAdmin", true);
							logger.log(Level.INFO, "Since OrgAdmin update, removing other update operations except license update");
							}
						} else if(!isOrgAdmin && licenseDiff != null){
							differingValues.remove("license_details");
                            licenseDiff = null;
						}
                    }
					// An owners diff survives only when checkIfOwnersListModified reports a real
					// change against the stored owner ids.
					if(differingValues.get("owners") != null && differingValues.get("owners").getNewValue() != null ){
						if(!checkIfOwnersListModified(helpdeskID,(JSONArray) differingValues.get("owners").getNewValue())){
							differingValues.remove("owners");
                        }
                    }
					// After validation, the isLicenseAllocated and isOwnersAssigned flags on the
					// new bean tell updateHelpDesk what to apply. A move to Retired forces
					// isLicenseAllocated to true and removes license_details from the bean. The
					// factory is called only when at least one flag is true.
					if (differingValues.size() > 0) {
						validateUpdatePortalData(newJson, oldJson, differingValues, userID, isPortalOwner,
								isOrgAdmin);
                        newJson.put("isLicenseAllocated", differingValues.containsKey("license_details"));
						if(differingValues.get("status") != null && "Retired".equals(statusJson.get("internal_name"))){
							newJson.put("isLicenseAllocated",true);
							newJson.remove("license_details");
						}
						newJson.put("isOwnersAssigned",
								differingValues.containsKey("owners") && differingValues.get("owners") != null);
						if (newJson.getBoolean("isLicenseAllocated") || newJson.getBoolean("isOwnersAssigned")) {
							dto = (DTObject) new MDHFactory().updateHelpDesk(newJson);
                            if(dto.statusCode.intValue() == 200){
								// After a successful factory update, a license removal moves the
								// instance to License expired in the table. From Pre-Production
								// this needs a real license to have been held; from Production it
								// needs the request not to be changing status as well. Assigning a
								// license to a License expired instance moves it to Production.
								boolean isLicenseRemove = licenseDiff != null && licenseDiff.getNewValue().equals(null);
								boolean canMovePreproductionToExpired = isLicenseRemove && "Pre-Production".equals(statusName) && !("NO_LICENSE_ALLOCATED_" + helpdeskID).equals(existingLicenseName);
								boolean canMoveProductionToExpired = isLicenseRemove && "Production".equals(statusName) && !differingValues.containsKey("status");
								if(canMovePreproductionToExpired || canMoveProductionToExpired) {
									// A status key added by the non-owner branch is taken out of
									// the strip set, so status stays in the pending write.
									fieldsToBeRemoved.remove("status");
									updateHelpdeskStatus(helpdeskID, "License expired");
                                } else if("License expired".equals(statusName) && licenseDiff != null){
                                    updateHelpdeskStatus(helpdeskID, "Production");
								}
                            }
						}
					}
				} else if ("associate_portal_requester".equals(event.getEntity().getName())) {
					// requester_conditions are applied through associatePortalUsers and then
					// stripped from the write. The default instance refuses requester changes with
					// 11098.
					fieldsToBeRemoved.add("requester_conditions");
					if(MDHSettings.getInstance().isDefaultHelpdesk(newJson.getLong("id"))){
					throw new SDPAPIException("mdh.it.instance.requesters",11098);
					}
					dto = (DTObject) UserAPIUtil.getInstance().associatePortalUsers(newJson);
				}
                // One result check serves both the factory call and the requester call; dto stays
                // null when neither ran, and the check is skipped.
                if (dto != null && dto.statusCode.intValue() != 200) {
                    String msg = dto.message;
                    if (msg == null) {
                        msg = SDResourceBundle.getI18nMsg(dto.i18nKey);
                    }
                    throw new SDPAPIException(msg, dto.statusCode.intValue());
                }
				// Stripping happens only after every call above has succeeded, so a thrown error
				// leaves the pending bean untouched.
				for (String field : fieldsToBeRemoved) {
					currentUpdateObject.remove(field);
				}
				// A rename also sets internalname. IT-type instances, and the default instance
				// when isSCPLicense is true, keep "IT Helpdesk"; every other instance takes the
				// new name.
				if(differingValues.containsKey("name")){
					if(oldJson.getJSONObject("type").getString("internal_name").equals("IT")){
						currentUpdateObject.put("internalname", "IT Helpdesk");
					}
					else if(MDHLicense.isSCPLicense() && MDHSettings.getInstance().isDefaultHelpdesk(newJson.getLong("id"))) {
						currentUpdateObject.put("internalname", "IT Helpdesk");
					}
					else {
						currentUpdateObject.put("internalname",newJson.getString("name"));
					}
				}
					// The edited bean is stored back on the request so the write that follows uses
					// it.
					event.request.inputData.setCurrentBeanObject(currentUpdateObject);
				}
			}
		catch(Exception e) {
			// Error 11007 (an owner without login access) is logged at INFO without a stack trace;
			// other exceptions are printed. Every exception is rethrown to the caller.
			int errorCode = (e instanceof SDPAPIException) ? ((SDPAPIException) e).getErrorCode() : 0;
			if(errorCode == 11007){
				logger.log(Level.INFO, "Some users do not have login access.");
			}
			else
				e.printStackTrace();
			throw e;
		}
	}
    /**
     * Throws on the first rule the diff breaks, checking in this order: fields that are never
     * editable, the IT/default instance field set, the Retired field set, the non-owner field set
     * per status, license validity, License expired limits, status transitions, and finally owner
     * logins. Returns normally when every check passes.
     */
    private void validateUpdatePortalData(JSONObject newJson, JSONObject oldJson, Map<String, FieldDiff> differingValues, Long userID, boolean isPortalOwner, boolean isOrgAdmin) throws Exception {
        String statusName = oldJson.getJSONObject("status").getString("internal_name");
		if (differingValues.containsKey("is_alluser_as_requester")){
			throw new SDPAPIException("mdh.unsupported.operation", 11002);// No I18N
		}
		if (differingValues.containsKey("type")){
			throw new SDPAPIException("mdh.unsupported.operation", 11002);// No I18N
		}
		if(differingValues.containsKey("isdefault")){
			throw new SDPAPIException("mdh.unsupported.operation",11002);
		}
		// IT-type and default instances accept only the seven listed keys; any other differing key
		// fails with 4001.
		if (oldJson.getJSONObject("type").getString("internal_name").equals("IT") || (MDHLicense.isSCPLicense() && MDHSettings.getInstance().isDefaultHelpdesk(oldJson.getLong("id")))) {
			ArrayList<String> validateFields = new ArrayList<>();
			validateFields.add("name");
			validateFields.add("owners");
			validateFields.add("logo_url");
			validateFields.add("description");
			validateFields.add("license_details");
			validateFields.add("alias_url");// No I18n
			validateFields.add("short_name");
			if (!isUpdateAllowed(differingValues, validateFields)) {
				throw new SDPAPIException("mdh.it.instance.status", 4001);
			}
		}
        if (statusName.equals("Retired")) {
            ArrayList<String> validateFields = new ArrayList<>();
            validateFields.add("name");
            validateFields.add("description");
            validateFields.add("logo_url");
            validateFields.add("short_name");
            if (!isUpdateAllowed(differingValues, validateFields)) {
                throw new SDPAPIException("mdh.instance.fields.update.privilege",
                        new String[] { "", "name and description", "Retired" }, 11000, new ArrayList());
            }
        }
        // Non-owners may not change a Retired instance at all. Otherwise they may always change
        // license. On New they may also change name, description, owners, logo, alias URL and
        // short name; on Pre-Production or Production they may also change owners. exceptionMsg
        // names the allowed set in the error.
        if (!isPortalOwner) {
            String exceptionMsg = "";
            ArrayList<String> validateFields = new ArrayList<String>();
            if ("Retired".equals(statusName))
                throw new SDPAPIException("mdh.unsupported.operation", 11002);
            exceptionMsg = "'license'";
            validateFields.add("license_details");
            if ("New".equals(statusName)) {
                exceptionMsg = "'name' ,'description' ,'owners' and 'license'";
                validateFields.add("name");
                validateFields.add("owners");
                validateFields.add("description");
                validateFields.add("logo_url");
                validateFields.add("alias_url");
                validateFields.add("short_name");
            } else if ("Pre-Production".equals(statusName) || "Production".equals(statusName)) {
                exceptionMsg = "'owners' and 'license'";
                validateFields.add("owners");
            }
            if (!isUpdateAllowed(differingValues, validateFields)) {
                throw new SDPAPIException("mdh.instance.fields.update.privilege",
                        new String[] { "Organization admin ", exceptionMsg, statusName }, 11001,
                        new ArrayList());
            }
        }

		JSONObject allocateLicense = newJson.optJSONObject("license_details");
		// Any license change requires isMDHLicense (11222). An allocated license must also appear
		// by name as a key in the first element of the available-license array. A removal leaves
		// license_details absent or null and skips that lookup.
		if(differingValues.containsKey("license_details") && !MDHLicense.getInstance().isMDHLicense()){
			throw new SDPAPIException("mdh.esm.license.apply", 11222);// No I18N
		}
		if (allocateLicense != null && differingValues.containsKey("license_details")) {
			String licenseName = allocateLicense.optString("name");
			JSONArray availableLicense = ServiceDeskUtil.getInstance().getAvailableLicense().optJSONArray("license_details");
			if (licenseName.isEmpty() || availableLicense.getJSONObject(0).optJSONObject(licenseName) == null) {
				throw new SDPAPIException("mdh.instance.license.invalid", 11222);// No I18N
			}
		}
		// On License expired, a logo change allows only logo_url, and otherwise a license
		// allocation allows only license_details; anything else fails with 11222. Example: a diff
		// of {logo_url, license_details} allows only logo_url, so it fails with 11000.
		if (statusName.equals("License expired")) {
			ArrayList<String> validateFields = new ArrayList<String>();
			if(differingValues.containsKey("logo_url"))
				validateFields.add("logo_url");
			else if(differingValues.containsKey("license_details") && allocateLicense != null)
				validateFields.add("license_details");
            else
            	throw new SDPAPIException("mdh.license.expired.license.error", 11222);
			if (!isUpdateAllowed(differingValues, validateFields)) {
				throw new SDPAPIException("mdh.instance.fields.update.privilege",
						new String[] { "", "license", "License expired" }, 11000, new ArrayList());
			}
		}
		FieldDiff statusDiff = differingValues.get("status");
        if (statusDiff != null) {// No I18N
			String newStatus = newJson.getJSONObject("status").getString("internal_name");
			// Moving to Retired is allowed from any status but New. Moving to Production is
			// allowed only for an owner and not from Retired. Any other target fails. Example: an
			// owner moving Pre-Production to Production passes; a move to Pre-Production or to
			// License expired fails with 11002.
			if("Retired".equals(newStatus) ? "New".equals(statusName) : (!"Production".equals(newStatus) || "Retired".equals(statusName) || !isPortalOwner)){
				throw new SDPAPIException("mdh.unsupported.operation", 11002, "status");// No I18N

			}
			// Production needs a license: either the old bean holds a real one, or the same
			// request allocates one; otherwise the call fails with 11223.
			if("Production".equals(newStatus)){
				JSONObject existingLicenseObject = oldJson.optJSONObject("license_details");
				Long helpdeskId = newJson.getLong("id");
				if((existingLicenseObject == null || existingLicenseObject.getString("name").equals("NO_LICENSE_ALLOCATED_"+helpdeskId))
						&& !differingValues.containsKey("license_details"))
					throw new SDPAPIException("mdh.production.license", 11223);// No I18N
			}
		}
        // owners is read with getJSONArray, so the new bean must carry an owners array even when
        // owners did not change. A New instance may have only one owner. Each owner needs a
        // non-zero id (optLong yields 0 when it is absent) and a login name, otherwise 11007 names
        // that user.
        JSONArray ownedByArray = newJson.getJSONArray("owners");
        if (differingValues.containsKey("owners")) {
            if ("New".equals(statusName) && ownedByArray.length() > 1) {
                throw new SDPAPIException("mdh.unsupported.operation", 11002);
            }
            Long ownedBy = null;
            for (int i = 0; i < ownedByArray.length(); i++) {
                ownedBy = ownedByArray.getJSONObject(i).optLong("id");
				if(ownedBy.equals(0L) || ServiceDeskUtil.getInstance().getLoginNameFor(ownedBy) == null){
					throw new SDPAPIException("mdh.instance.owners.no.login",
					ServiceDeskUtil.getInstance().getUserName(ownedBy), 11007, "owners");
				}
            }
        }
    }
    /**
     * Returns true when every differing key is in the allowed list, so an empty diff passes.
     * Example: a diff of {name, status} against [name, description] returns false when it reaches
     * status.
     */
    private boolean isUpdateAllowed(Map differingValues, ArrayList<String> validateFields) {
        Iterator itr = differingValues.keySet().iterator();
        while (itr.hasNext()) {
            String fieldname = (String) itr.next();
            if (!validateFields.contains(fieldname)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when any new owner id is missing from the stored owners, or when the new list
     * is shorter than the stored one. Example: stored [1,2] and new [2] gives true; stored [1,2]
     * and new [2,1] gives false.
     */
    private boolean checkIfOwnersListModified(Long helpdeskId, JSONArray newOwners) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        ArrayList existingOwners = MDHSettings.getInstance().getHelpdeskOwnerIds(helpdeskId);
        boolean isUserOrgAdminOnly = !existingOwners.contains(userId) && MDHSettings.getInstance().isOrganizationAdmin();
        Long newOwnerId = null;
        for(int i = 0; i < newOwners.length(); i++ ){
            newOwnerId = newOwners.getJSONObject(i).getLong("id");
            if(!existingOwners.contains(newOwnerId))
                return true;
        }
        boolean isNewOwnersValid = existingOwners.size() > newOwners.length();
        return isNewOwnersValid;
    }

	/**
	 * Sets STATUSID on the single HelpDeskDetails row with this id, using a direct update query
	 * rather than the entity bean. The status name is mapped to its id through MDHSettings.
	 */
	private void updateHelpdeskStatus(Long helpdeskId, String statusName) throws Exception{
		UpdateQueryImpl uQueryImpl = new UpdateQueryImpl("HelpDeskDetails");
		Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL);
		uQueryImpl.setCriteria(cri);
		uQueryImpl.setUpdateColumn("STATUSID", MDHSettings.getInstance().getPortalStatusId(statusName));
		ResourcesUtil.getInstance().update(uQueryImpl);

	}
}
