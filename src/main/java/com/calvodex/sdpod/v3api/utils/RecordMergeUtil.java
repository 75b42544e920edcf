/*
 * Merges one or more child records into a parent record, either queued for a background task from
 * an API request or run directly from a merge description. For each child, mergeRecords runs three
 * phases, each in its own user transaction: copying relationships the parent lacks, repointing
 * database rows that reference the child to the parent, and merging field values into the parent
 * before deleting the child and writing history. The first failing phase rolls back only its own
 * transaction and stops the loop, so earlier children and earlier phases stay committed. System
 * log entries and bell notifications mark the start, the completion or the failure. The shared
 * logger is assigned only inside getInstance, so instance methods rely on the instance having been
 * obtained through it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-merge state; record and module ids travel through method arguments, so the single
 * instance from getInstance carries nothing from one merge to the next.
 */
public class RecordMergeUtil {
    
    /**
     * Null until the first getInstance call assigns it; the instance methods log through it.
     */
    private static Logger logger;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile RecordMergeUtil util = null;
    /**
     * Maximum number of relationships sent in one bulk-add API call; addRelationships sends a
     * batch whenever the pending array reaches this size.
     */
    private static final int RELATIONSHIP_BULK_ADD_BATCH_SIZE = 10;
    /**
     * Number of ids put into one IN criterion when rows of a combined-key table are moved or
     * deleted.
     */
    private static final int DB_BATCH_SIZE = 100;
    /**
     * The row_count asked for in each relationship list call, and also the step by which
     * start_index advances between pages.
     */
    private static final int RELATIONSHIP_LIST_PAGE_SIZE = 100;
    
    
    /**
     * Lazily creates the singleton with double-checked locking; the logger is assigned inside the
     * same locked block, before the instance is published.
     */
    public static  RecordMergeUtil getInstance() throws Exception{
        if(util == null){
            synchronized(RecordMergeUtil.class){
                if(util == null){
                    logger = Logger.getLogger(RecordMergeUtil.class.getName());
                    util = new RecordMergeUtil();
                }
            }
        }
        return util;
    }
    
    /**
     * Queues the merge for background execution instead of merging inline; the response only
     * confirms that the merge started and says nothing about whether it later succeeds.
     */
    public APIResult initiateRecordMergeSchedule(APIRequest apiRequest) throws Exception{
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
        Scheduler schedulerObj = resourcesUtil.getTaskEngine();
        // The helpdesk and user ids are captured from the request thread so the background task
        // has them; the merge_record object is passed on as received, with no validation at this
        // point.
        HashMap<String, Object> scheduleObj = new HashMap();
        scheduleObj.put("helpdesk_id",MDHThreadLocal.getHelpdesk());
        scheduleObj.put("user_id", MDHThreadLocal.getUserId());
        scheduleObj.put("record_merge_bean", inputData.optJSONObject("merge_record"));
        // The task class is looked up by the name RecordMergeTemplate, and the map built above is
        // handed over as the task's data.
        schedulerObj.forceExecuteTask(resourcesUtil.getTaskClassName("RecordMergeTemplate"), 10L, null, null, new Integer(-1), scheduleObj, "AssetNotification");
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response=new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        em.addLocalizedSuccessMessage("Record Merge Initiated");
             response.addMessages(em);
             return new APIResult(response);
    }

