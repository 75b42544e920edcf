/*
 * For client GET requests, removes internal-only values from the response after the default
 * transformation: the access token from the credential object, and the delta and next links from
 * the sync-detail object. Each nested object is edited only when it is present.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class AzureDomainEntityTransformer extends DefaultEntityTransformer {
	
	public AzureDomainEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();
		// Both conditions are required, so a GET that does not come from a client, or any other
		// operation, keeps the token and links.
		if(req.requestPolicy.fromClient && req.operation == EntityOperation.GET) {
			EntityBeanObject credentialObject = entityJSON.getEntityBeanObject("azure_credential");
			if(credentialObject != null && credentialObject.has("access_token")) {
				credentialObject.remove("access_token"); // pass access token only for internal API call.
			}
			EntityBeanObject syncDetailObject = entityJSON.getEntityBeanObject("azure_sync_detail");
			if(syncDetailObject != null) {
				if(syncDetailObject.has("delta_link")) {
					syncDetailObject.remove("delta_link"); // pass sync links only for internal API call.
				}
				if(syncDetailObject.has("next_link")) {
					syncDetailObject.remove("next_link");
				}
			}
		}
	}

}
