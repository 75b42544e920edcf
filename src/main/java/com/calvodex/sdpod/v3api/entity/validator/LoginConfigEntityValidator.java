/*
 * Checks login-configuration updates: after the parent's field validation passes, a request that
 * switches the OAuth SSO enabled setting on is rejected with error 4510 if no OAuth login features
 * exist or if the SameSite cookie value is anything other than None.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.authentication.oauthsso.OAuthSsoUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.Map;

public class LoginConfigEntityValidator extends DefaultEntityValidator {
    public LoginConfigEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        boolean status = super.doFieldValidation(diff, apiRequest, currentBean);
        // Category and parameter come from the current bean, not the diff, so they identify which
        // stored setting is being changed.
        String category = currentBean.getString("category");
        String parameter = currentBean.getString("parameter");
        // Runs only if field validation passed and this request sets param_value to the string
        // "true".
        if(status && "OAUTH_SSO".equals(category) && "ENABLED".equals(parameter) && diff.get("param_value") != null && "true".equals(diff.get("param_value").getNewValue())) { //validation for OAuth SSO Enabled
            // An empty feature list leaves no OAuth provider to sign in with.
            if(OAuthSsoUtil.getLoginFeatures().isEmpty()) {
                throw new SDPAPIException(4510, ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("auth.oauth.none.enabled"));
            }
            String sameSiteValue = SecurityUtil.getInstance().getSameSiteValue(false);
            // A null SameSite value skips this check; otherwise only "None", in any letter case,
            // is accepted.
            if(sameSiteValue != null && !"None".equalsIgnoreCase(sameSiteValue)) {
                String knowMore = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.admin.dcconfig.tools.knowmore");
                // The localized "know more" text becomes an HTML link, passed as a message
                // argument alongside the SSO mode title.
                String alertLink = "<a href='https://help.product.example/configurations/helpdesk/troubleshootingmailserver$samesite-cookie-attribute-issue' target='_blank' rel='noopener noreferrer' class='text-link'>" + knowMore + "</a>";
                String oauthSso = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sso.mode.title", new Object[]{ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("auth.oauth.common.authtype.oauth")});
                throw new SDPAPIException(4510, ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("auth.warning.samesite", new Object[]{oauthSso, alertLink}));
            }
        }
        // With no exception thrown, the parent's result is returned unchanged.
        return status;
    }
}
