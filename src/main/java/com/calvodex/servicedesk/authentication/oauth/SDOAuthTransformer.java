/*
 * Rebuilds an OAuth feature configuration so the client secret is passed through the password
 * field type's display conversion and, when the OAUTH_SSO PROXY_ENABLED login setting is true, the
 * configured proxy is attached. If any step inside the try fails, the error is logged and the
 * input feature is returned unchanged.
 */
package com.calvodex.servicedesk.authentication.oauth;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.LoginConfigUtil;
import com.zoho.authentication.oauth.OAuthConfigTransformer;
import com.zoho.authentication.oauth.OAuthException;
import com.zoho.authentication.oauth.OAuthFeature;

import java.net.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDOAuthTransformer implements OAuthConfigTransformer{

    private static final Logger LOGGER = Logger.getLogger(SDOAuthTransformer.class.getName());
    /**
     * The settings listed in the builder chain are copied unchanged from the input. The proxy
     * stays null when the setting is off or when fetchProxy returns none.
     */
    @Override
    public OAuthFeature transformFeature(OAuthFeature oAuthFeature) throws OAuthException {
        Field field = Entity.getByName("oauth_feature").getFieldByName("client_secret");
        OAuthFeature transformedFeature = oAuthFeature;
        try {
            String clientSecret = (String) FieldType.PASSWORD.getValueToDisplay(oAuthFeature.getClientSecret(), field);

            Proxy proxy = null;

            // The lookup is given Boolean.TRUE as its third argument, and comparing with
            // Boolean.TRUE.equals makes a null result count as disabled.
            if (Boolean.TRUE.equals(LoginConfigUtil.getLoginConfigBoolean("OAUTH_SSO", "PROXY_ENABLED", Boolean.TRUE))) {
                proxy = ProxySettingsUtil.getInstance().fetchProxy();
            }

            transformedFeature = new OAuthFeature.OAuthFeatureBuilder(oAuthFeature.getName(),
                    oAuthFeature.getPid(),
                    oAuthFeature.getResourceURL(),
                    clientSecret,
                    oAuthFeature.getScope(),
                    oAuthFeature.getFeatureRedirectURL()
                )
                .errorRedirectURL(oAuthFeature.getErrorRedirectURL())
                .isRefreshTokenSupported(oAuthFeature.isRefreshTokenSupported())
                .isEnabled(oAuthFeature.isEnabled())
                .logoutURL(oAuthFeature.getLogoutURL())
                .mappedProperty(oAuthFeature.getMappedProperty())
                .userProperty(oAuthFeature.getUserProperty())
                .protocol(oAuthFeature.getProtocol())
                .proxy(proxy)
                .build();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating feature cache", e);
        }

        return transformedFeature;
    }
}
