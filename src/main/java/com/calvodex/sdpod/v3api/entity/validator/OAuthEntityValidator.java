/*
 * Adds checks to the parent field validation for the oauth_feature sub-request. When the only diff
 * entry turns is_enabled on, the SameSite cookie value must be unset or "None"; otherwise error
 * 4510 is raised with a localized warning. For other edits, it reads the parent request's input.
 * Outside asset builds, it then requires a non-empty OAuth field mapped to the login name whenever
 * the mapped property is email or upn.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OAuthEntityValidator extends DefaultEntityValidator {

  public OAuthEntityValidator(Entity entity) {
    super(entity);
  }

  @Override
  public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    boolean status = super.doFieldValidation(diff, apiRequest, currentBean);
    if (status && apiRequest instanceof APIRequest.SubApiRequest && "oauth_feature".equals(apiRequest.getEntityOrRelationshipName())) {
      // A single-entry is_enabled diff that sets the value to false skips both branches, while a
      // null diff goes to the else branch.
      if (diff != null && diff.size() == 1 && diff.get("is_enabled") != null) {
        if (Boolean.TRUE.equals(diff.get("is_enabled").getNewValue())) {
          String sameSiteValue = SecurityUtil.getInstance().getSameSiteValue(false);
          if (sameSiteValue != null && !"None".equalsIgnoreCase(sameSiteValue)) {
            String knowMore = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.admin.dcconfig.tools.knowmore");
            // The warning embeds a help link, built as an HTML anchor around the localized
            // know-more text.
            String alertLink = "<a href='https://help.product.example/configurations/helpdesk/troubleshootingmailserver$samesite-cookie-attribute-issue' target='_blank' rel='noopener noreferrer' class='text-link'>"+knowMore+"</a>";
            String oauthSso = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sso.mode.title", new Object[]{ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("auth.oauth.common.authtype.oauth")});
            throw new SDPAPIException(4510, ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("auth.warning.samesite", new Object[]{oauthSso, alertLink}));
          }
        }
      }
      else {
        InputData inputData = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().inputData;
        JSONObject inputJSON = inputData.getInputJSON();
        String mappedProperty = currentBean.getString("mapped_property");
        // The mapped_property in the diff takes precedence over the stored one, so the rule checks
        // the value being saved.
        if (diff != null && diff.get("mapped_property") != null) {
          mappedProperty = (String) diff.get("mapped_property").getNewValue();
        }
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && ("email".equals(mappedProperty) || "upn".equals(mappedProperty))) {
          boolean isValidLoginName = false;
          JSONArray additionalFields = inputJSON.getJSONObject("oauth_provider").getJSONArray("additional_fields");
          for (int i = 0, length = additionalFields.length(); i < length; i++) {
            JSONObject additionalField = additionalFields.getJSONObject(i);
            if ("default_fields.login_name".equals(additionalField.getString("sd_field_name"))) {
              // A matching entry with an empty oauth_field_name ends the scan, so a matching entry
              // after it is not counted.
              if (additionalField.getString("oauth_field_name").isEmpty()) {
                break;
              }
              isValidLoginName = true;
            }
          }
          if (!isValidLoginName) {
            // Error 4012 is raised against default_fields.login_name when no usable login-name
            // mapping was found.
            throw new SDPAPIException(4012, "default_fields.login_name");
          }
        }
      }
    }
    return status;
  }

}
