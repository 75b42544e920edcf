/*
 * Serves the admin API for integration service records, adding integration-specific license
 * checks, history shaping and a few convenience operations on top of AdminEntityHandler. Requests
 * enter through handleOperation, which either answers fieldsdata and deletevariables itself,
 * widens an operation filter for history listing, or passes the request on to the parent handler.
 * History flows the other way: the parent builds the entries, getHistoryJSON relabels fields and
 * values with localized names, and the integration's own DefaultIntegrationHandler gets the last
 * word through modifyHistory. Per-service lookups go through the shared IntegrationUtil singleton,
 * keyed by service name or service ID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationName;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to the Entity passed in. entity.getName() is the key for the record
 * object in the request body and is also passed to per-integration diff transforms.
 */
public class IntegrationHandler extends AdminEntityHandler {

    /**
     * Singleton shared by every instance. It resolves service names, IDs, stored variables and
     * per-integration handlers, and writes integration history rows.
     */
    private static final IntegrationUtil I_UTIL;
    private static final Logger INTEGRATION_HANDLER_LOG;
    /**
     * Convenience operation names matched in handleOperation.
     */
    private static final String DELETEVARIABLES = "deletevariables";
    private static final String FIELDS_DATA = "fieldsdata";


    static {
        // If IntegrationUtil cannot be obtained, the error is logged and rethrown as
        // ExceptionInInitializerError, so the class fails to load rather than running with no
        // utility. The logger is fetched directly here because INTEGRATION_HANDLER_LOG is assigned
        // only after this block.
        try {
            I_UTIL = IntegrationUtil.getInstance();
        } catch (Exception e) {
            Logger.getLogger(IntegrationHandler.class.getName()).log(Level.SEVERE, "Error initializing IntegrationUtil", e);
            throw new ExceptionInInitializerError(e);
        }
        INTEGRATION_HANDLER_LOG = Logger.getLogger(IntegrationHandler.class.getName());
    }

    public IntegrationHandler(Entity entity) {
        super(entity);
    }

    /**
     * The parent license check must pass first. When a service name is resolved, IntegrationUtil
     * decides for that service; when none can be resolved, the request is allowed. An exception
     * from the check prints its stack trace and denies the request.
     */
    @Override
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        if (!super.isApiAllowedForCurrentLicense(apiRequest)) {
            return false;
        }

