/*
 * Adjusts the history records and history searches of integrations on top of CachedEntityHandler.
 * handleOperation widens an "operation in" history search that contains "edit" so it also matches
 * the status enable and disable edits, then passes the request to the parent. getHistoryJSON takes
 * the parent's history entries and swaps known service names in every diff for localized titles.
 * It then reshapes each entry by its operation: a delete loses its diff and names the integration,
 * another non-edit operation relabels its first field, and a status edit labels its status field
 * with the technician or requester menu.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPIntegrationHandler extends CachedEntityHandler{

	public SDPIntegrationHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		// Every entry must carry "operation" and "diff", because getString and getJSONArray throw
		// a JSONException when a key is missing.
		JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
		int historyJsonlen = historyJson.length();
		String integName = SDPAPIUtil.getI18NString("admin.integration");
		for(int i = 0; i < historyJsonlen; i++) {
			JSONObject history = historyJson.getJSONObject(i);
			String operation = history.getString("operation");
			JSONArray diff = history.getJSONArray("diff");
			// getUpdatedDiff changes the array in place and returns the same object, so the
			// entry's own diff is already updated.
			diff = getUpdatedDiff(diff);
			if("delete".equals(operation)) {
				// Reads the first diff item, whose value is already mapped. For example, a
				// previous_value of "JIRA" becomes the localized jira.title string. An empty diff
				// makes this throw.
				String integration = diff.getJSONObject(0).optString("previous_value");
				history.remove("diff");
				if(history.has("entity")) {
					JSONObject entityObj = history.getJSONObject("entity");
					entityObj.put("display_name", integName);
				}
				// Unlike "entity" above, "integration" is not checked first, so an entry without
				// it makes getJSONObject throw.
				JSONObject integrationObj = history.getJSONObject("integration");
				integrationObj.put("name", integration);
			}else if(!operation.contains("edit")){
				diff.getJSONObject(0).getJSONObject("field").put("name", integName);
				historyJson.getJSONObject(i).put("diff", diff);
			}
			// None of these four operations reached the branches above. Only diff items whose
			// field name is "status" get a display_name.
			if("tech_status_disabled_edit".equals(operation) || "tech_status_enabled_edit".equals(operation) || "req_status_disabled_edit".equals(operation) || "req_status_enabled_edit".equals(operation)) {
				JSONArray diffArray = history.getJSONArray("diff");
				int diff_len = diffArray.length();
				for(int j = 0; j < diff_len; j++) {
					JSONObject diffObj = diffArray.getJSONObject(j);
					JSONObject fieldObj = diffObj.getJSONObject("field");
					String name = fieldObj.optString("name");
					String display_name = SDPAPIUtil.getI18NString("adssp.technician.menu");
					// A "req_status_" prefix selects the requester label. The other two operations
					// keep the technician label.
					if(operation.startsWith("req_status_")){
						display_name = SDPAPIUtil.getI18NString("adssp.requester.menu");
					}
					if("status".equals(name)) {
						fieldObj.put("display_name", display_name);
					}
				}
			}
		}
		
		return historyJson;
	}
	
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		// keep the diff as built before the parent transformation
		JSONArray diff = historyJson.getJSONArray("diff");
		super.transformHistoryJson(historyJson, historyRowData);
		// getJSONArray above requires "diff" to be present before the parent call runs.
		historyJson.put("diff", diff);
		return historyJson;
	}

	/**
	 * optString with a null default leaves a missing current_value or previous_value absent. A
	 * present value that is not in the mapping is written back unchanged.
	 */
	private JSONArray getUpdatedDiff(JSONArray diff) {
		int size = diff.length();
		for(int i = 0; i < size; i++) {
			JSONObject diffObj = diff.getJSONObject(i);
			String currentVal = diffObj.optString("current_value", null);
			String previousVal = diffObj.optString("previous_value", null);
			if(currentVal != null) {
				diffObj.put("current_value", getIntegrationName(currentVal));
			}
			if(previousVal != null) {
				diffObj.put("previous_value", getIntegrationName(previousVal));
			}
		}
		return diff;
	}
	
	/**
	 * Builds a new map on every call, so each value getIntegrationName converts rebuilds all 24
	 * entries. Keys must match the stored service name exactly, including case.
	 */
	private HashMap getIntegrationServiceMapping() {
		HashMap<String, String> serviceMap = new HashMap<>();
		serviceMap.put("ADManager Plus", SDPAPIUtil.getI18NString("common.admp"));
		serviceMap.put("ADSelfService Plus", SDPAPIUtil.getI18NString("meintegration.adselfservice.title"));
		serviceMap.put("Mobile Device Manager Plus", SDPAPIUtil.getI18NString("meintegration.mdmp.title"));
		serviceMap.put("OpManager", SDPAPIUtil.getI18NString("meintegration.opmanager.title"));
		serviceMap.put("Applications Manager", SDPAPIUtil.getI18NString("meintegration.apm.title"));
		serviceMap.put("Password Manager Pro", SDPAPIUtil.getI18NString("pmp.title"));
		serviceMap.put("Site24x7 Integration", SDPAPIUtil.getI18NString("common.site24x7"));
		serviceMap.put("Key Manager Plus", SDPAPIUtil.getI18NString("kmp.title"));
		serviceMap.put("UEM Products", SDPAPIUtil.getI18NString("sdp.uem.products"));
		serviceMap.put("Endpoint Central", SDPAPIUtil.getI18NString("me.endpoint.central"));
		serviceMap.put("Remote Access Plus", SDPAPIUtil.getI18NString("me.remote.access.plus"));
		serviceMap.put("Patch Manager Plus", SDPAPIUtil.getI18NString("me.patch.manager.plus"));
		serviceMap.put("Application Control Plus", SDPAPIUtil.getI18NString("me.application.control.plus"));
		serviceMap.put("Vulnerability Manager Plus", SDPAPIUtil.getI18NString("me.vulnerability.manager.plus"));
		serviceMap.put("Device Control Plus", SDPAPIUtil.getI18NString("me.device.control.plus"));
		serviceMap.put("Browser Security Plus", SDPAPIUtil.getI18NString("me.browser.security.plus"));
		serviceMap.put("Endpoint DLP Plus", SDPAPIUtil.getI18NString("me.endpoint.dlp.plus"));
		serviceMap.put("solarwinds", SDPAPIUtil.getI18NString("sdp.discovery.swintegration.swadminoption"));
		serviceMap.put("msTeams", SDPAPIUtil.getI18NString("msteams.title"));
		serviceMap.put("outlookOffice", SDPAPIUtil.getI18NString("outlookoffice.title"));
		serviceMap.put("msCalendar", SDPAPIUtil.getI18NString("mscalendar.title"));
		serviceMap.put("JIRA", SDPAPIUtil.getI18NString("jira.title"));
		serviceMap.put("Telephony", SDPAPIUtil.getI18NString("com.me.admin.telephony.title"));
        serviceMap.put("whatsapp", SDPAPIUtil.getI18NString("whatsapp.title"));
		return serviceMap;
	}
	
	/**
	 * Returns the localized title or the input itself. For example, "OpManager" gives the
	 * meintegration.opmanager.title string, while an unknown name such as "Custom" comes back as
	 * "Custom".
	 */
	private String getIntegrationName(String serviceName) {
		HashMap serviceMap = getIntegrationServiceMapping();
		if(serviceMap.containsKey(serviceName)) {
			return (String)serviceMap.get(serviceName);
		}
		return serviceName;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		EntityOperation operation = apiRequest.operation;
		String operationName = apiRequest.convenienceOperationName;
		// The rewrite applies only to history listings that have a search rule. Every other
		// request goes straight to the parent.
		if("history".equals(operationName) && apiRequest.inputData.getListInfo().getSearchRule() != null) {
			JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo(); 
			Object searchCrit = listInfo.get("search_criteria");
			// When search_criteria is a single object rather than an array, it is left untouched.
			if(searchCrit instanceof JSONArray) {
				int searchLen = ((JSONArray) searchCrit).length();
				for(int i = 0; i < searchLen; i++) {
					JSONObject searchObj = ((JSONArray) searchCrit).optJSONObject(i);
					String condition = searchObj.optString("condition");
					String fieldName = searchObj.optString("field");
					if("operation".equals(fieldName) && "in".equals(condition)) {
						JSONArray valuesList = searchObj.optJSONArray("values");
						// a search for "edit" also matches the status edit operations
						if(isValueInJsonArray(valuesList, "edit")) {
							// Appends to the values array held inside listInfo, so the parent's
							// search sees the widened list. Values already present are added
							// again.
							valuesList.put("status_disabled_edit");
							valuesList.put("status_enabled_edit");
							valuesList.put("tech_status_disabled_edit");
							valuesList.put("req_status_disabled_edit");
							valuesList.put("tech_status_enabled_edit");
							valuesList.put("req_status_enabled_edit");
						}
					}
				}
			}
		}
		return super.handleOperation(apiRequest);
	}

	/**
	 * Compares each element exactly and case-sensitively. getString throws when an element is not
	 * a string, and an empty array returns false.
	 */
	private boolean isValueInJsonArray(JSONArray jsonArray, String value) {
		int jsonArrayLen = jsonArray.length();
		for(int i = 0; i < jsonArrayLen; i++) {
			if(jsonArray.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}
	
}
