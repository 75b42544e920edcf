/*
 * Validates exception rules for operational hours and links their hours to the parent operational
 * hours. On add and update, validate decodes week_number and applies its own rules before the
 * parent's. preProcess runs the parent's step first. It then attaches the navigation parent bean
 * as hours.operational_hours when the hours object lacks it.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class OHExceptionRuleValidator extends DefaultEntityValidator {

  public OHExceptionRuleValidator(Entity entity) {
    super(entity);
  }

  @Override
  public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    if (EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation)) {
      String weekNo = currentBean.optString("week_number");
      if (weekNo != null && !"".equals(weekNo)) {
        // The decoded list holds week numbers; a 7 in it triggers the alternate-week rules below.
        ArrayList<Integer> weekNumbers = OperationalHourUtil.uncompressData(weekNo, true);
        if (weekNumbers.contains(7)) {
          // The alternate-week entry must stand alone, so a decoded [1, 7] is rejected, and it
          // needs a start_date. Any other week set must have a null start_date.
          if (weekNumbers.size() > 1) {
            throw new SDPAPIException("Alternate week options cannot be clubbed with other weeks", 4001, "week_number");
          }
          if (currentBean.isNull("start_date")) {
            throw new SDPAPIException("Alternate week option needs a start date", 4001, "start_date");
          }
        }
        else if (!currentBean.isNull("start_date")) {
          throw new SDPAPIException("Start date is not required", 4001, "start_date");
        }
      }
    }
    return super.validate(diff, currentBean, apiRequest);
  }
  
  @Override
  public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception { 
    super.preProcess(diff, currentBean);
    APIRequest apiRequest = APIContext.getAPIRequest();
    if (EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation)) {
    	JSONObject hop = currentBean.optJSONObject("hours");
      // JSONObject.NULL.equals(null) is true, so a missing hours object skips the link step.
      if (!JSONObject.NULL.equals(hop) && apiRequest.navigationInfo != null 
        && apiRequest.navigationInfo.getParentBean() != null && !hop.has("operational_hours")) {
      	hop.put("operational_hours", apiRequest.navigationInfo.getParentBean());
      }
    } 
  }
}