        String serviceName = getServiceNameForLicenseCheck(apiRequest);
        try {
            return serviceName == null || I_UTIL.isApiAllowedForCurrentLicense(serviceName, apiRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Resolves the target service name in a fixed order: the entity ID of a record request, then
     * the "name" inside the body object keyed by this entity's name, then a service_id given as a
     * parameter or in the body. Any exception is logged as a warning and yields null, which the
     * caller treats as needing no service-specific check.
     */
    private String getServiceNameForLicenseCheck(APIRequest apiRequest) {
        try {
            if (apiRequest == null) {
                return null;
            }
            if (apiRequest.entityId != null) {
                return I_UTIL.getIntegrationServiceName(apiRequest.entityId);
            }
            if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
                JSONObject inputJson = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
                if (inputJson != null && inputJson.has("name")) {
                    return inputJson.getString("name");
                }
            }
            String serviceId = getServiceIdParam(apiRequest);
            if (serviceId == null) {
                return null;
            }
            return I_UTIL.getIntegrationServiceName(Long.valueOf(serviceId));
        } catch (Exception e) {
            INTEGRATION_HANDLER_LOG.log(Level.WARNING, "Unable to resolve integration name for license check", e);
        }
        return null;
    }

    /**
     * A service_id query parameter wins over one in the input JSON; for a repeated parameter only
     * its first value is used. Returns null when neither source has it.
     */
    private String getServiceIdParam(APIRequest apiRequest) {
        if (apiRequest.inputData == null) {
            return null;
        }

        if (apiRequest.inputData.getParams() != null && apiRequest.inputData.getParams().get("service_id") != null) {
            return apiRequest.inputData.getParams().get("service_id")[0];
        }

        JSONObject data = apiRequest.inputData.getInputJSON();
        if (data != null && data.has("service_id")) {
            return data.getString("service_id");
        }
        return null;
    }


    /**
     * Keeps the diff array from before the parent transform and puts that same array object back
     * under "diff" afterwards, so whatever array the parent stored there is replaced. getJSONArray
     * throws if the entry has no diff.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        JSONArray diff = historyJson.getJSONArray("diff");
        super.transformHistoryJson(historyJson, historyRowData);
        historyJson.put("diff", diff);
        return historyJson;
    }

    /**
     * Replaces each diff entry's current and previous value in place with its localized
     * integration title, leaving values that are not known service names unchanged. For example
     * "Telephony" becomes the com.me.admin.telephony.title string while "url" stays "url". Returns
     * the same array it was given.
     */
    private JSONArray getUpdatedDiff(JSONArray diff) {
        int size = diff.length();
        for (int i = 0; i < size; i++) {
            JSONObject diffObj = diff.getJSONObject(i);
            String currentVal = diffObj.optString("current_value");
            String previousVal = diffObj.optString("previous_value");

            if (currentVal != null) {
                diffObj.put("current_value", getIntegrationName(currentVal));
            }
            if (previousVal != null) {
                diffObj.put("previous_value", getIntegrationName(previousVal));
            }
        }
        return diff;
    }

    @Override
    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
        return super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue,
                currentValue, isEncrypted);
    }

    /**
     * Accepts a Row for subclasses but ignores it and uses the parent's three-argument form.
     */
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal, Row row) throws Exception {
        JSONObject currDiff = super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
        return currDiff;
    }

    /**
     * Post-processes the parent's history entries one by one, mutating them in place before
     * returning the same array.
     */
    @Override
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
        int historyJsonlen = historyJson.length();
        String integName =  SDPAPIUtil.getI18NString("admin.integration");
        for (int i = 0; i < historyJsonlen; i++) {
            JSONObject history = historyJson.getJSONObject(i);
            String operation = history.getString("operation");
            JSONArray diff = history.getJSONArray("diff");

            String curentIntegrationName = "";
            boolean hasIntegrationDiff = false;

            // For add and edit entries, the integration object is copied through toMap and its
            // name is taken out. The copy without a name replaces the original only if the entry
            // had an integration object.
            if ("add".equals(operation) || operation.contains("edit")) {
                JSONObject integrationObj = new JSONObject(history.optJSONObject("integration", new JSONObject()).toMap());
                curentIntegrationName = integrationObj.optString("name", "");
                integrationObj.remove("name");
                if(history.has("integration")) {
                	history.put("integration", integrationObj);
                }

                // Scans for a diff entry whose field already is the integration, matched either by
                // the localized label or by the field name "integration". If none exists, a
                // synthetic entry is appended with an empty previous value and the integration
                // name as current value, so every add or edit shows which integration it concerns.
                for (int j = 0; j < diff.length() && !hasIntegrationDiff; j++) {
                    JSONObject currDiff = diff.getJSONObject(j);
                    if (currDiff.has("field") && (currDiff.getJSONObject("field").optString("display_name", "").equals(integName) ||
                            currDiff.getJSONObject("field").optString("name", "").equals("integration"))) {
                        hasIntegrationDiff = true;
                    }
                }
                if (!hasIntegrationDiff) {
                    diff.put(new JSONObject()
                            .put("field", new JSONObject().put("name", "name").put("display_name", integName))
                            .put("previous_value", "")
                            .put("current_value", curentIntegrationName));
                }
            }

            // Maps raw service names in all diff values, including the synthetic entry, to
            // localized titles before the operation-specific handling below.
            diff = getUpdatedDiff(diff);
            String integrationName = history.optJSONObject("integration", new JSONObject()).optString("name", "");
            // Delete entries lose their diff: the first diff entry's previous value becomes the
            // integration's name, and the entity is relabeled with the localized integration
            // label. getJSONObject throws if a delete entry has an empty diff or no integration
            // object.
            if ("delete".equals(operation)) {
                String integration = diff.getJSONObject(0).optString("previous_value");
                history.remove("diff");
                if(history.has("entity")) {
                	JSONObject entityObj = history.getJSONObject("entity");
                    entityObj.put("display_name", integName);
                }
                JSONObject integrationObj = history.getJSONObject("integration");
                integrationObj.put("name", integration);
            } else if (!operation.contains("edit")) {
                diff.getJSONObject(0).getJSONObject("field").put("name", integName);
                historyJson.getJSONObject(i).put("diff", diff);
            }

            // Status switch edits relabel their "status" field with the technician or requester
            // menu title, chosen by the req_status_ prefix. Other fields in those entries are left
            // alone.
            if ("tech_status_disabled_edit".equals(operation)
                    || "tech_status_enabled_edit".equals(operation)
                    || "req_status_disabled_edit".equals(operation)
                    || "req_status_enabled_edit".equals(operation)) {
                JSONArray diffArray = history.getJSONArray("diff");
                int diff_len = diffArray.length();
                for (int j = 0; j < diff_len; j++) {
                    JSONObject diffObj = diffArray.getJSONObject(j);
                    JSONObject fieldObj = diffObj.getJSONObject("field");
                    String name = fieldObj.optString("name");
                    String display_name = SDPAPIUtil.getI18NString("adssp.technician.menu");
                    if (operation.startsWith("req_status_")) {
                        display_name = SDPAPIUtil.getI18NString("adssp.requester.menu");
                    }
                    if ("status".equals(name)) {
                        fieldObj.put("display_name", display_name);
                    }
                }
            }

            // If a handler is registered for the integration name, it may further change the
            // entry.
            if (I_UTIL.getHandler(integrationName) != null) {
                I_UTIL.getHandler(integrationName).modifyHistory(history);
            }
        }
        return historyJson;
    }

    /**
     * Builds a new map on every call, from raw service names as stored to localized titles;
     * getIntegrationName builds it once per value looked up.
     */
    private HashMap getIntegrationServiceMapping() {
        HashMap serviceMap = new HashMap();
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
     * Unknown names, including an empty string, are returned unchanged.
     */
    private String getIntegrationName(String serviceName) {
        HashMap serviceMap = getIntegrationServiceMapping();
        if(serviceMap.containsKey(serviceName)){
            return (String)serviceMap.get(serviceName);
        }
        return serviceName;
    }

    /**
     * Global variables hang off Services through GROUPID rather than the column the parent would
     * choose; all other table pairs use the parent's rule.
     */
    @Override
    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        if("Services".equals(parentTable) && "GlobalVariable".equals(childTable)){
            return "GROUPID";
        }
        return super.getParentColumnName(identifierField, parentTable, childTable);
    }

    /**
     * Empty override, so child operations on an integration record add no history through this
     * hook.
     */
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc,
                                               EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
    }

    /**
     * After the parent computes field diffs, a web client update that introduces a variable named
     * "url" to a service whose stored variables lack one records an "add" history entry for the
     * service. Then any request whose input carries a service name lets that service's handler
     * rewrite the diff list, given both data objects and this entity's name.
     */
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
        APIRequest req = APIContext.getAPIRequest();
        EntityBeanObject inputBean = req.inputData.getCurrentBeanObject();
        // Needs a current APIRequest in APIContext with input data; the input's name field selects
        // the service.
        if (req.operation.equals(EntityOperation.UPDATE) && inputBean.has("name") &&  req.isFromWebClient()) {
            String serviceName = inputBean.getString("name");
            Long serviceID = I_UTIL.getIntegrationServiceID(serviceName);
            JSONObject variable = I_UTIL.getIntegrationVariables(serviceID);
            boolean hasUrl = false;
            if(inputBean.has("variables")){
                for(int i=0; i< inputBean.getJSONArray("variables").length();i++){
                    JSONObject var = inputBean.getJSONArray("variables").getJSONObject(i);
                    if(var.has("name") && var.getString("name").equals("url")){
                        hasUrl = true;
                        break;
                    }
                }
            }
            if(variable.has("url") == false && hasUrl){
                IntegrationUtil.getInstance().addHistory("add",serviceName,serviceID);
            }
        }

        if (inputBean.has("name")) {
            String serviceName = inputBean.getString("name");
            DefaultIntegrationHandler handler = I_UTIL.getHandler(serviceName);
            if (handler != null) {
                fieldDiffs = handler.transFromDiff(inputBean, fieldDiffs, olddo, newdo, entity.getName());
                return fieldDiffs;
            }
        }

        return fieldDiffs;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest req = APIContext.getAPIRequest();
        // if skipHistory transient var passed and skipHistory = true, dont add history entry
        if (req != null && req.getTransientValue("skipHistory") != null && req.getTransientValue("skipHistory").equals(true)) {
            return new ArrayList<>();
        }
        // Operations reached through a parent entity named "sms" record no history either. Both
        // skips return an empty diff list instead of calling the parent.
        if (info != null && info.getParentEntity() != null && info.getParentEntity().getName().equals("sms")) {
            return new ArrayList<>();
        }
        
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }

    /**
     * Dispatches on convenienceOperationName; requests without one, and any not matched below, go
     * to the parent handler.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        if (apiRequest.convenienceOperationName == null) {
            return super.handleOperation(apiRequest);
        }
        // fieldsdata requires a service_id query parameter. For the service whose name equals
        // IntegrationName.MSTEAMS, it loads the bridge implementation reflectively by class name
        // and returns its support group mapping. Any other or unknown service gets a failure
        // message with code 4002 inside the returned result.
        if (apiRequest.convenienceOperationName.equals(FIELDS_DATA)) {
            EntityMessages em = new EntityMessages();
            InputData inputdata = apiRequest.inputData;
            String service_id = inputdata.getParams().get("service_id")[0];
            String serviceName = I_UTIL.getIntegrationServiceName(new Long(service_id));
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(FIELDS_DATA);
            if (serviceName != null && serviceName.equals(IntegrationName.MSTEAMS.getIntegrationName())) {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();

                JSONArray supportgroup = sdpBridge.getSupportGroupsMapping("msTeams");
                er.setData(new JSONObject()
                        .put("supportgroups", supportgroup));
            } else {
                em.addFailure(new SDPAPIException(4002));
                er.addMessages(em);
            }
            return new APIResult(er);
        } else if (apiRequest.convenienceOperationName.equals(DELETEVARIABLES)) {
            String service_id = getServiceIdParam(apiRequest);
            String serviceName = I_UTIL.getIntegrationServiceName(Long.valueOf(service_id));
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(DELETEVARIABLES);
            if (serviceName != null) {
                DefaultIntegrationHandler currentHandler = I_UTIL.getHandler(serviceName);
                JSONObject variables = I_UTIL.getIntegrationVariables(serviceName);
                // No stored variables or no registered handler means there is nothing to delete,
                // which is reported as success.
                if (variables.isEmpty() || currentHandler == null) {
                    er.setData(new JSONObject().put("message", new JSONObject().put("success", true)));
                    return new APIResult(er);
                }

                HashMap<String, JSONArray> variables_Map = currentHandler.variablesForBulkDelete(variables,serviceName);
                if (variables_Map.containsKey("ids") && !variables_Map.get("ids").isEmpty()) {
                    // The handler's IDs may be any numeric JSON type; each is narrowed to a Long,
                    // so a non-numeric value throws ClassCastException.
                    Long[] idsArray = variables_Map.get("ids")
                            .toList().stream().map(o -> ((Number) o).longValue()).toArray(Long[]::new);
                    boolean is_comp = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(Entity.getByName("global_variable"), EntityOperation.DELETE, idsArray, null).buildAndInvoke().isAPICallSuccessfull();
                    I_UTIL.getHandler(serviceName).handleVariablesBulkDelete(serviceName,is_comp);
                    if (is_comp && idsArray.length > 0 && I_UTIL.getHandler(serviceName).HistoryforVariablesBulkDelete()) {
                        I_UTIL.addHistory("delete", serviceName, IntegrationUtil.getInstance().getServiceID(serviceName));
                    }
                }
            }
            // Success is reported here whether or not the bulk delete succeeded, and also when the
            // service name did not resolve.
            er.setData(new JSONObject().put("message", new JSONObject().put("success", true)));
            return new APIResult(er);
        } else if ("history".equals(apiRequest.convenienceOperationName) && apiRequest.inputData.getListInfo().getSearchRule() != null) {
            JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
            Object searchCrit = listInfo.get("search_criteria");
            if (searchCrit instanceof JSONArray) {
                int searchLen = ((JSONArray)searchCrit).length();
                for (int i = 0; i < searchLen; i++) {
                    JSONObject searchObj = ((JSONArray)searchCrit).optJSONObject(i);
                    String condition = searchObj.optString("condition");
                    String fieldName = searchObj.optString("field");
                    // an "edit" filter on operation also matches the status switch operations
                    if("operation".equals(fieldName) && "in".equals(condition)){
                        // For example, values [add, edit] grow to eight entries, with the six
                        // status switch operations appended after edit. A list without edit is
                        // left as it is.
                        JSONArray valuesList = searchObj.optJSONArray("values");
                        if(isValueInJsonArray(valuesList, "edit")){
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
     * Uses an exact, case-sensitive match. getString throws on a non-string element, and a null
     * array throws as well.
     */
    private boolean isValueInJsonArray(JSONArray jsonArray, String value) {
        int jsonArrayLen = jsonArray.length();
        for (int i = 0; i < jsonArrayLen; i++) {
            if (jsonArray.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

}
