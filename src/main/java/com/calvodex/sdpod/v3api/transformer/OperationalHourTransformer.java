/*
 * Shapes operational-hour records for API output. List rendering first lets OperationalHourUtil
 * add on-demand data for the requested fields and then runs the base list setup. Each record's
 * transform drops whichever of special or associated hours does not apply and flags nested hours
 * objects. It also parses exception-rule start dates, fills in missing site names, merges any
 * per-id "summary_details" from the request, and marks base records as prominent for client list
 * calls. Date-typed start and end dates are turned into longs during value transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourTransformer extends EntityTransformer {

    public OperationalHourTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson,listInfo,additionalInfo,navInfo);

        // A special record keeps its associated hours and loses special_operational_hours; a
        // regular record keeps special_operational_hours and loses its associated hours.
        if(entityJson.optBoolean("is_special")){
            entityJson.remove("special_operational_hours");
        }else{
            entityJson.remove("associated_operational_hours");
        }
        EntityBeanObject globalHop = (EntityBeanObject)entityJson.optJSONObject("hours");
        if(globalHop != null){
            // The same flag calls are applied to every nested hours object: the top-level one,
            // each exception rule's and each day's.
            globalHop.setNotFilled(true);
            globalHop.setPartialObject(true);
            globalHop.optJSONArray("break_hours");
        }
        JSONArray opExceptionRuleLists = entityJson.optJSONArray("exception_rules");
        if(opExceptionRuleLists != null && opExceptionRuleLists.length() > 0){
            for(int i=0;i<opExceptionRuleLists.length();i++){
                JSONObject exRuleJSON = opExceptionRuleLists.optJSONObject(i);
                // Same yyyy-MM-dd to long conversion as OHExceptionRuleTransformer, applied to
                // each embedded rule.
                if(!exRuleJSON.isNull("start_date")){
                    JSONObject startDate = exRuleJSON.getJSONObject("start_date");
                    startDate.put("value", DateTime.convertDateTimeStrToLong("yyyy-MM-dd", startDate.optString("value")));
                }
                if(!exRuleJSON.isNull("hours")) {
                    EntityBeanObject hop = (EntityBeanObject) exRuleJSON.optJSONObject("hours");
                    hop.setNotFilled(true);
                    hop.setPartialObject(true);
                    hop.optJSONArray("break_hours");
                }
            }
        }
        JSONArray dop = entityJson.optJSONArray("days");
        if(dop!=null && dop.length()>0){
            for(int i=0; i<dop.length();i++){
                JSONObject dopJSON = dop.optJSONObject(i);
                if(dopJSON.has("hours") && !dopJSON.isNull("hours")) {
                    EntityBeanObject hop = (EntityBeanObject) dopJSON.optJSONObject("hours");
                    hop.setNotFilled(true);
                    hop.setPartialObject(true);
                    hop.optJSONArray("break_hours");
                }
            }
        }
        JSONArray associatedGrps = entityJson.optJSONArray("associated_groups");

        if(associatedGrps!=null && associatedGrps.length()>0){
            for(int i=0;i<associatedGrps.length();i++){
                EntityBeanObject groupObj=(EntityBeanObject)associatedGrps.optJSONObject(i);
                if(groupObj.has("site") && !groupObj.isNull("site")){
                    EntityBeanObject siteObj=(EntityBeanObject)groupObj.optJSONObject("site");
                    // A site is looked up by its id only when its name is absent, so one lookup
                    // happens per group whose site lacks a name.
                    if(!siteObj.has("name")){
                        siteObj.put("name", ServiceDeskUtil.getInstance().getSiteName(Long.valueOf(siteObj.getLong("id"))));
                    }
                }
            }
        }

        // The summary map is keyed by record id; optLong returns 0 when the id is missing, so such
        // a record matches only a 0 key.
        Map<Long,JSONObject> result = (Map<Long, JSONObject>) APIContext.getAPIRequest().getTransientValue("summary_details");
        if(result!=null && result.containsKey(entityJson.optLong("id"))) {
            entityJson.merge(result.get(entityJson.optLong("id")));
        }

        APIRequest apiRequest = APIContext.getAPIRequest();
        // All four conditions must hold: a non-null request, a client call, a list auth context,
        // and is_base set to true.
        if (apiRequest != null && apiRequest.requestPolicy.fromClient && apiRequest.authInfo != null && apiRequest.authInfo.isGetList && entityJson.optBoolean("is_base")) {
            entityJson.put("prominent", Boolean.TRUE);
        }

    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {

        ArrayList<Long> ids = new ArrayList<Long>(resultObj.keySet());
        // Custom data is appended only when list info is present, and it runs before the base list
        // setup.
        if (apiRequest.inputData != null && apiRequest.inputData.getListInfo() != null) {
            OperationalHourUtil.getInstance().appendCustomDataOnDemand(apiRequest.inputData.getListInfo().getRequiredFields(), ids, apiRequest);
        }
        super.initListRendering(apiRequest, resultObj);
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        // Only Date values of the two date fields are converted, using their string form with the
        // yyyy-MM-dd pattern; other values pass to the base unchanged.
        if(("start_date".equals(field.getName()) || "end_date".equals(field.getName())) && (value instanceof Date)){
            value = DateTime.convertDateTimeStrToLong("yyyy-MM-dd", value.toString());
        }
        return super.getTransformedValue(field, value, listInfo);
    }
}
