/*
 * Before an operational day is added or updated, links its hours object to the parent operational
 * hours taken from the request's navigation info. This runs after the parent preprocessing.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class OperationalDayValidator extends DefaultEntityValidator {

  public OperationalDayValidator(Entity entity) {
    super(entity);
  }

  @Override
  public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    super.preProcess(diff, currentBean);
    APIRequest apiRequest = APIContext.getAPIRequest();
    if (EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation)) {
      JSONObject hop = currentBean.optJSONObject("hours");
      // An operational_hours value already in the hours object is kept. Nothing happens when
      // hours, navigation info or the parent bean is absent.
      if (hop != null && apiRequest.navigationInfo != null 
            && apiRequest.navigationInfo.getParentBean() != null && !hop.has("operational_hours")) {
        hop.put("operational_hours", apiRequest.navigationInfo.getParentBean());
      }
    }
  }
}
