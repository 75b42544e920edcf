/*
 * Serves the custom app entity of the v3 API. handleOperation answers two named operations itself,
 * a location-based app listing and an ajax passthrough, and hands every other operation to
 * CachedEntityHandler. Both handleOperation and isAuthorized consult CustomWidgetUtil first, so a
 * disabled widget feature fails each operation with 4002 and a failed widget check denies access.
 * History for child records is not written here but forwarded to the handler of the entity found
 * at the grandparent navigation level.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAppHandler extends CachedEntityHandler {

    /**
     * Convenience operation names matched in handleOperation; any other name goes to the
     * superclass.
     */
    private static final String LOCATION_BASED="location_based";

    private static final String EXECUTE_OPERATION_NAME= "ajax";

    public CustomAppHandler(Entity entity){
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Checked before any dispatch, so a disabled feature rejects even operations the
        // superclass would otherwise handle.
        if(!CustomWidgetUtil.getInstance().isCustomWidgetEnabled()){
            throw new SDPAPIException(4002);
        }
        if (LOCATION_BASED.equals(apiRequest.convenienceOperationName)) {
            EntityOrRelationshipResponse returnedER = new EntityOrRelationshipResponse("custom_app");
            // The transient flag may be absent, and a missing value counts as false; a present
            // value must be a Boolean or the cast fails.
            Object forceRequesterCheckObj = apiRequest.getTransientValue("dashboard_for_requester");
            boolean forceRequesterCheck = forceRequesterCheckObj != null && (boolean) forceRequesterCheckObj;
            // Only the custom_app array from the util's result is kept. If that key is missing,
            // optJSONArray yields null and org.json's put removes the key, so the response data is
            // an empty object.
            JSONObject result = (new JSONObject()).put("custom_app",
                    CustomWidgetUtil.getInstance().getCustomAppDetails(apiRequest.inputData.getContextParam(), forceRequesterCheck).optJSONArray("custom_app"));
            returnedER.setData(result);
            EntityMessages em = new EntityMessages();
            returnedER.addMessages(em);
            return new APIResult(returnedER);
        }
        else if(EXECUTE_OPERATION_NAME.equals(apiRequest.convenienceOperationName)){
            // The response entity is named after the operation itself, so the payload is labelled
            // ajax.
            EntityOrRelationshipResponse returnedER = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
            JSONObject response=apiRequest.inputData.getInputJSON();
            // The raw request input is wrapped under input_data and sent with the entity id, and
            // whatever JSON comes back is returned under values, e.g. {"a":1} becomes
            // {"values":{"a":1}}.
            response = CustomWidgetUtil.getInstance().doAjax(new JSONObject().put("input_data",response),apiRequest.entityId);
            JSONObject responseObj = new JSONObject().put("values",response);
            returnedER.setData(responseObj);
            EntityMessages em = new EntityMessages();
            returnedER.addMessages(em);
            return new APIResult(returnedER);
        }
        // Any other operation name, including none, is handled by CachedEntityHandler.
        return super.handleOperation(apiRequest);
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
        // A failed widget authorization denies the request before the role checks below.
        if(!CustomWidgetUtil.getInstance().isCustomWidgetsAuthorized(apiRequest)){
            return false;
        }
        if (apiRequest.operation.equals(EntityOperation.GET) ) {
            // A GET without a context param lists apps across all locations; passing the role
            // check still leaves the final decision to the superclass.
            if (apiRequest.inputData.getContextParam() == null) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) { // Only Sdadmin can access all custom apps
                    return false;
                }
            } else {
                String location = apiRequest.inputData.getContextParam();
                // With both a location and an entity id, the location check alone decides and
                // superclass authorization is skipped; a location without an id falls through to
                // super.
                if (apiRequest.inputData.getEntityId() != null) {
                    return CustomWidgetUtil.getInstance().isUserAllowed(beanObj, location);
                }

            }
        }
        // Non-GET operations and the GET cases not returned above are decided by the superclass
        // roles.
        return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
    }

    /**
     * Records the child operation in the history of the parent entity at the grandparent
     * navigation level, via that entity's handler, which must be a DefaultEntityHandler or the
     * cast fails. The request held in APIContext must carry grandparent navigation info.
     */
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        Entity entity = APIContext.getAPIRequest().navigationInfo.getGrandParentInfo().getParentEntity();
        ((DefaultEntityHandler) entity.getHandlerInstance()).addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    /**
     * Same delegation as addHistoryForChildOperation, for field updates with their diffs.
     */
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        Entity entity = APIContext.getAPIRequest().navigationInfo.getGrandParentInfo().getParentEntity();
        ((DefaultEntityHandler) entity.getHandlerInstance()).addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
    }
}