    /**
     * Processes the children in input order. A failure in any phase rolls back that phase and
     * breaks out of the loop. An empty child_records array writes the started log and sends the
     * started notification, but writes no completion or failure entry.
     */
    public void mergeRecords(JSONObject mergeRecord) throws Exception{
        logger.info("Merging Records...");
        // The parent id is read once here, and the entity ids are read again for each phase; any
        // missing id becomes 0 through optLong.
        Long parentRecordId = mergeRecord.optJSONObject("parent_record").optLong("id");
        JSONObject parentEntity = mergeRecord.optJSONObject("parent_entity");
        JSONArray childRecords = mergeRecord.optJSONArray("child_records");
        Long configedBy = MDHThreadLocal.getUserId();
        // The returned log id becomes the MODULEID of the started notification below.
        Long logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Schedule","CMDB","CI Merge schedule is initiated",null,2,2,configedBy); 
        sendBellNotification(logId,"cmdb-merge-started",configedBy);
        if(!childRecords.isEmpty()){
            boolean isCompleted = true;
            // Collects the name of the failing phase; because the loop breaks at the first
            // failure, at most one name is appended, e.g. "Error while merging Associations ".
            String cause = "Error while merging ";
            for(int i=0; i< childRecords.length(); i++) {
                JSONObject childRecordObj = childRecords.optJSONObject(i);
                Long childRecordId = childRecordObj.optJSONObject("child_record").optLong("id");
                JSONObject childEntity = childRecordObj.optJSONObject("child_entity");
                boolean isRelationshipMerged = false;
                // A false result is turned into an exception so that a false return and a thrown
                // error both reach the same rollback path.
                try{
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    isRelationshipMerged = mergeRelationship(parentRecordId, parentEntity.optLong("id"), childRecordId, childEntity.optLong("id"));
                    if(!isRelationshipMerged){
                        throw new Exception("Failed to merge relationships for record id: "+ childRecordId);
                    }
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                }catch(Exception e){
                    // The rollback covers only this phase's transaction; relationship changes for
                    // earlier children were already committed.
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    logger.log(Level.SEVERE, "Exception while merging relationships", e);
                    isRelationshipMerged = false;
                }
                if(!isRelationshipMerged){
                    isCompleted = false;
                    cause = cause + "Relationship ";
                    break;
                }
                
                // Runs only after this child's relationships committed; it repoints database rows
                // that reference the child id to the parent id.
                boolean isAssociationsMerged = false;
                try{
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    isAssociationsMerged = mergeAssociations(parentRecordId, parentEntity.optLong("id"), childRecordId, childEntity.optLong("id"));
                    if(!isAssociationsMerged){
                        throw new Exception("Failed to merge associations for record id: "+ childRecordId);
                    }
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                }catch(Exception e){
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    logger.log(Level.SEVERE, "Exception while merging associations", e);
                    isAssociationsMerged = false;
                }
                if(!isAssociationsMerged){
                    isCompleted = false;
                    cause = cause + "Associations ";
                    break;
                }
                
                // The child is deleted inside this phase, so it comes after the two phases that
                // read the child's relationships and referencing rows.
                boolean isMerged = false;
                try{
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    isMerged = mergeData(parentRecordId, parentEntity.optLong("id"), childRecordId, childEntity.optLong("id"));
                    if(!isMerged){
                        throw new Exception("Failed to merge form data for record id: "+ childRecordId);
                    }
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                }catch(Exception e){
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    logger.log(Level.SEVERE, "Exception while merging form data", e);
                    isMerged = false;
                }
                if(!isMerged){
                    isCompleted = false;
                    cause = cause + "Form Data ";
                    break;
                }
            }
            // Completion is reported only when every child passed all three phases.
            if(isCompleted){
                logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Schedule","CMDB","CI Merge schedule is completed",null,2,2,configedBy);
                // The completed notification carries the parent record id as MODULEID, while the
                // started and failed notifications carry a system log id.
                sendBellNotification(parentRecordId,"cmdb-merge-completed",configedBy);
            }
            else{
                // The failure log entry carries the accumulated cause text.
                logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Schedule","CMDB","CI Merge schedule is failed",cause,2,2,configedBy);
                sendBellNotification(logId,"cmdb-merge-failed",configedBy);
            }
        }
    }
    
    /**
     * Builds an update payload from the fields both modules define, writes it to the parent
     * through the update API, then deletes the child and records history. The field lists include
     * the dynamic fields under each UDF holder, so custom fields are matched too. If either record
     * cannot be fetched, nothing is changed and true is returned, so the caller treats the phase
     * as successful.
     */
    private boolean mergeData(Long parentRecordId, Long parentEntityId, Long childRecordId, Long childEntity) throws Exception{
        SDModule parentModule = SDModuleUtil.getModuleDetails(parentEntityId);
        SDModule childModule = SDModuleUtil.getModuleDetails(childEntity);
        List<Field> parentFields = new ArrayList(EntityFields.getFields(parentModule));
        List<Field> childFields = new ArrayList(EntityFields.getFields(childModule));
        
        // Dynamic fields are appended after the regular fields; their values sit nested under the
        // holder's name in the record bean, not at its top level.
        List<Field> parentUDFHolderList = EntityFields.getUDFHolderFields(parentModule);
        for(Field udfHolder : parentUDFHolderList){
            parentFields.addAll(UDFValueHandler.getDynamicFields(udfHolder).values());
        }
        List<Field> childUDFHolderList = EntityFields.getUDFHolderFields(childModule);
        for(Field udfHolder : childUDFHolderList){
            childFields.addAll(UDFValueHandler.getDynamicFields(udfHolder).values());
        }
        
        EntityBeanObject parentRecord = getRecordBeanObject(parentModule, parentRecordId);
        EntityBeanObject childRecord = getRecordBeanObject(childModule, childRecordId);
        
        if(parentRecord != null && childRecord != null){
            // Fields are matched by name only; a field that exists in just one of the two modules
            // is never copied.
            HashSet<String> parentFieldNames = parentFields.stream().map(Field::getName).collect(Collectors.toCollection(HashSet::new));
            HashSet<String> commonFields = childFields.stream().map(Field::getName).filter((fieldName) -> parentFieldNames.contains(fieldName)).collect(Collectors.toCollection(HashSet::new));
            
            JSONObject updatedInputData = new JSONObject();
            // Iterates the parent's fields, so the parent's field definition decides how each
            // value is merged.
            for(Field field : parentFields){
                if(!commonFields.contains(field.getName())){
                    continue;
                }
                String holderName = field.isDynamicField() ? ((DynamicField)field).getUdfHolder().getName() : null;
                Object parentValue, childValue;
                // For a dynamic field the value is read from the holder object, with an empty
                // object standing in for a missing holder, so an absent holder yields null instead
                // of an exception.
                parentValue = holderName != null ? parentRecord.optJSONObject(holderName, new JSONObject()).opt(field.getName()) : parentRecord.opt(field.getName());
                childValue = holderName != null ? childRecord.optJSONObject(holderName, new JSONObject()).opt(field.getName()) : childRecord.opt(field.getName());
                Object mergedValue = getMergedValue(parentValue, childValue, field);
                // A null merged value leaves the field out of the payload, so the parent keeps
                // what it already has for that field.
                if(mergedValue != null){
                    if(holderName == null){
                        updatedInputData.put(field.getName(), mergedValue);
                    }
                    else{
                        // Reuses the holder object started by an earlier dynamic field of the same
                        // holder, so all of that holder's fields end up in one nested object.
                        JSONObject holderObj = updatedInputData.optJSONObject(holderName, new JSONObject());
                        holderObj.put(field.getName(), mergedValue);
                        updatedInputData.put(holderName, holderObj);
                    }
                }
            }
            // Entity instance associations are adjusted before the child is deleted.
            DataSyncUtil.getInstance().updateEntityInstanceAssociationOnMerge(parentRecordId, childRecordId, parentEntityId, childEntity);
            HashMap<String, String> transientObj = new HashMap();
            transientObj.put("data_from", "CI Merge");
            // The transient data_from marker tags this update as coming from the merge; a failed
            // update returns false before the child is touched.
            APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI(parentModule.getName(), parentRecordId, null, updatedInputData, MDHThreadLocal.getUserId(), false, false, false, false, transientObj,false,false);
            if(!SDPAPIUtil.isAPICallSuccessfull(updateRequest)){
                return false;
            }
            // The child is deleted only after the parent update succeeded; if the delete fails,
            // false makes the caller roll back this phase.
            APIRequest deleteRequest = SDPAPIUtil.invokeDeleteAPI(childModule.getName(), childRecordId, null, MDHThreadLocal.getUserId(), false, false, false, transientObj);
            if(!SDPAPIUtil.isAPICallSuccessfull(deleteRequest)){
                return false;
            }
            // History is written on the parent, using the child's name from the bean fetched
            // before the delete.
            handleHistoryForCIMerge(parentRecordId,childRecord.optString("name"),MDHThreadLocal.getUserId());
        }
        return true;
    }
    
