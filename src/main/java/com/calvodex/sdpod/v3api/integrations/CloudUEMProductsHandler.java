package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for Cloud UEM Products integration
 *
 * This handler manages the Cloud UEM Products integration lifecycle:
 * - Test connection with the OAuth configuration fields (client_id, client_secret, access_token, etc.)
 * - Persists cached OAuth tokens after create/update
 * - Masks sensitive fields in audit history
 */
public class CloudUEMProductsHandler extends DefaultIntegrationHandler {

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static CloudUEMProductsHandler cloudUEMProductsHandler = null;
    private static final Logger LOGGER = Logger.getLogger(CloudUEMProductsHandler.class.getName());
    /**
     * Bulk-delete cleanup only runs for a service with exactly this name, and the internal token
     * update sends it as the integration name.
     */
    private static final String SERVICE_NAME = "Cloud UEM Products";

    /**
     * Get singleton instance of CloudUEMProductsHandler
     *
     * @return CloudUEMProductsHandler instance
     * @throws Exception if handler creation fails
     */
    public static CloudUEMProductsHandler getInstance() throws Exception {
        if (cloudUEMProductsHandler == null) {
            cloudUEMProductsHandler = new CloudUEMProductsHandler();
        }
        return cloudUEMProductsHandler;
    }

    /**
     * Test connection for Cloud UEM
     *
     * Test Connection Rules:
     * - SKIP for internal token persistence calls (marked with SKIP_TEST_CONNECTION transient value)
     * - SKIP when only is_enabled field is being changed (toggle operation only)
     * - Otherwise test, telling the channel whether new OAuth credentials (generated_code) are provided in this request
     *
     * @param req API request
     * @param inpBO Integration bean object
     * @param fieldDiffMap Map of field differences
     * @return true if validation succeeds or is skipped, false on an unexpected error
     * @throws Exception if validation fails
     */
    @Override
    public boolean testConnection(APIRequest req, EntityBeanObject inpBO, Map<String, FieldDiff> fieldDiffMap) throws Exception {
        String serviceName = inpBO.getString("name");

        // A SDPAPIException thrown inside is rethrown unchanged. Any other exception is mapped by
        // its message in the second catch.
        try {
            // Check if this is an internal token persistence call - skip validation
            if (req.getTransientValue("SKIP_TEST_CONNECTION") != null) {
                LOGGER.log(Level.INFO, "CloudUEMProducts: Skipping test connection - internal token persistence call");
                return true;
            }

            // Check if only is_enabled field is being changed (toggle operation) - skip validation
            if (fieldDiffMap.containsKey("is_enabled") && fieldDiffMap.size() == 1) {
                LOGGER.log(Level.INFO, "CloudUEMProducts: Skipping test connection - only is_enabled changed");
                return true;
            }

            // Check if request includes new OAuth credentials (non-empty generated_code field)
            boolean hasNewCredentials = false;
            // The body may wrap the integration under "integration" or be the integration itself.
            // Both shapes are searched for generated_code.
            JSONObject inputJSON = req.inputData.getInputJSON();
            if (inputJSON != null) {
                JSONObject integrationInput = inputJSON.optJSONObject("integration");
                if (integrationInput == null) {
                    integrationInput = inputJSON;
                }

                JSONArray inputVars = integrationInput.optJSONArray("variables");
                if (inputVars != null) {
                    for (int i = 0; i < inputVars.length(); i++) {
                        JSONObject v = inputVars.getJSONObject(i);
                        // Only a non-empty generated_code sent in this request sets the flag. The
                        // values sent to the channel below come from the bean's variables, not
                        // from the raw body.
                        if ("generated_code".equals(v.optString("name")) && v.has("value") && !v.optString("value").isEmpty()) {
                            hasNewCredentials = true;
                            break;
                        }
                    }
                }
            }

            // Build variable map with all OAuth configuration fields
            JSONObject variableMap = getVariableMap(inpBO.getJSONArray("variables"), serviceName);

            // Build JSON object for test connection
            JSONObject urlParams = new JSONObject();
            // optString yields "" for a missing key, so absent fields are sent as empty strings
            // rather than left out.
            urlParams.put("client_id", variableMap.optString("client_id"));
            urlParams.put("client_secret", variableMap.optString("client_secret"));
            urlParams.put("generated_code", variableMap.optString("generated_code"));
            urlParams.put("data_center", variableMap.optString("data_center"));
            urlParams.put("access_token", variableMap.optString("access_token"));
            // Unlike the other fields, a missing url is passed as null.
            String appUrl = variableMap.optString("url", null);

            // Test connection via DC Cloud API
            JSONObject resultJson = com.calvodex.servicedesk.asset.dc.DCCloudAPIChannel.testConnection(urlParams, appUrl, false, hasNewCredentials);

            // Check result
            if ("success".equals(resultJson.optString("status"))) {
                LOGGER.log(Level.INFO, "CloudUEMProducts: Test connection successful");
                return true;
            } else {
                // Failure - throw error
                String errorKey = resultJson.optString("errorKey", "cloud.uem.authfile.invalid");
                // All failures are reported as error 4001 against the "variables" field, with the
                // message chosen by errorI18NKey.
                throw new SDPAPIException(4001, "variables",
                    new JSONObject().put("errorI18NKey", errorKey));
            }

        } catch (SDPAPIException e) {
            // Re-throw validation errors
            throw e;
        } catch (Exception e) {
            // The channel reports these known failures through the exception message, so the
            // strings below must match it exactly.
            String errorMessage = e.getMessage();
            LOGGER.log(Level.SEVERE, "CloudUEMProducts: Exception in testConnection - {0}", errorMessage);

            // Handle specific error codes
            if ("INVALID_OAUTHSCOPE".equals(errorMessage)) {
                throw new SDPAPIException(4001, "variables",
                    new JSONObject().put("errorI18NKey", "cloud.uem.insufficientscope"));
            } else if ("INSUFFICIENT_ROLE".equals(errorMessage)) {
                throw new SDPAPIException(4001, "variables",
                    new JSONObject().put("errorI18NKey", "cloud.uem.insufficientrole"));
            } else if ("SDPOD_INTEGRATED".equals(errorMessage)) {
                // Picks the product name by build type for the "other product integrated" message.
                String productName = ServiceDeskUtil.getInstance().isAssetBuild()
                    ? IntegrationUtil.bnd.getString("cloud.uem.aeop")
                    : IntegrationUtil.bnd.getString("cloud.uem.sdpop");
                throw new SDPAPIException(4001, "variables",
                    new JSONObject().put("errorI18NKey", "cloud.uem.otherproductintegrated")
                        .put("sdpod", IntegrationUtil.bnd.getString("cloud.uem.sdpod"))
                        .put("productName", productName));
            } else {
                // Generic unexpected error
                LOGGER.log(Level.SEVERE, "CloudUEMProducts: Unexpected error", e);
                // Unrecognised errors return false instead of throwing, so the caller gets no
                // specific message.
                return false;
            }
        }
    }

