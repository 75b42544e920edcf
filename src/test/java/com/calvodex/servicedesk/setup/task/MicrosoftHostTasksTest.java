package com.calvodex.servicedesk.setup.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

import standin.O365StandIn;

/**
 * The Microsoft 365 scan (as its schedule runs it, once for each tenant's O365_Tenant_* schedule, and on demand through /api/v3
 * by O365DiscoveryThread) and the Azure AD user syncs (as their seeded schedules run them), against the Microsoft host stand-in.
 */
class MicrosoftHostTasksTest {

    private static O365StandIn host;

    @BeforeAll
    static void start() throws Exception {
        Http.base();
        host = O365StandIn.start(0);
        System.setProperty("sdp.o365.login.url", "http://localhost:" + host.getPort());
        System.setProperty("sdp.o365.graph.url", "http://localhost:" + host.getPort() + "/graph");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    private static void tenant(String tenantId, String clientId, String secret, String... upns) throws Exception {
        JSONArray users = new JSONArray();
        for (String upn : upns) {
            users.put(new JSONObject().put("id", "id-" + upn).put("userPrincipalName", upn).put("displayName", upn.substring(0, upn.indexOf('@'))).put("mail", upn));
        }
        JSONObject data = new JSONObject().put("clients", new JSONObject().put(clientId, secret)).put("users", users);
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + host.getPort() + "/standin/tenants/" + tenantId).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.getOutputStream().write(data.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, con.getResponseCode());
    }

    @Test
    void o365ScanReadsTheTenantsUsers() throws Exception {
        tenant("tenant-o365", "client-o365", "s3cret", "ann@o365.example", "bob@o365.example");
        long credential = TestDb.exec("INSERT INTO \"O365AccountCredentials\" (\"CLIENTID\", \"CLIENTSECRET\") VALUES (?, ?)", "client-o365", "s3cret");
        long account = TestDb.exec("INSERT INTO \"O365Account\" (\"TENANTID\", \"TENANT_NAME\", \"O365CREDENTIALID\", \"SCHEDULE_ID\") VALUES (?, ?, ?, ?)",
                "tenant-o365", "o365.example", credential, 9101L);
        TestDb.exec("INSERT INTO \"Task_Input\" (\"SCHEDULE_ID\", \"SCHEDULE_NAME\", \"TASK_CLASS\", \"SCHEDULE_TIME\") VALUES (?, ?, ?, ?)",
                9101L, "O365_Tenant_tenant-o365", O365ScanScheduleTask.class.getName(), new Timestamp(System.currentTimeMillis()));

        Scheduler.getInstance().runNow("O365ScanScheduleTask");

        String users = "SELECT LISTAGG(\"UPN\", ',') WITHIN GROUP (ORDER BY \"UPN\") FROM \"O365Users\" WHERE \"ACCOUNTID\" = ?";
        assertTrue(TestDb.await(() -> TestDb.value(users, account) != null));
        assertEquals("ann@o365.example,bob@o365.example", TestDb.value(users, account));
    }

    @Test
    void o365SyncNowRunsTheDiscoveryThread() throws Exception {
        tenant("tenant-sync", "client-sync", "sync-secret", "gus@sync.example");
        long credential = TestDb.exec("INSERT INTO \"O365AccountCredentials\" (\"CLIENTID\", \"CLIENTSECRET\") VALUES (?, ?)", "client-sync", "sync-secret");
        long account = TestDb.exec("INSERT INTO \"O365Account\" (\"TENANTID\", \"TENANT_NAME\", \"O365CREDENTIALID\") VALUES (?, ?, ?)", "tenant-sync", "sync.example", credential);

        assertEquals("200", Http.call("PUT", "/api/v3/o365_accounts/" + account + "/sync_now")[0]);

        assertTrue(TestDb.await(() -> "gus@sync.example".equals(TestDb.value("SELECT \"UPN\" FROM \"O365Users\" WHERE \"ACCOUNTID\" = ?", account))));
    }

    private static void azureDomain(String tenantId, String clientId, String secret, String deltaLink) throws Exception {
        TestDb.exec("INSERT INTO \"AzureDomain\" (\"CLIENT_ID\", \"CLIENT_SECRET\", \"TOKEN_URL\", \"GRAPH_ENDPOINT\", \"DELTA_LINK\") VALUES (?, ?, ?, ?, ?)", clientId,
                secret, "http://localhost:" + host.getPort() + "/" + tenantId + "/oauth2/v2.0/token", "http://localhost:" + host.getPort() + "/graph", deltaLink);
        TestDb.exec("MERGE INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") KEY (\"CATEGORY\", \"PARAMETER\") VALUES (?, ?, ?)", "UserImport", "PREDEFINED_PASSWORD", "Welcome#2026");
    }

    @Test
    void azureFullSyncAddsTheDomainsUsers() throws Exception {
        tenant("tenant-full", "client-full", "full-secret", "carl@full.example", "dora@full.example");
        azureDomain("tenant-full", "client-full", "full-secret", null);

        Scheduler.getInstance().runNow("AzureFullUserSyncTask");

        assertEquals("carl,dora", TestDb.value("SELECT LISTAGG(\"FIRST_NAME\", ',') WITHIN GROUP (ORDER BY \"FIRST_NAME\") FROM \"AaaUser\" WHERE \"FIRST_NAME\" IN ('carl', 'dora')"));
    }

    @Test
    void azureDeltaSyncAddsOnlyTheUsersSinceItsDeltaLink() throws Exception {
        tenant("tenant-delta", "client-delta", "delta-secret", "eve@delta.example", "finn@delta.example");
        String graph = "http://localhost:" + host.getPort() + "/graph";
        azureDomain("tenant-delta", "client-delta", "delta-secret", graph + "/v1.0/users/delta?$deltatoken=1");

        Scheduler.getInstance().runNow("AzureDeltaUserSyncTask");

        assertEquals("finn", TestDb.value("SELECT LISTAGG(\"FIRST_NAME\", ',') FROM \"AaaUser\" WHERE \"FIRST_NAME\" IN ('eve', 'finn')"));
        assertTrue(TestDb.value("SELECT \"DELTA_LINK\" FROM \"AzureDomain\" WHERE \"CLIENT_ID\" = ?", "client-delta").toString().endsWith("$deltatoken=2"));
    }
}
