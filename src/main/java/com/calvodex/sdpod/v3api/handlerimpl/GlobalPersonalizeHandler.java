/*
 * Handles the global personalization entity on top of the cached entity handler. GET requests that
 * search by key are answered from a cached DataObject; ADD and UPDATE are audit-logged before the
 * default handling, and saving the home view order adds a system log entry after it. Authorization
 * limits users with HelpdeskConfig but not SDAdmin to the request detail layout keys, and the
 * history hooks keep only changes to the stored data.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalPersonalizeHandler extends CachedEntityHandler {
	
	private static String []adminAuditKeys = new String[]{"request_details_technician_layout", "request_details_requester_layout", "browser_title","theme_settings","organize_tab","rta_config","landing_page"};
	public static final String[] REQUEST_MODULE_KEYS = new String[] {"request_details_technician_layout","request_details_requester_layout"};
	
	public GlobalPersonalizeHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// The request is stored in APIContext for the converter below, and the finally block
		// removes it even when handling throws.
		APIContext.setAPIrequest(request);
		boolean isHandled = false;
		try {
			if (request.operation == EntityOperation.GET) {
				JSONObject criteria = request.inputData.getListInfoJSON().optJSONObject("search_criteria");
				if (criteria != null) {
					String key = criteria.optString("value");
					// optString gives "" when value is absent, so an empty or missing value falls
					// through to the default GET handling.
					if (!"".equals(key)) {
						DataObject dObj = CSSUtil.getInstance().getGlobalPersonalizeCache();
						dObj = dObj.getDataObject("GlobalPersonalize",
								new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), key, QueryConstants.EQUAL));
						EntityMessages messages = new EntityMessages();
						// A key with no matching row still succeeds, returning an empty object as
						// data.
						if (dObj.containsTable("GlobalPersonalize")) {
							EntityBeanObject beanObj = JSONDOConverter.convertToJSON(dObj, entity,
									APIContext.getAPIRequest());
							messages.setEntityID(beanObj.getId());
							request.er.setData(beanObj);
						} else {
							request.er.setData(new JSONObject());
						}
						request.er.addMessages(messages);
						request.setResult(new APIResult(request.er));
						isHandled = true;
					}
				}
			}
			else if (request.operation == EntityOperation.UPDATE || request.operation == EntityOperation.ADD){
				// getJSONObject and getString throw when the input lacks the entity object or its
				// key, so such ADD or UPDATE requests fail before reaching the default handler.
				DashBoardUtil.getInstance().addUserAuditLog(entity.getName(), request.inputData.getInputJSON().getJSONObject(entity.getName()).getString("key"), request.operation.toString(), null, request.entityId);
			}
		if (!isHandled) {
			super.handleAPICall(request);
		}
		if(request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE)
		{
			String key = request.inputData.getInputJSON().getJSONObject(entity.getName()).getString("key");
			// This runs after the default handler, so the system log is written only when the add
			// or update did not throw.
			if("home_view_order".equals(key))
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Homepage", null,
						"Homepage Tabs Reordered", "", 2,
						2);

			}

		}
		}
		finally {
			APIContext.removeAPIRequest();
		}
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		String entity = "global_personalization";
		if("ADD".equals(apiRequest.operation.toString()) || "UPDATE".equals(apiRequest.operation.toString())) {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			if(inputJSON != null && inputJSON.has(entity)) {
				if(inputJSON.getJSONObject(entity).has("key")) {
					String key = inputJSON.getJSONObject(entity).getString("key");
					// The UI personalize cache entry is set to null whenever such a key is
					// submitted, before the role check below decides.
					if(CSSUtil.UI_PERSONALIZE_KEYS.contains(key)) {
						CacheUtil.addToCache("UI_PERSONALIZE_CACHE",null, null);
					}
					// A user with HelpdeskConfig but not SDAdmin may only submit the two request
					// layout keys, and an UPDATE also needs the stored row to hold one of them;
					// e.g. such a user adding "browser_title" is refused.
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
							&& ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")
							&& (!Arrays.asList(REQUEST_MODULE_KEYS).contains(key)
								|| (apiRequest.operation == EntityOperation.UPDATE && apiRequest.entityId != null
									&& !canHelpDeskAdminConfigure(apiRequest.entityId)))) {
						return false;
					}
				}
			}
		}
		// History is open to SDAdmin; other users need HelpdeskConfig and a row whose key is a
		// request layout key.
		if(info.operationName!=null && info.operationName.equals("history") && !apiRequest.isUserInRole("SDAdmin"))
		{
			if (!(apiRequest.isUserInRole("HelpdeskConfig") && canHelpDeskAdminConfigure(apiRequest.entityId))) 
			{
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
		return true;
	}

	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues,String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		String operation = (String) historyRow.get("OPERATION");
		// Add operations get an extra diff row holding the new DATA value under column "data",
		// reusing the HISTORYID of the first diff row already in newDO.
		if(operation.contains("add"))
		{
			Row historyDiffRow = new Row("AdminAuditHistoryDiff");
			historyDiffRow.set("HISTORYID", newDO.getFirstRow("AdminAuditHistoryDiff").get("HISTORYID"));
			historyDiffRow.set("CURRENT_VALUE", newDO.getFirstRow("GlobalPersonalize").get("DATA"));
			historyDiffRow.set("COLUMNNAME", "data");
			newDO.addRow(historyDiffRow);
		}
	}
	
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues)
			throws Exception {
		// The primary value is the key column of the row in the given DataObject, looked up
		// through the "key" field's table and column.
		Field field = EntityFields.getFieldByName(entity, "key");
		Row newRow = dataObject.getRow(field.getTableName());
		return (String) newRow.get(field.getColumnName());
	}
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		// Drops every diff except the one on "data", e.g. a change to both key and data keeps only
		// the data diff.
		List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
		Iterator<FieldDiff> i = historyDiffValues.iterator();
		while(i.hasNext()) {
			if (!i.next().getFieldOrColName().equals("data")) {
				i.remove();
			}
		}
		return historyDiffValues;
	}
	
	/**
	 * True only when a row with this id exists and its KEY is one of REQUEST_MODULE_KEYS; a
	 * missing row or any exception gives false.
	 */
	public static boolean canHelpDeskAdminConfigure(Long id) 
	{
		Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "ID"), id, QueryConstants.EQUAL);

		DataObject personalizeDataDO= null;
		try {
			personalizeDataDO = DBUtilities.getInstance().getRows("GlobalPersonalize",personalizeCrit);
			Row personalizeRow =null;
			if (personalizeDataDO.containsTable("GlobalPersonalize")) 
			{
				personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
			}
			if (personalizeRow == null) 
			{
				return false;
			}
			String key = (String)personalizeRow.get("KEY");
			if(!Arrays.asList(REQUEST_MODULE_KEYS).contains(key))
			{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		// The diff array is read before the parent transform and put back afterwards, so "diff"
		// again refers to the array object it held before the call.
		JSONArray diff=historyJson.getJSONArray("diff");
		super.transformHistoryJson(historyJson, historyRowData);
		historyJson.put("diff", diff);
		return historyJson;
	}
}