    /**
     * Post-creation/update callback for Cloud UEM Products
     *
     * Operations:
     * 1. Persist cached OAuth tokens to DB
     * 2. Update menus if url variable present
     * 3. Reload configuration and schedule inventory sync task when integrated
     * 4. Log audit trail
     *
     * @param req APIRequest containing this request
     * @param op Operation type
     * @param output Output integration JSON
     * @param inpBO Integration bean object
     */
    @Override
    public void Callback(APIRequest req, EntityOperation op, JSONObject output, EntityBeanObject inpBO) {
        // getString throws if output has no "name". This runs outside the try, so that exception
        // leaves Callback.
        String serviceName = output.getString("name");
        LOGGER.log(Level.INFO, "CloudUEMProducts: Callback invoked for operation {0}", op);

        // Everything below is logged and swallowed, so a failure here never fails the add or
        // update itself.
        try {
            // Check if this is an internal token persistence call - skip callback logic
            if (req.getTransientValue("SKIP_TEST_CONNECTION") != null) {
                LOGGER.log(Level.INFO, "CloudUEMProducts: Skipping Callback - internal token persistence call");
                return;
            }

            JSONObject variableMap = getVariableMap(inpBO.getJSONArray("variables"), serviceName);
            Long serviceID = output.getLong("id");

            // Other operations do nothing beyond the log line above.
            if (op.equals(EntityOperation.ADD) || op.equals(EntityOperation.UPDATE)) {
                // Persist cached OAuth tokens (access_token, refresh_token)
                persistCachedTokens(serviceID);

                if (variableMap.has("url")) {
                    // Update menus
                    IntegrationUtil.getInstance().updateMenusForMEApp(serviceID, true);
                    LOGGER.log(Level.INFO, "CloudUEMProducts: Updated menus for service {0}", serviceID);
                }

                // Load DC Cloud configuration
                com.calvodex.servicedesk.asset.dc.DCCloudAPIChannel.getInstance().loadDCCloudConfiguration();

                if (com.calvodex.servicedesk.asset.dc.DCCloudAPIChannel.isIntegrated()) {
                    // Schedule inventory sync task
                    com.calvodex.servicedesk.asset.dc.DCCloudAPIChannel.DCCloudAPIUtil.scheduleDCCloudInventorySyncTask();
                    LOGGER.log(Level.INFO, "CloudUEMProducts: Inventory sync task scheduled");
                }

                // Log audit trail for update operation
                String name = output.optString("name", null);
                if (name != null) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service",
                        name + " integration is updated.", " ", 2, 2);
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "CloudUEMProducts: Exception in Callback - {0}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handle bulk delete cleanup for Cloud UEM Products
     *
     * When the variables of this integration are deleted successfully,
     * the Cloud UEM integration is removed.
     *
     * @param serviceName Name of the service whose variables were deleted
     * @param isSuccessful Whether the bulk delete succeeded
     */
    @Override
    public void handleVariablesBulkDelete(String serviceName, boolean isSuccessful) {
        // Runs only for this service's name after a successful delete. Deletes for other
        // integrations, and failed deletes, leave the Cloud UEM integration in place.
        if (isSuccessful && SERVICE_NAME.equals(serviceName)) {
            try {
                LOGGER.log(Level.INFO, "CloudUEMProducts: Handling variables bulk delete - removing integration");
                removeCloudIntegration();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "CloudUEMProducts: Error in handleVariablesBulkDelete - {0}", e.getMessage());
            }

        }
    }

    /**
     * Transform field diffs to mask sensitive values in history
     *
     * Sensitive fields (client_secret, access_token, refresh_token, generated_code) are masked
     * with asterisks in the history/audit trail.
     *
     * @param inputBean Entity bean object with original field data
     * @param fieldDiffs List of field differences
     * @param oldDO Previous data object
     * @param newDO New data object
     * @param moduleName Module name for context
     * @return Modified list of field differences with sensitive data masked
     */
    @Override
    public List<FieldDiff> transFromDiff(EntityBeanObject inputBean, List<FieldDiff> fieldDiffs,
                                         DataObject oldDO, DataObject newDO, String moduleName) {

        // A new list is returned and the given list is not modified.
        List<FieldDiff> modifiedDiffs = new ArrayList<>();

        for (FieldDiff diff : fieldDiffs) {
            String fieldName = diff.getFieldOrColName();

            // Mask sensitive fields
            if ("client_secret".equals(fieldName) || "access_token".equals(fieldName) ||
                    "refresh_token".equals(fieldName) || "generated_code".equals(fieldName)) {

                // The replacement keeps only the field name. Both sides are masked, so history
                // shows that the field changed but not to what.
                modifiedDiffs.add(new FieldDiff(fieldName, "******", "******"));
            } else {
                modifiedDiffs.add(diff);
            }
        }

        return modifiedDiffs;
    }

    /**
     * Modify history JSON as it is being returned to the client
     *
     * Masks sensitive field values and sets a localized display name for the data_center field.
     *
     * @param jo History JSON object
     * @return Modified history JSON with sensitive data masked and data_center translated
     */
    @Override
    public JSONObject modifyHistory(JSONObject jo) {
        // With no "diff" array, nothing changes. Otherwise the nested objects of jo are edited in
        // place, and the same jo is returned.
        JSONArray ja = jo.optJSONArray("diff", new JSONArray());
        int size = ja.length();

        for(int i = 0; i < size; i++) {
            JSONObject diffObj = ja.getJSONObject(i);
            // Without a "field" object, fieldName is "", so neither branch below matches.
            JSONObject field = diffObj.optJSONObject("field", new JSONObject());
            String fieldName = field.optString("name");

            // Mask sensitive fields
            if ("client_secret".equals(fieldName) || "access_token".equals(fieldName) ||
                    "refresh_token".equals(fieldName) || "generated_code".equals(fieldName)) {

                // Both values are masked even when only one side was set.
                diffObj.put("old_value", "******");
                diffObj.put("new_value", "******");
            }

            // Translate data_center to human-readable name
            if ("data_center".equals(fieldName)) {
                // field is the object held inside diffObj, so this put changes jo directly.
                field.put("display_name", SDPAPIUtil.getI18NString("cloud.uem.datacenter"));
            }
        }

        return jo;
    }

    /**
     * Persist cached OAuth tokens (access_token, refresh_token) from DCCloudAPIChannel to the database
     *
     * The integration is updated through SDPAPIUtil.invokeUpdateAPI, keeping the other
     * existing variables and skipping test connection for this internal call.
     *
     * @param serviceID Service ID
     */
    private void persistCachedTokens(Long serviceID) {
        try {
            // Retrieve cached tokens from DCCloudAPIChannel
            JSONObject cachedTokens = com.calvodex.servicedesk.asset.dc.DCCloudAPIChannel.getInstance().getCachedTokens();
            // Nothing is written when neither token is cached. Either token alone is still
            // persisted.
            if (!cachedTokens.has("access_token") && !cachedTokens.has("refresh_token")) {
                LOGGER.log(Level.INFO, "CloudUEMProducts: No cached tokens to persist");
                return;
            }

            JSONObject existingVariables = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
            // Token names are kept out of the preserved-variable loop so they are not sent twice.
            Map<String, Boolean> tokenVariableNames = new HashMap<String, Boolean>();
            tokenVariableNames.put("access_token", Boolean.TRUE);
            tokenVariableNames.put("refresh_token", Boolean.TRUE);

            JSONArray variables = new JSONArray();
            if (cachedTokens.has("access_token")) {
                JSONObject accessTokenVariable = new JSONObject();
                accessTokenVariable.put("name", "access_token");
                accessTokenVariable.put("value", cachedTokens.getString("access_token"));
                accessTokenVariable.put("is_encrypted", true);
                // With a stored variable of this name, its id is sent with the new value.
                // Otherwise the entry has no id.
                if (existingVariables.has("access_token")) {
                    accessTokenVariable.put("id", existingVariables.getJSONObject("access_token").getLong("id"));
                }
                variables.put(accessTokenVariable);
            }
            if (cachedTokens.has("refresh_token")) {
                JSONObject refreshTokenVariable = new JSONObject();
                refreshTokenVariable.put("name", "refresh_token");
                refreshTokenVariable.put("value", cachedTokens.getString("refresh_token"));
                refreshTokenVariable.put("is_encrypted", true);
                if (existingVariables.has("refresh_token")) {
                    refreshTokenVariable.put("id", existingVariables.getJSONObject("refresh_token").getLong("id"));
                }
                variables.put(refreshTokenVariable);
            }

            // Keep the other existing variables by referencing their ids
            for (String key : existingVariables.keySet()) {
                // Preserved entries carry only name and id, no value.
                if (!tokenVariableNames.containsKey(key)) {
                    JSONObject existingVariable = existingVariables.getJSONObject(key);
                    JSONObject preservedVariable = new JSONObject();
                    preservedVariable.put("name", key);
                    preservedVariable.put("id", existingVariable.getLong("id"));
                    variables.put(preservedVariable);
                }
            }

            JSONObject integration = new JSONObject();
            integration.put("id", serviceID);
            integration.put("name", SERVICE_NAME);
            integration.put("variables", variables);

            // Mark as internal call to skip test connection
            HashMap<String, Object> transientValueMap = new HashMap<String, Object>();
            // This key is the one testConnection and Callback check to return early for this
            // internal update.
            transientValueMap.put("SKIP_TEST_CONNECTION", Boolean.TRUE);
            // Runs under the logged-in user taken from APIContext.
            SDPAPIUtil.invokeUpdateAPI("integration", serviceID, null, integration,
                APIContext.getLoggedInUserId(), Boolean.TRUE,
                Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, transientValueMap,
                Boolean.FALSE, Boolean.TRUE);
            LOGGER.log(Level.INFO, "CloudUEMProducts: OAuth tokens persisted for service {0}", serviceID);
        } catch (Exception e) {
            // Errors are logged only, so the caller cannot tell whether the tokens were saved.
            LOGGER.log(Level.SEVERE, "CloudUEMProducts: Error persisting tokens - {0}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Remove Cloud UEM integration and reload the DC Cloud configuration
     */
    private void removeCloudIntegration() {
        try {
            LOGGER.log(Level.INFO, "CloudUEMProducts: Removing Cloud UEM integration");

            // Call the removeIntegration method from DCCloudAPIChannel
            com.calvodex.servicedesk.asset.dc.DCCloudAPIChannel.DCCloudAPIUtil.getInstance().removeIntegration();

            // Reload configuration
            com.calvodex.servicedesk.asset.dc.DCCloudAPIChannel.getInstance().loadDCCloudConfiguration();

            LOGGER.log(Level.INFO, "CloudUEMProducts: Cloud UEM integration removed successfully");

        } catch (Exception e) {
            // Errors are logged here and not rethrown, so the catch in handleVariablesBulkDelete
            // does not see them.
            LOGGER.log(Level.SEVERE, "CloudUEMProducts: Error removing integration - {0}", e.getMessage());
            e.printStackTrace();
        }
    }
}
