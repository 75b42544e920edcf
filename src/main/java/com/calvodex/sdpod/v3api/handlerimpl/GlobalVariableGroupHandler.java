/*
 * Serves the GET operation named "get_variables_list" by flattening the grouped global variables
 * into a list of variable/group name pairs. Any other request goes to the parent admin handler.
 * Encrypted variables are left out unless the input JSON has "for" equal to "webhooks", ignoring
 * case. A user audit entry is written only when at least one group exists.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/*
    Handler class for Global Variable Group operations
 */
public class GlobalVariableGroupHandler extends AdminEntityHandler {
    public GlobalVariableGroupHandler(Entity entity) {
        super(entity);
    }
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        EntityOperation operation = apiRequest.operation;
        String operationName = apiRequest.convenienceOperationName;
        EntityOrRelationshipResponse response = null;
        EntityMessages message = new EntityMessages();
        if(EntityOperation.GET.equals(operation)){
            JSONArray variablesList = new JSONArray();
            // The name match ignores case, so "GET_VARIABLES_LIST" takes this path too.
            if("get_variables_list".equalsIgnoreCase(operationName)){
                JSONObject gvJSON = GlobalVariablesUtil.getGVJoinJSON();
                // The org.json getJSONObject call throws when the "global_variable_group" key is
                // absent, so this path needs the joined JSON to contain it.
                gvJSON = gvJSON.getJSONObject("global_variable_group");
                // The "for" value is compared through toString, so a non-string value is compared
                // by its text; a missing input JSON or a missing key hides encrypted variables.
                boolean includeEncVars = apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("for") && apiRequest.inputData.getInputJSON().get("for").toString().equalsIgnoreCase("webhooks");
                if(gvJSON.length() > 0) {
                    Iterator groupIter = gvJSON.keys();
                    while (groupIter.hasNext()) {
                        String group = groupIter.next().toString();
                        // Only the text before the first underscore is kept, so a key like
                        // "Mail_12" gives "Mail", a key with no underscore stays whole, and a key
                        // starting with "_" gives an empty name.
                        String grpName = group.split("_")[0];
                        Iterator varIter = gvJSON.getJSONObject(group).keys();
                        while (varIter.hasNext()) {
                            String variable = varIter.next().toString();
                            Object variableData = gvJSON.getJSONObject(group).get(variable);
                            // Only object-valued entries with is_encrypted true are skipped; a
                            // plain value, or an object without the flag, is always listed.
                            if (!includeEncVars && (variableData instanceof JSONObject && ((JSONObject)variableData).optBoolean("is_encrypted",false))) {
                                continue;
                            }
                            // Variable keys are cut at the first underscore in the same way as
                            // group keys.
                            String varName = variable.split("_")[0];
                            JSONObject gv = new JSONObject();
                            gv.put("variable", varName);
                            gv.put("group", grpName);
                            variablesList.put(gv);
                        }
                    }
                    // The audit entry is written once per call when groups exist, even if every
                    // variable was filtered out.
                    JSONObject userAuditObject = new JSONObject();
                    userAuditObject.put("module",entity.getName());
                    userAuditObject.put("action", operationName);
                    userAuditObject.put("mode", "application");
                    UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
                }
                // The reported count is the list length, and with no groups an empty list is
                // returned without an audit entry.
                response = new ListResponse("global_variables_list", variablesList,new ListInfo(),message,variablesList.length(),false);
                return new APIResult(response);
            }
        }
        // A GET with any other operation name, and every non-GET operation, reaches this line.
        return super.handleOperation(apiRequest);
    }
}
