/*
 * Converts an exception rule's start_date value from a yyyy-MM-dd string to a long after the base
 * transform, editing the nested object in place.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class OHExceptionRuleTransformer extends EntityTransformer {


    public OHExceptionRuleTransformer(Entity entity) {
        super(entity);
    }


    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        // isNull holds both for a missing key and a JSON null, so only present dates are parsed.
        if (!entityJson.isNull("start_date")) {
            JSONObject startDate = entityJson.getJSONObject("start_date");
            startDate.put("value", DateTime.convertDateTimeStrToLong("yyyy-MM-dd", startDate.optString("value")));
        }

    }
}
