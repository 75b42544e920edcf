/*
 * Adds per-user progress and slide details to product tour records after the parent transform has
 * run. Two independent blocks run in order and both write user_progress, so when both apply, the
 * second block's value is the one returned.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourDetailsTransformer extends EntityTransformer {

    public TourDetailsTransformer (Entity entity) {

        super(entity);
    }

    @Override
    public void transformEntityJSON (EntityBeanObject jsonObject, ListInfo listInfo, Map map, NavigationInfo navigationInfo) throws Exception {

        super.transformEntityJSON(jsonObject, listInfo, map, navigationInfo);
        EntityOperation operation = APIContext.getAPIRequest().operation;


        // Only a single-record GET, where listInfo is null, takes the first entry of progresses as
        // user_progress, stamps it with the current time and drops the progresses key. An empty
        // array yields a null user_progress.
        if (operation == EntityOperation.GET && jsonObject.has("id") && listInfo == null) {
            JSONArray tourProgressArray = jsonObject.getJSONArray("progresses");
            JSONObject userProgressObj = null;
            if (tourProgressArray.length() > 0) {
                userProgressObj = new JSONObject();
                // The entry is taken from the array itself, so current_time is written into that
                // object in place.
                userProgressObj = tourProgressArray.getJSONObject(0);
                userProgressObj.put("current_time",SDPAPIUtil.getDateTimeObject(System.currentTimeMillis()));

            }
            jsonObject.put("user_progress",userProgressObj);
            jsonObject.remove("progresses");
        }
        // Skipped for convenience operations; otherwise the slide details and the logged-in user's
        // progress for this tour id are fetched from ProductTourUtil.
        if (jsonObject.has("id") && APIContext.getAPIRequest().convenienceOperationName==null) {
            Long tourId = jsonObject.getLong("id");
            JSONArray slidedetailsArray = ProductTourUtil.getInstance().getTourSlideDetails(tourId);
            ArrayList userIdsList = new ArrayList();

            jsonObject.put("slide_details",slidedetailsArray);
            Long userId = APIContext.getLoggedInUserId();
            JSONObject tourProgressObj = ProductTourUtil.getInstance().getUserTourProgessObj(tourId,userId);
            jsonObject.put("user_progress",tourProgressObj);
        }

    }
}
