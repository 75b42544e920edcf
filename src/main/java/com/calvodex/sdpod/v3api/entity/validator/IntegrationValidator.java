/*
 * Validates integration entities, branching on the entity name. For app_action, an encrypted value
 * is replaced by its stored encrypted form before the parent validation runs; afterwards, the
 * allowed keys and values are restricted per action type. For app_service_action, the code
 * enforces a unique action name per service, per-type action count limits, the required action
 * types and a payload size limit. A parent entity ID is taken from navigation info, the bean's
 * service, or the parent request. When such an ID is found on a web-client request, the
 * integration service's own handler gets the final say.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationValidator extends DefaultEntityValidator {
    public IntegrationValidator(Entity entity) {
        super(entity);
    }
    
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Stays null unless a parent ID can be found. A null ID skips the handler delegation at
        // the end.
        Long parentEntityId = null;
        // In case of app_action entity, the is_encrypted key is used for decrypting the value
         if("app_action".equals(entity.getName())){
            // Encryption happens before super.validate, so the parent validation and everything
            // after it see the re-encrypted value.
            currentBean = encryptValues(apiRequest, currentBean, diff);
         }else if(apiRequest.navigationInfo != null) {
            parentEntityId = apiRequest.navigationInfo.getParentId();
            // When the navigation info has no parent ID, the ID of the bean's service is used
            // instead.
            if(parentEntityId == null && currentBean.has("service")) {
                parentEntityId = currentBean.getJSONObject("service").getLong("id");
            }
         }
        if(!super.validate(diff, currentBean, apiRequest)) {
            return false;
        }

        ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if("app_action".equals(entity.getName())){
            EntityOperation operation = apiRequest.operation;
            if (operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)) {
                // An app_action add or update is cast as a sub-request. When its parent request is
                // also a sub-request, that request's parent ID replaces any ID found earlier.
                APIRequest request = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
                if(request.isSubRequest()) {
                        parentEntityId = request.navigationInfo.getParentId();
                }
                switch (currentBean.get("type").toString()) {
                    // For http_method, the value must be one of the five uppercase verbs as the
                    // whole string; other request_params keys are not checked.
                    case "request_params": if ("http_method".equals(currentBean.optString("key"))) {
                                //Input validation to check for possible attack.
                                if (!match("GET|DELETE|POST|PUT|PATCH", currentBean.optString("value"))) {
                                    throw new SDPAPIException("sdp.api.security.exception.method.invalid", 4001);
                                }
                            } else if ("url".equals(currentBean.optString("key"))) {
                                //Input validation to check for possible SSRF(PortScan) attack.
                                try {
                                    //Check if the IP and port mentioned in URL is restricted to use
                                    CommonUtil.getInstance();
                                    // Any exception from the IP-based URL check becomes the
                                    // generic invalid_url error, so its own message is not passed
                                    // on.
                                    CommonUtil.checkIPBasedURL(currentBean.optString("value"));
                                } catch (Exception ex) {
                                    throw new SDPAPIException("api.common.invalid_url", 4001);
                                }
                                // The URL must also match this http or https pattern as a whole,
                                // so a value with spaces or another scheme fails.
                                if (!match("http[s]?://(?:[a-zA-Z]|[0-9]|[$-{}_@.&+]|[!*\\(\\),]|(?:%[0-9a-fA-F][0-9a-fA-F]))+", currentBean.optString("value"))) {
                                    throw new SDPAPIException("api.common.invalid_url", 4001);
                                }
                            }
                            break;
                    case "auth_details":
                            String key = currentBean.optString("key");
                            if ("auth_mechanism".equals(key)) {
                                // The (?i) flag makes this case-insensitive, so "BASIC", "no auth"
                                // and "Connection" all pass.
                                if (!match("(?i)basic|No Auth|connection", currentBean.optString("value"))) {
                                    throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.security.pattern.notmatched", new Object[]{"auth_mechanism"}), 4001);
                                }
                            } else if (!("username".equals(key) || "password".equals(key) || "accesstoken".equals(key))) {
                                throw new SDPAPIException("sdp.api.security.exception.value.invalid", 4001);
                            }
                            break;
                    // payload_params accepts only the payload_data_type key, with the value
                    // form_encode, raw_json or raw.
                    case "payload_params": if ("payload_data_type".equals(currentBean.optString("key"))) {
                                //Input validation to check for possible attack.
                                if (!match("form_encode|raw_json|raw", currentBean.optString("value"))) {
                                    throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.security.pattern.notmatched", new Object[]{"payload_data_type"}), 4001);
                                }
                            } else {
                                throw new SDPAPIException("sdp.api.security.exception.value.invalid", 4001);
                            }
                            break;
                    // Action types other than the three above get no key or value checks here.
                    default:
                            break;
                }
            }
        }
        else if("app_service_action".equals(entity.getName())){
            // Read as (diff present and name changed) or add. An existing action with the same
            // name under the same service is a conflict, unless on update it is this same action.
            if (diff != null && diff.containsKey("name") || EntityOperation.ADD.equals(apiRequest.operation)) {
                String name = currentBean.getString("name");
                Long serviceId = currentBean.getJSONObject("service").getLong("id");
                Long actionId = IntegrationUtil.getInstance().getActionID(name, serviceId);
                if (actionId != null && (EntityOperation.ADD.equals(apiRequest.operation) || currentBean.getLong("id") != actionId)) {
                    throw new SDPAPIException(4008, "name");
                }
            }
            //Limit the count of integration actions
            String parent_entity = "";
            // The parent entity name comes from the parent request when the request is a
            // sub-request. If the cast fails, it stays empty and navigation info is tried next.
            try
            {
                APIRequest parentReq = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
                parent_entity = parentReq.entity.getName();
            }
            catch(Exception e)
            { }
            if(parent_entity.isEmpty() && apiRequest.navigationInfo != null) {
                parent_entity = apiRequest.navigationInfo.getParentEntity().getName();
            }
            
            // Per-type limits: url_params and request_params share MAX_PARAMS, request_headers
            // uses MAX_HEADER, payload_params and response_format allow 1, and auth_details allows
            // 3.
            JSONObject count = new JSONObject().put("url_params", new JSONObject().put("max_count", new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PARAMS", "integration"))).put("count", 0))
                    .put("request_headers", new JSONObject().put("max_count", new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HEADER", "integration"))).put("count", 0))
                    .put("request_params", new JSONObject().put("max_count", new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PARAMS", "integration"))).put("count", 0))
                    .put("payload_params", new JSONObject().put("max_count", 1).put("count", 0))
                    .put("auth_details", new JSONObject().put("max_count", 3).put("count", 0))
                    .put("response_format", new JSONObject().put("max_count", 1).put("count", 0));
            
            JSONArray actions = currentBean.getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {
                // Each action increments its type's counter and fails as soon as the counter
                // exceeds the limit. With a limit of 1, a second payload_params action makes the
                // count 2 and is rejected. An action type outside the six keys makes getJSONObject
                // throw.
                JSONObject obj = count.getJSONObject(actions.getJSONObject(i).optString("type"));
                obj.put("count", obj.getLong("count") + 1);
                if (obj.getLong("max_count") < obj.getLong("count")) {
                    throw new SDPAPIException(SDPAPIUtil.getI18NString("common.limit.message", new Object[]{actions.getJSONObject(i).optString("type")}), 4001);
                }
            }
            
            // At least one request_params action and one auth_details action are always required;
            // payload_params is required only when no parent entity was found.
            if (count.getJSONObject("request_params").getLong("count") < 1) {
                throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound", new Object[]{"request_params"}), 4001);
            }
            if (count.getJSONObject("auth_details").getLong("count") < 1) {
                throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound", new Object[]{"auth_details"}), 4001);
            }
            if (count.getJSONObject("payload_params").getLong("count") < 1 && parent_entity.isEmpty()) {
                throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound", new Object[]{"payload_params"}), 4001);
            }
            // MAX_PAYLOAD is read in megabytes, with a default of "3", which gives 3 × 1048576 =
            // 3145728 characters. A missing payload has length 0 and passes.
            if (currentBean.optString("payload").length() > (new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PAYLOAD", "integration", "3")) * 1048576)) {
                throw new SDPAPIException(SDPAPIUtil.getI18NString("common.limit.message", new Object[]{"payload"}), 4001);
            }
        }
    
        // Only web-client requests with a parent ID are delegated. The handler's result becomes
        // the return value, and true is returned when no handler exists.
        if(apiRequest.isFromWebClient() && parentEntityId != null) {
            String name = IntegrationUtil.getInstance().getIntegrationServiceName(parentEntityId);
            DefaultIntegrationHandler handler = IntegrationUtil.getInstance().getHandler(name);
            if(handler != null) {
                return handler.commonValidation(apiRequest, currentBean, diff);
            }
        }
        return true;
    }


    /**
     * Method to encrypt the value field backend
     *
     * @param apiRequest api request
     * @param dobj       current bean
     * @return the dObj
     */
    private EntityBeanObject encryptValues(APIRequest apiRequest, EntityBeanObject dobj, Map<String, FieldDiff> diff) throws Exception {
        try {
            if (dobj.has("is_encrypted") && dobj.getBoolean("is_encrypted")) {
                String value = dobj.getString("value");
                if (apiRequest.isFromWebClient()) {
                    if (dobj.has("iv") && dobj.has("key_enc")) {
                        value = SecurityUtil.getInstance().decryptAES(value, dobj.getString("key_enc"), dobj.getString("iv"));
                    } else {
                        value = SecurityUtil.getInstance().decryptDataWithRSA(value);
                    }
                }
                dobj.put("value", IntegrationUtil.getInstance().getEncryptedValue(value));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException("sdp.api.security.exception.value.invalid", 4001);
        }
        return dobj;
    }
    
    /**
     * Uses matches(), so the whole value must fit the pattern; a null value never matches. The
     * pattern is compiled on every call.
     */
    private boolean match(String regex, String value) {
        Pattern p = Pattern.compile(regex);
        if(value == null) {
            return false;
        }
        Matcher m = p.matcher(value);
        return m.matches();
    }
}
