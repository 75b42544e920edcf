/*
 * Post-processes three integration entities, chosen by entity name, after the base transformation.
 * The msCalendar integration gets module-enabled flags merged into its configuration. An encrypted
 * app_action has its value replaced with the decrypted text. For app_service_action, encrypted
 * actions lose their value when the request comes from the web client.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegrationTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(IntegrationTransformer.class.getName());

	public IntegrationTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

		super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);

		if("integration".equals(entity.getName()))
		{
			if("msCalendar".equals(entityJSON.optString("name")))
			{
				JSONObject config = entityJSON.optJSONObject("configuration");
				// A missing configuration becomes a new object, so the two flags are still
				// returned.
				if(config == null)
				{
					config = new JSONObject();
				}
				ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
				config.put("isChangeModuleEnabled", sdUtil.isModuleEnabled("ChangeModule"));
				config.put("isReleaseModuleEnabled", sdUtil.isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE));
				entityJSON.put("configuration", config);
			}
		}
		else if("app_action".equals(entity.getName()))
		{
	            // is_encrypted must be present; an unencrypted value is returned as stored.
	            if(!entityJSON.getBoolean("is_encrypted")) {
	                return;
	            }

	            entityJSON.put("value", IntegrationUtil.getInstance().getDecryptedValue(entityJSON.getString("value")));
		}
		else if("app_service_action".equals(entity.getName()))
		{
			if(!entityJSON.has("actions")) {
				return;
			}

			// The return inside the lambda only skips the current action, not the rest of the
			// loop.
			entityJSON.getJSONArray("actions").forEach(action -> {
				JSONObject actionJSON = (JSONObject) action;
				if(!actionJSON.getBoolean("is_encrypted")) {
					return;
				}

				// Only web-client requests drop the encrypted value; other clients receive it as
				// stored.
				if(APIContext.getAPIRequest().isFromWebClient()) {
					actionJSON.remove("value");
				}
			});
		}
    }
}
