/*
 * Validates a variable entity before it is saved. The bean is decrypted, checked by the parent
 * validator, and its value is checked against its declared type. It is then encrypted again when
 * it is flagged as encrypted. The owning module is then taken from the parent request or from the
 * stored module and written into the bean. For integration variables, the final decision goes to
 * the handler of the resolved integration service.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VariableValidator extends DefaultEntityValidator {

	public VariableValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		// Decryption runs first so that the parent check and the type check see plain values;
		// encryptValues re-encrypts them afterwards.
		IntegrationUtil.getInstance().decrypteBean(currentBean, apiRequest, diff);
		
		if (!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		if (!validateType(diff, currentBean, apiRequest)) {
			return false;
		}
		// The type check needs the plain value, so encryption must come after it. The bean is
		// changed in place, so the returned bean is not kept.
		encryptValues(apiRequest, currentBean);
		
		IntegrationUtil integrationUtil = IntegrationUtil.getInstance();
		String parent_name = null;
		if(apiRequest.isSubRequest())
		{
			Field parent = ((APIRequest.SubApiRequest) apiRequest).parentField;
			parent_name = parent.getEntity().getName(); 
		}
		else if(apiRequest.operation.equals(EntityOperation.UPDATE))
		{
			// On an update outside a sub-request, the stored module is reused, and it defaults to
			// "GV" when absent.
			parent_name = currentBean.optString("module","GV");
		}
		
		if(parent_name != null)
		{
			// Variables under a global variable group keep their existing module.
			if(!parent_name.equals("global_variable_group"))
			{
				currentBean.put("module", parent_name);
			}
			if(parent_name.equals("integration"))
			{
				// A value of -1 marks a missing groupid. The integration name is then read from
				// the parent request's bean, with a lookup by that bean's id when the name is
				// blank.
				Long integrationId = currentBean.optLong("groupid",-1);
				String integrationName = "";
				if(integrationId == -1)
				{
					APIRequest parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
					EntityBeanObject parentBean = parentRequest.inputData != null ? parentRequest.inputData.getCurrentBeanObject() : null;
					if(parentBean != null)
					{
						integrationName = parentBean.optString("name","");
						if(integrationName.isEmpty())
						{
							integrationName = integrationUtil.getIntegrationServiceName(parentBean.getId());
						}
					}
				}
				else
				{
					integrationName = integrationUtil.getIntegrationServiceName(integrationId);
				}
				// If no integration service name can be resolved, the variable is rejected.
				if(integrationName.isEmpty())
				{
					return false;
				}
				DefaultIntegrationHandler handler = integrationUtil.getHandler(integrationName);
				if(handler != null)
				{
					// Integration-specific rules decide the result; when there is no handler, the
					// variable is accepted.
					return handler.commonValidation(apiRequest, currentBean, diff);
				}
			}
		}
		return true;
	}

	private boolean validateType(Map<String, FieldDiff> diff, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// On update, an empty diff passes. A diff without "value" passes unless it changes "type":
		// a diff of only {type} returns false, because the stored value was never checked against
		// the new type.
		if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
			if (diff == null || diff.isEmpty()) {
				return true;
			} else if (!diff.containsKey("value")) {
				return diff.containsKey("type") ? false : true;
			}
		}
		String type = bean.optString("type");
		String value = bean.get("value").toString();
		try {
			// Unknown types return false, and parse failures are caught below and also return
			// false.
			switch (type) {
			case "JSONObject":
				new JSONObject(value);
				break;
			case "JSONArray":
				// There is no break here, so after parsing, control falls into the text case's
				// break.
				new JSONArray(value);
			case "text":
				break;
			case "boolean":
				// Only the exact lower-case strings pass, so "TRUE" fails.
				return value.equals("true") || value.equals("false") ? true : false;
			default:
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	
	private EntityBeanObject encryptValues(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		try
		{
			{
				if (bean.has("is_encrypted") && bean.getBoolean("is_encrypted"))
				{
					// An update that sends no value leaves the stored ciphertext untouched.
					if(bean.has("id") && !bean.has("value"))
					{
						//update without value,ignore encryption
						return bean;
					}
					String value = bean.getString("value");
					bean.put("value", IntegrationUtil.getInstance().getEncryptedValue(value));
				}
			}
			return bean;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// This is reached only when reading or encrypting the value threw; the failure is turned
		// into an API error with code 4001.
		throw new SDPAPIException("sdp.api.security.exception.value.invalid", 4001);
	}
}
