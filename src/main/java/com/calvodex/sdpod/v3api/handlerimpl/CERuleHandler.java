/*
 * Stores a rule's criteria as a saved select query and rebuilds the criteria JSON on the way out.
 * On create, and on edit when "criteria" changed, the JSON criteria array is turned into a list
 * query of the subclass's instance entity. That query is saved, and its QUERYID is written into
 * the entity's query_id column. On read, single beans and every list element pass through
 * fillCriteriaJSON, which turns a stored query id back into a rule object through the referred
 * entity's handler. Edits and deletes leave old_query_id as a transient request value, and edits
 * also set is_criteria_updated.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CERuleHandler extends AdminEntityHandler {

    public CERuleHandler(Entity entity) {
        super(entity);
    }

    /**
     * Names of bean fields to rebuild from a stored query id; returning null skips rebuilding.
     */
    protected abstract String[] getCriteraiFields();

    /**
     * Returns the criteria of the saved query with this id, or null when the id is null.
     */
    protected Criteria getCriteriaQuery(Long queryId) throws Exception {
        Criteria toRet = null;
        LOGGER.log(Level.FINE, " queryID "+queryId);
        if(queryId != null){
            SelectQuery sq = QueryUtil.getSelectQuery(queryId);
            toRet = sq.getCriteria();
        }
        LOGGER.log(Level.INFO, "{0}: criteria to return {1}", new Object[]{entity.getName(), toRet});
        return toRet;
    }

    public Criteria getRuleAsCriteira(Rule rule, EntityBeanObject beanObj) throws Exception{
        // The referred entity's handler must be a UserHandler, or this cast fails; the rule
        // becomes criteria against that handler's query without select columns.
        UserHandler deh = (UserHandler) EntityLocator.getEntityHandler(getRefferedEntity(beanObj));
        SelectQuery sq = deh.getSelectQueryWithoutSelectColumns();
        Criteria c = deh.getCriteria(rule,sq);
        return c;
    }

    /**
     * Handles each criteria field that is missing or JSON null but has a companion "<field>_old"
     * id: it loads that query and stores the query's criteria as a rule object. Example:
     * "criteria" null and "criteria_old" "1234" put query 1234's criteria under "criteria"; fields
     * already holding a value, and queries without criteria, leave the field as it was.
     */
    private void fillCriteriaJSON(EntityBeanObject toRet) throws Exception{
        String[] cfields = getCriteraiFields();
        if(toRet != null && cfields != null)
            for(String cf: cfields){
                Object obj = toRet.opt(cf);
                if((obj==null || obj == JSONObject.NULL) && toRet.has(cf+"_old")){
                    Object queryid = toRet.opt(cf+"_old");
                    if(queryid != null && !JSONObject.NULL.equals(queryid)){//No I18N
                        // The id is parsed from its text, so it may arrive as a number or a
                        // string; non-numeric text throws NumberFormatException.
                        Long qid = Long.parseLong(queryid.toString());
                        Criteria cri = getCriteriaQuery(qid);
                        if(cri != null){
                            toRet.put(cf, getCriteriaAsJSONObject(cri, toRet));
                            LOGGER.log(Level.FINE, entity.getName() + ": custom_view_criteria After made as JSONObject "+toRet.get(cf));//No I18N
                        }
                    }
                }
            }
    }

    protected EntityBeanObject convertToJSON(APIRequest apiReq, DataObject dataObject) throws Exception {
        EntityBeanObject toRet =  super.convertToJSON(apiReq,dataObject);
        fillCriteriaJSON(toRet);
        return toRet;
    }

    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray arr = super.converToJSONArray(apiRequest,query,listInfo);
        int len = arr.length();
        for(int i=0;i<len;i++){
            // Each element must be an EntityBeanObject for this cast; a null element is passed on
            // and ignored by fillCriteriaJSON.
            EntityBeanObject obj = (EntityBeanObject) arr.optJSONObject(i);
            fillCriteriaJSON(obj);
        }
        return arr;
    }

    private JSONObject getCriteriaAsJSONObject(Criteria custom_view_criteria, EntityBeanObject beanObj) throws Exception {
        if(custom_view_criteria != null){
            LOGGER.log(Level.FINE, " custom_view_criteria Before made as JSONObject {0}", new Object[]{custom_view_criteria});//No I18N
            DefaultEntityHandler deh = (DefaultEntityHandler) EntityLocator.getEntityHandler(getRefferedEntity(beanObj));
            // Dummy criteria are stripped before conversion, and the result then passes through
            // the overridable handleCopySiteCriteriaValues hook.
            JSONObject toRet =  deh.getCriteriaAsRuleObject(deh.removeDummyCriteira(custom_view_criteria),true);
            toRet = handleCopySiteCriteriaValues(toRet, beanObj);
            return toRet;
        }
        return null;
    }

    protected JSONObject handleCopySiteCriteriaValues(JSONObject toRet, EntityBeanObject beanObj) {
        // Hook for subclasses; returns the rule object unchanged by default.
        return toRet;
    }

    /**
     * Concatenates two arrays in order, reading each element with getString, keeping duplicates
     * and treating a null array as empty; e.g. ["a"] and ["b","a"] give ["a","b","a"].
     */
    JSONArray mergeTwoArary(JSONArray first, JSONArray second){
        JSONArray merged = new JSONArray();
        if(first != null) {
            for(int i=0; i<first.length(); i++) {
                merged.put(first.getString(i));
            }
        }
        if(second != null) {
            for(int i=0; i<second.length(); i++) {
                merged.put(second.getString(i));
            }
        }
        return merged;
    }
    /**
     * Entity whose list query is saved as the rule's criteria in getSelectQueryForGroup.
     */
    public abstract Entity getInstanceEntity();

    protected DataObject convertToDO(APIRequest inputData) throws Exception {
        DataObject dataObject = super.convertToDO(inputData);
        // Runs after the parent builds the DO, since setQueryIdInDO writes into that DO's query_id
        // row.
        SelectQuery selectQuery = getSelectQueryForGroup(true, inputData.inputData.getCurrentBeanObject().getJSONArray("criteria"));
        setQueryIdInDO(inputData, dataObject, selectQuery);
        return dataObject;
    }

    protected void updateDOForEdit(APIRequest inputData, DataObject dataObject) throws Exception {

        super.updateDOForEdit(inputData, dataObject);
        // Only a changed "criteria" field replaces the saved query; other edits keep the old query
        // id.
        Set<String> diffFields = EntityBeanUtil.getDiff(inputData.inputData.getCurrentBeanObject(),inputData.authInfo.oldBean).keySet();
        if(diffFields.contains("criteria"))         {
            inputData.setTransientValue("is_criteria_updated", "true");
            Field queryIdField = EntityFields.getFieldByName(inputData.entity, "query_id");
            // Read before setQueryIdInDO overwrites the column, so old_query_id still names the
            // replaced query.
            Long oldQueryId = (Long) dataObject.getFirstValue(queryIdField.getTableName(), queryIdField.getColumnName());
            SelectQuery selectQuery = getSelectQueryForGroup(true, inputData.inputData.getCurrentBeanObject().getJSONArray("criteria"));
            setQueryIdInDO(inputData, dataObject, selectQuery);
            inputData.setTransientValue("old_query_id", oldQueryId);
        }
    }

    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityBeanObject) throws Exception {
        super.handleDelete(entityDO, apiRequest, entityBeanObject);
        // Keeps the deleted rule's query id for later steps of the same request.
        apiRequest.setTransientValue("old_query_id", entityBeanObject.optLong("query_id"));
    }

    private void setQueryIdInDO(APIRequest inputData, DataObject dataObject, SelectQuery sql) throws Exception {
        DataObject queryDO = DataAccessUtil.getInstance().constructDataObject();
        // Adding the query to its own DO yields the row carrying QUERYID, which the entity row
        // then points to; merging afterwards brings the query rows into the entity DO.
        Row qrRow = QueryUtil.addSelectQueryIntoDO(sql, queryDO);
        Field queryIdField = EntityFields.getFieldByName(inputData.entity, "query_id");
        // Expects the parent to have created a row in the query_id field's table.
        Row row = dataObject.getFirstRow(queryIdField.getTableName());
        row.set(queryIdField.getColumnName(), qrRow.get("QUERYID"));
        dataObject.updateRow(row);
        dataObject.merge(queryDO);
    }

    public SelectQuery getSelectQueryForGroup(boolean includeSearchCriteria, JSONArray criteria) throws Exception {
        Entity instanceEntity = getInstanceEntity();
        JSONObject listInfo = new JSONObject();
        // Only the identifier field is requested; when includeSearchCriteria is false, the query
        // gets no search criteria.
        listInfo.put("fields_required", new JSONArray().put(instanceEntity.getIdentifierField().getName()));
        if (includeSearchCriteria) {
            listInfo.put("search_criteria", criteria);
        }
        try {
            // A GET request for the current user is set as the context request while the instance
            // entity's handler, which must be a PreDefaultEntityHandler, builds the list query.
            // The forGroupQuery flag is set before building so the handler can see it, and the
            // finally block removes the context request even when building throws.
            APIRequest request = APIRequest.getInstance(new InputData(instanceEntity, listInfo), null, false, EntityOperation.GET, false, ServiceDeskUtil.getInstance().getUserId());
            APIContext.setAPIrequest(request);
            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) instanceEntity.getHandlerInstance();
            request.setTransientValue("forGroupQuery", "true");
            return handler.getSelectQueryForGetList(new ListInfo(instanceEntity, listInfo), null, request);
        } finally {
            APIContext.removeAPIRequest();
        }

    }

}
