/*
 * Connects the service desk to a Cloud UEM integration for each helpdesk. One channel is kept per
 * helpdesk id taken from MDHThreadLocal; it loads that helpdesk's stored integration variables
 * into a configuration holder and checks the stored access token by calling the remote
 * enable-integration endpoint. OAuth tokens come from an accounts token endpoint chosen by data
 * center, either from a one-time authorization code when a new auth file is validated, or from the
 * refresh token when an API call reports an expired token; a refreshed token is written back to
 * the integration variables. DCCloudAPIUtil builds HTTPS request URLs from the configured app URL,
 * sends GET, PUT, POST and DELETE calls with a new HTTP client each time, retries once after a
 * token refresh, and turns replies into JSON. It also fetches asset XML from a download server,
 * hands each asset to discovery, asks for a full scan when discovery yields no workstation, and
 * schedules the periodic inventory sync task.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.task.DiscoverNode;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.HttpDeleteWithBody;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class DCCloudAPIChannel
{
    private static final Logger LOGGER = Logger.getLogger(DCCloudAPIChannel.class.getName());
    /**
     * Holds the loaded configuration for this helpdesk. loadDCCloudConfiguration fills it, and
     * clear() resets it whenever the integration is missing, incomplete or fails validation.
     */
    private DCCloudConfigurationtionInfo dcCloudConfig = new DCCloudConfigurationtionInfo();
    /**
     * When this text appears in a reply's errorMsg or ERROR_MESSAGE field,
     * checkAndGenerateAccessToken refreshes the token and asks the caller for one resend.
     */
    private static final String DCCLOUD_INVALID_AUTH_TOKEN_ERROR_MSG = "INVALID_OAUTHTOKEN";
    public static final String BULK_DOWNLOAD = "{\"module-name\":\"ServiceDesk\"}";
    /**
     * One channel per helpdesk id. Entries are added under the class lock in getInstance and
     * nothing here removes them.
     */
    private static final Map<Long, DCCloudAPIChannel> INSTANCEREGISTRY = new ConcurrentHashMap();
    /**
     * Token cache per helpdesk id. fetchAndSetTokens fills it during an auth-code exchange, and
     * validateOAuthCredentials and getCachedTokens read it back. It is separate from the persisted
     * tokens held in dcCloudConfig.
     */
    private final Map<Long, DCCloudAuthRegistrationCache> registrationCacheInstances = new ConcurrentHashMap<>();
    /**
     * Set only after loadDCCloudConfiguration returns. It is volatile, so a thread that sees it
     * true also sees the fields that loading wrote. A thread that finds a channel still loading
     * goes into the lock and waits there.
     */
    private volatile boolean loaded = false;

    /**
     * Returns the channel for the current thread's helpdesk, creating and loading it once. The
     * channel is registered before it loads because loading calls back into getInstance: token
     * checks and the download-server fetch read the config through it. On that same thread the
     * lock is reentrant, so the registry lookup returns the half-loaded channel instead of
     * building another. Loading failures are logged inside loadDCCloudConfiguration, so loaded
     * becomes true even then.
     */
    public static DCCloudAPIChannel getInstance() {
        // ConcurrentHashMap rejects null keys, so a helpdesk id must be set on the thread;
        // otherwise the lookup below throws NullPointerException.
        Long instanceId = MDHThreadLocal.getHelpdesk();
        DCCloudAPIChannel instance = INSTANCEREGISTRY.get(instanceId);
        if (instance == null || !instance.loaded) {
            synchronized (DCCloudAPIChannel.class) {
                // Read again under the lock, because another thread may have created the channel
                // between the first lookup and taking the lock.
                instance = INSTANCEREGISTRY.get(instanceId);
                if (instance == null) {
                    instance = new DCCloudAPIChannel();
                    INSTANCEREGISTRY.put(instanceId, instance);
                    instance.loadDCCloudConfiguration();
                    instance.loaded = true;
                }
            }
        }
        return instance;
    }

    private DCCloudAPIChannel() {
        super();
    }

    /**
     * computeIfAbsent creates the cache atomically on first use for the current helpdesk, so
     * concurrent callers share one cache object.
     */
    public DCCloudAuthRegistrationCache getRegistrationCache() {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return this.registrationCacheInstances.computeIfAbsent(helpdeskId, id -> {
            return new DCCloudAuthRegistrationCache();
        });
    }

    /**
     * Each static accessor resolves the channel for the current helpdesk, so it may trigger that
     * channel's first load. Apart from getAppName's constant, the values are null or false while
     * the configuration is cleared.
     */
    public static Long getServiceID() {
        return getInstance().dcCloudConfig.getServiceID();
    }

    public static String getAppName() {
        return getInstance().dcCloudConfig.getAppName();
    }

    public static String getAppUrl() {
        return getInstance().dcCloudConfig.getAppUrl();
    }

    public static String getDownloadUrlForOauth() {
        return getInstance().dcCloudConfig.getDownloadUrlForOauth();
    }

    public static String getXService() {
        return getInstance().dcCloudConfig.getXService();
    }

    /**
     * These credential accessors are package-private. They feed generateAccessToken and the
     * Authorization headers that DCCloudAPIUtil builds.
     */
    static String getClientId() {
        return getInstance().dcCloudConfig.getClientId();
    }

    static String getClientSecret() {
        return getInstance().dcCloudConfig.getClientSecret();
    }

    static String getRefreshToken() {
        return getInstance().dcCloudConfig.getRefreshToken();
    }

    /**
     * Returns the persisted access token from the configuration, not the one in the registration
     * cache. A refresh replaces this value, so a resend that reads it again picks up the new
     * token.
     */
    static String getAccessToken() {
        return getInstance().dcCloudConfig.getAccessToken();
    }

    /**
     * Builds an absolute HTTPS URL by appending apiPath to the path of appUrl. The app URL must
     * use https, must have a host, and must carry no user info, query or fragment; otherwise
     * IllegalArgumentException is thrown. Scheme, host and port are kept and the rest is rebuilt.
     * For example, an app URL with port 8443 and path /base/, joined with /dcapi/x, keeps port
     * 8443 and gets the path /base/dcapi/x.
     */
    private static String buildDCCloudAPIUrl(String appUrl, String apiPath) throws Exception {
        if (appUrl == null || appUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid DC Cloud app URL");
        }
        URI appUri = new URI(appUrl.trim());
        if (!"https".equalsIgnoreCase(appUri.getScheme()) || appUri.getHost() == null
                || appUri.getUserInfo() != null || appUri.getQuery() != null
                || appUri.getFragment() != null) {
            throw new IllegalArgumentException("Invalid DC Cloud app URL");
        }
        String basePath = appUri.getPath();
        // A bare slash or an empty path becomes empty, and one trailing slash is removed. Joining
        // with apiPath, which starts with a slash, therefore does not double it.
        basePath = basePath == null || "/".equals(basePath) ? "" : basePath.replaceAll("/$", "");
        return new URI(
                appUri.getScheme(),
                null,
                appUri.getHost(),
                appUri.getPort(),
                basePath + apiPath,
                null,
                null
        ).toASCIIString();
    }

    public static boolean isIntegrated() {
        return getInstance().dcCloudConfig.isIntegrated();
    }

    public static boolean isEnabled() {
        return getInstance().dcCloudConfig.isEnabled();
    }

    /**
     * Validates Cloud UEM OAuth credentials during authfile import.
     * At this point, the authcode is REQUIRED to exchange for tokens.
     *
     * @param clientId Client ID
     * @param clientSecret Client Secret
     * @param generatedCode Authorization code for oauth flow (required)
     * @param dataCenter Data center domain (US, EU, IN, etc.)
     * @param appUrl Application URL to validate token
     * @param decryptValues Whether to decrypt encrypted values
     * @return JSONObject with validation results including tokens
     */
    public static JSONObject validateOAuthCredentials(String clientId, String clientSecret, String generatedCode, String dataCenter, String appUrl, boolean decryptValues) {
        JSONObject result = new JSONObject();
        try {
            String decryptedClientId = clientId;
            String decryptedClientSecret = clientSecret;
            String decryptedGeneratedCode = generatedCode;
            // When decryptValues is true, the client id, secret and code arrive RSA-encrypted and
            // are decrypted here. dataCenter is always used exactly as passed.
            if (decryptValues) {
                decryptedClientId = SecurityUtil.getInstance().decryptDataWithRSA(clientId);
                decryptedClientSecret = SecurityUtil.getInstance().decryptDataWithRSA(clientSecret);
                decryptedGeneratedCode = SecurityUtil.getInstance().decryptDataWithRSA(generatedCode);
            }

            HashMap<String, String> oAuthDetails = new HashMap<>();
            oAuthDetails.put("clientId", decryptedClientId);
            oAuthDetails.put("clientSecret", decryptedClientSecret);
            oAuthDetails.put("generatedCode", decryptedGeneratedCode);
            oAuthDetails.put("dataCenter", dataCenter);

            // Exchanges the code for tokens. On success the tokens land in this helpdesk's
            // registration cache rather than in the return value, which is why they are read back
            // from the cache below. The map keys match what GET_ACCESS_TOKEN_FROM_GENERATED_CODE
            // reads, and dataCenter picks the accounts endpoint.
            String accountsResponse = ZohoAccountsConnector.GET_ACCESS_TOKEN_FROM_GENERATED_CODE.fetchAndSetTokens(oAuthDetails);

            // Each token-exchange outcome maps to its own errorKey and errorType. Any result other
            // than the three known strings counts as an invalid auth file.
            if ("invalid_code".equals(accountsResponse)) {
                result.put("status", "failure");
                result.put("errorKey", "cloud.uem.authfile.authcode.invalid");
                result.put("errorType", "INVALID_AUTHCODE");
                LOGGER.log(Level.WARNING, "DCCloud_ACTION : validateOAuthCredentials failed - invalid generated code");
                return result;
            }

            if ("invalid_client".equals(accountsResponse)) {
                result.put("status", "failure");
                result.put("errorKey", "cloud.uem.authfile.client.invalid");
                result.put("errorType", "INVALID_CLIENT");
                LOGGER.log(Level.WARNING, "DCCloud_ACTION : validateOAuthCredentials failed - invalid client credentials");
                return result;
            }

            if (!"success".equals(accountsResponse)) {
                result.put("status", "failure");
                result.put("errorKey", "cloud.uem.authfile.invalid");
                result.put("errorType", "INVALID_AUTHFILE");
                LOGGER.log(Level.WARNING, "DCCloud_ACTION : validateOAuthCredentials failed - OAuth token exchange failed");
                return result;
            }

            // Getting here means the exchange returned success, which sets both tokens in the
            // cache. The null check covers a cache that still lacks either one.
            String accessToken = getInstance().getRegistrationCache().getAccessToken();
            String refreshToken = getInstance().getRegistrationCache().getRefreshToken();

            if (accessToken == null || refreshToken == null) {
                result.put("status", "failure");
                result.put("errorKey", "cloud.uem.authfile.invalid");
                result.put("errorType", "INVALID_AUTHFILE");
                LOGGER.log(Level.WARNING, "DCCloud_ACTION : validateOAuthCredentials failed - tokens not obtained");
                return result;
            }

            // isValidAuthToken either returns true or throws. The thrown message names the
            // failure, and the catch block below translates it.
            if (DCCloudAPIUtil.isValidAuthToken(accessToken, appUrl)) {
                result.put("status", "success");
                result.put("access_token", accessToken);
                result.put("refresh_token", refreshToken);
                result.put("data_center", dataCenter);
                LOGGER.log(Level.INFO, "DCCloud_ACTION : validateOAuthCredentials successful");
            } else {
                result.put("status", "failure");
                result.put("errorKey", "cloud.uem.authfile.invalid");
                result.put("errorType", "INVALID_AUTHFILE");
                LOGGER.log(Level.WARNING, "DCCloud_ACTION : validateOAuthCredentials failed - token validation failed");
            }

        } catch (Exception e) {
            result.put("status", "failure");
            String errorMessage = e.getMessage();

            // Messages thrown by isValidAuthToken are translated into UI error keys.
            // SDPOD_INTEGRATED also sets isSDPODIntegrated to true. Any other message, including
            // INVALID_AUTHFILE or an unrelated error such as a missing value, falls back to the
            // invalid auth file key.
            if ("INVALID_OAUTHSCOPE".equals(errorMessage)) {
                result.put("errorKey", "cloud.uem.insufficientscope");
                result.put("errorType", "INVALID_OAUTHSCOPE");
            } else if ("INSUFFICIENT_ROLE".equals(errorMessage)) {
                result.put("errorKey", "cloud.uem.insufficientrole");
                result.put("errorType", "INSUFFICIENT_ROLE");
            } else if ("SDPOD_INTEGRATED".equals(errorMessage)) {
                result.put("errorKey", "cloud.uem.otherproductintegrated");
                result.put("errorType", "SDPOD_INTEGRATED");
                result.put("isSDPODIntegrated", true);
            } else {
                result.put("errorKey", "cloud.uem.authfile.invalid");
                result.put("errorType", "INVALID_AUTHFILE");
            }
            LOGGER.log(Level.SEVERE, "DCCloud_ACTION : Exception in validateOAuthCredentials : {0}", e.getMessage());
        }
        return result;
    }

    /**
     * Tests the connection to Cloud UEM Products.
     * If new credentials are provided, it validates them first.
     * If existing credentials are used, it validates access token if available.
     *
     * @param urlParams JSON with connection parameters (client_id, client_secret, generated_code,
     *                  access_token, refresh_token, data_center)
     * @param appUrl The app URL to validate against
     * @param decryptValues Whether values are encrypted and need decryption
     * @param hasNewCredentials Boolean flag indicating if new credentials are provided
     * @return JSONObject with status
     */
    public static JSONObject testConnection(JSONObject urlParams, String appUrl, boolean decryptValues, boolean hasNewCredentials) {
        JSONObject result = new JSONObject();
        try {
            // If new credentials are provided, validate them
            if (hasNewCredentials) {
                // With new credentials, the whole auth-code exchange runs and its result is
                // returned as it stands, with the tokens on success. A missing key in urlParams
                // makes getString throw, and the catch block reports that as INVALID_AUTHFILE.
                result = validateOAuthCredentials(
                    urlParams.getString("client_id"),
                    urlParams.getString("client_secret"),
                    urlParams.getString("generated_code"),
                    urlParams.getString("data_center"),
                    appUrl,
                    decryptValues
                );
            } else if (urlParams.has("access_token")) {
                // No new credentials, only validate existing access token
                String existingAccessToken = urlParams.getString("access_token");
                // The stored token is checked with the same enable-integration call used on
                // import. Any exception from that call, such as one carrying INVALID_OAUTHSCOPE,
                // is not told apart here; the catch block reports it as INVALID_AUTHFILE.
                if (decryptValues) {
                    existingAccessToken = SecurityUtil.getInstance().decryptDataWithRSA(existingAccessToken);
                }

                if (DCCloudAPIUtil.isValidAuthToken(existingAccessToken, appUrl)) {
                    result.put("status", "success");
                    LOGGER.log(Level.INFO, "DCCloud_ACTION : testConnection successful - existing token valid");
                } else {
                    result.put("status", "failure");
                    result.put("errorKey", "cloud.uem.authfile.invalid");
                    result.put("errorType", "INVALID_AUTHFILE");
                    LOGGER.log(Level.WARNING, "DCCloud_ACTION : testConnection failed - existing token invalid");
                }
            } else {
                // With neither new credentials nor an access_token there is nothing to check, so
                // the result is success without any remote call.
                result.put("status", "success");
                LOGGER.log(Level.INFO, "DCCloud_ACTION : testConnection - no credentials provided, skipping validation");
            }
        } catch (Exception e) {
            result.put("status", "failure");
            result.put("errorKey", "cloud.uem.authfile.invalid");
            result.put("errorType", "INVALID_AUTHFILE");
            LOGGER.log(Level.SEVERE, "DCCloud_ACTION : Exception in testConnection : {0}", e.getMessage());
        }
        return result;
    }

    /**
     * Tests the connection with unencrypted values and without new credentials
     */
    public static JSONObject testConnection(JSONObject urlParams, String appUrl) {
        return testConnection(urlParams, appUrl, false, false);
    }

    /**
     * Gets the cached tokens from the current test registration
     * @return JSONObject with access_token and refresh_token
     */
    public JSONObject getCachedTokens() {
        // Keys are added only for non-null tokens, so an empty object means no exchange has filled
        // this helpdesk's cache.
        JSONObject tokens = new JSONObject();
        DCCloudAuthRegistrationCache cache = getRegistrationCache();
        if (cache.getAccessToken() != null) {
            tokens.put("access_token", cache.getAccessToken());
        }
        if (cache.getRefreshToken() != null) {
            tokens.put("refresh_token", cache.getRefreshToken());
        }
        return tokens;
    }

    /*
     * Loads Cloud UEM configuration from ServiceDesk Plus integration variables
     */
    public boolean loadDCCloudConfiguration() {
        // Returns false only when looking up the service id throws. Failures inside
        // loadDCCloudConfigurationFromVariables are handled there and still return true. A missing
        // service clears the configuration, so no value from an earlier load remains.
        boolean toReturn = true;
        try {
            Long serviceID = IntegrationUtil.getInstance().getServiceID("Cloud UEM Products");
            if (serviceID != null) {
                loadDCCloudConfigurationFromVariables(serviceID);
            } else {
                dcCloudConfig.setIntegrated(false);
                dcCloudConfig.clear();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "DCCLOUD_ACTION : Exception in loadDCCloudConfiguration() : {0}", e.getMessage());
            e.printStackTrace();
            toReturn = false;
        }
        return toReturn;
    }

    /*
     * Loads Cloud UEM configuration from variables table
     */
    private void loadDCCloudConfigurationFromVariables(Long serviceID) {
        try {
            // Variables come back as a JSON object keyed by name, each entry an object with a
            // value field. The lines below read that field and use null for a missing variable or
            // value.
            JSONObject vars = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
            
            // An empty variable set is treated the same as having no integration: the flag is
            // reset and every field is cleared.
            if (vars.isEmpty()) {
                dcCloudConfig.setIntegrated(false);
                dcCloudConfig.clear();
                return;
            }
            
            // Extract configuration from variables
            String clientId = vars.has("client_id") ? vars.getJSONObject("client_id").optString("value", null) : null;
            String clientSecret = vars.has("client_secret") ? vars.getJSONObject("client_secret").optString("value", null) : null;
            String refreshToken = vars.has("refresh_token") ? vars.getJSONObject("refresh_token").optString("value", null) : null;
            String accessToken = vars.has("access_token") ? vars.getJSONObject("access_token").optString("value", null) : null;
            String dataCenter = vars.has("data_center") ? vars.getJSONObject("data_center").optString("value", null) : null;
            String appUrl = vars.has("url") ? vars.getJSONObject("url").optString("value", null) : null;
            
            // Set configuration
            dcCloudConfig.setServiceID(serviceID);
            // Credentials are stored before validation because the token check and the
            // download-server fetch below read them back through the static accessors. If
            // validation throws, the catch block clears them again.
            dcCloudConfig.setClientId(clientId);
            dcCloudConfig.setClientSecret(clientSecret);
            dcCloudConfig.setRefreshToken(refreshToken);
            dcCloudConfig.setAccessToken(accessToken);
            dcCloudConfig.setDataCenter(dataCenter);
            
            // Validate and set integration status
            if (dataCenter != null && accessToken != null && appUrl != null) {
                // The app URL is set before the token check because fetchDownloadServerDetails
                // builds its request URL from the configured app URL.
                dcCloudConfig.setAppUrl(appUrl);
                // The check calls the remote enable-integration endpoint with the stored token, so
                // every load sends that request. It returns true or throws, and a throw lands in
                // the catch block, which clears the configuration.
                if (DCCloudAPIUtil.isValidAuthToken(accessToken, appUrl)) {
                    dcCloudConfig.setIntegrated(true);
                    // setEnabled reads the menu flag from global config and can only raise the
                    // enabled flag, never lower it.
                    dcCloudConfig.setEnabled();

                    // The download URL and service value are cached here so
                    // getXMLFileFromDownloadServer can skip this request. If this fetch or the key
                    // lookups throw, the catch block clears the whole configuration, including the
                    // integrated flag just set.
                    JSONObject downloadServerDetails = DCCloudAPIUtil.getInstance().fetchDownloadServerDetails();
                    String downloadUrlForOauth = downloadServerDetails.getString("downloadUrlForOauth");
                    String xService = downloadServerDetails.getString("x_service ");
                    dcCloudConfig.setDownloadUrlForOauth(downloadUrlForOauth);
                    dcCloudConfig.setXService(xService);

                }
                
            } else {
                // If the data center, access token or app URL is missing, the stored integration
                // counts as incomplete: it is marked not integrated and every field is reset.
                dcCloudConfig.setIntegrated(false);
                dcCloudConfig.clear();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "DCCLOUD_ACTION : Exception in loadDCCloudConfigurationFromVariables() : {0}", e.getMessage());
            e.printStackTrace();
            dcCloudConfig.setIntegrated(false);
            dcCloudConfig.clear();
        }
    }
    
    /**
     * Helper method to update integration variables
     * @param variables JSONObject containing variables to update
     * @param serviceId Service ID
     * @param enc_vars HashSet of encrypted variable names
     */
    private void updateVariables(JSONObject variables, Long serviceId, HashSet<String> enc_vars) throws Exception {
        // The current variables are fetched first so each update can carry the existing record id.
        // Matched entries are then removed from this local copy.
        JSONObject app_variables = IntegrationUtil.getInstance().getIntegrationVariables(serviceId);
        Iterator<String> keys = variables.keys();
        JSONArray inputJSON = new JSONArray();
        while (keys.hasNext()) {
            String key = keys.next();
            if (app_variables.has(key)) {
                // is_encrypted is true only when the key was in enc_vars. Because the key is
                // removed from that set, the set passed in is used up as keys are handled.
                inputJSON.put((new JSONObject()).put("name", key).put("value", variables.get(key)).put("id", app_variables.getJSONObject(key).getLong("id")).put("is_encrypted", enc_vars != null ? enc_vars.remove(key) : false));
                app_variables.remove(key);
            } else {
                inputJSON.put((new JSONObject()).put("name", key).put("value", variables.get(key)).put("is_encrypted", enc_vars != null ? enc_vars.remove(key) : false));
            }
        }
        // Every existing variable that is not being changed is sent back with only its id and
        // name, so the update request lists the full variable set. For example, updating
        // access_token when client_id and access_token exist sends access_token with id, value and
        // is_encrypted true, plus client_id with id and name only.
        keys = app_variables.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            inputJSON.put(new JSONObject().put("id", app_variables.getJSONObject(key).getLong("id")).put("name", key));
        }
        SDPAPIUtil.invokeUpdateAPI("integration", serviceId, null, new JSONObject().put("variables", inputJSON), null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(true), Boolean.valueOf(false));
    }

    /**
     * Configuration holder for one channel. It is an inner class, so each instance belongs to its
     * channel. The loading code in DCCloudAPIChannel writes its fields through setters that are
     * mostly private, and clear() resets them together.
     */
    class DCCloudConfigurationtionInfo {
        /**
         * Fixed application name. generateAccessToken passes it as the service name for the
         * refresh-token request.
         */
        static final String DCCLOUD_APP_NAME = "clouduemproducts";
        private Long serviceID = null;
        private String dataCenter = null;
        private String appUrl = null;
        private String downloadUrlForOauth = null;
        private String xService = null;
        private String clientId = null;
        private String clientSecret = null;
        private String refreshToken = null;
        private String accessToken = null;
        private boolean isIntegrated = false;
        private boolean isEnabled = false;

        private DCCloudConfigurationtionInfo() {
        }

        /**
         * Lists only the service id, data center, app URL, client id and the two flags. The
         * secret, tokens, download URL and service value are left out of the text.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(", serviceID : ").append(serviceID);
            sb.append(", dataCenter : ").append(dataCenter);
            sb.append(", appUrl : ").append(appUrl);
            sb.append(", clientId : ").append(clientId);
            sb.append(", isIntegrated : ").append(isIntegrated);
            sb.append(", isEnabled : ").append(isEnabled);
            return sb.toString();
        }

        public Long getServiceID() {
            return serviceID;
        }

        public String getAppName() {
            return DCCLOUD_APP_NAME;
        }

        private void setServiceID(Long serviceID) {
            this.serviceID = serviceID;
        }

        public String getDataCenter() {
            return dataCenter;
        }

        public void setDataCenter(String dataCenter) {
            this.dataCenter = dataCenter;
        }

        public String getAppUrl() {
            return appUrl;
        }

        private void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

        public String getDownloadUrlForOauth(){
            return downloadUrlForOauth;
        }
        private void setDownloadUrlForOauth(String downloadUrlForOauth){
            this.downloadUrlForOauth = downloadUrlForOauth;
        }
        public String getXService(){
            return xService;
        }
        private void setXService(String xService){
            this.xService = xService;
        }

        private void setClientId(String clientId) {
            this.clientId = clientId;
        }

        private String getClientId() {
            return clientId;
        }

        private void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        private String getClientSecret() {
            return clientSecret;
        }


        private void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        private String getRefreshToken() {
            return refreshToken;
        }


        private String getAccessToken() {
            return accessToken;
        }

        private void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public boolean isIntegrated() {
            return isIntegrated;
        }

        private void setIntegrated(boolean isIntegrated) {
            this.isIntegrated = isIntegrated;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        /**
         * Reads the DCCloud_MENU / DCCloud global config value and raises the flag only when that
         * value is exactly the string true. Any other value, or an exception during the lookup,
         * leaves the flag as it was; the only way back to false is clear().
         */
        private void setEnabled() {
            try {

                String isEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("DCCloud_MENU", "DCCloud");
                if("true".equals(isEnabled)){
                    this.isEnabled = true;
                }

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "DCCloud_ACTION : Exception in setEnabled() : {0}", e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Resets every field, including both flags. Loading calls it whenever the integration is
         * missing, incomplete or fails to load, so no value from an earlier load survives.
         */
        private void clear() {
            this.serviceID = null;
            this.dataCenter = null;
            this.appUrl = null;
            this.downloadUrlForOauth = null;
            this.xService = null;
            this.clientId = null;
            this.clientSecret = null;
            this.refreshToken = null;
            this.accessToken = null;
            this.isIntegrated = false;
            this.isEnabled = false;
        }
    }

    /**
     * Only the constant's name is used: getRequestType hands it to the connection details as the
     * HTTP method string. Both connectors use POST.
     */
    public static enum RequestType {
        GET, PUT, POST, DELETE;
    }

    /**
     * Token pair from an auth-code exchange. It is kept apart from the configuration in
     * dcCloudConfig, so validating a new auth file does not overwrite the loaded tokens.
     */
    public class DCCloudAuthRegistrationCache {
        private String accessToken = null;
        private String refreshToken = null;

        private DCCloudAuthRegistrationCache() {
            super();
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }
    /**
     * Each constant builds the request for one OAuth grant against the accounts token endpoint of
     * a data center. The request is a connection-details map holding the service name, URL, https
     * flag, method and a form-style body, which CommonUtil sends. getResponse returns the parsed
     * reply. fetchAndSetTokens acts only for the authorization-code grant, which stores the tokens
     * in the registration cache.
     */
    public static enum ZohoAccountsConnector {

        /**
         * Refresh grant. It reads clientId, clientSecret, refreshToken, serviceName and dataCenter
         * from the input map. The body joins client_id, client_secret, refresh_token and
         * grant_type=refresh_token with ampersands, in that order.
         */
        GET_ACCESS_TOKEN_FROM_REFRESH_TOKEN(RequestType.POST) {
            @Override
            public HashMap getConnectionDetails(Map inputDetails) throws Exception {
                String clientSecret = (String) inputDetails.get("clientSecret");
                String clientId = (String) inputDetails.get("clientId");
                String refreshToken = (String) inputDetails.get("refreshToken");
                String serviceName = (String) inputDetails.get("serviceName");

                HashMap connectionDetails = new HashMap();
                connectionDetails.put("serviceName", serviceName);
                connectionDetails.put("url", this.getAccountsUrl(inputDetails));
                connectionDetails.put("ishttps", true);
                connectionDetails.put("requestType", this.getRequestType());
                String postParameters = "client_id=" + clientId + "&client_secret=" + clientSecret + "&refresh_token=" + refreshToken + "&grant_type=refresh_token";
                connectionDetails.put("content", postParameters);
                return connectionDetails;
            }
        },

        /**
         * Authorization-code grant. It has the same shape as the refresh grant but sends code and
         * grant_type=authorization_code, and it reads generatedCode instead of refreshToken.
         */
        GET_ACCESS_TOKEN_FROM_GENERATED_CODE(RequestType.POST) {
            @Override
            public HashMap getConnectionDetails(Map inputDetails) throws Exception {
                String serviceName = (String) inputDetails.get("serviceName");
                String clientId = (String) inputDetails.get("clientId");
                String clientSecret = (String) inputDetails.get("clientSecret");
                String generatedCode = (String) inputDetails.get("generatedCode");
                HashMap connectionDetails = new HashMap();
                connectionDetails.put("serviceName", serviceName);
                connectionDetails.put("url", this.getAccountsUrl(inputDetails));
                connectionDetails.put("ishttps", true);
                connectionDetails.put("requestType", this.getRequestType());
                String postParameters = "client_id=" + clientId + "&client_secret=" + clientSecret + "&code=" + generatedCode + "&grant_type=authorization_code";
                connectionDetails.put("content", postParameters);
                return connectionDetails;
            }
        };

        private final RequestType requestType ;

        private ZohoAccountsConnector(final RequestType requestType) {
            this.requestType = requestType;
        }

        /**
         * Abstract, so each constant supplies its own grant parameters while the URL and method
         * handling below are shared.
         */
        public abstract HashMap getConnectionDetails(Map inputDetails) throws Exception;
        public String getRequestType() {
            return requestType.toString();
        }

        /**
         * Gets the Zoho Accounts URL based on the data center
         * @param inputDetails Map containing dataCenter information
         * @return The appropriate Zoho Accounts URL
         */
        public String getAccountsUrl(Map inputDetails) {
            // A null data center goes to the US endpoint. Otherwise the lookup trims and
            // upper-cases the code, so " eu " selects EU. An unknown code such as XX logs a
            // warning and also falls back to US.
            String dataCenter = (String) inputDetails.get("dataCenter");

            if (dataCenter == null) {
                return ZohoAccountsDomainDetails.US.getOAuthUrl();
            }

            ZohoAccountsDomainDetails accountsDomain = ZohoAccountsDomainDetails.LOOKUP.getInstance(dataCenter);

            if (accountsDomain == null) {
                LOGGER.log(Level.WARNING, "ZohoAccountsConnector : Unsupported data center code: {0}. Falling back to US.", dataCenter);
                accountsDomain = ZohoAccountsDomainDetails.US;
            }

            return accountsDomain.getOAuthUrl();
        }

        /**
         * Sends the request and parses the reply as a JSON object. A blank reply becomes a failure
         * object with message and error fields. Any exception, including a reply that is not JSON,
         * is logged and null is returned, so callers have to handle null.
         */
        public JSONObject getResponse(Map inputDetails){
            JSONObject toReturn = null;
            HashMap connectionDetails = null;
            try {
                connectionDetails = this.getConnectionDetails(inputDetails);
                String response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
                if (response != null && response.trim().equals("")) {
                    toReturn = new JSONObject();
                    toReturn.put("message", "failure");
                    toReturn.put("error", "Error while establishing connection to the server.");
                } else {
                    toReturn = new JSONObject(response);
                }
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "ZohoAccountsConnector : Exception in getResponse : {0}", e.getMessage());
                e.printStackTrace();
            }
            return toReturn;
        }

        /**
         * Returns success, invalid_code, invalid_client or failure. Only
         * GET_ACCESS_TOKEN_FROM_GENERATED_CODE does anything; any other constant returns failure
         * without sending a request. Tokens are stored only when both access_token and
         * refresh_token are present. A blank reply, another error value or an exception all yield
         * failure.
         */
        public String fetchAndSetTokens(Map oAuthDetails) {
            String toReturn = "failure";
            Map connectionDetails = null;
            try {
                if (this == ZohoAccountsConnector.GET_ACCESS_TOKEN_FROM_GENERATED_CODE) {
                    connectionDetails = this.getConnectionDetails(oAuthDetails);
                    String response = (String) CommonUtil.getInstance().getResponseObject((HashMap) connectionDetails);
                    if (response != null && response.trim().equals("")) {
                        return toReturn;
                    } else {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.has("access_token") && jsonResponse.has("refresh_token")) {
                            // The tokens go into the cache of the current thread's helpdesk, so
                            // the caller must read them back on a thread with the same helpdesk
                            // set.
                            DCCloudAPIChannel.getInstance().getRegistrationCache().setAccessToken((String) jsonResponse.get("access_token"));
                            DCCloudAPIChannel.getInstance().getRegistrationCache().setRefreshToken((String) jsonResponse.get("refresh_token"));
                            toReturn = "success";
                        }else if (jsonResponse.has("error") && "invalid_code".equals(jsonResponse.get("error"))) {
                            return "invalid_code";
                        }else if (jsonResponse.has("error") && "invalid_client".equals(jsonResponse.get("error"))) {
                            return "invalid_client";
                        }
                    }
                }
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "DCCloud_ACTION : DCCloudConnector : Exception in fetchAndSetTokens : {0}", e.getMessage());
                e.printStackTrace();
            }
            return toReturn;
        }
    }


    /**
     * Maps data-center codes to accounts hosts; each constant's name is the code that the lookup
     * matches. LOOKUP carries no host and serves only as the entry point for getInstance(String).
     */
    public enum ZohoAccountsDomainDetails {
        CSEZ("https://auth.devzone.example"),
        US("https://accounts.zoho.com"),
        EU("https://accounts.zoho.eu"),
        CN("https://accounts.zoho.cn"),
        IN("https://accounts.zoho.in"),
        AU("https://accounts.zoho.com.au"),
        JP("https://accounts.zoho.jp"),
        CA("https://accounts.zohocloud.ca"),
        UK("https://accounts.zoho.uk"),
        LOOKUP(null);

        private final String domain ;

        ZohoAccountsDomainDetails(String baseUrl) {
            this.domain = baseUrl;
        }

        /**
         * Gets the OAuth endpoint URL for this data center (or of the accounts host that the setting
         * sdp.dccloud.accounts.url names)
         * @return OAuth URL with token endpoint
         */
        public String getOAuthUrl() {
            // When the system property is set, its host replaces the host of every constant, so
            // all data centers then share one endpoint. With it unset, each constant yields its
            // own host followed by /oauth/v2/token.
            return System.getProperty("sdp.dccloud.accounts.url", this.domain) + "/oauth/v2/token";
        }

        /**
         * Gets the ZohoAccountsDomainDetails instance for the given data center code
         * @param dataCenterCode The data center code (e.g., "US", "EU", "IN")
         * @return The corresponding ZohoAccountsDomainDetails enum, or null if not found
         */
        public ZohoAccountsDomainDetails getInstance(String dataCenterCode) {
            // Only LOOKUP searches. It trims and upper-cases the code and compares it with each
            // constant's name, so "in" returns IN, and no match returns null. Called on any other
            // constant, the method returns that constant and ignores the argument.
            ZohoAccountsDomainDetails toReturn = null;
            if (this == LOOKUP) {
                String normalizedDataCenterCode = dataCenterCode == null ? null : dataCenterCode.trim().toUpperCase();
                for (ZohoAccountsDomainDetails zohoAccountsDomain : ZohoAccountsDomainDetails.values()) {
                    if (zohoAccountsDomain.toString().equals(normalizedDataCenterCode)) {
                        toReturn = zohoAccountsDomain;
                    }
                }
            } else {
                toReturn = this;
            }
            return toReturn;
        }
    }

    /**
     * Uses the stored refresh token to get a new access token for the current helpdesk, keeps it
     * in the configuration, and saves it to the access_token integration variable. Returns a
     * success object. Returns null when the reply has no access_token or anything throws,
     * including a null reply from getResponse. The sendAPICall callers ignore the result and read
     * the token again, so a failed refresh still leads to a resend with the old token.
     */
    private static JSONObject generateAccessToken() {
        JSONObject responseJSON = new JSONObject();
        try{
            Map oAuthDetails = new HashMap();
            oAuthDetails.put("clientId", getClientId());
            oAuthDetails.put("clientSecret", getClientSecret());
            oAuthDetails.put("refreshToken", getRefreshToken());
            oAuthDetails.put("serviceName", DCCloudConfigurationtionInfo.DCCLOUD_APP_NAME);
            oAuthDetails.put("dataCenter", getInstance().dcCloudConfig.dataCenter);
            JSONObject apiResponse = ZohoAccountsConnector.GET_ACCESS_TOKEN_FROM_REFRESH_TOKEN.getResponse(oAuthDetails);
            if (!apiResponse.has("access_token")){
                return null;
            } else {
                String accessToken = (String) apiResponse.get("access_token");
                getInstance().dcCloudConfig.setAccessToken(accessToken);
                // The in-memory token is updated before it is saved. If saving fails,
                // updateAccessToken only logs the error, and the in-memory token is still used by
                // later calls on this channel.
                DCCloudAPIChannel.DCCloudAPIUtil.updateAccessToken();
                responseJSON.put("status", "success");
                return responseJSON;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "DCCloud_ACTION : Exception in generateAccessToken() : {0}", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Helper for Cloud UEM REST calls. It keeps no configuration of its own and reads the current
     * helpdesk's channel on each call. The singleton is created lazily without locking; the class
     * has no fields besides it, so two threads racing only create interchangeable objects.
     */
    public static class DCCloudAPIUtil {
        private static DCCloudAPIUtil dcCloudAPIUtil = null;

        public static DCCloudAPIUtil getInstance() throws Exception {
            if (dcCloudAPIUtil == null) {
                dcCloudAPIUtil = new DCCloudAPIUtil();
            }
            return dcCloudAPIUtil;
        }

        /**
         * Checks a token by calling enableIntegration with it, then returns true or throws; it
         * never returns false. An empty object, or Status "Success Integrated", is accepted.
         * errorMsg INVALID_OAUTHSCOPE, errorCode IAM0002, errorCode 110041 and anything else
         * become exceptions, and validateOAuthCredentials turns their messages into error keys.
         */
        public static boolean isValidAuthToken(String accessToken, String appUrl) throws Exception {
            boolean isValidAuthToken = false;
            JSONObject apiResponse = getInstance().enableIntegration(accessToken, appUrl);
            if (apiResponse.isEmpty() || (apiResponse.has("Status") && "Success Integrated".equals(apiResponse.getString("Status")))) {
                isValidAuthToken = true;
            } else if (apiResponse.has("errorMsg") && "INVALID_OAUTHSCOPE".equals(apiResponse.getString("errorMsg"))) {
                throw new Exception("INVALID_OAUTHSCOPE");
            } else if (apiResponse.has("errorCode") && "IAM0002".equals(apiResponse.getString("errorCode"))) {
                throw new Exception("INSUFFICIENT_ROLE");
            } else if (apiResponse.has("errorCode") && "110041".equals(apiResponse.getString("errorCode"))) {
                throw new Exception("SDPOD_INTEGRATED");
            } else {
                throw new Exception("INVALID_AUTHFILE");
            }
            LOGGER.log(Level.INFO, "DCCloud_ACTION : In isValidAuthToken() :::::::::::::::::::::::: {0}", isValidAuthToken);
            return isValidAuthToken;
        }

        /**
         * Decides whether a request should be resent. A null or blank body gives false. Otherwise
         * the body is parsed as a JSON object, errorMsg is preferred over ERROR_MESSAGE, and only
         * the value INVALID_OAUTHTOKEN refreshes the token and returns true. For example,
         * {"errorMsg":"INVALID_OAUTHTOKEN"} gives true, while {"errorMsg":"OTHER"} gives false. A
         * body that is not a JSON object makes the parse throw; the sendAPICall callers catch that
         * and return null.
         */
        public static Boolean checkAndGenerateAccessToken(String response) {
            Boolean retry = Boolean.FALSE;
            if (response == null || response.trim().equals("")) {
            } else {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.has("errorMsg") || jsonResponse.has("ERROR_MESSAGE")) {
                    String errorMsg = jsonResponse.has("errorMsg") ? jsonResponse.get("errorMsg").toString() : jsonResponse.get("ERROR_MESSAGE").toString();
                    if (errorMsg.equals(DCCLOUD_INVALID_AUTH_TOKEN_ERROR_MSG)) {
                        generateAccessToken();
                        retry = Boolean.TRUE;
                    }
                }
            }
            return retry;
        }

        /**
         * Writes the in-memory access token to the integration's access_token variable, marked as
         * encrypted, through updateVariables. A missing service logs a warning. Other failures are
         * logged and swallowed, so the caller cannot tell whether the token was saved.
         */
        private static void updateAccessToken() {
            try{
                Long serviceID = IntegrationUtil.getInstance().getServiceID("Cloud UEM Products");
                if (serviceID == null) {
                    LOGGER.log(Level.WARNING, "updateAccessToken : Cloud UEM Products service not found");
                    return;
                }
                HashSet<String> encVars = new HashSet<>();
                encVars.add("access_token");
                DCCloudAPIChannel.getInstance().updateVariables(new JSONObject().put("access_token", DCCloudAPIChannel.getInstance().dcCloudConfig.getAccessToken()), serviceID, encVars);

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "updateAccessToken : Exception while updateAccessToken  :: {0}", e.getMessage());
            }
        }

        /**
         * Adds each parameter as a query parameter, letting URIBuilder encode it, and sets each
         * header, replacing any earlier value of the same name. With forDownloadFiles true, the
         * raw HttpResponse comes back instead of parsed JSON.
         */
        public Object performHttpGet(String apiURL, HashMap<String, String> httpHeaders, HashMap<String, String> parameters, boolean forDownloadFiles) throws Exception {
            URIBuilder uriBuilder = new URIBuilder(apiURL);
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    uriBuilder.addParameter(key, parameters.get(key));
                }
            }
            HttpGet method = new HttpGet(uriBuilder.build());
            if (httpHeaders != null) {
                for (String key : httpHeaders.keySet()) {
                    method.setHeader(key, httpHeaders.get(key));
                }
            }
            return sendAPICall(method, forDownloadFiles);
        }

        /*
         * This method is to perform HTTP PUT operation.
         */
        public Object performHttpPut(String apiURL, HashMap<String, String> httpHeaders, HashMap<String, String> parameters, StringEntity body) throws Exception {
            // Builds the request the same way as performHttpGet. The body is attached only when
            // given, and the result is a JSONObject or null.
            URIBuilder uriBuilder = new URIBuilder(apiURL);
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    uriBuilder.addParameter(key, parameters.get(key));
                }
            }
            HttpPut method = new HttpPut(uriBuilder.build());
            if (httpHeaders != null) {
                for (String key : httpHeaders.keySet()) {
                    method.setHeader(key, httpHeaders.get(key));
                }
            }
            if (body != null) {
                method.setEntity(body);
            }
            return sendAPICall(method);
        }

        /*
         * This method is to perform HTTP POST operation.
         */
        public Object performHttpPost(String apiURL, HashMap<String, String> httpHeaders, HashMap<String, String> parameters, StringEntity body) throws Exception {
            // Unlike PUT and DELETE, a POST can also return a JSONArray when the reply is an
            // array.
            URIBuilder uriBuilder = new URIBuilder(apiURL);
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    uriBuilder.addParameter(key, parameters.get(key));
                }
            }
            HttpPost method = new HttpPost(uriBuilder.build());
            if (httpHeaders != null) {
                for (String key : httpHeaders.keySet()) {
                    method.setHeader(key, httpHeaders.get(key));
                }
            }
            if (body != null) {
                method.setEntity(body);
            }
            return sendAPICall(method);
        }

        /*
         * This method is to perform HTTP DELETE operation.
         */
        public Object performHttpDelete(String apiURL, HashMap<String, String> httpHeaders, StringEntity body) throws Exception {
            // Takes no query parameters. HttpDeleteWithBody allows an entity on a DELETE, which
            // the plain DELETE request class does not carry.
            URIBuilder uriBuilder = new URIBuilder(apiURL);
            HttpDeleteWithBody method = new HttpDeleteWithBody(uriBuilder.build());
            if (httpHeaders != null) {
                for (String key : httpHeaders.keySet()) {
                    method.setHeader(key, httpHeaders.get(key));
                }
            }
            if (body != null) {
                method.setEntity(body);
            }
            return sendAPICall(method);
        }

        /**
         * These overloads start every call as a first attempt, leaving the one permitted resend
         * available.
         */
        private Object sendAPICall(HttpPost post) throws Exception {
            return sendAPICall(post, Boolean.FALSE);
        }

        private Object sendAPICall(HttpGet get, boolean forDownloadFiles) throws Exception {
            return sendAPICall(get, forDownloadFiles, Boolean.FALSE);
        }

        private Object sendAPICall(HttpPut put) throws Exception {
            return sendAPICall(put, Boolean.FALSE);
        }

        private Object sendAPICall(HttpDeleteWithBody del) throws Exception {
            return sendAPICall(del, Boolean.FALSE);
        }

        /**
         * Each call builds a new client with redirects turned off, reads the whole body as a
         * string, and releases and closes everything before inspecting it. On a first attempt, a
         * body reporting INVALID_OAUTHTOKEN refreshes the token, replaces the Authorization header
         * with the stored token, and resends once with isRetry true, so a second resend never
         * happens. The result is a JSONObject, a JSONArray, or null for any other body and for any
         * exception.
         */
        private Object sendAPICall(HttpPost post, Boolean isRetry) throws Exception {
            try {
                HttpClientBuilder builder = HttpClients.custom();
                RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
                builder.setDefaultRequestConfig(requestConfig);
                CloseableHttpClient client = builder.build();
                HttpResponse response = client.execute(post);
                String responseString = "";
                if (response != null && response.getEntity() != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                }
                post.releaseConnection();
                client.close();
                // Trace: the first call passes false, the check may return true, and the resend
                // passes true, so the check is skipped and that reply is parsed as it stands.
                Boolean retry = (isRetry ? false : checkAndGenerateAccessToken(responseString));
                if (retry) {
                    post.setHeader("Authorization", "Zoho-oauthtoken " + getAccessToken());
                    return sendAPICall(post, retry);
                } else if (DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
                    JSONObject respObj = new JSONObject(responseString);
                    return respObj;
                } else if (DCCommonUtil.getInstance().isValidJSONArray(responseString)) {
                    JSONArray respObj = new JSONArray(responseString);
                    return respObj;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            return null;
        }

        /**
         * Resends on HTTP status 401 rather than on the body. The first 401 discards the entity,
         * closes the client, refreshes the token and resends once. For downloads, the response is
         * returned before its entity is read or the client is closed, so the caller reads the
         * stream and has to release it. Body-based token errors are not checked on this path.
         */
        private Object sendAPICall(HttpGet get, boolean forDownloadFiles, Boolean isRetry) throws Exception {
            try {
                String responseString = "";
                HttpClientBuilder builder = HttpClients.custom();
                RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
                builder.setDefaultRequestConfig(requestConfig);
                CloseableHttpClient client = builder.build();
                HttpResponse response = client.execute(get);
                // The retried call is not checked for 401 again. A token that is still rejected
                // ends the call with whatever came back: the raw response for a download,
                // otherwise the parsed body or null.
                if (!isRetry && response.getStatusLine().getStatusCode() == 401) {
                    EntityUtils.consume(response.getEntity());
                    client.close();
                    generateAccessToken();
                    get.setHeader("Authorization", "Zoho-oauthtoken " + getAccessToken());
                    return sendAPICall(get, forDownloadFiles, true);
                } else if (forDownloadFiles) {
                    return  response;
                }

                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpEntity);
                }
                get.releaseConnection();
                client.close();

                if (DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
                    return new JSONObject(responseString);
                } else if (DCCommonUtil.getInstance().isValidJSONArray(responseString)) {
                    return new JSONArray(responseString);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            return null;
        }

        /**
         * Same flow as the POST variant, but only a JSON object is returned; an array or any other
         * body gives null.
         */
        private JSONObject sendAPICall(HttpPut put, Boolean isRetry) throws Exception {
            try {
                HttpClientBuilder builder = HttpClients.custom();
                RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
                builder.setDefaultRequestConfig(requestConfig);
                CloseableHttpClient client = builder.build();
                HttpResponse response = client.execute(put);
                String responseString = "";
                if (response != null && response.getEntity() != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                }
                put.releaseConnection();
                client.close();
                Boolean retry = (isRetry ? false : checkAndGenerateAccessToken(responseString));
                if (retry) {
                    put.setHeader("Authorization", "Zoho-oauthtoken " + getAccessToken());
                    return sendAPICall(put, retry);
                } else if (DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
                    JSONObject respObj = new JSONObject(responseString);
                    return respObj;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            return null;
        }

        /**
         * An empty body with status 200 is read as {}, so a successful delete yields an empty
         * JSONObject, which removeIntegration treats as success. The rest follows the POST
         * variant, except that only a JSON object is returned.
         */
        private JSONObject sendAPICall(HttpDeleteWithBody get, Boolean isRetry) throws Exception {
            try {
                HttpClientBuilder builder = HttpClients.custom();
                RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
                builder.setDefaultRequestConfig(requestConfig);
                CloseableHttpClient client = builder.build();
                HttpResponse response = client.execute(get);
                String responseString = "";
                if (response != null && response.getEntity() != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    if (responseString.isEmpty() && response.getStatusLine().getStatusCode() == 200) {
                        responseString = "{}";
                    }
                }
                get.releaseConnection();
                client.close();
                Boolean retry = (isRetry ? false : checkAndGenerateAccessToken(responseString));
                if (retry) {
                    get.setHeader("Authorization", "Zoho-oauthtoken " + getAccessToken());
                    return sendAPICall(get, retry);
                } else if (DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
                    JSONObject respObj = new JSONObject(responseString);
                    return respObj;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            return null;
        }

        /**
         * Enables integration with Cloud UEM Products
         * @param accessToken The access token for API authentication
         * @param appUrl The app URL for the specific data center
         * @return JSONObject with integration status
         */
        public JSONObject enableIntegration(String accessToken, String appUrl) throws Exception {
            // Sends a PUT with an empty JSON object to the settings path under the given app URL.
            // The first attempt uses the given token, not the stored one. A null or non-object
            // reply comes back as null, and an invalid app URL throws from buildDCCloudAPIUrl.
            String apiUrl = buildDCCloudAPIUrl(appUrl, "/dcapi/integrations/application/ServiceDeskPlusOP/settings");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/applicationDetails.v1+json");
            headers.put("Authorization", "Zoho-oauthtoken " + accessToken);

            JSONObject requestBody = new JSONObject();
            JSONObject response = (JSONObject) performHttpPut(apiUrl, headers, null, new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON));
            return response;
        }

        /**
         * Deletes/revokes integration with Cloud UEM Products
         * @return Boolean indicating success
         */
        public Boolean removeIntegration() throws Exception {
            // Deletes the integration using the stored app URL and token. Only an empty JSON
            // object reply counts as success, and only then is the inventory sync schedule's task
            // input disabled. Any other reply, including null from a failed call, returns false.
            String apiUrl = buildDCCloudAPIUrl(DCCloudAPIChannel.getInstance().dcCloudConfig.getAppUrl(), "/dcapi/integrations/application/servicedeskplusop");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Zoho-oauthtoken " + getAccessToken());

            JSONObject response = (JSONObject) performHttpDelete(apiUrl, headers, null);
            if (response != null && response.isEmpty()) {
                CalendarScheduler.disableTaskInputForSchedule("DCCloudInventorySyncTask");
                return true;
            }
            return false;
        }

        /**
         * GETs the download server details for the configured app URL with the stored token;
         * callers read downloadUrlForOauth and the service value from the result. Errors thrown
         * while building the request are logged and rethrown. A failed request comes back as null
         * from sendAPICall instead.
         */
        public JSONObject fetchDownloadServerDetails() throws Exception {
            try {
                String apiUrl = buildDCCloudAPIUrl(DCCloudAPIChannel.getInstance().dcCloudConfig.getAppUrl(), "/dcapi/udserver/webDownloadData");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/applicationDetails.v1+json");
                headers.put("Authorization", "Zoho-oauthtoken " + getAccessToken());
                JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null, false);
                return response;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"fetchDownloadServerDetails : Exception while fetching download server details.");
                throw e;
            }
        }

        public Object getXMLFileFromDownloadServer(String xCliMsg) throws Exception {
            try {
                // Uses the download URL and service value cached at load. When either is missing,
                // both are fetched again for this call only; the fetched values are not stored.
                String downloadUrlForOauth = getDownloadUrlForOauth();
                String xService = getXService();

                if(downloadUrlForOauth == null || xService == null) {
                    JSONObject downloadServerDetails = getInstance().fetchDownloadServerDetails();
                    downloadUrlForOauth = downloadServerDetails.getString("downloadUrlForOauth");
                    xService = downloadServerDetails.getString("x_service ");
                }

                SecureRandom secureRandom = new SecureRandom();
                int minBound = 10000000; // Smallest 8-digit number
                int maxBound = 99999999; // Largest 8-digit number

                // nextInt(90000000) yields 0 to 89999999, so the id ranges from 10000000 to
                // 99999999 and always has eight digits. For example, a draw of 0 gives 10000000
                // and a draw of 89999999 gives 99999999.
                String eventId = String.valueOf(minBound + secureRandom.nextInt(maxBound - minBound + 1));
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Zoho-oauthtoken " + getAccessToken());
                HashMap<String, String> parameters = new HashMap<>();
                // The message, service value and event id go out as query parameters, which
                // URIBuilder encodes. The reply is the raw HttpResponse from the download GET, or
                // null when the request fails.
                parameters.put("x-cli-msg", xCliMsg);
                parameters.put("x-service", xService);
                parameters.put("event-id", eventId);

                LOGGER.log(Level.INFO, "DCCloud_ACTION : getXMLFileFromDownloadServer - eventId: {0}", new Object[]{eventId});
                return performHttpGet(downloadUrlForOauth, headers, parameters, true);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"getXMLFileFromDownloadServer : Exception while performing getXMLFileFromDownloadServer");
                throw e;
            }
        }

        /**
         * Converts an input stream to a UTF-8 encoded string.
         * This method reads exactly 'size' bytes from the input stream and validates that all bytes were read.
         *
         * @param is The input stream to read from
         * @param size The exact number of bytes to read from the stream
         * @return The UTF-8 decoded string
         * @throws IOException if the stream doesn't contain the expected number of bytes or if size is invalid
         */
        public static String convertStreamToString(InputStream is, int size) throws IOException {
            // Zero is rejected as well, so an empty payload always throws instead of returning an
            // empty string.
            if (size <= 0) {
                throw new IOException("Invalid payload size: size must be greater than 0, received: " + size);
            }

            byte[] buffer = new byte[size];
            // Reads repeat until size bytes arrive or the stream ends; an early end throws below.
            // For example, size 5 with only 3 bytes before end of stream reports Expected: 5, Read: 3.
            int bytesRead = 0;
            while (bytesRead < size) {
                int n = is.read(buffer, bytesRead, size - bytesRead);
                if (n == -1) {
                    break;
                }
                bytesRead += n;
            }

            if (bytesRead != size) {
                throw new IOException("Unable to read the complete string of expected size. " +
                        "Expected: " + size + ", Read: " + bytesRead);
            }
            // Decoding waits until the whole buffer is filled, so short reads never split a
            // multi-byte character during decoding.
            return new String(buffer, StandardCharsets.UTF_8);
        }


        /**
         * Resumes DCCloudInventorySyncTask with an interval read as minutes from the cached
         * GlobalConfig row whose category matches UEM_CLOUD and whose parameter matches
         * SCHEDULE_INTERVAL. For example, a value of 60 read at 10:00:30 schedules the first run
         * at 10:01:30 and repeats every 60 minutes. A missing or non-numeric value throws inside
         * the try, which only logs it, and the task is not resumed.
         */
        public static void scheduleDCCloudInventorySyncTask() throws Exception {
            try {

                DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UEM_CLOUD", QueryConstants.LIKE, false);
                cri = cri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SCHEDULE_INTERVAL", QueryConstants.LIKE, false));
                Long sheduleTime = Long.parseLong((String) gcDO.getValue("GlobalConfig", "PARAMVALUE", cri));
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The start time is formatted in local time as yyyy-MM-dd HH:mm:ss, one minute
                // ahead of now.
                cal.add(Calendar.MINUTE, 1);
                AdminUtil.getInstance().resumeTask("DCCloudInventorySyncTask", sdf.format(cal.getTime()), sheduleTime, "Minutes");

            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while updating Periodic Time DCCloudInventorySyncTask");
                e.printStackTrace();
            }
        }

        /**
         * Processes a single Cloud UEM asset by parsing the XML and updating ServiceDesk records.
         * If the asset could not be processed, a full scan is initiated for the device.
         *
         * @param xmlDoc The XML document containing asset information from Cloud UEM
         * @param taskContext The task context that carries the scan details
         * @param dno The DiscoverNode instance for processing the asset
         * @param index The index of the workstation being processed
         */
        public void processCloudUEMAsset(Document xmlDoc,TaskContext taskContext,DiscoverNode dno, long index) {
            String workstationName = null;
            Long dcMachineId = null;
            HashMap os = new HashMap();
            try {
                workstationName = XMLUtil.getInstance().getWorkstationName(xmlDoc);
                dcMachineId = XMLUtil.getInstance().getOtherAppMachineId(xmlDoc);
                LOGGER.log(Level.INFO, "Processing UEM Cloud XML for workstation: {0}, dcMachineId: {1}", new Object[]{workstationName, dcMachineId});

                // This map is the discovery input. It carries the parsed XML and the machine id,
                // and marks the run with IS_NON_SDP_SCAN and ISAGENTSCAN. isCloudUemXMLProcessed
                // starts false, and the finally block reads it.
                os.put("WORKSTATIONNAME", workstationName);
                os.put("SCAN_TYPE", "UEM Agent");
                os.put("IS_NON_SDP_SCAN", Boolean.valueOf(true));
                os.put("ISAGENTSCAN", Boolean.valueOf(true));
                os.put("XML_DOC", xmlDoc);
                os.put("isCloudUemXMLProcessed", false);
                os.put("dcMachineId",dcMachineId);
                taskContext.setUserObject(os);
                // A null workstation id from discovery leaves the flag false, so the finally block
                // asks for a full scan of this machine.
                Long wsId = dno.discover(taskContext);
                if (wsId != null) {
                  os.put("isCloudUemXMLProcessed", true);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Failed to process ECCloud_ScannedWorkstation{0}: {1} from UEM Cloud", new Object[]{index,workstationName});
                ex.printStackTrace();
            } finally {
                try {
                    // Runs after success, failure or an exception in discovery. When the flag is
                    // still false, a full scan is requested with the machine id read from the XML.
                    // Any error raised here is only printed and is not passed to the caller.
                    if (!((Boolean)os.get("isCloudUemXMLProcessed"))) {
                        Boolean successStatus = initiateFullScan(dcMachineId);
                        LOGGER.log(Level.INFO, "Processing UEM Cloud Asset: {0} Initiated Full scan for {1}.", new Object[]{successStatus ? "Successfully" : "Failed to", dcMachineId });
                    } else {
                        LOGGER.log(Level.INFO, "Successfully processed ECCloud_ScannedWorkstation{0}: {1} from UEM Cloud", new Object[]{index, workstationName});
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }

        /*
         * Initiates a full scan for a specific device
         */
        public Boolean initiateFullScan(Long dcResourceID) {
            // POSTs resourceId and the numeric status 3 to the scan-settings configure path with
            // the stored token, and returns the boolean status field of the reply. A null reply, a
            // missing status field or any other exception is logged and gives false.
            try {
                String apiUrl = buildDCCloudAPIUrl(DCCloudAPIChannel.getInstance().dcCloudConfig.getAppUrl(), "/dcapi/integrations/scanSettings/configure");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/scanSettings.v1+json");
                headers.put("Accept", "application/scanSettings.v1+json");
                headers.put("Authorization", "Zoho-oauthtoken " + getAccessToken());
                JSONObject requestBody = new JSONObject();
                requestBody.put("resourceId", dcResourceID);
                requestBody.put("status", 3L);
                JSONObject response = (JSONObject) performHttpPost(apiUrl, headers, null, new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON));
                return response.getBoolean("status");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while initiateFullScan");
                e.printStackTrace();
            }
            return false;
        }
    }

}
