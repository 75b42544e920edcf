/*
 * Serves admin API operations and audit history for custom schedules. Enable and disable are
 * handled here: the linked scheduler's status and the schedule record are both updated, then a
 * localized message is returned and a user audit entry is written. Every other operation is passed
 * to the admin base handler. History output is post-processed so that argument IDs become report
 * names, execution types become localized labels, and each entry carries the schedule name.
 * Requests are refused on remote servers, and history queries are limited to rows with a help
 * desk.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.customschedule.CustomScheduleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomScheduleHandler extends AdminEntityHandler {
    
    private static Logger logger = Logger.getLogger(CustomScheduleHandler.class.getName());
    public CustomScheduleHandler(Entity entity){
        super(entity);
    }

    /**
     * On a remote server every request is refused before the role check runs; on any other server
     * the admin base handler decides.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
        if (ServiceDeskUtil.getInstance().isRemoteServer()) {
           return false;
        }
       return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
   }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String operationName = apiRequest.convenienceOperationName;
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("custom_schedule");
        EntityMessages em = new EntityMessages();
        ServiceDeskUtil sdUtil=ServiceDeskUtil.getInstance();
        CustomScheduleUtil csUtil = CustomScheduleUtil.getInstance();
        
        try {
            // The schedule is loaded for every operation, including the ones later passed to the
            // base handler, so a failure here also aborts those.
            JSONObject customScheduleObj = csUtil.getCustomSchedulerObj(apiRequest.entityId, apiRequest.userId);
            Long scheduleId=null;
            String customSchedueName=null;
            if(customScheduleObj.has("custom_schedule")){
               JSONObject obj = customScheduleObj.getJSONObject("custom_schedule");
               JSONObject scheduler = obj.optJSONObject("scheduler");
               // optJSONObject returns null when scheduler is absent, and JSONObject.NULL.equals
               // counts null as equal, so scheduleId stays null in that case.
               if (!JSONObject.NULL.equals(scheduler)) {
                   scheduleId =  scheduler.getLong("id");
               }
               customSchedueName =obj.optString("name");
            }
            // The defaults describe a disable. Example: operation enable sets is_enable to true
            // and swaps in the enabled message with the localized schedule label.
            boolean is_enable = false;
            String name = sdUtil.getI18nMessageUserLocale("custom.schedule");
            String message =sdUtil.getI18nMessageUserLocale("common.disabled.success.msg", new Object[]{name});
            if ("enable".equals(operationName)) {
                is_enable = true;
                message = sdUtil.getI18nMessageUserLocale("common.enabled.success.msg", new Object[]{name});
            }
            if ("enable".equals(operationName) || "disable".equals(operationName)) {
                // Both steps must succeed. Because && short-circuits, the schedule record is not
                // updated when the scheduler status change fails, and either failure adds error
                // 4001 instead of data.
                if (csUtil.handleEnableStatus(scheduleId, is_enable) && csUtil.updateCustomSchedule(apiRequest.entityId, is_enable, apiRequest.userId)) {
                    JSONObject response_json = new JSONObject();
                    response_json.put("message", (Object) message);
                    response_json.put("id", (Object) apiRequest.entityId);
                    er.setData(response_json);
                    // The audit entry records the user, action, module name, id and schedule name.
                    // org.json drops the name key when the name is null, which happens when the
                    // schedule object had no custom_schedule key.
                    JSONObject userAuditObj=new JSONObject();
                    userAuditObj.put("userId", apiRequest.userId);
                    userAuditObj.put("action", operationName);
                    userAuditObj.put("module", apiRequest.entity.getName());
                    userAuditObj.put("module_id", apiRequest.entityId);
                    userAuditObj.put("name", customSchedueName);
                    UserAuditUtil.getInstance().addUserAuditLogs(userAuditObj, null);
                } else {
                    em.addFailure(new SDPAPIException("sdp.request.invalidoperation.autherror", 4001));
                }
            } else {
                // Exceptions thrown by the base handler also reach the catch below and are wrapped
                // the same way.
                return super.handleOperation(apiRequest);
            }
        } catch (Exception e) {
            // An SDPAPIException propagates unchanged; any other exception is logged and replaced
            // by a generic 4004 error.
            logger.log(Level.SEVERE,e.getMessage(),e);
            if (e instanceof SDPAPIException){
                throw e;
            } else {
                throw new SDPAPIException(4004);
            }
        }
        // Reached only for enable or disable; any failure collected in em is attached to the
        // response.
        er.addMessages(em);
        return new APIResult(er);
    }
    @Override
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
        int historyJsonlen= historyJson.length();
        CustomScheduleUtil csUtil = new CustomScheduleUtil();
        JSONObject reportNamesObj = csUtil.getReportNamesObj(); 
        for(int i=0;i < historyJsonlen;i++){
            JSONObject history = historyJson.getJSONObject(i);
            String operation = historyJson.getJSONObject(i).getString("operation");
            if("edit".equals(operation)){
                JSONArray diff = history.getJSONArray("diff");
                int diffLen = diff.length();
                for(int z=0;z < diffLen;z++){
                    String field = diff.getJSONObject(z).optJSONObject("field").optString("name");
                    String previousVal = diff.getJSONObject(z).optString("previous_value");
                    String currentVal = diff.getJSONObject(z).optString("current_value");
                    if("arguments".equals(field)){
                        if(previousVal!=null){
                            diff.getJSONObject(z).put("previous_value", csUtil.convertArugumentsIdsToReportNames(previousVal,reportNamesObj ));
                        }
                        if(currentVal!=null){
                            diff.getJSONObject(z).put("current_value", csUtil.convertArugumentsIdsToReportNames(currentVal,reportNamesObj ));
                        }
                    }
                    if("execution_type".equals(field)){
                        if(previousVal!=null){
                            diff.getJSONObject(z).put("previous_value", getExecutionType(previousVal));
                        }
                        if(currentVal!=null){
                            diff.getJSONObject(z).put("current_value", getExecutionType(currentVal));
                        }
                    }
                }
            }
        }
        return historyJson;
    }
    /**
     * Example: script becomes the common.script label and custom_function the dre.custom.function
     * label; any other value is returned unchanged.
     */
    private String getExecutionType(String executor){
        if("script".equals(executor)){
            executor= SDPAPIUtil.getI18NString("common.script");
        }else if("custom_function".equals(executor)){
            executor= SDPAPIUtil.getI18NString("dre.custom.function");
        }
        return executor;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        // The diff array and the operation are read before the base transform runs.
        JSONArray diff = historyJson.getJSONArray("diff");
        String operation = historyJson.optString("operation");
        super.transformHistoryJson(historyJson, historyRowData);
        // For an add entry that the base left without a custom_schedule object, the current value
        // of the first diff entry is used as the schedule name.
        if(!historyJson.has("custom_schedule") && "add".equals(operation)){
            JSONObject customScheduleObj = new JSONObject();
            customScheduleObj.put("name", diff.getJSONObject(0).optString("current_value"));
            historyJson.put("custom_schedule",customScheduleObj);
        }
        if("edit".equals(operation)){
            int diffLen = diff.length();
            // The copy is rebuilt from the string form, so removals from it do not shift the
            // indexes the loop reads from diff.
            JSONArray diffCopy = new JSONArray(diff.toString());
            String customScheduleName="";
            for(int z=0;z < diffLen;z++){
                String field = diff.getJSONObject(z).optJSONObject("field").optString("name");
                if("name".equals(field)){
                    String previousVal = diff.getJSONObject(z).optString("previous_value");
                    String currentVal = diff.getJSONObject(z).optString("current_value");
                    // A name that goes from empty to set is dropped from the shown diff, but the
                    // current value of the last name entry still becomes the schedule name.
                    // Example: previous "" and current "Nightly" removes the entry and names the
                    // schedule Nightly.
                    if(!"".equals(currentVal) && "".equals(previousVal)){
                        diffCopy.remove(z);
                    }
                    customScheduleName=currentVal;
                }
            }
            historyJson.put("diff",diffCopy);
            // With no name change in the diff, the fallback name is the empty string.
            if(!historyJson.has("custom_schedule")){
                JSONObject customScheduleObj = new JSONObject();
                customScheduleObj.put("name", customScheduleName);
                historyJson.put("custom_schedule",customScheduleObj);
            }
        }
        return historyJson;
    }
    
    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = super.buildHistorySelectQuery(tableList, navigationInfo);
        // Restrict history to entries with a help desk
        Criteria criteria = query.getCriteria();
        // The filter is ANDed with any criteria the base query already had; when there were none,
        // it becomes the whole criteria.
        Criteria helpdeskCrit = new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, QueryConstants.NOT_EQUAL);
        if (criteria != null) {
            query.setCriteria(criteria.and(helpdeskCrit));
        } else {
            query.setCriteria(helpdeskCrit);
        }
        return query;
    }
	
}
