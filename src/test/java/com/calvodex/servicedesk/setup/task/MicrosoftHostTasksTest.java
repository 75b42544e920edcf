/*
 * Each test first calls tenant() to register a tenant on a local HTTP host: its client id, secret
 * and users. Then account() adds an O365 account for that tenant through /api/v3, with a start
 * date 30 days ahead. The scan is triggered by Scheduler.runNow or the sync_now endpoint, and the
 * result is read from O365Users. The Azure test instead adds a domain whose token URL and Graph
 * endpoint lie under the host URL that tenant() returns. It runs a full sync, re-registers the
 * tenant with one more user, runs a delta sync, and reads AaaUser.
 */
package com.calvodex.servicedesk.setup.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * The Microsoft 365 scan (as its schedule runs it, once for each tenant's O365_Tenant_* schedule, and on demand through /api/v3
 * by O365DiscoveryThread) and the Azure AD user syncs (as their seeded schedules run them), for accounts and domains added
 * through /api/v3, against the Microsoft host stand-in.
 */
class MicrosoftHostTasksTest {

    /** The tenant on the Microsoft host stand-in, with its client and users (by UPN); gives the host's address. */
    private static String tenant(String tenantId, String clientId, String secret, String... upns) throws Exception {
        JSONArray users = new JSONArray();
        for (String upn : upns) {
            users.put(new JSONObject().put("id", "id-" + upn).put("userPrincipalName", upn).put("displayName", upn.substring(0, upn.indexOf('@'))).put("mail", upn));
        }
        // The host configuration maps the client id to its secret. The returned base URL is
        // localhost with the port of the object TestDb.o365 returns.
        return "http://localhost:" + TestDb.o365(tenantId, new JSONObject().put("clients", new JSONObject().put(clientId, secret)).put("users", users)).getPort();
    }

    /** An O365 account of the tenant added through /api/v3, its scan schedule starting far ahead. */
    private static long account(String tenantId, String clientId, String secret) throws Exception {
        // start_date is epoch milliseconds sent as a string: now plus 30 × 86,400,000 ms, computed
        // in long arithmetic.
        JSONObject account = new JSONObject().put("tenant_id", tenantId).put("tenant_name", tenantId).put("client_id", clientId).put("client_secret", secret)
                .put("start_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis() + 30L * 86400000L))).put("frequency", 1);
        // Expects HTTP 200 and reads the new account's id from o365_account.id in the response.
        return Http.v3("POST", "o365_accounts", new JSONObject().put("o365_account", account), 200).getJSONObject("o365_account").getLong("id");
    }

    @Test
    void o365ScanReadsTheTenantsUsers() throws Exception {
        tenant("tenant-o365", "client-o365", "s3cret", "ann@o365.example", "bob@o365.example");
        long account = account("tenant-o365", "client-o365", "s3cret");

        Scheduler.getInstance().runNow("O365ScanScheduleTask");

        // LISTAGG ordered by UPN turns all the account's users into one sorted, comma-joined
        // string, so a single equality checks both users and that there are no others.
        String users = "SELECT LISTAGG(\"UPN\", ',') WITHIN GROUP (ORDER BY \"UPN\") FROM \"O365Users\" WHERE \"ACCOUNTID\" = ?";
        assertEquals("ann@o365.example,bob@o365.example", TestDb.value(users, account));
    }

    @Test
    void o365SyncNowRunsTheDiscoveryThread() throws Exception {
        tenant("tenant-sync", "client-sync", "sync-secret", "gus@sync.example");
        long account = account("tenant-sync", "client-sync", "sync-secret");

        // Element 0 of the array that Http.call returns is the HTTP status as a string.
        assertEquals("200", Http.call("PUT", "/api/v3/o365_accounts/" + account + "/sync_now")[0]);

        assertTrue(TestDb.await(() -> "gus@sync.example".equals(TestDb.value("SELECT \"UPN\" FROM \"O365Users\" WHERE \"ACCOUNTID\" = ?", account))));
    }

    @Test
    void azureSyncsAddTheDomainsUsersThenTheNewOnes() throws Exception {
        String login = tenant("tenant-az", "client-az", "az-secret", "carl@az.example", "dora@az.example");
        // The client secret is passed through Http.encrypted, not as plain text. The token URL is
        // the tenant's v2.0 token path under the host, and the Graph endpoint is /graph under the
        // same host.
        JSONObject domain = new JSONObject().put("name", "az.example").put("client_id", "client-az").put("client_secret", Http.encrypted("az-secret"))
                .put("token_url", login + "/tenant-az/oauth2/v2.0/token").put("graph_endpoint", login + "/graph");
        Http.v3("POST", "azure_domains", new JSONObject().put("azure_domain", domain), 200);
        // MERGE with KEY updates the UserImport/PREDEFINED_PASSWORD row when CATEGORY and
        // PARAMETER match, and inserts it otherwise.
        TestDb.exec("MERGE INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") KEY (\"CATEGORY\", \"PARAMETER\") VALUES (?, ?, ?)", "UserImport", "PREDEFINED_PASSWORD", "Welcome#2026");
        // The IN list limits the check to the three names used here, so other AaaUser rows cannot
        // change the joined string. The expected names equal the displayName values that tenant()
        // derives.
        String names = "SELECT LISTAGG(\"FIRST_NAME\", ',') WITHIN GROUP (ORDER BY \"FIRST_NAME\") FROM \"AaaUser\" WHERE \"FIRST_NAME\" IN ('carl', 'dora', 'eve')";

        Scheduler.getInstance().runNow("AzureFullUserSyncTask");
        assertEquals("carl,dora", TestDb.value(names));

        // Registers tenant-az again with eve added. The delta sync must add eve while carl and
        // dora remain, giving "carl,dora,eve".
        tenant("tenant-az", "client-az", "az-secret", "carl@az.example", "dora@az.example", "eve@az.example");
        Scheduler.getInstance().runNow("AzureDeltaUserSyncTask");
        assertEquals("carl,dora,eve", TestDb.value(names));
        // The delta schedule's Task_Input row records the run as COMPLETED.
        assertEquals("COMPLETED", TestDb.value("SELECT \"EXECUTION_STATUS\" FROM \"Task_Input\" WHERE \"SCHEDULE_NAME\" = 'AzureDeltaUserSyncSchedule'"));
    }
}
