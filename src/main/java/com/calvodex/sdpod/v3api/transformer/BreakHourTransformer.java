/*
 * Splits a break's start or end time into separate hour and minute keys after the base class has
 * written it into the entity JSON. The original time key is then removed. Each call handles only
 * the field being written, so start and end times are converted independently as each one arrives.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

public class BreakHourTransformer extends EntityTransformer {
	public BreakHourTransformer(Entity entity) {
		super(entity);
	}
	public void putInJSONObject(EntityBeanObject entityJSON ,Field field,Object value, ListInfo listInfo) throws Exception {
		super.putInJSONObject(entityJSON, field,value,listInfo);		
		
		if ("break_start_time".equalsIgnoreCase(field.getName())) {
			String start_time = entityJSON.optString("break_start_time");
			// A missing, empty or blank time leaves the original key as written and adds no hour
			// or minute keys.
			if (start_time != null && ! "".equals(start_time.trim())) {
				entityJSON.put("break_start_hours", OperationalHourUtil.getInstance().getHours(start_time));
				entityJSON.put("break_start_minutes", OperationalHourUtil.getInstance().getMinutes(start_time));
				// The raw time key is removed only after both parts are derived from it, so the
				// output carries just the split form.
				entityJSON.remove("break_start_time");
			}
		}
		else if ("break_end_time".equalsIgnoreCase(field.getName())) {
			String end_time = entityJSON.optString("break_end_time");
			if (end_time != null && ! "".equals(end_time.trim())) {
				entityJSON.put("break_end_hours", OperationalHourUtil.getInstance().getHours(end_time));
				entityJSON.put("break_end_minutes", OperationalHourUtil.getInstance().getMinutes(end_time));
				entityJSON.remove("break_end_time");
			}
		}
	}
}
