/*
 * Adapts the generic module handler to CI types, with the base class calling each overridden hook
 * during listing, allowed-value lookup, history and delete checks. Lists and allowed values never
 * offer the ci_status entity definition, and parent choices leave out types already at the
 * configured maximum child depth. Audit history is narrowed to relationship operations and "add",
 * and their diffs are reshaped into readable lists before being returned. Deleting the default
 * "cmdb" type, or any type that still owns CIs directly or through child modules, fails. Two extra
 * convenience operations report layout field limits and the maximum child level.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CIType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CITypeHandler extends ModuleHandler {

    public CITypeHandler(Entity entity)
    {
        super(entity);
    }

    /**
     * Delegates scoping to the CMDB utility, which receives the query to adjust; nothing is
     * returned, so any restriction must be applied to the passed query object.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
        CMDBApiUtil.getInstance().applyScopeRuleForCIType(query, apiRequest);
    }


    @Override
    protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        // For relationships the primary value is the new value of the first diff whose field or
        // column is "name", so renaming "A" to "B" records "B"; with no such diff the base lookup
        // is used, and sync rules always get the fixed label "ci_sync_rule".
        if ("ci_type_relationship".equals(entityObj.getName())) {
            for(FieldDiff diff: historyDiffValues) {
                if("name".equals(diff.getFieldOrColName())) {
                    return diff.getNewValue().toString();
                }
            }
            return super.getPrimaryFieldValue(entityObj,dataObject,historyDiffValues);
        } else if ("ci_sync_rule".equals(entityObj.getName())) {
            return "ci_sync_rule";
        }
        return super.getPrimaryFieldValue(entityObj,dataObject,historyDiffValues);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria cri = super.getFilterCriteria(sq,input,navigationInfo);
        // Removes the ci_status entity definition from listed CI types by API name, on top of
        // whatever filter the base built from the list input.
        return SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), new String[]{"ci_status"}, QueryConstants.NOT_IN));

    }

    @Override
    protected String getCategoryName()
    {
        return "cmdb";
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues( Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest ) throws Exception
    {
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // Applies only to the "parent" field and never to GET. Example: with maximum level 3 and
        // child levels {10:1, 11:3, 12:4}, types 11 and 12 are collected and excluded, while 10
        // stays selectable.
        if ("parent".equals(referringField.getName()) && !apiRequest.operation.equals(EntityOperation.GET)){
            HashMap<Long, Long> ciTypeLevelMap = CMDBApiUtil.getInstance().getChildLevelForCITypes();
            List<Long> ciTypeIds = new ArrayList<Long>();
            Long maxChildLevel = CMDBApiUtil.getInstance().getMaxChildLevelForCIType();
            // CI types that already reached the maximum child level cannot be chosen as parent
            ciTypeLevelMap.forEach(( key, value ) -> {
                if (value >= maxChildLevel) {
                    ciTypeIds.add(key);
                }
            });
            Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), ciTypeIds.toArray(),QueryConstants.NOT_IN);
            criteria = SDPAPIUtil.mergeCriteria(criteria, cri);
        }
        return criteria;
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues( Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest ) throws Exception
    {
        Criteria cri = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        // Allowed-value lookups that reference CI types apply the same ci_status exclusion as the
        // list filter, here as a single NOT_EQUAL on the API name.
        cri = SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn("EntityDefinition","API_NAME"),"ci_status",QueryConstants.NOT_EQUAL));
        return cri;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    {
        JSONObject toReturn = super.getMetaInfoFor(apiRequest);
        // Only for the root "cmdb" type are icon and description reported as non-editable; the
        // base meta must contain "fields" with both keys, since org.json getJSONObject throws
        // JSONException on a missing key.
        if (apiRequest.entityId != null && "cmdb".equals(SDModuleUtil.getEntityName(apiRequest.entityId))) {
            JSONObject fields = toReturn.getJSONObject("fields");
            fields.getJSONObject("icon").put("editable", false);
            fields.getJSONObject("description").put("editable", false);
            toReturn.put("fields", fields);
        }
        return toReturn;
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        Criteria baseCri = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
        // Limits history rows to three relationship operations plus plain "add"; getHistoryJSON
        // then keeps only entries matching the same set.
        Criteria fieldMappingCri = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), new String[]{"ci_type_relationship_add", "add", "ci_type_relationship_delete", "ci_type_relationship_edit"}, QueryConstants.IN);
        return SDPAPIUtil.mergeCriteria(baseCri, fieldMappingCri);
    }

    @Override
    protected JSONArray getHistoryJSON( DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId1, List<Field> partialFields ) throws Exception
    {
        // Rebuilds the base history into a new array: unmatched entries are dropped, delete
        // entries have values moved to current_value, and edit entries have their diffs rewritten
        // and reordered.
        JSONArray toReturn = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId1, partialFields);
        JSONArray modifiedJSONArray = new JSONArray();

        for (int i = 0; i < toReturn.length(); i++) {
            JSONObject obj = toReturn.getJSONObject(i);
            String operation = obj.getString("operation");


            // "add" must match exactly, while the other relationship names only need to appear
            // inside the operation string.
            if (operation.contains("ci_type_relationship_add") || operation.equals("add") || operation.contains("ci_type_relationship_delete") || operation.equals("ci_type_relationship_edit")) {
                // Entries whose operation contains neither "delete" nor "edit", such as adds, pass
                // through with diffs untouched.
                if (operation.contains("delete")) {
                    JSONArray diffArray = obj.getJSONArray("diff");
                    JSONArray modifiedDiffArray = new JSONArray();
                    for (Object diff : diffArray) {
                        JSONObject diffJSON = (JSONObject) diff;
                        // A deletion has no new value, so the deleted value is shown as
                        // current_value and previous_value becomes JSON null.
                        diffJSON.put("current_value", diffJSON.get("previous_value"));
                        diffJSON.put("previous_value", JSONObject.NULL);
                        modifiedDiffArray.put(diffJSON);
                    }
                    obj.put("diff", modifiedDiffArray);
                } else if (operation.contains("edit")) {
                    JSONArray diffArray = obj.getJSONArray("diff");
                    JSONArray modifiedDiffArray = new JSONArray();
                    for (Object diff : diffArray) {
                        JSONObject diffJson = (JSONObject) diff;

                        /* Modifying previous/current Value for source/destination criteria and filter */
                        if (diffJson.has("field") && (ModuleRelationship.ModuleRelationshipField.SOURCE_FILTER.getName().equals(diffJson.getJSONObject("field").getString("name")) || ModuleRelationship.ModuleRelationshipField.DESTINATION_FILTER.getName().equals(diffJson.getJSONObject("field").getString("name")))) {
                            // JSON null is read as an empty array; any other value must be a
                            // string holding a JSON array of objects, otherwise parsing throws.
                            JSONArray previousValues = new JSONArray(diffJson.get("previous_value") == JSONObject.NULL ? "[]" : diffJson.getString("previous_value"));
                            JSONArray currentValues = new JSONArray(diffJson.get("current_value") == JSONObject.NULL ? "[]" : diffJson.getString("current_value"));
                            ArrayList<String> previousValue = new ArrayList<>();
                            ArrayList<String> currentValue = new ArrayList<>();
                            previousValues.forEach(previousValueObj -> {
                                JSONObject previousValueJson = (JSONObject) previousValueObj;
                                // Each element contributes display_name if present, else name;
                                // elements with neither are skipped. Example:
                                // [{"name":"a","display_name":"A"},{"name":"b"}] gives ["A","b"].
                                if (previousValueJson.has("display_name")) {
                                    previousValue.add(previousValueJson.getString("display_name"));
                                } else if (previousValueJson.has("name")) {
                                    previousValue.add(previousValueJson.getString("name"));
                                }
                            });
                            currentValues.forEach(currentValueObj -> {
                                JSONObject currentValueJson = (JSONObject) currentValueObj;
                                if (currentValueJson.has("display_name")) {
                                    currentValue.add(currentValueJson.getString("display_name"));
                                } else if (currentValueJson.has("name")) {
                                    currentValue.add(currentValueJson.getString("name"));
                                }
                            });
                            ((JSONObject) diff).put("previous_value", previousValue.size() > 0 ? previousValue : JSONObject.NULL);
                            ((JSONObject) diff).put("current_value", currentValue.size() > 0 ? currentValue : JSONObject.NULL);

                        } else if (diffJson.has("field") && (ModuleRelationship.ModuleRelationshipField.SOURCE_CRITERIA.getName().equals(diffJson.getJSONObject("field").getString("name")) || ModuleRelationship.ModuleRelationshipField.DESTINATION_CRITERIA.getName().equals(diffJson.getJSONObject("field").getString("name")))) {
                            ((JSONObject) diff).put("previous_value", JSONObject.NULL);
                            ((JSONObject) diff).put("current_value", JSONObject.NULL);
                        } else if (diffJson.has("field") && ModuleRelationship.ModuleRelationshipField.FIELDS.getName().equals(diffJson.getJSONObject("field").getString("name"))) {
                            // A null previous value means fields were associated: current value
                            // becomes a comma-separated string and the operation shows the
                            // localized "associated" label.
                            if (((JSONObject) diff).get("previous_value") == JSONObject.NULL) {
                                ((JSONObject) diff).put("current_value", CMDBApiUtil.getInstance().convertArrayOfFieldAsCommaseparatedString(((JSONObject) diff).get("current_value")));
                                JSONObject operationObj = new JSONObject().put("name", operation);                                                                  // put operation name
                                operationObj.put("display_name", SDPAPIUtil.getI18NString("sdp.cmdb.citype.relationship.field.associated"));                        // put operation display name
                                // The entry's operation changes from a plain string to an object
                                // with name and display_name; the local operation string keeps the
                                // original name for later diffs.
                                obj.put("operation", operationObj);
                            } else if (((JSONObject) diff).get("current_value") == JSONObject.NULL) {
                                // A null current value means dissociation: the removed fields are
                                // moved into current_value so both cases show the field list
                                // there. If neither side is null the diff is left as it is.
                                Object deletedFields = ((JSONObject) diff).get("previous_value");
                                ((JSONObject) diff).put("previous_value", JSONObject.NULL);
                                ((JSONObject) diff).put("current_value", CMDBApiUtil.getInstance().convertArrayOfFieldAsCommaseparatedString(deletedFields));
                                JSONObject operationObj = new JSONObject().put("name", operation);                                                                  // put operation name
                                operationObj.put("display_name", SDPAPIUtil.getI18NString("sdp.cmdb.citype.relationship.field.dissociated"));                            // Modifying operation name
                                obj.put("operation", operationObj);
                            }
                        }

                        /* Making relationship field to first index in the array */
                        if (diffJson.has("field") && "relationships".equals(diffJson.getJSONObject("field").getString("name"))) {
                            // Prepends the relationships diff ahead of all diffs collected so far.
                            // Example: after [x, y], a relationships diff r gives [r, x, y]; if
                            // several occur, the last one seen ends up first.
                            modifiedDiffArray = new JSONArray().put(diff).putAll(modifiedDiffArray);
                        } else {
                            modifiedDiffArray.put(diff);
                        }
                    }
                    obj.put("diff", modifiedDiffArray);
                }
                // Only entries passing the operation check reach the returned array, so it can be
                // shorter than the base result.
                modifiedJSONArray.put(obj);
            }
        }
        return modifiedJSONArray;
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        // Copies every diff except updated_time before the base writes the diff row; a null list
        // reaches the base as an empty list.
        List<FieldDiff> modifiedHisDiff = new ArrayList<>();
        if (historyDiffValues!=null) {
            for (FieldDiff field:historyDiffValues) {
                // Not adding updated_time field to the Diff_table
                if (!"updated_time".equals(field.getFieldOrColName())) {
                    modifiedHisDiff.add(field);
                }
            }
        }
        super.fillHistoryDiffRow(entityObj,modifiedHisDiff,hisDiff,newDO,oldDO,historyRow);
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception
    {
        // Only the "fields" reference is resolved here. A set of IDs yields a map from ID to
        // display value, and a single ID yields that display value.
        if (field.getName().equals("fields")){
            if(value instanceof Set){
                Set<Long> idSet = (Set<Long>) value;
                Long[] ids = new Long[idSet.size()];
                int itr = 0;
                for(Long id:idSet){
                    ids[itr++] = id;
                }
                JSONArray partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), ids);
                Map<Long, Object> idNameMap = new HashMap<Long, Object>();
                if(partialData != null){
                    // The display key carries over between beans: once one bean has display_name,
                    // later beans are read with display_name too. Otherwise display_value is
                    // preferred over name.
                    String displayKey = "name";
                    for(int i=0;i<partialData.length(); i++){
                        EntityBeanObject beanObject = (EntityBeanObject) partialData.get(i);
                        displayKey = beanObject.has("display_name")?"display_name":displayKey;
                        displayKey = (displayKey.equals("name")&&beanObject.has("display_value")? "display_value" :displayKey);
                        idNameMap.put(beanObject.getId(), beanObject.get(displayKey));
                    }
                }
                // If no partial data comes back, an empty map is returned.
                return idNameMap;
            }
            else{
                // Picks display_name, then display_value, then name; when nothing resolves, the
                // original ID is returned.
                JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long)value);
                if (partialData != null && partialData.has("display_name")){
                    value = partialData.get("display_name");
                }else if (partialData != null && partialData.has("display_value")){
                    value = partialData.get("display_value");
                }else if (partialData != null && partialData.has("name")){
                    value = partialData.get("name");
                }
                return value;
            }
        }
        else{
            return super.getNameForReferEntity(value, field);
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        boolean isAuth = super.isAuthorized(info, definedRoles, bean, apiRequest);

        // Runs only for a DELETE on this handler's own entity, not when the call comes through
        // links.
        if(!info.isFromLinks() && apiRequest.operation.equals(EntityOperation.DELETE) && entity.getName().equals(apiRequest.entity.getName())) {
            CIType ciType = (CIType) bean;
            // The default "cmdb" type can never be deleted; both rejections use error code 4002.
            if(ciType.getName().equals("cmdb")) {
                throw new SDPAPIException("ae.citype.delete.default", 4002);
            }
            // The mutable list of child module IDs gets the type's own ID added, so CIs of the
            // type itself also block deletion.
            ArrayList<Long> childCiTypeIds = SDModuleUtil.getChildModules(ciType.getId());
            childCiTypeIds.add(ciType.getId());
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CI"));
            selectQuery.addSelectColumn(Column.getColumn("CI","CIID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CI","ENTITY_ID"),childCiTypeIds.toArray(),QueryConstants.IN));
            // Range (0,1) fetches at most one CI, enough to tell whether any exists without
            // loading all of them.
            DataAccessUtil.setRangeWithSort(selectQuery,new Range(0,1), new SortColumn[]{new SortColumn(Column.getColumn("CI","CIID"),true)});
            DataObject dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(selectQuery);
            if(!dataObject.isEmpty()){
                throw new SDPAPIException("ae.citype.delete.msg", 4002);
            }
        }
        // When no rule rejects the delete, the base authorization result is returned unchanged.
        return isAuth;
    }

    protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField,Long referringEntityId)
    {
        // Copying a media-type value is allowed for every row and field, with no check on the
        // arguments.
        return true;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        // Both spellings of new_form run the base operation, then add layout field limits read
        // from the CMDB global config. Long.valueOf throws NumberFormatException if a value is not
        // numeric.
        if ("new_form".equals(apiRequest.convenienceOperationName) || "_new_form".equals(apiRequest.convenienceOperationName)) {
            APIResult result = super.handleOperation(apiRequest);
            JSONObject newFormResponse = (JSONObject) result.er.getData();
            Long maxLimitOfFields = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_FIELDS_IN_LAYOUT", "CMDB"));
            Long maxLimitOfReferFields = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT", "CMDB"));
            newFormResponse.put("field_limit",maxLimitOfFields);
            newFormResponse.put("refer_field_limit",maxLimitOfReferFields);
            // Builds a fresh response carrying only the augmented data and an empty message set;
            // anything else in the base result is left out.
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("new_form", false);
            er.setData(newFormResponse);
            er.addMessages(new EntityMessages());
            return new APIResult(er);
        } else if("max_child_level".equals(apiRequest.convenienceOperationName)){
            JSONObject response = new JSONObject();
            Long maxChildLevel = CMDBApiUtil.getInstance().getMaxChildLevelForCIType();
            response.put("max_child_level_of_ci_type",maxChildLevel);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName, false);
            er.setData(response);
            er.addMessages(new EntityMessages());
            return new APIResult(er);
        }else{
            return super.handleOperation(apiRequest);
        }
    }

    @Override
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        // The license check is skipped while the help desk is being created, or when the
        // thread-local SKIP_LICENSE_VALIDATION is Boolean true. The null test runs first because
        // unboxing a null Boolean would throw.
        if ((MDHSettings.getInstance().isHelpDeskCreationInProcess() || (MDHThreadLocal.getAdditionalInfo("SKIP_LICENSE_VALIDATION") != null && (Boolean) MDHThreadLocal.getAdditionalInfo("SKIP_LICENSE_VALIDATION")))) {
            return true;
        }
        return super.isApiAllowedForCurrentLicense(apiRequest);
    }
}
