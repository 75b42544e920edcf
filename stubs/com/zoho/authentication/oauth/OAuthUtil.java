// Stands in for the platform's OAuth sign-in: a cache of the identity providers (table OAuthProviders: ID, NAME,
// CLIENT_ID, ENDPOINT_URL, TOKEN_URL) and their features (table OAuthFeatures: ID, NAME, PROVIDER_ID, RESOURCE_URL,
// CLIENT_SECRET, SCOPE, FEATURE_REDIRECT_URL, ERROR_REDIRECT_URL, IS_REFRESH_TOKEN_SUPPORTED, IS_ENABLED, LOGOUT_URL,
// MAPPED_PROPERTY, USER_PROPERTY, PROTOCOL). Each feature passes the product's OAuthConfigTransformer (class named
// by the setting sdp.oauth.transformer) as it enters the cache.
package com.zoho.authentication.oauth;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class OAuthUtil {

    private static final Map<Long, OAuthSettings> PROVIDERS = new ConcurrentHashMap<>();
    private static final Map<Long, OAuthFeature> FEATURES = new ConcurrentHashMap<>();
    private static final Map<String, Long> FEATURE_IDS = new ConcurrentHashMap<>();

    /** Loads the providers and features when the cache is empty. */
    public static synchronized void initCache() throws Exception {
        if (!PROVIDERS.isEmpty()) {
            return;
        }
        OAuthConfigTransformer transformer = (OAuthConfigTransformer) Class.forName(System.getProperty("sdp.oauth.transformer",
                "com.calvodex.servicedesk.authentication.oauth.SDOAuthTransformer")).getDeclaredConstructor().newInstance();
        for (Iterator<Row> it = rows("OAuthProviders"); it.hasNext();) {
            Row row = it.next();
            long id = ((Number) row.get("ID")).longValue();
            PROVIDERS.put(id, new OAuthSettings(id, row.getString("NAME"), row.getString("CLIENT_ID"), row.getString("ENDPOINT_URL"), row.getString("TOKEN_URL")));
        }
        for (Iterator<Row> it = rows("OAuthFeatures"); it.hasNext();) {
            Row row = it.next();
            long id = ((Number) row.get("ID")).longValue();
            long pid = ((Number) row.get("PROVIDER_ID")).longValue();
            OAuthFeature feature = new OAuthFeature.OAuthFeatureBuilder(row.getString("NAME"), pid, row.getString("RESOURCE_URL"),
                    row.getString("CLIENT_SECRET"), row.getString("SCOPE"), row.getString("FEATURE_REDIRECT_URL"))
                    .errorRedirectURL(row.getString("ERROR_REDIRECT_URL"))
                    .isRefreshTokenSupported(Boolean.TRUE.equals(row.getBoolean("IS_REFRESH_TOKEN_SUPPORTED")))
                    .isEnabled(!Boolean.FALSE.equals(row.getBoolean("IS_ENABLED")))
                    .logoutURL(row.getString("LOGOUT_URL"))
                    .mappedProperty(row.getString("MAPPED_PROPERTY"))
                    .userProperty(row.getString("USER_PROPERTY"))
                    .protocol(row.getString("PROTOCOL"))
                    .build();
            FEATURES.put(id, transformer.transformFeature(feature));
            FEATURE_IDS.put(feature.getName() + "/" + pid, id);
        }
    }

    public static synchronized void clearCache() {
        PROVIDERS.clear();
        FEATURES.clear();
        FEATURE_IDS.clear();
    }

    public static OAuthFeature getFeatureFromCache(long featureId) throws OAuthException {
        OAuthFeature feature = FEATURES.get(featureId);
        if (feature == null) {
            throw new OAuthException("No OAuth feature " + featureId, 2);
        }
        return feature;
    }

    public static OAuthSettings getSettingsFromCache(long providerId) throws OAuthException {
        OAuthSettings settings = PROVIDERS.get(providerId);
        if (settings == null) {
            throw new OAuthException("No OAuth provider " + providerId, 1);
        }
        return settings;
    }

    public static long getProviderID(String providerName) throws OAuthException {
        for (OAuthSettings settings : PROVIDERS.values()) {
            if (settings.getName() != null && settings.getName().equals(providerName)) {
                return settings.getId();
            }
        }
        throw new OAuthException("No OAuth provider named " + providerName, 1);
    }

    /** The id of the provider's feature of that name. */
    public static long getFeature(String featureName, long providerId) throws OAuthException {
        Long id = FEATURE_IDS.get(featureName + "/" + providerId);
        if (id == null) {
            throw new OAuthException("No OAuth feature " + featureName + " for provider " + providerId, 2);
        }
        return id;
    }

    /**
     * What the sign-in started in this session: providerName (set by the request servlet), pid and fid (the
     * provider's AUTHENTICATION feature).
     */
    public static Map<String, Object> getSessionVariables(HttpServletRequest request) throws OAuthException {
        HttpSession session = request == null ? null : request.getSession(false);
        String providerName = session == null ? null : (String) session.getAttribute("providerName");
        if (providerName == null) {
            throw new OAuthException("No OAuth sign-in in this session", 3);
        }
        long pid = getProviderID(providerName);
        Map<String, Object> variables = new HashMap<>();
        variables.put("providerName", providerName);
        variables.put("pid", pid);
        variables.put("fid", getFeature("AUTHENTICATION", pid));
        return variables;
    }

    private static Iterator<Row> rows(String table) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        DataObject dobj = DataAccess.get(sq);
        return dobj.getRows(table);
    }
}
