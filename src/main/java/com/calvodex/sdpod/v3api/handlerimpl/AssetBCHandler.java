/*
 * Serves v3 API calls for asset records by translating them into calls on internal asset APIs.
 * Each handleAPICall first sets the shared entityName and util fields ("asset_computer" for
 * workstation, else "asset_asset"), then dispatches on the operation and convenience operation
 * name to one private handler. Handlers pre-process input, call SDPAPIUtil, post-process the
 * returned rows through util, and store data and messages on request.er. Because handlers read
 * entityName and util, they depend on handleAPICall having set them first in the same call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.AssetBCUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.BCAssetConstant;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBCHandler extends DefaultEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(AssetBCHandler.class.getName());
	
	/**
	 * Rebuilt for the current entityName at the start of every handleAPICall; it stays null until
	 * the first call.
	 */
	protected AssetBCUtil util = null;
	
	/**
	 * Set by handleAPICall on each call; handleMetaInfo may replace it with a template's API name
	 * for the rest of that call.
	 */
	protected String entityName = null;
	
	public AssetBCHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		EntityOperation operation = request.operation;
		// For example, entity "workstation" gives "asset_computer" and any other entity name gives
		// "asset_asset". This must run before dispatch, since every handler reads entityName or
		// util.
		entityName=(("workstation").equals(this.entity.getName()))?"asset_computer":"asset_asset";
		util = new AssetBCUtil(entityName);
		// A GET with no convenience name is a single fetch when an id is present and a list
		// otherwise; any convenience name other than the three handled here fails with 4007.
		if(operation == EntityOperation.GET) {
			if (request.convenienceOperationName == null) {
				if(request.entityId != null) {
					handleEntityGet(request);
				}
				else {
					handleGetList(request);
				}
			}
			else if ("metainfo".equals(request.convenienceOperationName)) {
				handleMetaInfo(request);
			}
			else if(request.convenienceOperationName.matches("udf_pick_[a-z0-9_]+")) {
				handleUDFAllowedValues(request);
			}
			else if ("allowed_values".equals(request.convenienceOperationName)) {
				handleAllowedValues(request);
			}
			else {
				throw new SDPAPIException(4007);
			}
		}
		else if (operation == EntityOperation.ADD) {
			// Add, update and delete take no convenience operation; supplying one fails with 4007.
			if(request.convenienceOperationName != null) {
				throw new SDPAPIException(4007);
			}
			else {
				handleAdd(request);
			}
		}
		else if (operation == EntityOperation.UPDATE) {
			if(request.convenienceOperationName != null) {
				throw new SDPAPIException(4007);
			}
			else {
				handleEdit(request);
			}
		}
		else if (operation == EntityOperation.DELETE) {
			if(request.convenienceOperationName != null) {
				throw new SDPAPIException(4007);
			}
			else {
				handleDelete(request);
			}
		}
		else {
			throw new SDPAPIException(4007);
		}
		// Reached only when the handler did not throw; it wraps whatever request.er holds now,
		// including the response objects that the list and UDF handlers put in its place.
		request.setResult(new APIResult(request.er));
	}

	/**
	 * Supplies no rule validator: returns null for every entity, field and context.
	 */
	@Override
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean,
			String ruleContext) throws SDPAPIException {
		return null;
	}
	
	/**
	 * Concatenates with oldData first, then newData; a null side counts as empty, and null comes
	 * back only when both are null. For example, 2 old and 1 new rows give an array of 3, with the
	 * new row at index 2. Callers pass the accumulated result as oldData, so earlier groups stay
	 * ahead of later ones.
	 */
	private JSONObject[] getMergedData(JSONObject[] newData, JSONObject[] oldData)
	{
		if(newData == null  && oldData == null)
		{
			return null;
		}
		int oldDataLen = oldData == null ? 0 : oldData.length;
		int newDataLen = newData == null ? 0 : newData.length;
		JSONObject[] toReturn = new JSONObject[oldDataLen+newDataLen];
		for(int i = 0; i < oldDataLen; i++)
		{
			toReturn[i] = oldData[i];
		}
		for(int i = 0; i < newDataLen; i++)
		{
			toReturn[i+oldDataLen] = newData[i];
		}
		return toReturn;
	}
	
	/**
	 * Normalises an internal result to an array: an AllAssetBean becomes a one-element array, and
	 * anything else is cast to JSONObject[], so other types throw ClassCastException.
	 */
	private JSONObject[] getResultAsJSONArray(Object data)
	{
		JSONObject [] result = null;
		if(data instanceof AllAssetBean)
		{
			result = new JSONObject[] {(JSONObject) data};
		}
		else
		{
			result =  (JSONObject[])data;
		}
		return result;
	}
	
	
	/**
	 * Builds an internal path from the parent, its id, the reference field and an optional
	 * parameter. For example, parent "asset", id 5 and field "product" give
	 * "asset_assets/5/product", and a parameter 9 gives "asset_assets/5/product/9". Any other
	 * parent name uses "asset_computers".
	 */
	private void handleAllowedValues(APIRequest request) throws Exception 
	{
		NavigationInfo nav = request.navigationInfo;
		String refer_entity = nav.getRefField().getName();
		ListInfo listInfo = request.inputData.getListInfo() != null ? request.inputData.getListInfo():new ListInfo();
		String parent_entity = "asset".equals(nav.getParentEntity().getName())? "asset_assets" : "asset_computers";
		if(nav.getParentId()!=null)
		{
			parent_entity = parent_entity + "/" + nav.getParentId();
		}
		String path = parent_entity + "/" + refer_entity;
		if(request.convenienceOperationParam!= null)
		{
			path = path + "/" + request.convenienceOperationParam;
		}
		else
		{
			// Only when listing values: isNull is also true for a missing key, so an absent or
			// empty fields_required defaults to id and name.
			if(listInfo.getListInfo().isNull("fields_required") || listInfo.getListInfo().getJSONArray("fields_required").isEmpty()) {
				listInfo.getListInfo().put("fields_required",new JSONArray().put("id").put("name"));
			}
		}
		// The list info is rebuilt from its map, so modifyListInfoJson works on a new JSONObject
		// rather than the request's list info.
		JSONObject input = new JSONObject().put("list_info", util.modifyListInfoJson(new JSONObject(listInfo.getListInfo().toMap())));
		APIRequest api = SDPAPIUtil.invokeConvenienceOperation("asset_asset",
				null, path, EntityOperation.GET, input, request.userId, "allowed_values", request.convenienceOperationParam,
				false, false, false, false, null,false);
		// With a parameter, one record comes back as data; it is post-processed under the entity
		// name resolved from its own id.
		if(request.convenienceOperationParam != null)
		{
			if(api.er.getData() != null)
			{
				JSONObject data = (JSONObject)api.er.getData();
				util.postProcessAssetData(data, util.getEntityNameFromResourceId(data.getLong("id")));
				request.er.setData(data);
			}
			request.er.addMessages(api.er.getMessages());
		}
		else
		{
			// Without a parameter, the rows come from api.result.er cast to AllowedValues, keyed
			// by the reference field name, and each row is post-processed by its own id.
			if(api.result != null)
			{
				AllowedValues allowedValues = (AllowedValues)api.result.er;
				if(allowedValues.get() != null)
				{
					JSONArray data = allowedValues.getAllowedValuesAsJSON().getJSONArray(refer_entity);
					JSONObject[] result = new JSONObject[data.length()];
					for(int i = 0;i<data.length();i++)
					{
						JSONObject obj = data.getJSONObject(i);
						util.postProcessAssetData(obj, util.getEntityNameFromResourceId(obj.getLong("id")));
						result[i] = obj;
					}
					request.er.setData(result);
				}
				request.er.addMessages(allowedValues.getMessages());
			}
			else
			{
				request.er.addMessages(api.er.getMessages());
			}
		}
	}
	
	/**
	 * Splits the input rows into groups by internal entity through getEntityForAdd, which also
	 * collects rejected rows into invalidInputs. Each group is pre-processed and sent as one bulk
	 * add, and the results of all groups are merged. A bulk request returns every row; a single
	 * request returns only the first merged row. Internal messages come before the invalid-input
	 * messages.
	 */
	private void handleAdd(APIRequest request) throws Exception 
	{
		ArrayList<EntityMessages> invalidInputs = new ArrayList<>();
		JSONArray data = null;
		JSONObject[] result = null;
		List<EntityMessages> resultMessages = new ArrayList<>();
		JSONArray entityJSONArr =  null;
		JSONObject input_json = request.inputData.getInputJSON();
		if(request.isBulkOperation())
		{
			entityJSONArr = input_json.getJSONArray(request.entity.getPluralName());
		}
		else
		{
			entityJSONArr = new JSONArray().put(request.inputData.getInputJSON().optJSONObject(request.entity.getName()));
		}
		HashMap<String, JSONArray> entityNameVsData = util.getEntityForAdd(entityJSONArr, invalidInputs);
		HashMap<String, Boolean> transObj = new HashMap<>();
		// The same transient flag map is handed to every internal add and update call below.
		transObj.put("FROM_BACKWARD_COMPATIBILITY", true);
		for (String currentEntityName : entityNameVsData.keySet()) 
		{
			data = entityNameVsData.get(currentEntityName);
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				util.preProcessAssetData(obj, currentEntityName);
			}
			APIRequest internalAPIRequest = SDPAPIUtil.invokeBulkAddAPI(currentEntityName, null, data, request.userId, request.requestPolicy.skipAuthorization,
					request.requestPolicy.skipBasicValidation, request.requestPolicy.trackInputKeys, request.requestPolicy.fromClient, transObj,
					request.requestPolicy.isImport,false);
			// Groups run in HashMap key order, which is unspecified, so merged rows follow group
			// order rather than input order.
			if(internalAPIRequest.result.er.getData() != null) {
				JSONObject[] currentResult = getResultAsJSONArray(internalAPIRequest.result.er.getData());
				result = getMergedData(currentResult, result);
			}
			resultMessages.addAll(internalAPIRequest.result.er.getMessages());
		}
		if(request.isBulkOperation()) 
		{
			if(result != null) 
			{
				for (JSONObject obj : result) 
				{
					util.postProcessAssetData(obj, util.getEntityName(obj));
				}
				request.er.setData(result);
			} 
		}
		else 
		{
			// Only result[0] is returned; it is the first row of the first group that produced
			// data.
			if(result != null) {
				JSONObject resultJSON = result[0];
				util.postProcessAssetData(resultJSON, util.getEntityName(resultJSON));
				request.er.setData(resultJSON);
			}		
		}
		resultMessages.addAll(invalidInputs);
		request.er.addMessages(resultMessages);
	}
	
	/**
	 * Builds rows to update. A bulk request uses the plural array when present; otherwise it
	 * copies the common object once per id. For example, ids [3,7] and {"name":"x"} give
	 * [{"name":"x","id":3},{"name":"x","id":7}]. A single request takes its id from the path when
	 * one is given. Grouping, calls and result handling then mirror handleAdd, using
	 * updateAssetProduct and bulk update.
	 */
	private void handleEdit(APIRequest request) throws Exception
	{
		ArrayList<EntityMessages> invalidInputs = new ArrayList<>();
		JSONArray data = null;
		JSONObject[] result = null;
		List<EntityMessages> resultMessages = new ArrayList<>();
		JSONArray entityJSONArr =  null;
		JSONObject input_json = request.inputData.getInputJSON();
		if(request.isBulkOperation())
		{
			Long[] ids = request.inputData.getEntityIDs();
			if(input_json.has(request.entity.getPluralName())) {
				entityJSONArr=input_json.getJSONArray(request.entity.getPluralName());
			}
			else 
			{
				entityJSONArr = new JSONArray(); 
				JSONObject input = input_json.optJSONObject(request.entity.getName());
				for(int i = 0;i < ids.length;i++)
				{
					// each id gets its own copy of the common input
					entityJSONArr.put(new JSONObject(input.toString()).put("id", ids[i]));
				}
			}
		}
		else 
		{
			entityJSONArr = new JSONArray().put(request.inputData.getInputJSON().optJSONObject(request.entity.getName()));
			if(request.entityId != null) 
			{
				entityJSONArr.optJSONObject(0).put("id", request.entityId);
			}
		}
		HashMap<String, Boolean> transObj = new HashMap<>();
		transObj.put("FROM_BACKWARD_COMPATIBILITY", true);
		HashMap<String, JSONArray> entityNameVsData = util.updateAssetProduct(entityJSONArr, invalidInputs);
		for (String currentEntityName : entityNameVsData.keySet()) 
		{
			data = entityNameVsData.get(currentEntityName);
			for (int i = 0; i < data.length(); i++) 
			{
				JSONObject obj = data.getJSONObject(i);
				util.preProcessAssetData(obj, currentEntityName);
			}
			APIRequest internalAPIRequest = SDPAPIUtil.invokeBulkUpdateAPI(currentEntityName, null,data, request.userId,request.requestPolicy.skipAuthorization,
					request.requestPolicy.skipBasicValidation,request.requestPolicy.trackInputKeys, request.requestPolicy.fromClient,transObj, request.requestPolicy.isImport,false);
			if(internalAPIRequest.result.er.getData() != null) {
				JSONObject[] currentResult = getResultAsJSONArray(internalAPIRequest.result.er.getData());
				result = getMergedData(currentResult, result);
			}
			resultMessages.addAll(internalAPIRequest.result.er.getMessages());
		}
		if(request.isBulkOperation()) 
		{
			if(result != null) 
			{
				for (JSONObject obj : result) 
				{
					util.postProcessAssetData(obj, util.getEntityName(obj));
				}
				request.er.setData(result);
			} 
		}
		else 
		{
			if(result != null) {
				JSONObject resultJSON = result[0];
				util.postProcessAssetData(resultJSON, util.getEntityName(resultJSON));
				request.er.setData(resultJSON);
			}		
		}
		resultMessages.addAll(invalidInputs);
		request.er.addMessages(resultMessages);
	}
	
	/**
	 * Resolves the serving API in two steps: AssetDOUtil maps the record id to an entity id, and
	 * AssetModuleAPIUtil maps that to an API name. The GET then runs on that API with the original
	 * id.
	 */
	private void handleEntityGet(APIRequest request) throws Exception
	{
		Long id = request.entityId;
		Long entityId = AssetDOUtil.getInstance().getEntityID(id);
		String api = AssetModuleAPIUtil.getInstance().getApiName(entityId);
		APIRequest internalAPIRequest = SDPAPIUtil.invokeGetAPI(api, id, null, request.userId, request.requestPolicy.skipAuthorization,
				request.requestPolicy.skipBasicValidation, request.requestPolicy.fromClient,BCAssetConstant.TRANSIENT_OBJECTS);
		JSONObject resultJSON = (JSONObject)internalAPIRequest.result.er.getData();
		if (resultJSON != null) {
			util.postProcessAssetData(resultJSON, util.getEntityName(resultJSON));
			request.er.setData(resultJSON);
		}
		request.er.addMessages(internalAPIRequest.result.er.getMessages());		
	}
	
	/**
	 * Lists records of entityName after handleCIAttributes has adjusted the request's list info.
	 * Rows are post-processed with the handler's own entity name rather than one resolved per row.
	 * A new ListResponse then replaces request.er. It carries the first internal message, so at
	 * least one message is expected, together with row_count and has_more_rows from the internal
	 * list_info.
	 */
	private void handleGetList(APIRequest request) throws Exception
	{
		ListInfo list_info = request.inputData.getListInfo();
		if(list_info == null)
		{
			list_info = new ListInfo();
		}
		util.handleCIAttributes(request, list_info);
		JSONObject input = new JSONObject().put("list_info", util.modifyListInfoJson(new JSONObject(list_info.getListInfo().toMap())));
		APIRequest internalAPIRequest = SDPAPIUtil.invokeListAPICall(entityName, input, null,null,
				null, request.userId, request.requestPolicy.skipAuthorization,
				request.requestPolicy.fromClient, null, null,BCAssetConstant.TRANSIENT_OBJECTS, request.requestPolicy.skipBasicValidation);
		JSONObject[] result = (JSONObject[]) internalAPIRequest.result.er.getData();
		JSONArray rows = new JSONArray();
		if(result != null)
		{
			for(JSONObject jsonObject:result)
			{
				util.postProcessAssetData(jsonObject, util.getEntityName());
			}
			rows = new JSONArray(Arrays.asList(result));
		}
		JSONObject responseObj = internalAPIRequest.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info");
		request.er=new ListResponse(request.entity.getPluralName(), rows,
				list_info,internalAPIRequest.result.er.getMessages().get(0),responseObj.optInt("row_count"), responseObj.optBoolean("has_more_rows"));
	}
	
	/**
	 * Bulk requests delete every id listed in the input, and single requests delete only the path
	 * id; both go through one bulk delete on entityName. Only messages are copied back, never
	 * data.
	 */
	private void handleDelete(APIRequest request) throws Exception 
	{
		Long[] ids = null;
		if(request.isBulkOperation()) {
			ids = request.inputData.getEntityIDs();
		}else {
			ids = new Long[] {request.entityId};
		}
		APIRequest internalAPIRequest = SDPAPIUtil.invokeBulkDelete(entityName, ids, null, request.userId, request.requestPolicy.skipBasicValidation,
				request.requestPolicy.skipAuthorization ,request.requestPolicy.fromClient, BCAssetConstant.TRANSIENT_OBJECTS,false);
		request.er.addMessages(internalAPIRequest.result.er.getMessages());
		
	}
	
	/**
	 * Lets the default handler build the metainfo, then edits its fields object in place. A
	 * template id in the input can switch entityName to that template's API name before the UDF
	 * lookup. Each UDF group becomes an entry whose "fields" holds the group; every group except
	 * "ci_default_fields" is also marked as type "udf" with partial_field and list_view false.
	 */
	private void handleMetaInfo(APIRequest request) throws Exception
	{
		super.handleAPICall(request);
		JSONObject metainfo = request.result.er.getResultJSON(EntityOperation.GET).optJSONObject("metainfo").optJSONObject("fields");
		JSONObject temp = request.inputData.getInputJSON();
		// When a template id is given, use the API name of that template's entity for the UDFs
		if(temp!=null && temp.has("template") && temp.get("template") instanceof JSONObject && temp.optJSONObject("template").opt("id")!=null)
		{
			String api = AssetModuleEntityUtil.getInstance().getApiName(temp.optJSONObject("template").optLong("id"));
			if(api!=null)
			{
				entityName = api;
			}
		}
		//Getting all UDF infomation for the Entity and adding it to the metainfo fields
		JSONObject Obj = util.getUDFForMetaInfo(entityName);
		// A key already present in fields is overwritten by the UDF entry of the same name.
		Obj.keys().forEachRemaining(key -> {
			JSONObject udf = new JSONObject();
				if(!key.equals("ci_default_fields")) {
					udf.put("type", "udf");
					udf.put("partial_field", false);
					udf.put("list_view", false);
				}
				udf.put("fields", Obj.optJSONObject(key));
				metainfo.put(key, udf);
		});	
	}
	
	/**
	 * Translates the requested old UDF name to its new API name. For a workstation, its own
	 * mappings are searched before the asset_asset ones, and the first match wins. For example, an
	 * entry with old_api_name "udf_pick_a" and new_api_name "b" turns field "udf_pick_a" into "b".
	 * Unknown fields and fields not referring to asset_option fail with 4007.
	 */
	private void handleUDFAllowedValues(APIRequest request) throws Exception 
	{
		String field=request.convenienceOperationName;
		HashMap<String , ArrayList<JSONObject>> udf_mapping=util.getUDFMap();
		ArrayList<JSONObject> udf=new ArrayList<JSONObject>();
		if(this.entityName.equals("asset_computer")) {
			if(udf_mapping.containsKey(this.entityName)) {
				udf.addAll(udf_mapping.get(this.entityName));
			}
		}
		if(udf_mapping.containsKey("asset_asset")) {
			udf.addAll(udf_mapping.get("asset_asset"));
		}
		for(JSONObject obj:udf) {
			if(obj.optString("old_api_name").equals(field)) {
				field=obj.optString("new_api_name");
				break;
			}
		}
		com.calvodex.sdpod.v3api.entity.Entity entity = Entity.getByName(this.entityName);
		Field udf_field=EntityFields.getFieldByName(entity, field);
		if(udf_field==null||udf_field.getRefEntityName()==null||(!udf_field.getRefEntityName().equals("asset_option"))) {
			throw new SDPAPIException(4007);
		}
		// For example, entityName "asset_computer" and field "b" give the path
		// "asset_computers/b".
		String path=this.entityName+"s/"+field;
		APIRequest api = SDPAPIUtil.invokeConvenienceOperation(udf_field.getRefEntityName(),
				null, path, EntityOperation.GET, request.inputData.getInputJSON(), request.userId, field, null,
				false, false, false, false, null,false);
		ListInfo listInfo = request.inputData.getListInfo() == null ? new ListInfo() : request.inputData.getListInfo();
		AllowedValues allowedValues = (AllowedValues) api.result.er;
		// The response is keyed by the requested name, not the translated one, and receives copies
		// of the internal rows and messages.
		AllowedValues allowed=new AllowedValues(request.convenienceOperationName,listInfo);
		allowed.get().addAll(allowedValues.get());
		allowed.addMessages(allowedValues.getMessages());
		JSONObject resultJson = api.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info");
		// Paging values from the internal list_info are copied into listInfo, the list info held
		// by the new response.
		listInfo.setHasMoreRows(resultJson.optBoolean("has_more_rows"));
		listInfo.setStartIndex(resultJson.optInt("start_index"));
		listInfo.setRowCount(resultJson.optInt("row_count"));
		request.er = allowed;
		
	}
}
