/*
 * After the inherited pre-processing, derives break_start_time and break_end_time from the break
 * hour and minute fields using OperationalHourUtil.getTime. A missing hour or minute counts as 0,
 * so a bean with only break_start_hours set to 9 gets the start time for 9 hours and 0 minutes.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.Map;

public class BreakHourValidator extends DefaultEntityValidator {
    public BreakHourValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);
        Integer startHrs = currentBean.optInt("break_start_hours",0);
        Integer startMins = currentBean.optInt("break_start_minutes",0);
        Integer endHrs = currentBean.optInt("break_end_hours",0);
        Integer endMins = currentBean.optInt("break_end_minutes",0);
        currentBean.put("break_start_time" , OperationalHourUtil.getInstance().getTime(startHrs,startMins));
        currentBean.put("break_end_time" , OperationalHourUtil.getInstance().getTime(endHrs,endMins));
    }
}
