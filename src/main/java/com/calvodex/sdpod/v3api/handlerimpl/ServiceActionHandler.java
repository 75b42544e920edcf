/*
 * Handles the service-action admin entity: it narrows audit history and list queries by module,
 * writes the module into history rows, gates access by module toggles and user roles, and serves
 * four convenience operations. handleOperation dispatches on the convenience operation name, with
 * no name or an unknown one going to the parent handler. The dollar-variable path calls
 * getMetainfo for the visible modules, then handleDollarVariableOperation for each one, which
 * sends every field through setDollarVarJSONForField. isAuthorized,
 * applyScopingRulesForSelectQuery and beanObjCheck all rest on the same pair of checks,
 * isUserPermitted and isModuleEnabled. Request state is read throughout from the current
 * APIContext request, or from its parent when it is a sub-request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActionHandler extends AdminEntityHandler {
	
	/**
	 * Convenience operation names checked in handleOperation; the first three must match exactly,
	 * while LIMITATION is matched with contains.
	 */
	private static final String DOLLARVARIABLES = "dollar_variables";
	private static final String EXECUTE = "execute";
	private static final String METADATA = "metadata";
	private static final String LIMITATION = "getLimitation";
	
	public ServiceActionHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		// When the input JSON names a module, the parent's scope is narrowed to audit rows whose
		// MODULE equals it; otherwise the parent criteria are returned unchanged.
		Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
		JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
		if (inputData != null && inputData.has("module")) {
			Criteria categoryCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), QueryConstants.EQUAL);
			return SDPAPIUtil.mergeCriteria(crit, categoryCrit);
		}
		return crit;
	}
	
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> fieldDiffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		// Only add and delete are routed to an integration handler; updates keep the parent's diff
		// list.
		if ("delete".equals(operation) || "add".equals(operation)) {
			// A delete reads the service id from the old bean because no new state exists, and an
			// add reads it from the new bean.
			Long serviceId = "delete".equals(operation) ? oldBean.optJSONObject("service").getLong("id") : newBean.optJSONObject("service").getLong("id");
			String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
			DefaultIntegrationHandler handler = IntegrationUtil.getInstance().getHandler(serviceName);
			// With no handler registered for the service name, the parent's diffs are returned as
			// they are.
			if (handler != null) {
				return handler.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean, entity.getName(), fieldDiffs);
			}
		}
		return fieldDiffs;
	}
	
	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		// For a delete, the entity DO is reloaded by id so the ServiceAction MODULE can still be
		// read below; the id comes from the current entity id, or from the bean's "id" when that
		// is null.
		if (operation.equals("delete")) {
			Long serviceActionID = APIContext.getAPIRequest().inputData.getCurrentEntityID();
			if (serviceActionID == null) {
				serviceActionID = APIContext.getAPIRequest().inputData.getCurrentBeanObject().getLong("id");
			}
			currentOrChildEntityDO = getEntityDO(serviceActionID);
		}
		Object module;
		// The module is taken from the ServiceAction row when the DO holds that table, else from
		// the top-level request's bean, else an empty string, so MODULE is set on every history
		// row.
		if (currentOrChildEntityDO.containsTable("ServiceAction")) {
			module = currentOrChildEntityDO.getFirstValue("ServiceAction", "MODULE");
		}
		else {
			APIRequest request = APIContext.getAPIRequest();
			// A sub-request's own bean may be a child entity, so the parent request's bean is
			// used, which is where "module" would sit.
			APIRequest parentReq = request.isSubRequest() ? ((APIRequest.SubApiRequest) request).getParentRequest() : request;
			EntityBeanObject currBean = parentReq.inputData.getCurrentBeanObject();
			if (currBean.has("module")) {
				module = currBean.get("module");
			}
			else {
				module = "";
			}
		}
		historyRow.set("MODULE",module);
	}
	
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
		APIRequest request = APIContext.getAPIRequest();
		APIRequest parentReq = request.isSubRequest() ? ((APIRequest.SubApiRequest) request).getParentRequest() : request;
		// When the parent operation is an add, child entities produce no field diffs, so only the
		// add itself appears in history.
		if (parentReq.operation.equals(EntityOperation.ADD)) {
			return new ArrayList<>();
		}
		return super.getHistoryDiffValuesForChildOperation(childEntity, partialObj, childDO);
	}
	
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		// app_action history gets an extra diff row recording field "type" with the config's
		// PARAM_TYPE as the new value, keyed to the same history id.
		if (entityObj.getName().equals("app_action")) {
			Row historyDiffRow = new Row(hisDiff);
			historyDiffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
			historyDiffRow.set(historyDiffColumns.get("field"), "type");
			historyDiffRow.set(historyDiffColumns.get("new_value"), newDO.getFirstValue("ServiceActionConfig", "PARAM_TYPE"));
			// The diff row is added to newDO so that it is carried with the rest of that data
			// object.
			newDO.addRow(historyDiffRow);
		}
	}
	
	@Override
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		// For app_action the primary value shown in history is the "key" field, read from its
		// table and column in the given DO and cast to String.
		if (!entityObj.getName().equals("app_action")) {
			return super.getPrimaryFieldValue(entityObj, dataObject, historyDiffValues);
		}
		Field field = EntityFields.getFieldByName(entityObj, "key");
		Row newRow = dataObject.getRow(field.getTableName());
		return (String) newRow.get(field.getColumnName());
	}
	
	/**
	 * Builds the list of modules for which service actions can be configured, each a
	 * {"key","name"} object. Request is always present; problem and change depend on their module
	 * toggles, project also needs projects-tab visibility, task depends only on the TaskConfig
	 * role, and release depends on its module toggle. For example, with only ProblemModule enabled
	 * and no TaskConfig role, the result is [request, problem].
	 */
	protected JSONArray getMetainfo() throws Exception{
		
		ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		// The bridge implementation is loaded by class name through reflection and used only for
		// the project visibility check.
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		JSONArray metainfo = new JSONArray();
		JSONObject modules = new JSONObject();
		JSONArray events = new JSONArray();
		
		//Request Module
		modules = new JSONObject();
		modules.put("key", "request");
		modules.put("name", SDPAPIUtil.getI18NString("sdp.requests.common.requests"));
		// The single modules object is reused and overwritten for each module, so a copy made
		// through toMap is stored each time; storing modules itself would let later puts change
		// entries already added.
		metainfo.put(new JSONObject(modules.toMap()));
		
		//Problem Module
		if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
			modules.put("key", "problem");
			modules.put("name", SDPAPIUtil.getI18NString("common.problem"));
			metainfo.put(new JSONObject(modules.toMap()));
		}
		
		//Change Module
		if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			modules.put("key", "change");
			modules.put("name", SDPAPIUtil.getI18NString("common.change"));
			metainfo.put(new JSONObject(modules.toMap()));
		}
		
		//Project Module
		if (ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && sdpBridge.isUserAllowedToViewProjectsTab()) {
			modules.put("key", "project");
			modules.put("name", SDPAPIUtil.getI18NString("common.project"));
			metainfo.put(new JSONObject(modules.toMap()));
		}
		
		//Task Module
		if (ServiceDeskUtil.getInstance().isUserContainsRole("TaskConfig")) {
			modules.put("key", "task");
			modules.put("name", SDPAPIUtil.getI18NString("common.task"));
			metainfo.put(new JSONObject(modules.toMap()));
		}

		//Release Module
		if (ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
			// Release uses a fresh object with an empty "events" array and is added directly,
			// since modules is not written to again.
			modules = new JSONObject();
			events = new JSONArray();
			modules.put("key", "release");
			modules.put("name", SDPAPIUtil.getI18NString("admin.module.releases"));
			modules.put("events", events);
			metainfo.put(modules);
		}
		return metainfo;
	}
	
	protected void setDollarVarJSONForField(Field field, Field udfFieldHolder, EntityOrRelationshipResponse response, String module) throws Exception {
		
		// Group holders, internal, encrypted and standalone-CRUD fields get no variable, and
		// neither do request's timer_name, timer_stage_name and repeat_count fields.
		if (field.isGroupHolder() || field.isInternal() || field.isEncrypted() || field.isStandaloneCRUD() || ("request".equals(module) && ("timer_name".equals(field.getName()) || "timer_stage_name".equals(field.getName()) || "repeat_count".equals(field.getName())))) return;
		
		// The name has the form ${{module.[udfHolder.][group.]field}}; e.g. module "request", no
		// holder, group "details", field "subject" gives "${{request.details.subject}}".
		final StringBuilder completeDollarVarName = new StringBuilder("${{");
		final StringBuilder dollarVarName = new StringBuilder();
		
		String dollarVarDisplayName = field.getDisplayValue();
		
		if (udfFieldHolder != null) {
			dollarVarName.append(udfFieldHolder.getName()).append(".");
		}
		
		if (field.getGroup() != null) {
			dollarVarName.append(field.getGroup()).append(".");
		}
		
		dollarVarName.append(field.getName());
		
		completeDollarVarName.append(module);
		completeDollarVarName.append(".");
		completeDollarVarName.append(dollarVarName);
		completeDollarVarName.append("}}");
		
		// The builder always starts with "${{" and so is never empty; the check that matters is
		// the display value, and fields without one are left out.
		if (completeDollarVarName.length() > 0 && dollarVarDisplayName != null) {
			final JSONObject dollarVarJSON = new JSONObject();
			dollarVarJSON.put("name", completeDollarVarName.toString());
			dollarVarJSON.put("display_name", dollarVarDisplayName);
			
			response.setData(dollarVarJSON);
		}
	}
	
	/**
	 * Resolves the module name to its entity and walks its fields; a UDF holder is expanded into
	 * its dynamic fields, each named under the holder's name, and every other field is handled
	 * directly. Exceptions are printed and recorded as a failure message, not thrown, and the
	 * messages are attached in finally whether or not a failure occurred.
	 */
	public APIResult handleDollarVariableOperation(APIRequest request, String convenienceOpName, JSONObject inputJson, String module) throws Exception {
		
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(convenienceOpName);
		
		try {
			Entity moduleEntity = Entity.getByName(module);
			List<Field> allFields = EntityFields.getFields(moduleEntity);
			
			for (Field field : allFields) {
				JSONObject dollarVarJSON = null;
				
				if (field.isUDFFieldHolder()) {
					Map<String,Field> udfFieldSet = UDFValueHandler.getDynamicFields(field);
					
					// A null dynamic-field map means the holder contributes no variables.
					if (udfFieldSet != null) {
						for (Field udfField : udfFieldSet.values()) {
							setDollarVarJSONForField(udfField, field, response, module);
						}
					}
				}
				else {
					setDollarVarJSONForField(field, null, response, module);
				}
				
				if (dollarVarJSON != null) {
					response.setData(dollarVarJSON);	
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			em.addFailure(e);
		}
		finally {
			response.addMessages(em);
		}
		
		return new APIResult(response);
	}
	
	/**
	 * A non-empty module name is checked directly; an empty one is resolved from the stored
	 * service action with the given id, falling back to the old bean's "module" when that lookup
	 * returns null.
	 */
	public boolean beanObjCheck(String moduleName, APIRequest apiRequest,Long webhookID) throws Exception{
		if(!moduleName.isEmpty()) {
			return isModuleEnabled(moduleName,apiRequest);
		}
		else {
			String webhookModule;
			JSONObject webhookData = IntegrationUtil.getInstance().getServiceAction(webhookID); 
			if(webhookData != null) {
				webhookModule = webhookData.optString("module");
			}
			else {
				webhookModule = apiRequest.authInfo.oldBean.getString("module");
			}
			return isModuleEnabled(webhookModule,apiRequest);
		}
	}
	
	/**
	 * When the request policy skips authorization, every module is allowed. Otherwise, matching
	 * case-insensitively, change, release and problem need SDAdmin; project needs SDAdmin plus
	 * projects-tab visibility and is always refused on an asset build; task needs TaskConfig;
	 * request needs HelpdeskConfig; any other module name is allowed.
	 */
	public static boolean isUserPermitted(String module, APIRequest apiRequest) throws Exception{
		if(!(apiRequest.requestPolicy.skipAuthorization)){
			if ("change".equalsIgnoreCase(module) || "release".equalsIgnoreCase(module)) {
				return (apiRequest.isUserInRole("SDAdmin"));
			} else if ("project".equalsIgnoreCase(module)) {
				if(ServiceDeskUtil.getInstance().isAssetBuild()) {
		            return false;
				}
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				return (apiRequest.isUserInRole("SDAdmin") && sdpBridge.isUserAllowedToViewProjectsTab());
			} else if ("task".equalsIgnoreCase(module)) {
				return (apiRequest.isUserInRole("TaskConfig"));
			} else if ("request".equalsIgnoreCase(module)) {
				return (apiRequest.isUserInRole("HelpdeskConfig"));
			} else if ("problem".equalsIgnoreCase(module)) {
				return (apiRequest.isUserInRole("SDAdmin"));
			}
		}
		return true;
	}
	
	/**
	 * For change, release and problem, the module toggle must be on and isUserPermitted must pass;
	 * project checks only its toggle; task, request and unknown names return true. For example,
	 * "Change" with ChangeModule off returns false before any role is checked.
	 */
	public static boolean isModuleEnabled(String moduleName,APIRequest apiRequest) throws Exception{
		if (moduleName.equalsIgnoreCase("change") && (!(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) || !isUserPermitted("change",apiRequest))) {
            return false;
        }
        if (moduleName.equalsIgnoreCase("release") && (!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE) || !isUserPermitted("release",apiRequest))) {
            return false;
        }
        if (moduleName.equalsIgnoreCase("problem") && (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || !isUserPermitted("problem",apiRequest))) {
            return false;
        }
        if (moduleName.equalsIgnoreCase("project") && !ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            return false;
        }
        return true;
	}
	
	/**
	 * No associated files are marked for service actions, so this does nothing.
	 */
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
	}

	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		if (!super.isApiAllowedForCurrentLicense(apiRequest)) {
			return false;
		}
		try {
			String serviceName = getServiceNameForLicenseCheck(apiRequest);
			// Requests with no entity id, or ids that map to no service, need no integration
			// license check.
			return serviceName == null || IntegrationUtil.getInstance().isApiAllowedForCurrentLicense(serviceName, apiRequest);
		} catch (Exception e) {
			// Any failure while resolving or checking the service denies the API.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The service name is found in two steps, entity id to service id and then service id to
	 * integration name; null is returned at any missing step.
	 */
	private String getServiceNameForLicenseCheck(APIRequest apiRequest) throws Exception {
		if (apiRequest == null) {
			return null;
		}
		IntegrationUtil iUtil = IntegrationUtil.getInstance();
		if (apiRequest.entityId != null) {
			Long serviceId = iUtil.getServiceID(apiRequest.entityId);
			return serviceId != null ? iUtil.getIntegrationServiceName(serviceId) : null;
		}
		return null;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, beanObj, apiRequest);
		// Extra module checks apply only to app_service_action and only when the parent has
		// already authorized; they can deny access but never grant it.
		if(isAuthorized && (apiRequest.entity.getName()).equalsIgnoreCase("app_service_action")) {
			if(beanObj==null) {
				// With no bean, the context parameter is taken as the module, and a null module
				// leaves access allowed.
				String module = apiRequest.inputData.getContextParam();
				if(module==null) {
					return true;
				}
				return beanObjCheck(module, apiRequest,null);
			}
			else if(beanObj.has("module") && !beanObj.isNull("module")){
				String moduleName = beanObj.getString("module");
				return beanObjCheck(moduleName, apiRequest,null);
			}
			else if(beanObj.has("service") || beanObj.has("id")) {
				String moduleName = beanObj.optString("module");
				if(beanObj.has("id") && moduleName.isEmpty()) {
					Long webhookID = beanObj.getLong("id");
					return beanObjCheck(moduleName, apiRequest,webhookID);
				}
			}
		}
		return isAuthorized;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Entity entity = apiRequest.entity;
		ArrayList<String> skipModules = new ArrayList<String>();
		Criteria criteria = null;
		// Collects the modules whose actions the user must not see: change, release and problem
		// when disabled or not permitted, and project, task and request when not permitted.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !isUserPermitted("change",apiRequest)) {
			skipModules.add("change");
		}
		if(!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE) || !isUserPermitted("release",apiRequest)) {
			skipModules.add("release");
		}
		if(!isUserPermitted("project",apiRequest)) {
			skipModules.add("project");
		}
		if(!isUserPermitted("task",apiRequest)) {
			skipModules.add("task");
		}
		if(!isUserPermitted("request",apiRequest)) {
			skipModules.add("request");
		}
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || !isUserPermitted("problem",apiRequest)) {
			skipModules.add("problem");
		}
		if(!skipModules.isEmpty()) {
			// Rows pass when MODULE is not in the hidden list, or when an EQUAL criterion against
			// null matches them; e.g. change disabled and no TaskConfig gives MODULE NOT IN
			// (change, task) OR MODULE = null.
			criteria = new Criteria(Column.getColumn("ServiceAction","MODULE"),skipModules.toArray(),QueryConstants.NOT_IN);
			criteria = criteria.or(new Criteria(Column.getColumn("ServiceAction","MODULE"),null, QueryConstants.EQUAL));
		}
		
		// When nothing is hidden, the query is left as it is.
		if(criteria != null) {
			query.setCriteria(criteria);
		}
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
			
		if (apiRequest.convenienceOperationName==null) {
			return super.handleOperation(apiRequest);
		}
		else if (apiRequest.convenienceOperationName.equals(DOLLARVARIABLES)) {
			APIResult response = null;
			JSONArray metainfoData = getMetainfo();
			JSONObject result = new JSONObject();
			int metainfoDataLength = metainfoData.length();
			for(int i=0;i<metainfoDataLength;i++)
			{
				String module = metainfoData.getJSONObject(i).optString("key");
				response = handleDollarVariableOperation(apiRequest, apiRequest.convenienceOperationName, null, module );
				result.put(module, new JSONArray(response.er.getData()));
			}
			response = new APIResult(new EntityOrRelationshipResponse(DOLLARVARIABLES));
			response.er.setData(result);
			return response;

		}
		else if (apiRequest.convenienceOperationName.equals(EXECUTE)) {
			InputData inputData = apiRequest.inputData;
			inputData.getBeanObjectInInput();
			JSONObject paramDetailsJson = new JSONObject();
			JSONObject result = new JSONObject();
			APIResult response = null;
			// Field values come from custom_function.param_details.payload, a JSON string that is
			// parsed here; with no input JSON they stay an empty object.
			JSONObject dummyJSON = inputData.getInputJSON();
			try
			{
				if(dummyJSON!=null) {
					// A missing custom_function or param_details makes getJSONObject throw, which
					// is caught below and turned into a failure response.
					JSONObject customFunctionObject = dummyJSON.getJSONObject("custom_function");
					JSONObject paramDetails = customFunctionObject.getJSONObject("param_details");
					dummyJSON = new JSONObject(paramDetails.optString("payload"));
				}
				if (dummyJSON != null) {
					paramDetailsJson = dummyJSON;
				}
				
				IntegrationUtil iUtil = IntegrationUtil.getInstance();
				JSONObject entityData = iUtil.getServiceAction(apiRequest.entityId);
				// The action is run with its stored module, or "payload" when it has none, its id,
				// the parsed field values, source "api" and the calling user's id.
				result = iUtil.executeServiceAction(new JSONObject().put("module", (entityData.optString("module", "payload"))).put("actionID", (entityData.getLong("id"))).put("fieldValues", paramDetailsJson).put("from", "api").put("userID", apiRequest.userId));
				
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName,false);
				er.setData(result);
				er.addMessages(new EntityMessages());
				response = new APIResult(er);
				return response;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Failures come back as a normal result carrying a failure message and whatever
				// result was set by then, not as an exception.
				response = new APIResult(new EntityOrRelationshipResponse(EXECUTE));
				response.er.setData(result);
				EntityMessages em = new EntityMessages();
				em.addFailure(e);
				response.er.addMessages(em);
				return response;
			}
		}	
		else if (apiRequest.convenienceOperationName.equals(METADATA))
		{
			APIResult response = null;
			JSONArray result = getMetainfo();
			response =  new APIResult(new EntityOrRelationshipResponse(METADATA));
			// Returns the same module list as getMetainfo, wrapped under "result".
			response.er.setData(new JSONObject().put("result", result));
			return response;
		}
		else if(apiRequest.convenienceOperationName.contains(LIMITATION)) {
			APIResult response = null;
			
			response =  new APIResult(new EntityOrRelationshipResponse("limitation"));
			// Reports maximum counts for each part of an integration request, with every count set
			// to 0; URL params, headers and payload come from integration config, and the others
			// are fixed at 2, 1 and 3. The payload value is in megabytes and converted to bytes: a
			// value of 4 gives 4*1024*1024 = 4194304.
			response.er.setData(new JSONObject().put("url_params", new JSONObject().put("max_count", new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PARAMS", "integration"))).put("count", 0)).put("request_headers", new JSONObject().put("max_count", new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HEADER", "integration"))).put("count", 0)).put("request_params", new JSONObject().put("max_count", 2).put("count", 0)).put("payload_params", new JSONObject().put("max_count", 1).put("count", 0)).put("auth_details", new JSONObject().put("max_count", 3).put("count", 0)).put("payload", new JSONObject().put("max_count",new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PAYLOAD", "integration","4")) * 1024*1024).put("count", 0))); 
			return response;
		}

		return super.handleOperation(apiRequest);
	}
	
	/**
	 * Returns true unconditionally for this handler.
	 */
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}
}
