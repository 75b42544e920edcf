package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formats asset history entries: converts time for the client and makes sure each entry carries a
 * diff array.
 */
public class AssetHistoryTransformer extends EntityTransformer {

    /**
     * Transformer for returning asset history details.
     * @param entity Entity.
     */
    public AssetHistoryTransformer(Entity entity) {
        super(entity);
    }

    /**
     * Transform the asset history details of the response to standard payload format.
     *
     * @param entityJSON json contains each entity object value.
     * @param listInfo   listInfo of each entity.
     * @param additionalInfo request parameter and values request parameter
     * @param navInfo Navigational details.
     * @throws Exception Throws exception for invalid input.
     */
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        Long auditId = entityJSON.getLong("id");
        // time is replaced by the client date-time object built from its raw value.
        entityJSON.put("time", SDPAPIUtil.getClientDateTimeObj(entityJSON.getJSONObject("time").get("value")));
        JSONObject auditHistoryDetails = new JSONObject();
        JSONArray diff = null;
        JSONArray software_diff = null;
        // A missing diff is fetched through the handler of the navigation's reference entity, not
        // through this transformer's own entity.
        Entity refEntity = navInfo.getRefField().getRefEntity();
        // A fetched diff is stored in its fetched order and is not reversed. If the fetch fails,
        // an empty array is stored so the key is always present.
        if(!entityJSON.has("diff")){
            EntityHandler handler = (EntityHandler) refEntity.getHandlerInstance();
            try {
                auditHistoryDetails =  handler.get(auditId);
                entityJSON.put("diff", auditHistoryDetails.opt("diff"));
            }
            catch(Exception e){
                entityJSON.put("diff", new JSONArray());
            }
        }
        else if(entityJSON.has("diff") && !entityJSON.isNull("diff")){
            diff = entityJSON.getJSONArray("diff");
            JSONArray resultArray = getDiffArray(diff);
            entityJSON.put("diff",resultArray);
        }
    }

    /**
     * Returns the diff entries in reverse order.
     */
    private JSONArray getDiffArray(JSONArray diff) throws Exception {
        int hw_diff_size = diff.length();
        JSONArray resultArray = new JSONArray();
        // Example: [a, b, c] becomes [c, b, a] in a new array. Every element must be a JSONObject,
        // or the cast throws.
        for(int i = hw_diff_size-1; i>=0; i--){
            JSONObject details = (JSONObject) diff.get(i);
            resultArray.put(details);
        }
        return resultArray;
    }

}
