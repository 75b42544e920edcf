/*
 * Renders placeholder records. getTransformedValue converts single fields: the display name
 * resource key is resolved for the logged-in user and prefixed with "$", and the module value
 * becomes an object holding the entity name and display name. transformEntityJSON then patches the
 * assembled JSON, replacing the display name of release placeholders with the release role's name
 * from cache.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PlaceHolderTransformer extends EntityTransformer{

    private static Logger logger = Logger.getLogger(PlaceHolderTransformer.class.getName());

    public PlaceHolderTransformer(Entity entity) {
        super(entity);
    }


    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        // The display name is stored as a resource key; resolve it for the logged-in user
        if("display_name".equals(field.getName()) && value != null){
            SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
            // For example, a key resolving to "Requester" is returned as "$Requester".
            String displayName = "$"+bnd.getString((String)value);
            return displayName;
        }
        if("module".equals(field.getName()) && value != null){
            // The module value is lower-cased to find the entity. cm_base is replaced by the
            // module named in the request input when there is one, so input {"module":"change"}
            // turns cm_base into change.
            String entityName = value.toString().toLowerCase();
            InputData inputData = APIContext.getAPIRequest().inputData;
            if(entityName.equals("cm_base") && inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("module")){
                entityName = inputData.getInputJSON().getString("module");
            }

            JSONObject module = new JSONObject();
            Entity entity = Entity.getByName(entityName);
            module.put("name",entity.getName());
            module.put("display_name",entity.getDisplayValue());
            return module;
        }
        return super.getTransformedValue(field, value, listInfo);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        // The module value here is the object built in getTransformedValue, so its name key holds
        // the entity name.
        if(!entityJSON.isNull("module")){
            String module = entityJSON.optJSONObject("module").optString("name");
            if("release".equals(module)){
                // The bridge is loaded by class name, and a new instance is created on each call.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                // The role is looked up by the placeholder's name as internal_name, and spaces in
                // its display name become underscores. For example, "Release Manager" becomes
                // "$Release_Manager".
                String roleDisplayName = sdpBridge.getReleaseRoleBeanFromCache(entityJSON.getString("name"),"internal_name").getString("name").replaceAll(" ","_");
                entityJSON.put("display_name","$"+roleDisplayName);
            }
        }

    }
}
