/*
 * Shapes OAuth entity JSON for the API and converts the icon field between its stored value and a
 * media reference. Output always loses client_secret, and for a plain fetch of oauth_feature the
 * provider object also gets its additional_fields child list embedded. getTransformedValue and
 * getValueToStore form a pair: a stored icon value becomes a media bean holding only that id, and
 * an incoming media bean is reduced back to its id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OAuthEntityTransformer extends EntityTransformer{

    public OAuthEntityTransformer(Entity entity){
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
        super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);
        // Removed after the base transform has run, so the secret is absent from every JSON this
        // transformer produces.
        if(entityJSON.has("client_secret")) {
            entityJSON.remove("client_secret");
        }
        JSONObject providerJson = entityJSON.optJSONObject("provider");
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Applies only when the request carries neither list info nor navigation info;
        // providerJson must then be present, since getLong is called on it directly.
        if("oauth_feature".equals(entity.getName()) && apiRequest.inputData.getListInfo() == null && apiRequest.navigationInfo == null)
        {
                long id = providerJson.getLong("id");
                Entity providerEntity = Entity.getByName("oauth_provider");
                Field additionalFieldsField = providerEntity.getFieldByName("additional_fields");
                // Navigating from the provider record with this id through its additional_fields
                // relation lets the child list be fetched as it would be for a sub-resource
                // request.
                NavigationInfo info = new NavigationInfo(providerEntity,id,additionalFieldsField,null);
                JSONArray childarr = JSONDOConverter.getChildEntityList(additionalFieldsField.getRefEntity(),info,null);
                providerJson.put("additional_fields",childarr);

        }
    }

    @Override
    public Object getTransformedValue(Field field,Object value, ListInfo listInfo) throws Exception
    {
        Object result = super.getTransformedValue(field,value, listInfo);
        // A null icon falls through to the base result unchanged.
        if(field.getName().equals("icon") && value != null)
        {
            Entity refEntity = Entity.getByName("media");
            EntityBeanObject refBean = refEntity.getNewBeanObject();
            refEntity.getTransformer().putInJSONObject(refBean,refEntity.getFieldByName("id"),value, listInfo);
            return refBean;
        }
        return result;
    }
    @Override
    public Object getValueToStore(Field field, Object value) throws Exception
    {
        Object result = super.getValueToStore(field,value);
        if(field.getName().equals("icon") && value != null)
        {
            // The incoming icon value must be an EntityBeanObject, or the cast fails; only its id
            // is stored.
            return ((EntityBeanObject)value).get("id");
        }
        return result;
    }
}
