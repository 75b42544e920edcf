/*
 * Adds scheduler data to maintenance API responses. During list rendering it reads the
 * maintenance-to-schedule mapping table for the page's maintenance ids and fetches those schedules
 * through the scheduler list API. It then stores a map from maintenance id to schedule JSON as a
 * transient value on the request. Per-record transformation reads that map to attach each bean's
 * scheduler and, when events are asked for, turns the schedule's future_list dates into one-day
 * event objects. The transient map exists only if initListRendering ran on the same request before
 * transformEntityJSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MaintenanceBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.MaintenanceConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaintenanceTransformer extends DefaultEntityTransformer{
    public MaintenanceTransformer(Entity entity){
        super(entity);
    }

    /**
     * Throws when the scheduler call does not succeed, so one failed schedule lookup aborts
     * rendering of the whole list.
     */
    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        super.initListRendering(apiRequest, resultObj);
        ArrayList<Long> maintIdList = new ArrayList<Long>(resultObj.keySet());
        // Key 0 is dropped so it never enters the IN criteria below.
        maintIdList.remove(Long.valueOf(0));
        int requestedRowCount = apiRequest.inputData.listInfoObj.getRowCount();
        // When the result holds more ids than the requested row count, the last id in key-set
        // order is dropped, so only a page's worth of maintenances get schedule lookups; e.g. row
        // count 10 with 11 ids leaves 10. Only one id is removed, however large the excess.
        if(maintIdList.size() > requestedRowCount) {  //pagination fix for combining schedule data
            maintIdList.remove(maintIdList.size()-1);
        }

        Long[] maintIds = maintIdList.toArray(new Long[0]);

        HashMap maintToScheduleData = new HashMap();
        // Maps schedule id to maintenance id; if two maintenances share a schedule, the later
        // mapping row overwrites the earlier one.
        HashMap scheduleToMaintMap = new HashMap();
        ArrayList scheduleIds = new ArrayList();
        // 8 is the IN comparator
        Criteria maintCriteria = new Criteria(Column.getColumn("MaintenanceToScheduleMapping", "MAINTENANCEID"), maintIds, QueryConstants.IN);
        DataObject dObj = ResourcesUtil.getInstance().get("MaintenanceToScheduleMapping", maintCriteria);
        if (dObj.containsTable("MaintenanceToScheduleMapping")) {
            Iterator itr = dObj.getRows("MaintenanceToScheduleMapping");
            while(itr.hasNext()) {
                Row r = (Row)itr.next();
                Long maintId = r.getLong("MAINTENANCEID");
                Long scheduleId = r.getLong("SCHEDULE_ID");
                scheduleToMaintMap.put(scheduleId, maintId);
                scheduleIds.add(scheduleId);
            }
        }

        // Builds the list_info input for the scheduler list call: a single criterion selecting
        // schedules whose id is one of the mapped schedule ids.
        JSONObject crit = new JSONObject();
        crit.putOpt("field", "id");
        crit.putOpt("condition", "is");
        crit.putOpt("logical_operator", "and");
        crit.putOpt("values", scheduleIds.toArray());

        JSONObject lInfo = new JSONObject();
        // Row count equals the number of maintenance ids, which is enough for one schedule per
        // maintenance.
        lInfo.put("row_count", maintIds.length);
        lInfo.put("search_criteria", new JSONArray().put(crit));

        JSONObject input_data = new JSONObject();
        input_data.put("list_info", lInfo);

        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        if (listInfo != null && listInfo.getFilterBy() != null) {
            // filter_by is a JSON string; a span is forwarded only when both start_time and
            // end_time are present, and optLong yields 0 for a non-numeric value.
            JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
            if (filterBy != null && filterBy.has("start_time") && filterBy.has("end_time")) {
                JSONObject future_list = new JSONObject();
                future_list.put("span_start_time", filterBy.optLong("start_time"));
                future_list.put("span_end_time", filterBy.optLong("end_time"));
                input_data.put("future_list", future_list);
            }
        }

        APIRequest newApiRequest = SDPAPIUtil.invokeListAPICall("scheduler", input_data, null, null, null, apiRequest.userId, Boolean.TRUE, Boolean.FALSE, null, null, null, Boolean.TRUE);

        JSONArray scheduleRespObj = new JSONArray();
        if (newApiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
            scheduleRespObj = newApiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("schedulers");
            for(int i=0; i < scheduleRespObj.length(); i++) {
                JSONObject schData = scheduleRespObj.getJSONObject(i);
                Long scheduleId = schData.getLong("id");
                // Example: mapping row 101→7 and a returned schedule with id 7 give
                // maintToScheduleData[101] = that schedule JSON. A returned schedule id with no
                // mapping row is stored under a null key.
                maintToScheduleData.put(scheduleToMaintMap.get(scheduleId), schData);
            }
            // Read back by transformEntityJSON through the request held in APIContext.
            apiRequest.setTransientValue("MAINTENANCE_SCHEDULE_DATA", maintToScheduleData);
        }
        else {
            throw new Exception("Error in fetching schedule details");
        }
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        // Grouped list responses skip all scheduler and event handling, including the bean cast
        // below.
        if( listInfo != null && listInfo.getGroupByFields() != null ) {
            return;
        }
        MaintenanceBean mBean = (MaintenanceBean)entityJson;
        APIRequest request = APIContext.getAPIRequest();

        // Only list GETs take scheduler data from the transient map; a maintenance without a
        // fetched schedule gets an empty JSON object, so every record in the list carries a
        // scheduler field.
        if(listInfo != null && EntityOperation.GET.equals(request.operation)) {
            HashMap<Long,JSONObject> maintScheduleData = (HashMap<Long, JSONObject>) request.getTransientValue("MAINTENANCE_SCHEDULE_DATA");
            if(maintScheduleData != null && maintScheduleData.containsKey(mBean.getId())) {
                mBean.setScheduler(maintScheduleData.get(mBean.getId()));
            }
            else {
                mBean.setScheduler(new JSONObject());
            }
        }
        // Events are built for a list GET that requests the events field, or for any GET
        // addressing a single entity id; the && binds tighter than ||, so the second branch needs
        // no list info.
        if((listInfo != null && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("events") && EntityOperation.GET.equals(request.operation)) || request.entityId != null && EntityOperation.GET.equals(request.operation)) {

            JSONArray emptyArray = new JSONArray();
            // Defaults to an empty array so events is present even for disabled maintenances or a
            // missing scheduler.
            mBean.put("events", emptyArray);
            if(mBean.getMaintenanceState()!= null && mBean.getMaintenanceState().equals(MaintenanceConstants.MAINTENANCE_STATE_ENABLE) && mBean.getScheduler() != null) {
                JSONObject future_list = mBean.getScheduler().optJSONObject("future_list");
                JSONArray eventsArray = new JSONArray();
                if (future_list != null && !future_list.isEmpty()) {
                    // future_list is read as consecutive string keys "1" through its length;
                    // getString throws if a key in that range is missing. Example: {"1":d1,"2":d2}
                    // yields two events.
                    for (int i=1;i<=future_list.length();i++) {
                            String date = future_list.getString(String.valueOf(i));
                            // Each date becomes a one-day event that starts and ends on that date
                            // and is tagged with the maintenance id as a string.
                            JSONObject event = new JSONObject();
                            event.putOpt("start_date", date);
                            event.putOpt("end_date", date);
                            event.putOpt("is_request", false);
                            event.putOpt("event_length", 1);
                            event.putOpt("rec_type", "");
                            event.putOpt("maintenance", mBean.getId().toString());
                            eventsArray.put(event);
                    }
                }

                mBean.putOpt("events", eventsArray);
            }
        }
    }

}
