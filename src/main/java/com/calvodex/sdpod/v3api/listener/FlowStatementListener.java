/*
 * Handles flow statement writes. Before an update, it carries each attribute's stored id from the
 * old statement onto the same attribute kind in the new one. After a delete, it removes the
 * statement's action through the internal delete API unless that action is reusable. When a timer
 * statement is removed while its parent flow is being updated, it also clears the schedule set up
 * for that timer.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowStatementListener implements EntityListener {
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowStatementListener.class.getSimpleName());
    String clientStatementId = null;

    public FlowStatementListener(){}
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(EventType.UPDATE.equals(event.getType())){
            FlowStatementBean bean = (FlowStatementBean) event.new_beanobj;
            FlowStatementBean oldBean = (FlowStatementBean) event.old_ro_beanobj;
            // Maps each attribute kind to its id from the old statement. If a kind appears twice,
            // the id read last is kept.
            HashMap<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES, Long> attrDetails = new HashMap<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES, Long>();
            if(oldBean.getAttributes() != null ){
                JSONArray attrArr = oldBean.getAttributes();
                int attrArrLen = attrArr.length();
                for(int i = 0; i < attrArrLen ;i++){
                    JSONObject obj = attrArr.getJSONObject(i);
                    FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(obj);
                    attrDetails.put(attr, obj.getLong("id"));
                }
            }
            if(bean.getAttributes() != null ){
                JSONArray attrArr = bean.getAttributes();
                int attrArrLen = attrArr.length();
                for(int i = 0; i < attrArrLen ;i++){
                    JSONObject obj = attrArr.getJSONObject(i);
                    FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(obj);
                    // A kind with no match in the old statement yields null, and put with null
                    // removes the id key.
                    obj.put("id", attrDetails.get(attr));
                }
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // Delete events have no new bean, so the old bean supplies the id.
        WF_LOGGER.log(event.getType().toString() + " Statement id - " + (event.new_beanobj != null ?  event.new_beanobj.getId(): event.old_ro_beanobj.getId()));
        if(EventType.DELETE.equals(event.getType())){
            WFActionBean wfActionBean = ((FlowStatementBean) event.old_ro_beanobj).getAction();
            // Reusable actions are left in place. A failed delete is only logged at SEVERE, not
            // thrown.
            if(wfActionBean != null && !wfActionBean.getIsReusabe()) {
                Long wfactionID = wfActionBean.getId();
                InternalAPICallDetail.InternalAPICallResult wfactionDeleteCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(Entity.getByName("wfaction"), wfactionID).buildAndInvoke();
                if (!wfactionDeleteCallResult.isAPICallSuccessfull()) {
                    JSONObject resultJson = wfactionDeleteCallResult.getResultJSON();
                    JSONObject errorMsg = resultJson.optJSONObject("response_status");
                    WF_LOGGER.log(Level.SEVERE, "WFAction deletion failed. Reason : " + errorMsg + " WFActionID: " + wfactionID);
                }
            }

            if(event.getType() == EventType.DELETE){
                FlowStatementBean oldBean = (FlowStatementBean)event.old_ro_beanobj;
                WFStatement.STATEMENT_TYPES flowStatementType =  oldBean.getType();
                // When a Timer node is deleted, the associated schedule created for it needs to be removed.
                if(flowStatementType == WFStatement.STATEMENT_TYPES.TIMER && event.request.isSubRequest() &&
                        ((APIRequest.SubApiRequest)event.request).getParentRequest().operation == EntityOperation.UPDATE){
                    // The cast is guarded by isSubRequest. Only a parent UPDATE qualifies, because
                    // the flow builder bean is read from the parent request's input.
                    APIRequest parentReq = ((APIRequest.SubApiRequest)event.request).getParentRequest();
                    FlowBuilderBean flowBuilderBean = (FlowBuilderBean)parentReq.inputData.getCurrentBeanObject();
                    String timerName =  oldBean.getString("name");
                    // The schedule is located from the timer node's name, the flow's name, the
                    // statement id, its action and the entity named by the statement's module.
                    FlowBuilderUtil.clearScheduledTimerOnTimerNodeDelete(timerName,flowBuilderBean.getName(),oldBean.getId(),
                            oldBean.getAction(),Entity.getByName(oldBean.getModuleName()));
                }
            }
        }
    }

    /**
     * Reports false for every statement delete failure.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
