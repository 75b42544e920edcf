/*
 * Pulls users from each configured Azure AD domain through the Microsoft Graph delta query. For
 * every domain it gets an access token, then pages through users/delta by following
 * @odata.nextLink. On the last page it stores @odata.deltaLink, so a later incremental run asks
 * only for changes. An error in one domain is logged and the other domains still run. The
 * supported-field map is a static cache filled by the first getInstance call that finds it empty.
 */
package com.calvodex.servicedesk.azure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.zoho.mickey.azure.AzureADSyncUtil;

/**
 * Brings the users of the Azure AD domains (AzureDomain rows) into the service desk: each sync reads
 * the domain's users from its Graph endpoint (all, or the changes since the last delta link) and adds
 * the ones not yet known. The fields Azure can fill are AzureSupportedFields (ID, NAME); counters and
 * marks are AzureConfig (PARAM_NAME, PARAM_VALUE).
 */
public class UserSyncUtil {

    private static final UserSyncUtil INSTANCE = new UserSyncUtil();
    private static final Logger LOGGER = Logger.getLogger(UserSyncUtil.class.getName());

    /** The Azure fields every domain maps. */
    public static final List<String> DEFAULTFIELDS = List.of("displayName", "mail", "userPrincipalName");
    /** The Azure fields that can be mapped, by id (read when the instance is first asked for). */
    public static final Map<Long, String> SUPPORTEDFIELDLIST = new ConcurrentHashMap<>();

    public static UserSyncUtil getInstance() {
        // Filled only while the map is empty; a read failure is logged and leaves the map empty,
        // so the next call tries again.
        if (SUPPORTEDFIELDLIST.isEmpty()) {
            try {
                for (Iterator<?> it = DataAccess.get("AzureSupportedFields", null).getRows("AzureSupportedFields"); it.hasNext();) {
                    Row row = (Row) it.next();
                    SUPPORTEDFIELDLIST.put((Long) row.get("ID"), (String) row.get("NAME"));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Azure supported fields could not be read", e);
            }
        }
        return INSTANCE;
    }

    /** The value of the Azure setting; a counter that was never set is "0". */
    public String getAzureConfigData(String name) throws Exception {
        DataObject dobj = DataAccess.get("AzureConfig", new Criteria(Column.getColumn("AzureConfig", "PARAM_NAME"), name, QueryConstants.EQUAL));
        // A stored value is returned in its string form, so a number 12 gives "12" and a null
        // PARAM_VALUE gives "null".
        return dobj.isEmpty() ? "0" : String.valueOf(dobj.getFirstRow("AzureConfig").get("PARAM_VALUE"));
    }

    /** The text for an Azure sign-in error code (for example invalid_client). */
    public String getDomainErrorMessage(String error) {
        // The error code is appended to the key prefix sdp.azure.error.; for example,
        // invalid_client looks up sdp.azure.error.invalid_client.
        return com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getI18NString("sdp.azure.error." + error);
    }

    public void syncUsersFromAllAzureDomains(boolean fullSync) throws Exception {
        for (Iterator<?> it = DataAccess.get("AzureDomain", null).getRows("AzureDomain"); it.hasNext();) {
            Row domain = (Row) it.next();
            try {
                // Each domain is caught on its own, so one failed sign-in or page does not stop
                // the rest; the method itself throws only when reading the domain list fails.
                syncDomain(domain, fullSync);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Azure sync of domain " + domain.get("ID") + " failed", e);
            }
        }
    }

    private void syncDomain(Row domain, boolean fullSync) throws Exception {
        // The token request uses the domain's client id, secret, token URL and Graph endpoint
        // through the configured proxy; status, message and access_token are read from the
        // returned map.
        HashMap<String, String> token = AzureADSyncUtil.getInstance().getAccessTokenUsingAPI((String) domain.get("CLIENT_ID"),
                (String) domain.get("CLIENT_SECRET"), (String) domain.get("TOKEN_URL"),
                (String) domain.get("GRAPH_ENDPOINT"), ProxySettingsUtil.getInstance().fetchProxy());
        if (!"success".equalsIgnoreCase(token.get("status"))) {
            throw new Exception("Azure sign-in failed: " + token.get("message"));
        }
        // A full sync, or a domain with no stored delta link, starts a fresh delta query for the
        // default fields; otherwise the saved delta link returns only the changes since the last
        // run.
        String url = !fullSync && domain.get("DELTA_LINK") != null ? (String) domain.get("DELTA_LINK")
                : domain.get("GRAPH_ENDPOINT") + "/v1.0/users/delta?$select=" + String.join(",", DEFAULTFIELDS);
        // Loops until a page has no nextLink. The delta link is saved only when the final page
        // carries one, so a failure partway through keeps the old link, and the next run starts
        // from it again.
        while (url != null) {
            HashMap<String, Object> details = new HashMap<>();
            details.put("url", url);
            details.put("requestType", "GET");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token.get("access_token"));
            details.put("headers", headers);
            // The raw response is cast to String and parsed as JSON; a page without a value array
            // adds nobody.
            JSONObject page = new JSONObject((String) CommonUtil.getInstance().getResponseObject(details));
            JSONArray users = page.optJSONArray("value");
            for (int i = 0; users != null && i < users.length(); i++) {
                addUser(users.getJSONObject(i));
            }
            url = page.optString("@odata.nextLink", null);
            if (url == null && page.has("@odata.deltaLink")) {
                // The domain row is read again by id before DELTA_LINK is set, so the update works
                // on current data rather than on the row passed in.
                DataObject dobj = DataAccess.get("AzureDomain", new Criteria(Column.getColumn("AzureDomain", "ID"), domain.get("ID"), QueryConstants.EQUAL));
                Row row = dobj.getFirstRow("AzureDomain");
                row.set("DELTA_LINK", page.getString("@odata.deltaLink"));
                dobj.updateRow(row);
                DataAccess.update(dobj);
            }
        }
    }

    private void addUser(JSONObject azureUser) throws Exception {
        String upn = azureUser.optString("userPrincipalName", "");
        // Entries without userPrincipalName are skipped, as are delta entries marked @removed;
        // removed users are not deleted here.
        if (upn.isEmpty() || azureUser.has("@removed")) {
            return;
        }
        // A user without mail is matched and added by the principal name instead.
        String email = azureUser.optString("mail", upn);
        // An email that already has an account is left alone, so repeated syncs do not add the
        // same user twice.
        if (!com.calvodex.servicedesk.utils.AuthenticationUtil.getAccountDOForEmail(email).isEmpty()) {
            return;
        }
        // login_name is the part of the principal name before the first @, for example name@domain
        // gives name; a name without @ is used whole.
        JSONObject user = new JSONObject().put("name", azureUser.optString("displayName", upn)).put("email_id", email)
                .put("login_name", upn.contains("@") ? upn.substring(0, upn.indexOf('@')) : upn);
        UserImportUtil.addDynamicUser(UserImportUtil.getJsonForUserApi(user, new JSONObject(), "azure", new JSONObject()));
    }
}
