/*
 * Keeps flow connector attribute ids stable across updates, keeps statement details for history
 * before a delete, and removes transitions that a connector no longer uses. Before the database
 * write, an update copies each old attribute id onto the new attribute of the same kind. Before a
 * delete, the connector's source and target statements are fetched and stored on the parent
 * request's workflow transient object. After the write, a transition that was dropped, replaced or
 * deleted with its connector is removed through the internal delete API, and a failed removal is
 * only logged.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.FlowConnectorBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowConnectorListener implements EntityListener {
    protected static final WFLogger WF_LOGGER =  WFLogger.getLogger(FlowConnectorListener.class.getSimpleName());
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(EventType.UPDATE.equals(event.getType())) {
            FlowConnectorBean oldConn = (FlowConnectorBean) event.old_ro_beanobj;
            FlowConnectorBean newConn = (FlowConnectorBean) event.new_beanobj;
            // Maps attribute kind to the old attribute's id; if two old attributes share a kind,
            // the later one's id wins.
            HashMap<FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES, Long> attrDetails = new HashMap<FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES, Long>();
            if(oldConn.getAttributes() != null ){
                JSONArray attrArr = oldConn.getAttributes();
                int attrArrLen = attrArr.length();
                for(int i = 0; i < attrArrLen ;i++){
                    JSONObject obj = attrArr.getJSONObject(i);
                    FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.getValueFromJSON(obj);
                    attrDetails.put(attr, obj.getLong("id"));
                }
            }
            if(newConn.getAttributes() != null ){
                JSONArray attrArr = newConn.getAttributes();
                int attrArrLen = attrArr.length();
                for(int i = 0; i < attrArrLen ;i++){
                    JSONObject obj = attrArr.getJSONObject(i);
                    FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.getValueFromJSON(obj);
                    // A kind absent from the old connector yields null here, and org.json's put
                    // with a null value removes the key, so that attribute keeps no id.
                    obj.put("id", attrDetails.get(attr));
                }
            }
        }else if(EventType.DELETE.equals(event.getType())){
            FlowConnectorBean oldConn = (FlowConnectorBean) event.old_ro_beanobj;
            if(event.getType() == EventType.DELETE){
                // The statement entity is taken from the reference entity of the source_statement
                // field and reused for the lookup of both statements.
                Field stmtfield = EntityFields.getFieldByName(event.getEntity(), "source_statement");
                if(oldConn.getSourceStatement() != null && oldConn.getTargetStatement() != null){
                    // Keep the source and target statement details for history.
                    Long[] stmtIds = new Long[]{oldConn.getSourceStatement().getId(), oldConn.getTargetStatement().getId()};
                    storeStatementDataForHistory(event.request, stmtfield.getRefEntity(), stmtIds);
                }
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // A delete has no new bean, so the id then comes from the old bean.
        WF_LOGGER.log(event.getType().toString() + " - Connector id - " + (event.new_beanobj != null ?  event.new_beanobj.getId(): event.old_ro_beanobj.getId()));
        FlowConnectorBean oldConn = (FlowConnectorBean) event.old_ro_beanobj;
        FlowConnectorBean newConn = (FlowConnectorBean) event.new_beanobj;
        Long transIdToDel = null;
        if(EventType.UPDATE.equals(event.getType())){
            // Deletes the old transition when the new connector has none or points to a different
            // one, e.g. old transition 5 and new transition 7 deletes 5, while the same id on both
            // keeps it.
            if(oldConn.isTransition() && ((!newConn.isTransition()) || (newConn.isTransition() && !oldConn.getTransition().getId().equals(newConn.getTransition().getId())))){
                transIdToDel = oldConn.getTransition().getId();
            }
        }else if(EventType.DELETE.equals(event.getType())){
            if(oldConn.isTransition()){
                transIdToDel = oldConn.getTransition().getId();
            }
        }

        if(transIdToDel != null) {
            Field transitionfield = EntityFields.getFieldByName(event.getEntity(), "transition");
            // Runs after the connector row has changed, deleting by id through the entity
            // referenced by the transition field.
            InternalAPICallDetail.InternalAPICallResult transitionDeleteCall = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(transitionfield.getRefEntity(), transIdToDel).buildAndInvoke();
            // A failed delete does not throw, so the connector change still stands and only the
            // response_status goes to the log.
            if (!transitionDeleteCall.isAPICallSuccessfull()) {
                JSONObject resultJson = transitionDeleteCall.getResultJSON();
                JSONObject errorMsg = resultJson.optJSONObject("response_status");
                WF_LOGGER.log(Level.SEVERE, "Transition deletion failed. Reason : " + errorMsg + " TransitionId: " + transIdToDel);
            }
        }
    }

    /**
     * Method to store the Statement Data In History.
     */
    private void storeStatementDataForHistory(APIRequest currentApiRequest, Entity statementEntity, Long[] statementIds) {
        // Only sub-requests store anything, because the history map lives on the parent request's
        // transient object; a top-level request does nothing here.
        if(currentApiRequest.isSubRequest()) {
            JSONArray searchCriteria = new JSONArray();
            // Builds a single "is" criterion on id with both statement ids as values, so one list
            // call returns both statements.
            searchCriteria.put(new JSONObject().put("field", "id").put("values", new JSONArray(statementIds)).put("condition", "is"));
            InternalAPICallDetail.InternalAPICallResult statementGetListCall = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(statementEntity, searchCriteria).buildAndInvoke();
            APIRequest parentRequest =  ((APIRequest.SubApiRequest) currentApiRequest).getParentRequest();
            WFRuleTransientObject transientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(parentRequest);
            if (statementGetListCall.isAPICallSuccessfull()) {
                JSONArray resultArr = new JSONArray(statementGetListCall.getOutputData());
                int resultLen = resultArr.length();
                HashMap map = transientObject.getStatementsDataForHistory();
                for(int i= 0; i< resultLen; i++){
                    // The list output is expected to hold FlowStatementBean elements, not plain
                    // JSON.
                    FlowStatementBean bean = (FlowStatementBean) resultArr.get(i);
                    // An id already in the map is skipped, so the first snapshot taken during a
                    // parent request is the one kept.
                    if(! map.containsKey(bean.getId())){
                        transientObject.addToStatementObjForHistory(bean);
                    }
                }
            }
        }
    }
}
