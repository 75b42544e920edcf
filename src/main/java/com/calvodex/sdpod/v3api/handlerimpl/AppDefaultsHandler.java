/*
 * Serves app defaults through the cached entity handler and adds the get_default_config operation.
 * handleOperation routes that operation name, in any letter case, to getDefaultConfig.
 * getDefaultConfig refuses requesters and returns an app_defaults response whose default object
 * holds the partial data of the default site. Every other request goes to the parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AppDefaultsHandler extends CachedEntityHandler {
    
    private static final Logger LOGGER = Logger.getLogger(AppDefaultsHandler.class.getName());

    public AppDefaultsHandler(Entity entity) {
        super(entity);
    }
    
    /**
     * Overridden to handle the get_default_config convenience operation
     * @param apiRequest The API request object
     * @return The API result
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;
        // The name is compared ignoring case, so GET_DEFAULT_CONFIG also matches; a null name
        // falls through to the parent.
        if("get_default_config".equalsIgnoreCase(convenienceOperationName)) {
            return getDefaultConfig(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }
    
    /**
     * Retrieves the app defaults
     * @param apiRequest The API request object
     * @return The API result object
     */
    private APIResult getDefaultConfig(APIRequest apiRequest) throws Exception {
        // Requesters are rejected with SDPAPIException 4002 before any data is built.
        if (UserAdminUtil.getInstance().isRequester(apiRequest.userId)) {
            throw new SDPAPIException(4002);
        }
        // The messages object is attached empty, so the response carries no entity messages.
        EntityMessages entityMessages = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("app_defaults");
        EntityBeanObject responseBean = EntityBeanObject.getNewBeanObject(entity);
        // The bean is a new bean for this handler's entity, holding only the default key.
        responseBean.put("default", buildDefaults());
        response.setData(responseBean);
        response.addMessages(entityMessages);
        return new APIResult(response);
    }
    
    private JSONObject buildDefaults() throws Exception {
        JSONObject defaults = new JSONObject();
        // Only the site key is filled, with the partial reference data of the site whose id
        // getDefaultSiteId returns.
        Object siteData = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("site"), ServiceDeskUtil.getInstance().getDefaultSiteId());
        defaults.put("site", siteData);
        return defaults;
    }
}
