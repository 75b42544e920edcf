/*
 * Writes the meta_info field as a parsed JSON object, while every other field goes through the
 * default handling.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

public class IntegrationDeviceTypeTransformer extends DefaultEntityTransformer {


    public IntegrationDeviceTypeTransformer(Entity entity) {
        super(entity);
    }


    @Override
    public void putInJSONObject(EntityBeanObject entityJSON,Field field,Object value,ListInfo listInfo) throws Exception{
        if("meta_info".equals(field.getName()))
        {
            // value must be non-null, and its string form must be JSON object text, e.g. {"a":1}.
            entityJSON.put("meta_info", new JSONObject(value.toString()));	//No I18N
        }
        else {
            super.putInJSONObject(entityJSON,field,value,listInfo);	
        }
    }

}
