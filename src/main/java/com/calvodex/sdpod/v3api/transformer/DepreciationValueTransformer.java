/*
 * After the base transform, rewrites a numeric remaining_life into a duration string for the
 * logged-in user. This is skipped when the list is filtered by the "annual_depreciation" filter.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DepreciationApiUtil;

import java.util.Map;

import org.json.JSONObject;

public class DepreciationValueTransformer extends EntityTransformer 
{
    public DepreciationValueTransformer(Entity entity) 
    {
	    super(entity);
	}
	 
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception 
    {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        boolean isAnnualDepreciation = false;
        if(listInfo != null && listInfo.getFilterBy() != null){

            // The filter string is parsed as JSON, and get("name") throws if it has no name key.
            JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
            if("annual_depreciation".equals(filterBy.get("name"))){
                isAnnualDepreciation = true;
            }
        }
        // isNull is true for both an absent key and JSON null, so either case leaves
        // remaining_life untouched. optInt gives 0 for a non-numeric value.
        if(!isAnnualDepreciation && !entityJSON.isNull("remaining_life")){
            int remLife = entityJSON.optInt("remaining_life");
            String remainingLife = new DepreciationApiUtil().convertIntToDuration(APIContext.getLoggedInUserId(), remLife);
            entityJSON.put("remaining_life", remainingLife);
        }
    }

}
