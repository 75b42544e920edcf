/*
 * Shapes hours-of-operation JSON: the operational_hours value is dropped after the base
 * transformation, and whenever the start_time or end_time field is written, its hour and minute
 * parts are added as separate keys such as start_hours and start_minutes.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.Map;

public class HoursOfOperationTransformer extends EntityTransformer {

    public HoursOfOperationTransformer(Entity entity){
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        entityJson.remove("operational_hours");
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON,Field field,Object value,ListInfo listInfo) throws Exception{
        super.putInJSONObject(entityJSON, field, value, listInfo);
        // Field names match case-insensitively, and the time is read back from the JSON as the
        // base put stored it, not from the raw value argument.
        if("start_time".equalsIgnoreCase(field.getName())){
            String start_time = entityJSON.optString("start_time");
            // A blank or missing time adds no hour or minute keys; optString returns an empty
            // string when the key is absent.
            if(start_time != null && !"".equals(start_time.trim())){
                entityJSON.put("start_hours", OperationalHourUtil.getInstance().getHours(start_time));
                entityJSON.put("start_minutes", OperationalHourUtil.getInstance().getMinutes(start_time));
            }
        }
        else if("end_time".equalsIgnoreCase(field.getName())){
            String end_time = entityJSON.optString("end_time");
            if(end_time != null && !"".equals(end_time.trim())){
            entityJSON.put("end_hours", OperationalHourUtil.getInstance().getHours(end_time));
            entityJSON.put("end_minutes", OperationalHourUtil.getInstance().getMinutes(end_time));
            }
        }
    }
}
