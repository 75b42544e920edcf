/*
 * For GET and UPDATE operations, normalizes a custom widget location's criteria. A JSON null
 * becomes an empty array, and a non-null value is reparsed and passed through the shared criteria
 * formatter. Other operations leave the record unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.simple.JSONArray;

public class CWLocationTransformer extends DefaultEntityTransformer
{
	private static Logger logger=Logger.getLogger(CWLocationTransformer.class.getName());

	public CWLocationTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
    APIRequest apireq = APIContext.getAPIRequest();
      if(apireq.operation.equals(EntityOperation.GET) || apireq.operation.equals(EntityOperation.UPDATE)) {
          // Replacing null with an empty array first means the following check sees a non-null
          // value, so an empty array is also sent through the formatter.
          if(entityJSON.has("criteria") && entityJSON.get("criteria") == JSONObject.NULL ){
              entityJSON.put("criteria",new JSONArray());
          }if(entityJSON.has("criteria") && !entityJSON.isNull("criteria") ){
              // The criteria value is read in its string form and reparsed into an org.json array,
              // the type the formatter accepts.
              org.json.JSONArray criteriaArray = new org.json.JSONArray(entityJSON.optString("criteria"));
              org.json.JSONArray criteria = CustomWidgetUtil.getInstance().formatCriteria(criteriaArray);
              entityJSON.put("criteria",criteria);
          }
        }
	}
}
