/*
 * Handles two custom operations on an Azure domain, test_domain_connection and get_access_token,
 * by reloading the domain through the GET API and passing it to AzureADUtil. Every other operation
 * goes to the admin handler. For get_access_token, a stored token is returned as is while the
 * current time is below its expiry. Otherwise the result comes from AzureADUtil. Four Azure
 * sub-entities also report no primary field value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AzureADUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AzureDomainEntityHandler extends AdminEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(AzureDomainEntityHandler.class.getName());

	public AzureDomainEntityHandler(Entity entity) {
		super(entity);
	}

	protected String getPrimaryFieldValue(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {

		// For the credential, field map, selected field and sync detail sub-entities, null is
		// returned as the primary value. Any other entity name falls through to the parent's rule.
		if("azure_credential".equals(entityObject.getName()) || "azure_field_map".equals(entityObject.getName()) || "azure_selected_field".equals(entityObject.getName()) || "azure_sync_detail".equals(entityObject.getName())) {
			return null;
		}
		else {
			return super.getPrimaryFieldValue(entityObject, dataObject, historyDiffValues);
		}

	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {

		String operationName = apiRequest.convenienceOperationName;
		if("test_domain_connection".equals(operationName) || "get_access_token".equals(operationName)) {
			new EntityMessages();
			APIResult result = new APIResult(new EntityOrRelationshipResponse(operationName));
			// The domain with the request's entity id is fetched again through the GET API, so the
			// operation works on the stored record. The response is then rebuilt into a bean of
			// the azure_domain entity.
			APIRequest apiRequestNew = SDPAPIUtil.invokeGetAPI("azure_domain", apiRequest.entityId, null, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);
			EntityOrRelationshipResponse er = apiRequestNew.er;
			JSONObject respObj = er.getResultJSON(EntityOperation.GET);
			EntityBeanObject entityJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("azure_domain"), respObj.getJSONObject("azure_domain"));
			JSONObject apiResult = new JSONObject();
			if("test_domain_connection".equals(operationName)) {
				apiResult = AzureADUtil.getInstance().addOrUpdateDomainCredentials(entityJSON, operationName);
			}
			else if("get_access_token".equals(operationName)) {
				if(entityJSON.get("azure_credential") != JSONObject.NULL) {
					JSONObject credJSON = entityJSON.getJSONObject("azure_credential");
					String accessToken = credJSON.getString("access_token");
					Long accessTokenExpiry = credJSON.getLong("access_token_expiry");
					// Expiry is compared with the epoch-millisecond clock. With an expiry of 5000
					// and a current time of 4000, the stored token is returned with status_code
					// 2000. At 5000 or later, the result comes from AzureADUtil instead.
					if(System.currentTimeMillis() < accessTokenExpiry) {
						apiResult.put("access_token", accessToken);
						apiResult.put("access_token_expiry", accessTokenExpiry);
						apiResult.put("status", "success");
						apiResult.put("status_code", "2000");
					}
					else {
						apiResult = AzureADUtil.getInstance().addOrUpdateDomainCredentials(entityJSON, operationName);
					}
				}
				else {
					apiResult = AzureADUtil.getInstance().addOrUpdateDomainCredentials(entityJSON, operationName);
				}
				// Only get_access_token attaches the reloaded domain to its response.
				// test_domain_connection returns AzureADUtil's object alone.
				apiResult.put("azure_domain", entityJSON);
			}
			result.er.setData(apiResult);
			return result;
		}
		else {
			return super.handleOperation(apiRequest);
		}

	}

}
