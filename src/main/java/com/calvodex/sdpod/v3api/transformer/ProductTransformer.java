/*
 * Shapes product records after the image transform. Asset builds drop product_icon. Service desk
 * builds whose additionalInfo carries PRIMARY_MEDIAID get a product_primary_icon object with an
 * image download link. getTransformedValue formats the cost field according to the global number
 * configuration.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class ProductTransformer extends ImageTransformer{

    public ProductTransformer(Entity entity){
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
            entityJSON.remove("product_icon");
        }
        // A PRIMARY_MEDIAID key that is present but null still leads to a put of
        // product_primary_icon, with null instead of an object.
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && additionalInfo != null && additionalInfo.containsKey("PRIMARY_MEDIAID")){
            JSONObject mediaJSON = null;
            Long mediaId = (Long)additionalInfo.get("PRIMARY_MEDIAID");
            if(mediaId != null){
                mediaJSON = new JSONObject();
                // The path is built from the navigation parent, so navInfo must be non-null here.
                // The product id becomes the last path segment.
                String path = SDPAPIUtil.constructPath(new NavigationInfo(navInfo.getParentEntity(), null, navInfo.getRefField(), navInfo.getGrandParentInfo()), entity, null,entityJSON.getId().toString(), "",false);
                // For example, media id 7 gives "/api/v3" + path + "/images/7".
                String downloadUrl = "/api/v3" + path + "/images/" + mediaId;
                mediaJSON.put("content-url",downloadUrl);
                mediaJSON.put("id",mediaId);
            }
            entityJSON.put("product_primary_icon",mediaJSON);
        }
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {

        String fieldName = field.getName();
        // Only the double-typed cost field is formatted as a string, with null mapped to JSON
        // null. All other fields go through the parent conversion.
        if (field.getFieldType() == FieldType.DOUBLE &&  "cost".equals(fieldName)) {
            return value == null ? JSONObject.NULL : CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) value);
        }
        return super.getTransformedValue(field, value, listInfo);
    }
}
