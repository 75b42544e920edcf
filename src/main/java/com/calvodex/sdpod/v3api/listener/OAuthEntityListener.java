/*
 * Entity listener for OAuth provider and feature records that keeps a feature's stored test
 * result, feature_info, in step with its settings. Before a write in the authentication context,
 * it resets feature_info to "{}" when a setting it depends on changes, or when only is_enabled
 * changes and the last test is over two days old. After the write it clears the OAuth cache,
 * deletes a feature's provider along with it, and turns OAuth SSO off once no login features
 * remain. The IS_COMMON_DATA thread-local flag is set in beforeDBEvent and removed at the end of
 * afterDBEvent.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.OAuthEntityHandler;
import com.calvodex.servicedesk.authentication.oauthsso.OAuthSsoUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.zoho.authentication.oauth.OAuthUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OAuthEntityListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(OAuthEntityListener.class.getName());

    public boolean isNotificationNeededForDeleteFailure() {
        return true;
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // Set before any check, so it applies to every event, including those outside the
        // authentication context.
        MDHThreadLocal.setAdditionalInfo("IS_COMMON_DATA", "true");
        if ("AUTHENTICATION".equals(OAuthEntityHandler.getContextParam())) {
            if ("oauth_feature".equals(event.getEntity().getName()) && event.differingValues != null) {
                EntityBeanObject beanObj = event.old_ro_beanobj;
                // An empty feature_info means there is no test result to invalidate.
                if (!"{}".equals(beanObj.optString("feature_info"))) {
                    // A change to is_enabled alone keeps the test result unless it is stale; any
                    // other set of changes goes to the key check below.
                    if (event.differingValues.size() == 1 && event.differingValues.get("is_enabled") != null) {
                        long testedTime = new JSONObject(beanObj.getString("feature_info")).getLong("tested_time");
                        // Example: a test 3 days old gives 259,200,000 ms, which exceeds
                        // 172,800,000 ms, so the result is cleared.
                        if (System.currentTimeMillis() - testedTime > TimeUnit.DAYS.toMillis(2)) {
                            event.new_beanobj.put("feature_info", "{}");
                        }
                        return;
                    } else {
                        // A change to any of these settings makes the earlier test result invalid.
                        Arrays.asList("user_property", "get_resource_url", "client_secret", "scope").forEach((key) -> {
                            if (event.differingValues.containsKey(key)) {
                                event.new_beanobj.put("feature_info", "{}");
                            }
                        });
                    }
                }
            } else if ("oauth_provider".equals(event.getEntity().getName()) && event.differingValues != null) {
                EntityBeanObject beanObj = event.old_ro_beanobj;
                // For a provider, the test result sits inside its nested feature object and is
                // cleared when the endpoint, token URL or client ID changes.
                if (!beanObj.isNull("feature") && !"{}".equals(beanObj.getJSONObject("feature").optString("feature_info"))) {
                    Arrays.asList("endpoint_url", "token_url", "client_id").forEach((key) -> {
                        if (event.differingValues.containsKey(key)) {
                            event.new_beanobj.getJSONObject("feature").put("feature_info", "{}");
                        }
                    });
                }
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // Runs for every event type on either entity, ahead of the delete handling.
        if (event.getEntity().getName().equals("oauth_provider") || "oauth_feature".equals(event.getEntity().getName())) {
            OAuthUtil.clearCache();
        }

        if (event.getType().equals(EventType.DELETE)) {
            if ("oauth_provider".equals(event.getEntity().getName())) {
                if (!event.deleteSuccess) {
                    throw new Exception("Delete failed");
                }
            } else if ("oauth_feature".equals(event.getEntity().getName())) {
                // The provider id is read from the old bean and matched against the ID column of
                // OAuthProviders.
                long id = event.old_ro_beanobj.getJSONObject("provider").getLong("id");
                Criteria criteria = new Criteria(Column.getColumn("OAuthProviders", "ID"), id, QueryConstants.EQUAL);
                ResourcesUtil.getInstance().delete(criteria);
            }
        }

        // After any provider event, SSO stays enabled only while at least one login feature
        // remains.
        if ("oauth_provider".equals(event.getEntity().getName()) && OAuthSsoUtil.getLoginFeatures().isEmpty() && AuthenticationUtil.isOAuthSsoEnabled()) {
            OAuthSsoUtil.setOAuthSsoEnabled(false);
        }
        MDHThreadLocal.removeAdditionalInfo("IS_COMMON_DATA");
    }
}