    /**
     * Fetches a record through the GET API as the system user and returns the object stored under
     * the module name, or null when the call fails.
     */
    private EntityBeanObject getRecordBeanObject(SDModule entity, Long recordId) throws Exception{
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(entity.getName(), recordId, null, ServiceDeskUtil.getInstance().getSystemUser(),false,false,false,null);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            JSONObject response = apiRequest.result.getResultJSON(EntityOperation.GET);
            return (EntityBeanObject)response.optJSONObject(entity.getName());
        }
        return null;
    }
    
    /**
     * Treats empty JSON objects and arrays as absent, and for any other value treats Java null and
     * JSONObject.NULL as absent; e.g. {} and [] count as null, while 0 and false do not.
     */
    private static final Predicate<Object> IS_NULL = obj -> {
			if(obj instanceof JSONObject){
				return obj == JSONObject.NULL || ((JSONObject)obj).isEmpty();
			}
			else if(obj instanceof JSONArray){
				return obj == JSONObject.NULL || ((JSONArray)obj).isEmpty();
			}
			else{
				return obj == null || obj == JSONObject.NULL;	
			}
		};
		
    /**
     * Decides the value written to the parent for one field, where null means the field is left
     * out. Only form fields take part: identifiers, UDF holders, linked_instance, linked_entity
     * and standalone CRUD fields always yield null.
     */
    private Object getMergedValue(Object parentValue, Object childValue, Field field) throws Exception {
        // When both sides are absent there is nothing to write.
        if (IS_NULL.test(parentValue) && IS_NULL.test(childValue)) {
            return null;
        }

        if(field.isFormField() && !field.isIdentifier() && !field.isUDFFieldHolder() && !"linked_instance".equals(field.getName()) && !"linked_entity".equals(field.getName())){
            boolean isCollection = field.isCollection();
            // A collection that is not standalone becomes the union of ids: the parent's entries
            // come first, and a child entry is appended only when its id is new. E.g. parent
            // [{id:1},{id:2}] and child [{id:2},{id:3}] give [{id:1},{id:2},{id:3}]. Each entry is
            // reduced to its id, and an entry without an id counts as id 0.
            if(isCollection && !field.isStandaloneCRUD()){
                JSONArray parentData = !IS_NULL.test(parentValue) ? (JSONArray)parentValue : new JSONArray();
                JSONArray childData = !IS_NULL.test(childValue) ? (JSONArray)childValue : new JSONArray();
                JSONArray mergedData = new JSONArray();
                List<Long> existingIds = new ArrayList();
                for(int i=0; i<parentData.length(); i++){
                    JSONObject obj = parentData.optJSONObject(i);
                    Long id = obj.optLong("id");
                    existingIds.add(id);
                    mergedData.put(new JSONObject().put("id", id));
                }
                for(int i=0; i<childData.length(); i++){
                    JSONObject obj = childData.optJSONObject(i);
                    Long id = obj.optLong("id");
                    if(!existingIds.contains(id)){
                        mergedData.put(new JSONObject().put("id", id));
                    }
                }
                // An empty union returns null, so no empty array is written.
                return mergedData.isEmpty() ? null : mergedData;
            }
            else if(!field.isStandaloneCRUD()){
                // A single reference field keeps the parent's referenced id and falls back to the
                // child's only when the parent has none.
                if(field.getRefEntity() != null){
                    JSONObject parentObj = !IS_NULL.test(parentValue) ? (JSONObject)parentValue : null;
                    JSONObject childObj = !IS_NULL.test(childValue) ? (JSONObject)childValue : null;
                    JSONObject toReturn = new JSONObject();
                    if(parentObj == null){
                        toReturn.put("id", childObj.optLong("id"));
                    }
                    else{
                        toReturn.put("id", parentObj.optLong("id"));
                    }
                    return toReturn;
                }
                else if("boolean".equals(field.getType())){
                    // A boolean is true when either side's string form is "true", ignoring case;
                    // e.g. parent false and child true give true, and a null side reads as "null",
                    // which is false.
                    return  Boolean.valueOf(String.valueOf(childValue)) || Boolean.valueOf(String.valueOf(parentValue));
                }
                else{
                    // Any other value keeps the parent's value unless it is absent, in which case
                    // the child's value is used.
                    return IS_NULL.test(parentValue) ? childValue : parentValue;
                }
            }
            else{
                return null;
            }
        }
        return null;
    }

    /**
     * Moves the child's association-type relationships onto the parent. A relationship to a record
     * the parent is not yet related to is added. A relationship the child holds to the parent
     * itself is deleted instead of copied. Both the add and the delete run before their results
     * are combined, so a failed add does not skip the deletes.
     */
    private boolean mergeRelationship(Long parentRecordId, Long parentEntityId, Long childRecordId, Long childEntityId) throws Exception{
        SDModule parentModule = SDModuleUtil.getModuleDetails(parentEntityId);
        SDModule childModule = SDModuleUtil.getModuleDetails(childEntityId);
        
        // Both maps are keyed by related record id, so several relationships to the same record
        // collapse into one entry, the last one read.
        HashMap<Long, HashMap<String, Object>> parentRelationships = getRelationshipDetails(parentRecordId, parentModule);
        HashMap<Long, HashMap<String, Object>> childRelationships = getRelationshipDetails(childRecordId, childModule);
        
        HashMap<Long, HashMap<String, Object>> toBeAdded = new HashMap();
        HashMap<Long, HashMap<String, Object>> toBeDeleted = new HashMap();
        
        for(Long relatedRecordId : childRelationships.keySet()){
            // The relationship that links the child to the parent is queued for deletion instead
            // of being copied.
            if(relatedRecordId.equals(parentRecordId)){
                HashMap<String, Object> relData = childRelationships.get(relatedRecordId);
                if(relData != null){
                    toBeDeleted.put(relatedRecordId, relData);
                }
            }
            else if(!parentRelationships.containsKey(relatedRecordId)){
                toBeAdded.put(relatedRecordId, childRelationships.get(relatedRecordId));
            }
        }
        
        boolean relationshipAdded = addRelationships(parentRecordId, parentModule, toBeAdded);
        boolean relationshipDeleted = deleteRelationship(parentRecordId, parentModule, toBeDeleted);
        
        return relationshipDeleted && relationshipAdded;
    }
    
    /**
     * Gathers relationships from every standalone CRUD field whose referenced module has the
     * ASSOCIATION custom entity type; a field whose referenced module cannot be found is skipped.
     * Because of putAll, a later field's entry replaces an earlier one for the same related
     * record.
     */
    private HashMap<Long, HashMap<String, Object>> getRelationshipDetails(Long recordId, SDModule module) throws Exception{
        List<Field> relationshipFields = EntityFields.getStandaloneCrudFields(module).stream().filter(f -> SDModuleUtil.getModuleDetails(f.getRefEntityName()) != null && SDModuleUtil.getModuleDetails(f.getRefEntityName()).getCustomEntityType() == CustomModuleConstants.CustomEntityType.ASSOCIATION).collect(Collectors.toCollection(ArrayList::new));
        HashMap<Long, HashMap<String, Object>> relationshipData = new HashMap();
        for(Field field : relationshipFields){
            relationshipData.putAll(getRelationship(recordId, module, field));
        }
        return relationshipData;
    }
    
    /**
     * Pages through the list sub-resource at module path/record id/field name and maps each
     * related record id to the details needed later to re-add or delete that relationship.
     */
    private HashMap<Long, HashMap<String, Object>> getRelationship(Long recordId, SDModule module, Field field) throws Exception{ // key -> related id, value -> relationship details
        HashMap<Long, HashMap<String, Object>> toReturn = new HashMap();
        Long moduleRelId = SDModuleUtil.getEntityID(field.getRefEntityName());
        String url = module.getPath()+"/"+recordId+"/"+ field.getName();
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", RELATIONSHIP_LIST_PAGE_SIZE);
        boolean hasMoreRows = true;
        int startIndex = 1;
        // Paging starts at index 1 and advances by the page size while list_info reports
        // has_more_rows; e.g. 250 relationships are read at start indexes 1, 101 and 201.
        while(hasMoreRows){
            listInfo.put("start_index", startIndex);
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(field.getRefEntityName(), listInfo, url, MDHThreadLocal.getUserId(), false, false);
            if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                JSONObject responseData = apiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray records = responseData.optJSONArray(field.getName());
                for(int i=0; i<records.length(); i++){
                    JSONObject recordObj = records.optJSONObject(i);
                    // A row that carries a source object is an inverse relationship, so the
                    // related record is its source; otherwise the related record is its
                    // destination.
                    boolean isInverse = recordObj.has("source");
                    JSONObject destinationRecord = isInverse ? recordObj.optJSONObject("source") : recordObj.optJSONObject("destination");
                    // Rows without a related record or an association_type are skipped.
                    if(destinationRecord != null && recordObj.optJSONObject("association_type") != null){
                        Long relatedRecordId = destinationRecord.getLong("id");
                        Long relationshipTypeId = recordObj.optJSONObject("association_type").getLong("id");
                        HashMap<String, Object> relData = new HashMap();
                        relData.put("is_inverse", isInverse);
                        relData.put("relationship_type_id", relationshipTypeId);
                        relData.put("module_rel_id", moduleRelId);
                        // instance_rel_id is the id of the relationship row itself, which
                        // deleteRelationship later uses as the delete target.
                        relData.put("instance_rel_id", recordObj.getLong("id"));
                        relData.put("field_name", field.getName());
                        toReturn.put(relatedRecordId, relData);
                    }
                }
                JSONObject listInfoObj = responseData.optJSONObject("list_info", new JSONObject());
                hasMoreRows = listInfoObj.optBoolean("has_more_rows", false);
                startIndex += RELATIONSHIP_LIST_PAGE_SIZE;
            }
            else{
                hasMoreRows = false;
            }
        }
        return toReturn;
    }
    
    /**
     * Adds relationships to the record through the bulk-add API in batches, keeping each
     * relationship's type and direction. It returns false at the first failed batch and leaves the
     * later relationships unsent; an empty map makes no call and returns true.
     */
    private boolean addRelationships(Long recordId, SDModule module, HashMap<Long, HashMap<String, Object>> relationshipData) throws Exception{
        HashMap<String, String> transientObj = new HashMap();
        transientObj.put("data_from", "CI Merge");
        String url = module.getPath()+"/"+recordId+"/assoc_ci_relationships";
        JSONArray inputData = new JSONArray();
        for(Long relatedRecordId : relationshipData.keySet()){
            HashMap<String, Object> relData = relationshipData.get(relatedRecordId);
            JSONObject currentRelData = new JSONObject();
            currentRelData.put("destination", new JSONObject().put("id", relatedRecordId));
            currentRelData.put("relationship_type", new JSONObject().put("id", relData.get("relationship_type_id")));
            currentRelData.put("is_inverse", relData.get("is_inverse"));
            inputData.put(currentRelData);
            // Sends a full batch; e.g. 23 relationships go out as 10 and 10 here, and the last 3
            // after the loop.
            if(inputData.length() == RELATIONSHIP_BULK_ADD_BATCH_SIZE){
                APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("association_ci_relationship", url, inputData, MDHThreadLocal.getUserId(), true, false, false, false, transientObj,false,false);
                if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                    return false;
                }
                inputData = new JSONArray();
            }
        }
        if(!inputData.isEmpty()){
            APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("association_ci_relationship",  url, inputData, MDHThreadLocal.getUserId(), true, false, false, false, transientObj,false,false);
            if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                return false;
            }
        }
        return true;
    }
    
    private boolean deleteRelationship(Long recordId, SDModule module, HashMap<Long, HashMap<String, Object>> relationshipData) throws Exception{
        HashMap<String, String> transientObj = new HashMap();
        transientObj.put("data_from", "CI Merge");
        boolean isSuccssFul = true;
        // Deletes each relationship with its own call and keeps going after a failure, returning
        // false if any delete failed; an empty map returns true.
        for(Long relatedRecordId : relationshipData.keySet()){
            HashMap<String, Object> relData = relationshipData.get(relatedRecordId);
            Long instanceRelId = (Long) relData.get("instance_rel_id");
            Long moduleRelId = (Long) relData.get("module_rel_id");
            String fieldName = relData.get("field_name").toString();
            // The URL addresses the relationship instance under the record's own field
            // sub-resource, and the module for the delete is resolved from the module_rel_id
            // recorded while listing.
            String url = module.getPath()+"/"+recordId+"/"+ fieldName +"/"+ instanceRelId;
            SDModule moduleRelEntity = SDModuleUtil.getModuleDetails(moduleRelId);
            APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI(moduleRelEntity.getName(), instanceRelId, url, MDHThreadLocal.getUserId(), true, false, false, transientObj);
            if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                isSuccssFul = false;
            }
        }
        return isSuccssFul;
    }
    
    /**
     * Repoints each table that holds a foreign key to the parent module's identifier table,
     * changing the child id to the parent id. Tables with a combined key get duplicate-aware
     * handling, and every other table gets a plain update. Any failure is logged and returns false
     * for the caller to roll back. After success, the parent's per-module counts and its
     * attachment flag are recomputed.
     */
    private boolean mergeAssociations(Long parentRecordId, Long parentEntityId, Long childRecordId, Long childEntityId) throws Exception{
        SDModule parentModule = SDModuleUtil.getModuleDetails(parentEntityId);
        Field identifierField = EntityFields.getIdentifierField(parentModule);
        
        String tableName = identifierField.getTableName();
        // The referring foreign keys are read from metadata, so a new table that references the
        // identifier table is picked up here without code changes.
        List fkDefinitions = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
        // These tables, along with any table whose name starts with CIAdditionalFields or
        // CIMultiSelectTable, keep pointing at the child.
        HashSet<String> excludedTables = new HashSet(Arrays.asList(new String[]{"CMDBModuleHistory", "InstanceRelationship"}));
        // Maps each table whose rows pair the record column with another column to that other
        // column; a plain update on these could leave two rows with the same pair, so
        // handleCombinedUniqueKeyColumnMerge is used for them.
        HashMap<String, String> associationTables = new HashMap<>();
        associationTables.put("ReleaseDownTimeToCIs", "DTID");
        associationTables.put("WorkOrderToCI","WORKORDERID");
        associationTables.put("SWorkOrderToCI", "WORKORDERID");
        associationTables.put("ProblemToCI", "PROBLEMID");
        associationTables.put("ChangeTplt_CI", "TEMPLATEID");
        associationTables.put("ChangeDownTimeToCIs", "DTID");
        associationTables.put("ChangeToCI", "CHANGEID");
        associationTables.put("CIToReleaseMapping", "RELEASEID");
        associationTables.put("CIInfo_OtherApps", "MODULE");
        for(Object fkDefObj : fkDefinitions){
            ForeignKeyDefinition fkDef = (ForeignKeyDefinition)fkDefObj;
            String fkTableName = fkDef.getSlaveTableName();
            if(fkTableName.startsWith("CIAdditionalFields") || fkTableName.startsWith("CIMultiSelectTable") || excludedTables.contains(fkTableName)){
                continue;
            }
            List<String> fkColumns = fkDef.getFkColumns();
            // Each foreign key column is handled on its own, so a table that references the
            // identifier table through several columns has every one of them repointed.
            for(String fkColumn : fkColumns){
                try{
                    if(associationTables.containsKey(fkTableName)){
                        handleCombinedUniqueKeyColumnMerge(fkTableName, fkColumn, associationTables.get(fkTableName), parentRecordId, childRecordId);
                    }
                    else{
                        updateColumnWithChildIds(fkTableName, fkColumn, parentRecordId, childRecordId);
                    }
                }
                catch(Exception e){
                    logger.log(Level.SEVERE, "Exception while merging association data for table: {0} {1}", new Object[]{fkTableName, e});
                    return false;
                }
            }
        }
        // Runs after the repointing, so the counts and the attachment flag include rows moved over
        // from the child.
        handleCIInfoOtherMapsEntry(parentRecordId);
        handleAttachmentsOnRecordMerge(parentRecordId);
        return true;
    }
    
    /**
     * Stores a notification row and a per-user row for the given user, then pushes the
     * notification and refreshes the user notification cache. Errors are caught and written to the
     * system log, so a failed notification never stops the merge.
     */
    private void sendBellNotification(Long moduleId ,String status,Long configedBy)throws Exception
    {
        try
        {
            /**************Notification Code Starts For Merging**********************/
             DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
             Row notifyRow = new Row("DynamicNotifications");
             // MODULEID receives whatever id the caller passes, either a system log id or a record
             // id.
             notifyRow.set("MODULEID", moduleId);
             notifyRow.set("MODULE", "cmdb");
             notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
             notifyRow.set("NOTIFY_TYPE", status);
             notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
             dObject.addRow(notifyRow);

             Row users_notifyRow = new Row("UserNotifications");
             // The user row copies DYNAMICNOTIFICATIONID from the notification row so that the two
             // rows are added together and linked.
             users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
             users_notifyRow.set("USERID",configedBy);
             users_notifyRow.set("ISREAD", false);

             dObject.addRow(users_notifyRow);

             // The data object returned by add replaces the local one, and that returned object is
             // the one pushed and cached.
             dObject=ResourcesUtil.getInstance().add(dObject);
             NotificationActionInvoker.getInstance().pushNotification(dObject);
             if(dObject.containsTable("DynamicNotifications")){
                 NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
             }
            /**************Notification Code Ends For Merging**********************/
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ErrorLogUtil.getInstance().populateSystemLog("Schedule","CMDB","Failed to send bell notification for CI Merge operation",null,2,2,configedBy);
        }
    }
    
    /**
     * Writes a ci_merge history entry on the parent with one diff row whose current value is the
     * merged child's name; the diff row takes HISTORYID from the history row, and both are added
     * in one data object.
     */
    private void handleHistoryForCIMerge(Long parentCIID, String childCIName, Long userId) throws Exception {

		Row historyRow = new Row("CMDBModuleHistory");
		historyRow.set("CIID", parentCIID);
		historyRow.set("OPERATION", "ci_merge");
		historyRow.set("OPERATIONTIME",System.currentTimeMillis());
		historyRow.set("OPERATIONOWNERID",userId);
		historyRow.set("EDITMODE", "CI Merge");

                Row diffRow = new Row("CMDBModuleHistoryDiff");
                diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                diffRow.set("COLUMNNAME", "name");
                diffRow.set("CURRENT_VALUE",childCIName);
                
                DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(historyRow);
		dataObject.addRow(diffRow);

		dataObject = ResourcesUtil.getInstance().add(dataObject);
    };
    
    /**
     * Replaces the child id with the parent id in one column of a table with a single update;
     * errors are logged with the table and column and then rethrown so that mergeAssociations can
     * stop.
     */
    private void updateColumnWithChildIds(String fkTableName, String fkColumn, Long parentRecordId, Long childRecordId) throws Exception {
        try {
            Criteria criteria;
            UpdateQuery updateQuery = new UpdateQueryImpl(fkTableName);
            criteria = new Criteria(new Column(fkTableName, fkColumn),childRecordId,QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn(fkColumn, parentRecordId);
            ResourcesUtil.getInstance().update(updateQuery);
        } 
        catch (Exception e) 
        {	
            logger.log(Level.SEVERE, "Exception occurred while merging parent and child ids ({0}, {1}) with id type as -> {2} : {3}", new Object[]{parentRecordId, childRecordId, fkTableName.concat(".").concat(fkColumn), e.getMessage()});
            throw e;
        }
    }
    
    /**
     * Moves the child's rows in a pair table to the parent without creating duplicate pairs. For
     * each value of commonColumn it counts the rows that the parent and child hold together. A
     * value held once is moved by updating the child's row, and a value held by both is resolved
     * by deleting the child's row.
     */
    private void handleCombinedUniqueKeyColumnMerge(String tableName, String recordFKCol, String commonColumn, Long parentId, Long childId) throws Exception{
        
        // Only parent and child rows take part in the count.
        Long[] recordIds = {parentId, childId};
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        // 8 -> IN
        Criteria cr = new Criteria(Column.getColumn(tableName, recordFKCol), recordIds, QueryConstants.IN);
        sq.setCriteria(cr);

        // Counts the record column within each commonColumn group; a count of 2 means both records
        // hold that value.
        Column countColumn = Column.getColumn(tableName, recordFKCol, "Count").count();
        sq.addSelectColumn(Column.getColumn(tableName, commonColumn));
        sq.addSelectColumn(countColumn);

        List<Column> groupByList = new ArrayList<Column>(1);
        groupByList.add(Column.getColumn(tableName, commonColumn));
        // 5 -> GREATER_THAN
        GroupByClause groupByClause = new GroupByClause(groupByList, new Criteria(countColumn, 0, QueryConstants.GREATER_THAN));
        sq.setGroupByClause(groupByClause);

        // rows found once belong only to the child and are moved; rows found for both are dropped from the child
        HashMap<String, ArrayList> updateDeleteMap = (HashMap<String, ArrayList>) SDQueryExecutor.execQuery(RelationalAPI.getInstance().getSelectSQL(sq), dataSet -> {
            ArrayList toUpdate = new ArrayList();
            ArrayList toDelete = new ArrayList();
            while (dataSet.next()) {
                // Column 1 is the commonColumn value and column 2 the count, in the order the
                // select columns were added.
                Object id = dataSet.getValue(1);
                long count = dataSet.getAsLong(2);
                // A count of 1 can also be a value held only by the parent; the update below
                // filters on the child id, so such parent rows stay as they are. E.g. parent
                // holding 5 and 7, child holding 7 and 9: 5 and 9 are counted once and 7 twice, so
                // 9 moves to the parent, 5 is untouched, and the child's row for 7 is deleted.
                if (count == 1) {
                    toUpdate.add(id);
                } else {
                    toDelete.add(id);
                }
            }
            return new HashMap<String, ArrayList>() {

                {
                    put("updateList", toUpdate);
                    put("deleteList", toDelete);
                }
            };
        });

        ArrayList updateList = updateDeleteMap.get("updateList");
        ArrayList deleteList = updateDeleteMap.get("deleteList");

        if (updateList.size() > 0) {
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setUpdateColumn(recordFKCol, parentId);
            // Works through the list in slices of DB_BATCH_SIZE, e.g. 250 values give slices
            // 0-100, 100-200 and 200-250; the same UpdateQuery is reused with a new criterion for
            // each slice.
            int size = updateList.size(), count = 0, limit = DB_BATCH_SIZE;
            while (count < size) {
                int end = Math.min(count + limit, size);
                List subList = updateList.subList(count, end);
                // Each slice matches only the child's rows whose commonColumn value is in that
                // slice.
                Criteria batchCriteria = new Criteria(Column.getColumn(tableName, recordFKCol), childId, QueryConstants.EQUAL).
                        and(new Criteria(Column.getColumn(tableName, commonColumn), subList.toArray(), QueryConstants.IN));
                updateQuery.setCriteria(batchCriteria);
                ResourcesUtil.getInstance().getPersistenceLite().update(updateQuery);
                count = end;
            }
            logger.log(Level.INFO, "Update completed for tablename : {0} columnname : {1}", new Object[]{tableName, recordFKCol});
        }
        if (deleteList.size() > 0) {
            int size = deleteList.size(), count = 0, limit = DB_BATCH_SIZE;
            while (count < size) {
                int end = Math.min(count + limit, size);
                List subList = deleteList.subList(count, end);
                Criteria batchCriteria = new Criteria(Column.getColumn(tableName, recordFKCol), childId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(tableName, commonColumn), subList.toArray(), QueryConstants.IN));
                // Deletes the child's rows for values the parent already holds, using the same
                // slicing as the update.
                ResourcesUtil.getInstance().delete(batchCriteria);
                count = end;
            }
            logger.log(Level.INFO, "Delete completed for tablename : {0} columnname : {1}", new Object[]{tableName, recordFKCol});
        }
    }
    
    /**
     * Recomputes COUNT for each CIInfo_OtherApps row of the parent, one module at a time; of the
     * selected columns only MODULE is used.
     */
    private void handleCIInfoOtherMapsEntry( Long parentRecordId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CIInfo_OtherApps"));
        selectQuery.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "CIINFOID"));
        selectQuery.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "MODULE"));
        selectQuery.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "COUNT"));

        Criteria criteria = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), parentRecordId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

        Iterator<Row> iterator = dataObject.getRows("CIInfo_OtherApps");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String module = (String) row.get("MODULE");

            // A module that appears on more than one row is recounted once per row, with the same
            // result each time.
            updateCountForModule(parentRecordId, module);
        }
    }
    
    /**
     * Counts the record's links for one module and writes the total into its CIInfo_OtherApps row.
     * Request and Problem count only linked items whose status is pending, through joins to the
     * status definition; Change and Release count every link; any other module returns without an
     * update. A null module makes the switch throw NullPointerException.
     */
    private void updateCountForModule(Long ciid, String module) throws Exception {
        String mappingTable = null;
        String mappingCol = null;
        String ciidCol = null;
        Criteria statusCriteria = null;

        List<Join> joins = new ArrayList<>();

        switch (module) {
            case "Request":
                mappingTable = "WorkOrderToCI";
                mappingCol = "WORKORDERID";
                ciidCol = "CIID";

                joins.add(new Join("WorkOrderToCI", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
                joins.add(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
                joins.add(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN));

                statusCriteria = new Criteria(new Column("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL);
                break;

            case "Problem":
                mappingTable = "ProblemToCI";
                mappingCol = "PROBLEMID";
                ciidCol = "CIID";

                joins.add(new Join("ProblemToCI", "Problem", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, Join.INNER_JOIN));
                joins.add(new Join("Problem", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN));

                statusCriteria = new Criteria(new Column("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL);
                break;
            case "Change":
                mappingTable = "ChangeToCI";
                mappingCol = "CHANGEID";
                ciidCol = "CIID";
                break;
            case "Release":
                mappingTable = "CIToReleaseMapping";
                mappingCol = "RELEASEID";
                ciidCol = "CIID";
                break;
            default:
                return; 
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(mappingTable));
        // Counts mapping-table rows for the record after the joins and the status filter added
        // below.
        selectQuery.addSelectColumn(Column.getColumn(mappingTable, mappingCol).count());

        for (Join join : joins) {
            selectQuery.addJoin(join);
        }

        Criteria criteria = new Criteria(new Column(mappingTable, ciidCol), ciid, QueryConstants.EQUAL);
        if (statusCriteria != null) {
            criteria = criteria.and(statusCriteria);
        }

        selectQuery.setCriteria(criteria);

        Long totalCount = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);

        UpdateQuery updateQuery = new UpdateQueryImpl("CIInfo_OtherApps");
        updateQuery.setUpdateColumn("COUNT", totalCount);

        // Only the row for this record and module is updated.
        criteria = new Criteria(new Column("CIInfo_OtherApps", "CIID"), ciid, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("CIInfo_OtherApps", "MODULE"), module, QueryConstants.EQUAL));

        updateQuery.setCriteria(criteria);

        ResourcesUtil.getInstance().update(updateQuery);
    }
    
    /**
     * Sets HASATTACHMENT on the record's CI row to true when any DocumentAttachments row
     * references the record; it never sets the flag to false.
     */
    private void handleAttachmentsOnRecordMerge(Long ciid) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("DocumentAttachments", new Criteria(new Column("DocumentAttachments", "CIID"), ciid, QueryConstants.EQUAL));

        if (!dataObject.isEmpty()) {
            UpdateQuery updateQuery = new UpdateQueryImpl("CI");
            updateQuery.setUpdateColumn("HASATTACHMENT", true);

            updateQuery.setCriteria(new Criteria(new Column("CI", "CIID"), ciid, QueryConstants.EQUAL));

            ResourcesUtil.getInstance().update(updateQuery);
        }
    }
    
}
