/*
 * Serves the older "ci_relationships" API shape by translating each request into the newer
 * relationship endpoints and reshaping their results back. handleOperation first checks a global
 * config switch, then dispatches on GET, ADD or DELETE. Each path resolves the CI's entity type
 * from the CI id, builds a request path under that entity, and invokes the newer API as the
 * current thread's user. Reads flatten the grouped "get_all_relationships" result into
 * parent/child/type rows. Adds turn the old input array into new records with an inverse flag.
 * Deletes find the relationship's source path through an InstanceRelationship to
 * ModuleRelationship join.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.api.cmdb.ci.CIExecutor;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CiRelationshipHandler extends DefaultEntityHandler {
    public CiRelationshipHandler(Entity entity) {
        super(entity);
    }

    private static Logger logger = Logger.getLogger(CiRelationshipHandler.class.getName());
    /**
     * Shared instance handed out by getInstance; it stays null until the first successful call.
     */
    private static CiRelationshipHandler util = null;

    /**
     * Synchronized so concurrent first calls create only one handler; if Entity.getByName throws,
     * util stays null and the next call tries again.
     */
    public static synchronized CiRelationshipHandler getInstance() throws Exception {
        if (util == null) {
            util = new CiRelationshipHandler(Entity.getByName("ci_relationships"));
        }
        return util;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Only the exact value "false" disables this API with error 4007; a null or any other
        // value lets the request through.
        String allowOldAPI = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_CI_ATTRIBUTES_IN_USER_API", "ALLOW_CI_FIELDS_IN_ENTITY");
        if(allowOldAPI != null && "false".equals(allowOldAPI)) {
            throw new SDPAPIException(SDPAPIUtil.getI18NString("api.common.invalid_url"), 4007);
        }

        JSONObject response= new JSONObject();
        String operation = apiRequest.operation.name();
        // Dispatch compares operation names; any operation other than GET, ADD or DELETE falls
        // through to the final return of null.
        if (operation.equals(EntityOperation.GET.name())) {
            response = read(apiRequest);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ci_relationships");
            // read adds "response" only when the inner call succeeded; otherwise it returns the
            // raw result JSON, and its response_status becomes the failure message text.
            if(!response.has("response")){
                EntityMessages entityMessages = new EntityMessages();
                entityMessages.addMessageObj(new Message(MessageType.FAILED,String.valueOf(response.opt("response_status"))));
                er.addMessages(entityMessages);
                return new APIResult(er);
            }
            // convertNewformatToOld stores a JSONObject[] under "response", so the value is cast
            // to an array rather than read as a JSONArray.
            JSONObject[] tempResponse = (JSONObject[]) response.get("response");
            er.setData(tempResponse);
            er.setMetaInfo(response.getJSONObject("list_info"));
            er.addMessages(new EntityMessages());
            return new APIResult(er);
        } else if (operation.equals(EntityOperation.ADD.name())) {
            response = addHandler(apiRequest);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ci_relationships");
            if(response.has("response")){
                JSONObject[] tempResponse = (JSONObject[]) response.get("response");
                er.setData(tempResponse);
            }
            // The add result's response_status is read as an array with one entry per record.
            // Status 2000 yields a success message carrying the new id, 4000 yields a failure with
            // the entry's messages, and any other code adds no message, so the list can be shorter
            // than the records sent.
            JSONArray responseStatusArray = response.getJSONArray("response_status");
            ArrayList<EntityMessages> entityMessagesArrayList = new ArrayList<>();
            for(Object itr: responseStatusArray){
                JSONObject obj = (JSONObject) itr;
                if(obj.has("status_code") && obj.getLong("status_code") == 2000){
                    entityMessagesArrayList.add(new EntityMessages(obj.getLong("id")));
                }else if(obj.has("status_code") && obj.getLong("status_code") == 4000){
                    EntityMessages entityMessages = new EntityMessages();
                    entityMessages.addMessageObj(new Message(MessageType.FAILED,String.valueOf(obj.get("messages"))));
                    entityMessagesArrayList.add(entityMessages);
                }
            }
            er.addMessages(entityMessagesArrayList);
            return new APIResult(er);
        } else if (operation.equals(EntityOperation.DELETE.name())) {
            response = handleDelete(apiRequest);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ci_relationships");
            // Delete reports a single response_status object; a code other than 2000 or 4000
            // leaves the response without messages.
            JSONObject responseStatus = response.getJSONObject("response_status");
            if(responseStatus.has("status_code") && responseStatus.getLong("status_code") == 2000){
                er.addMessages(new EntityMessages());
            }else if(responseStatus.has("status_code") && responseStatus.getLong("status_code") == 4000){
                EntityMessages entityMessages = new EntityMessages();
                entityMessages.addMessageObj(new Message(MessageType.FAILED,String.valueOf(responseStatus.get("messages"))));
                er.addMessages(entityMessages);
            }
            return new APIResult(er);
        }
        return null;
    }

    /**
     * Produces either the reshaped relationship list with list_info or, on failure, the inner
     * call's raw result JSON, which handleOperation tells apart by the presence of "response".
     */
    private JSONObject read(APIRequest apiRequest) throws Exception {
        Long ciId = apiRequest.entityId;
        Long entityId = CMDBApiUtil.getInstance().getEntityIDForCIID(ciId);
        String entityName = SDModuleUtil.getEntityName(entityId);
        // For entity name E and CI 5 the path is "E/5/_get_all_relationships".
        String reqPath = entityName+ "/"+ciId+"/_get_all_relationships";

        APIRequest getApi = SDPAPIUtil.invokeConvenienceOperation(entityName, ciId,
                reqPath, EntityOperation.GET, null, MDHThreadLocal.getUserId(), "_get_all_relationships", null, true, true, false, false, null, false);

        if(SDPAPIUtil.isAPICallSuccessfull(getApi)){
            // One parent_ci object is built here and shared by every row the conversion produces.
            JSONObject parentCi =new JSONObject();
            parentCi.put("id",ciId);
            parentCi.put("name", CMDBUtil.getInstance().getCINameToDisplay(ciId));
            parentCi.put("ci_type", new JSONObject().put("id",entityId).put("name", SDModuleUtil.getModuleDetails(entityId).getDisplayValue()));
            return convertNewformatToOld(getApi.result.er.getResultJSON(EntityOperation.GET).getJSONObject("get_all_relationships"), parentCi,"get");
        }
        logger.log(Level.INFO,"error occured while fetching ci relationships"+getApi.result.er.getResultJSON(EntityOperation.GET));
        return getApi.result.er.getResultJSON(EntityOperation.GET);
    }

    private JSONObject handleDelete(APIRequest apiRequest) throws Exception {
        Long ciId = apiRequest.entityId;
        Long entityId = CMDBApiUtil.getInstance().getEntityIDForCIID(ciId);
        String entityName = SDModuleUtil.getEntityName(entityId);
        // The relationship id arrives as the convenience operation parameter; a non-numeric value
        // makes parseLong throw NumberFormatException.
        Long relationshipId = Long.parseLong(apiRequest.convenienceOperationParam);
        // The last path segment is the relationship's source plural name; when none is found it is
        // an empty string and the path ends with "/".
        String reqPath = entityName+ "/"+ciId + "/"+ getSourceApiPluralName(relationshipId);
        HashMap transientObj = new HashMap<>();
        transientObj.put("data_from","API");
        APIRequest deleteApi = SDPAPIUtil.invokeDeleteAPI("association_ci_relationship", relationshipId,
                reqPath, MDHThreadLocal.getUserId(), false,false,false, transientObj);

        // A failure is only logged; the error result is still returned so handleOperation can turn
        // its 4000 status into a failure message.
        if(!SDPAPIUtil.isAPICallSuccessfull(deleteApi)){
            logger.log(Level.INFO,"error occured while deleting relationship"+deleteApi.result.er.getResultJSON(EntityOperation.DELETE));
        }
        return deleteApi.result.er.getResultJSON(EntityOperation.DELETE);
    }


    /**
     * Selects InstanceRelationship rows whose INSTANCE_ID equals the relationship id, left-joined
     * to ModuleRelationship on MODULE_RELATIONSHIPID = ENTITY_ID, and returns the first
     * SOURCE_API_PLURAL_NAME found.
     */
    private String getSourceApiPluralName(Long relationshipId)
            throws Exception {
        ArrayList<Column> columns = new ArrayList<>();
        columns.add(Column.getColumn("InstanceRelationship", "INSTANCE_ID"));
        columns.add(Column.getColumn("ModuleRelationship","ENTITY_ID"));
        columns.add(Column.getColumn("ModuleRelationship","SOURCE_API_PLURAL_NAME"));
        ArrayList<Join> joins = new ArrayList<Join>();
        joins.add(new Join("InstanceRelationship","ModuleRelationship",new String[]{"MODULE_RELATIONSHIPID"},new String[]{"ENTITY_ID"},Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship","INSTANCE_ID"),relationshipId,QueryConstants.EQUAL);
        DataObject dataObject = CIExecutor.getInstance().getDataObject(Table.getTable("InstanceRelationship"),columns,criteria,joins);
        // Under the left join the ModuleRelationship table appears in the result only when a
        // module row matched.
        if (dataObject.containsTable("ModuleRelationship")) {
            return (String) dataObject.getFirstValue("ModuleRelationship", "SOURCE_API_PLURAL_NAME");
        }
        return "";
    }

    /**
     * Sends the converted records as one bulk add under the CI's "assoc_ci_relationships" path and
     * rewrites the created records into the old row shape.
     */
    private JSONObject addHandler(APIRequest apiRequest) throws Exception {
        JSONObject result = null;
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        Long ciId = apiRequest.entityId;
        Long entityId = CMDBApiUtil.getInstance().getEntityIDForCIID(ciId);
        String entityName = SDModuleUtil.getEntityName(entityId);
        String reqPath =entityName + "/"+ ciId + "/assoc_ci_relationships" ;
        HashMap transientObj = new HashMap<>();
        transientObj.put("data_from","API");
        APIRequest addAPI = SDPAPIUtil.invokeBulkAddAPI("association_ci_relationship" , reqPath, convertOldformatToNewformat(inputData),
                MDHThreadLocal.getUserId(), false, false, false, false, transientObj, false, false);

        if(!SDPAPIUtil.isAPICallSuccessfull(addAPI)){
            logger.log(Level.INFO,"error occured while adding ci relationships"+addAPI.result.er.getResultJSON(EntityOperation.ADD));
        }
        // The result is used whether or not the call succeeded, so parentCi is built even for a
        // failed add.
        result = addAPI.result.er.getResultJSON(EntityOperation.ADD);
        JSONObject parentCi =new JSONObject();
        parentCi.put("id",ciId);
        parentCi.put("name", CMDBUtil.getInstance().getCINameToDisplay(ciId));
        parentCi.put("ci_type", new JSONObject().put("id",entityId).put("name", SDModuleUtil.getModuleDetails(entityId).getDisplayValue())); // NO I18N
        // The created records may come back as one JSONObject or as a JSONObject[]; both become a
        // JSONObject[] under "response" and the original key is removed. When the key is absent,
        // as after a failure, no "response" is added and handleOperation skips setData.
        if(result.has("assoc_ci_relationships") && result.get("assoc_ci_relationships") instanceof JSONObject) {
            result.put("response", new JSONObject[]{convertNewformatToOld(result.getJSONObject("assoc_ci_relationships"), parentCi, "add")});
            result.remove("assoc_ci_relationships");
        }else if(result.has("assoc_ci_relationships") && result.get("assoc_ci_relationships") instanceof JSONObject[]){
            ArrayList<JSONObject> ciRelationships = new ArrayList<>();
            JSONObject[] assocCiRel = (JSONObject[]) result.get("assoc_ci_relationships");
            for(JSONObject obj:assocCiRel){
                ciRelationships.add(convertNewformatToOld(obj, parentCi, "add"));
            }
            JSONObject[] response =new JSONObject[ciRelationships.size()];
            response = ciRelationships.toArray(response);
            result.put("response", response);
            result.remove("assoc_ci_relationships");
        }
        return result;
    }

    /**
     * Chooses its mode from the operation string; "add" reshapes one created record, "get"
     * flattens a grouped listing, and any other string returns an empty object.
     */
    private JSONObject convertNewformatToOld(JSONObject response, JSONObject parent, String operation) {
        JSONObject result = new JSONObject();
        if("add".equals(operation)){
            JSONObject childCi = new JSONObject();
            // In add mode the record's destination is the child CI, its module gives the child's
            // ci_type, and association_type becomes the relationship type.
            JSONObject destination = response.getJSONObject("destination"); // NO I18N
            Long moduleId = destination.getJSONObject("module").getLong("id");
            childCi.put("name", destination.getString("name")); // NO I18N
            childCi.put("id", destination.getString("id")); // NO I18N
            childCi.put("ci_type", (new JSONObject()).put("name", SDModuleUtil.getModuleDetails(moduleId).getDisplayValue()).put("id", moduleId)); // NO I18N
            result.put("child_ci", childCi); // NO I18N
            JSONObject type = new JSONObject();
            JSONObject relType = response.getJSONObject("association_type"); // NO I18N
            type.put("name", relType.getString("name")); // NO I18N
            type.put("id", relType.getLong("id")); // NO I18N
            result.put("type",type); // NO I18N
            result.put("parent_ci", parent); // NO I18N
            result.put("id", response.getLong("id")); // NO I18N
        }else if("get".equals(operation)){
            // Each key is a relationship type; its non "name"/"count" entries are CI types holding a "ci_name" array
            int rowCount =0;
            ArrayList<JSONObject> ciRelationships = new ArrayList<>();
            for(String key : response.keySet()){
                JSONObject relationship = response.getJSONObject(key);
                JSONObject type = new JSONObject();
                type.put("name",relationship.getString("name")); // NO I18N
                // The type id is the key up to its first underscore, so key "12_3" gives "12",
                // while a key without an underscore is used whole; the id is stored as a string.
                type.put("id",key.contains("_") ? key.split("_")[0] : key); // NO I18N

                for(String itr: relationship.keySet()){
                    // The "name" and "count" entries describe the relationship type itself, so
                    // only the remaining keys are treated as CI types.
                    if("name".equals(itr) || "count".equals(itr)){
                    }else {
                        JSONObject curRel = relationship.getJSONObject(itr);
                        JSONObject citype = new JSONObject();
                        citype.put("name", curRel.getString("display_name")); // NO I18N
                        citype.put("id", itr); // NO I18N
                        // Each CI in ci_name becomes one row; all rows of a type share the same
                        // type and parent objects. The row id is the instance_relationship_id,
                        // which is the id handleDelete expects.
                        for (Object obj : curRel.getJSONArray("ci_name")) { // NO I18N
                            JSONObject ci = (JSONObject) obj;
                            JSONObject ciRelationship = new JSONObject();
                            ciRelationship.put("child_ci", new JSONObject().put("ci_type",citype).put("name",ci.getString("name")).put("id",ci.getLong("id")));  // NO I18N
                            ciRelationship.put("type", type); // NO I18N
                            ciRelationship.put("parent_ci", parent); // NO I18N
                            ciRelationship.put("id", ci.getLong("instance_relationship_id")); // NO I18N
                            ciRelationships.add(ciRelationship);
                            // rowCount ends equal to the number of rows collected.
                            rowCount ++;
                        }
                    }
                }
            }
            JSONObject[] toReturn = new JSONObject[ciRelationships.size()];
            toReturn = ciRelationships.toArray(toReturn);
            result.put("response",toReturn); // NO I18N
            // The whole listing is returned in one page, so has_more_rows is always false and
            // start_index is 1.
            result.put("list_info", new JSONObject().put("has_more_rows", false).put("start_index",1).put("row_count",rowCount)); // NO I18N
        }
        return result;
    }

    /**
     * Turns each old-style record into the new shape: destination id from child_ci.id and
     * relationship_type id from type.id, both sent as strings.
     */
    private JSONArray convertOldformatToNewformat(JSONObject inputData) {
        /*Sample input
        "input_data": {
            "ci_relationships": [{
                "child_ci": {
                    "id": 12345
                },
                "type": {
                    "id": 67523564
                }
            }]
        }*/
        JSONArray toReturn = new JSONArray();
        JSONArray relationships = inputData.getJSONArray("ci_relationships"); // NO I18N
        for(Object obj: relationships){
            JSONObject curObj = (JSONObject) obj;
            JSONObject relObject = new JSONObject();
            Long relationshipTypeId = getIdfromObject(curObj, "type");
            // A negative type id marks an inverse relationship and its sign is dropped, so type id
            // -7 gives is_inverse true and relationship_type id "7". Each record needs a type.id,
            // because a null id cannot be compared with zero here.
            relObject.put("is_inverse",relationshipTypeId < 0 ? true : false); // NO I18N
            relObject.put("destination", new JSONObject().put("id", String.valueOf(getIdfromObject(curObj, "child_ci")))); // NO I18N
            relObject.put("relationship_type", new JSONObject().put("id", String.valueOf(relationshipTypeId < 0 ? -relationshipTypeId : relationshipTypeId))); // NO I18N
            toReturn.put(relObject);
        }
        return toReturn;
    }

    /**
     * Returns null when the object is null, when the key is missing or JSON null, or when the
     * nested object has no usable "id".
     */
    private Long getIdfromObject(JSONObject jsonObject, String key){
        if(jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key)){
            JSONObject object = jsonObject.getJSONObject(key);
            if(object.has("id") && !object.isNull("id")){
                return object.getLong("id");
            }
        }
        return null;
    }

}
