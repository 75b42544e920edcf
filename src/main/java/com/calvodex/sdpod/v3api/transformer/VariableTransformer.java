/*
 * Rewrites a variable's value by its type before the base transform runs. Encrypted variables lose
 * the value, boolean ones get a real boolean, and JSONObject ones are parsed from text, with
 * asset_state resolved to partial data by its id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Map;

import org.json.JSONObject;

public class VariableTransformer extends EntityTransformer {
    public VariableTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // is_encrypted and type must both be present, or getBoolean and getString throw. The
        // encryption check comes first, so an encrypted variable of any type never exposes its
        // value.
        if (entityJSON.getBoolean("is_encrypted")) {
            entityJSON.remove("value");
        } else if (entityJSON.getString("type").equals("boolean")) {
            entityJSON.put("value", entityJSON.getBoolean("value"));
        } else if (entityJSON.getString("type").equals("JSONObject")) {
            // The stored value is JSON text. For asset_state, only its id is read before the whole
            // object is replaced.
            JSONObject value = new JSONObject(entityJSON.getString("value"));
            if ("asset_state".equals(entityJSON.getString("name"))) {
                Long assetStateID = value.getLong("id");
                value = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("asset_state"), assetStateID);
            }
            entityJSON.put("value", value);
        }
        // The base transform runs last, so it sees the rewritten value.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
    }
}
