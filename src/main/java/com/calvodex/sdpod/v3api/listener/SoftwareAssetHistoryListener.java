/*
 * Records asset history for changes to sub-entities of an asset. On the start side it finds the
 * parent's history group or creates one and stores it in the request's navigation info. Single
 * requests do this in beforeDBEvent, bulk requests once in bulkInitiationEvent. On the end side it
 * gathers the sub-request events that need history and makes sure a history row exists. It then
 * builds one diff row holding the concatenated secondary key values, maps each sub-history id to
 * that row, and adds everything in one call. Single requests run the end side from afterDBEvent,
 * bulk requests from bulkCompletionEvent.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetHistoryGroupBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDO;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDO;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareAssetHistoryListener implements EntityListener {
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;

            // Bulk requests are skipped here because bulkInitiationEvent runs the same handling
            // once for them.
            if(!apiRequest.isBulkOperation()){
                eventHandlingForAssetHistoryGroup(event);
            }
        }

        @Override
        @ListenerEvents({
                @ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL),
                @ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL),
                @ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL)

        })
        public void bulkInitiationEvent(EntityEvent event) throws Exception {
            eventHandlingForAssetHistoryGroup(event);
        }

        private void eventHandlingForAssetHistoryGroup(EntityEvent event) throws Exception {
            APIRequest apiRequest = event.request;
            AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
            AssetHistoryGroupBean assetHistoryGroupBean = null;
            // A parent's group is looked up only when the request carries valid navigation info;
            // otherwise a new group row is built from a fresh data object.
            if(CommonUtil.isValid(AssetAPIRequestUtil.getNavigationInfo(apiRequest))){
                assetHistoryGroupBean = assetHistoryGroupUtil.getHistoryGroupFromParentBean(apiRequest);
            }
            if(!CommonUtil.isValid(assetHistoryGroupBean)) {
                DataObject dataObject= DataAccessUtil.getInstance().constructDataObject();
                assetHistoryGroupBean = assetHistoryGroupUtil.addRow(dataObject, apiRequest);
            }
            // If neither lookup nor creation gave a valid bean, nothing is stored in the
            // navigation info.
            if(CommonUtil.isValid(assetHistoryGroupBean)){
                assetHistoryGroupUtil.setHistoryGroupInNavigationInfo(apiRequest,assetHistoryGroupBean);
            }
        }

        @Override
        @ListenerEvents({
                @ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL),
                @ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL),
                @ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL)

        })
        public void bulkCompletionEvent(EntityEvent event) throws Exception {
            eventHandlingForAssetSubHistoryMapping(event);
        }

        @Override
        public void afterDBEvent(EntityEvent event) throws Exception {
            APIRequest apiRequest = event.request;

            // Mirrors beforeDBEvent: bulk requests get this handling from bulkCompletionEvent
            // instead.
            if(!apiRequest.isBulkOperation()){
                eventHandlingForAssetSubHistoryMapping(event);
            }
        }

        private void eventHandlingForAssetSubHistoryMapping(EntityEvent event) throws Exception {
            APIRequest apiRequest = event.request;
            APIRequest parentRequest = apiRequest.isSubRequest()? ((APIRequest.SubApiRequest) apiRequest).getParentRequest() : null;
            // No history is written when the parent request is a delete or when the parent bean
            // has IS_FIRST_SCAN; the navigation info and its parent bean must be non-null for this
            // check.
            if ((parentRequest == null || parentRequest.operation != EntityOperation.DELETE) && !(event.getNavigationInfo().getParentBean().has("IS_FIRST_SCAN"))) {
                DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
                fillHistoryDiffRowForChild(apiRequest.entity, apiRequest, newDO);
                // Every row collected in newDO, including history, diff and mapping rows, is added
                // in this one call.
                ResourcesUtil.getInstance().add(newDO);
            }
        }

        private void fillHistoryDiffRowForChild(Entity entityObj, APIRequest apiReq, DataObject newDO) throws Exception {
            AssetHistoryUtil assetHistoryUtil = AssetHistoryUtil.getInstance();
            List<QEvent> events = assetHistoryUtil.getSubQEvents(apiReq);
            List<QEvent> history_needed_events = assetHistoryUtil.getHistoryNeededEvents(events, entityObj, apiReq);
            // This row is not added to newDO; it only carries the group and history ids into
            // getAssetHistoryDiff.
            Row historyRow = AssetHistoryDO.getInstance().getParserInstance().getRow();
            Long groupID = null;
            if (!history_needed_events.isEmpty()) {
                JSONArray assetSubHistoryArray = new JSONArray();
                // Only events of the same entity as the request add sub-history entries, but
                // groupID is reassigned on every event, so the last event decides it.
                for (QEvent event : history_needed_events) {
                    Entity eventEntity = event.getEntity();
                    if (eventEntity.getName().equals(entityObj.getName())) {
                        EntityBeanObject currentSubBean = event.getNewBean();
                        EntityBeanObject oldSubBean = event.getOldBean();
                        Object currentSecPkValue = AssetHistoryDiffUtil.getInstance().getSecPkValueFromBean(currentSubBean, event.getNavigationInfo().getRefField());
                        Object oldSecPkValue = AssetHistoryDiffUtil.getInstance().getSecPkValueFromBean(oldSubBean, event.getNavigationInfo().getRefField());
                        Long sub_history_id = null;
                        if (currentSubBean != null) {
                            // The new bean is preferred; when it is null, as a delete may leave
                            // it, the old bean supplies the id.
                            sub_history_id = (Long) currentSubBean.optLong("sub_history_id");
                        } else if (oldSubBean != null) {
                            sub_history_id = (Long) oldSubBean.optLong("sub_history_id");
                        }
                        if (CommonUtil.isValidLong(sub_history_id)) {
                            // Example: current key null and old key "X" gives "X"; both missing
                            // still records the entry with an empty string.
                            if (CommonUtil.isValidString(currentSecPkValue)) {
                                assetSubHistoryArray.put(new JSONObject().put("sub_history_id", sub_history_id).put("sec_pk_value", currentSecPkValue));
                            } else if (CommonUtil.isValidString(oldSecPkValue)) {
                                assetSubHistoryArray.put(new JSONObject().put("sub_history_id", sub_history_id).put("sec_pk_value", oldSecPkValue));
                            } else {
                                assetSubHistoryArray.put(new JSONObject().put("sub_history_id", sub_history_id).put("sec_pk_value", ""));
                            }
                        }
                    }

                    Entity assetEntity = Entity.getByName("base_asset_template");
                    // Dynamic entities below base_asset_template take their group from the event
                    // itself; everything else uses the request's group.
                    if (AssetAPIRequestUtil.isDynamicEntity(eventEntity) && eventEntity.isDescendantOf(assetEntity)) {
                        groupID = AssetHistoryGroupUtil.getInstance().getGroupID(event);
                    } else {
                        groupID = AssetHistoryGroupUtil.getInstance().getGroupID(apiReq);
                    }
                }
                Long historyID = assetHistoryUtil.getHistoryIDForSub(apiReq);
                // Without an existing history id, a history row is added to newDO and
                // fillGeneratedValues is called so its generated id can be read back.
                if (!CommonUtil.isValidLong(historyID)) {
                    Row assetHistoryRow = assetHistoryUtil.addRow(apiReq, newDO);
                    newDO = DataAccessUtil.getInstance().fillGeneratedValues(newDO);
                    historyID = AssetHistoryDO.getInstance().getHistoryID(assetHistoryRow);
                }
                if(!assetSubHistoryArray.isEmpty()) {
                    String secPkValues = CommonUtil.getConcatenatedString(assetSubHistoryArray, "sec_pk_value");
                    AssetHistoryDO.getInstance().setGroupID(groupID, historyRow);
                    AssetHistoryDO.getInstance().setHistoryID(historyID, historyRow);
                    Field field = apiReq.navigationInfo.getRefField();
                    Row assetHistoryDiffRow = null;
                    // A delete puts the concatenated key values in the second-to-last argument;
                    // other operations put them in the last.
                    if (apiReq.operation == EntityOperation.DELETE) {
                        assetHistoryDiffRow = AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow, apiReq, newDO, field, "AssetHistoryDiff", String.valueOf(secPkValues), null);
                    } else {
                        assetHistoryDiffRow = AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow, apiReq, newDO, field, "AssetHistoryDiff", null, String.valueOf(secPkValues));
                    }
                    // Generated values are filled again so the diff row has its id before mapping
                    // rows refer to it.
                    newDO = DataAccessUtil.getInstance().fillGeneratedValues(newDO);
                    for (int index = 0; index < assetSubHistoryArray.length(); index++) {
                        JSONObject assetSubHistory = assetSubHistoryArray.getJSONObject(index);
                        Long sub_history_id = assetSubHistory.getLong("sub_history_id");
                        Object sec_pk_value = assetSubHistory.getString("sec_pk_value");
                        // A mapping row is added only when the sub-history id is valid and a diff
                        // row was produced.
                        if (CommonUtil.isValidLong(sub_history_id) && CommonUtil.isValid(assetHistoryDiffRow)) {
                            Row subhistoryRow = AssetSubHistoryDO.getInstance().getTempRow(sub_history_id);
                            Row assetSubHistoryMappingRow = AssetSubHistoryUtil.getInstance().fillAssetSubHistoryMapping(subhistoryRow, assetHistoryDiffRow, sec_pk_value);
                            newDO.addRow(assetSubHistoryMappingRow);
                        }
                    }
                }
            }
    }
}
