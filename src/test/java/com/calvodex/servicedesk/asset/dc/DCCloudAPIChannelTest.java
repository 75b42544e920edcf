package com.calvodex.servicedesk.asset.dc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

import standin.DcCloudStandIn;

/**
 * The cloud Endpoint Central integration loads with an expired access token: the token is refreshed at the accounts
 * host (setting sdp.dccloud.accounts.url, here the cloud stand-in) with the refresh token, and the integration is made
 * with the new one.
 */
class DCCloudAPIChannelTest {

    @Test
    void expiredTokenIsRefreshedAtTheAccountsHost() throws Exception {
        DcCloudStandIn cloud = DcCloudStandIn.start(0).serve(new JSONObject().put("access_tokens", new JSONArray()).put("refresh_tokens", new JSONArray().put("ref-97501")).put("x_service", "svc-97501"));
        System.setProperty("javax.net.ssl.trustStore", DcCloudStandIn.keyStore());
        System.setProperty("javax.net.ssl.trustStorePassword", DcCloudStandIn.keyStorePassword());
        Http.base();
        String accounts = System.setProperty("sdp.dccloud.accounts.url", "https://localhost:" + cloud.getPort());
        Long service = IntegrationUtil.getInstance().getServiceID("Cloud UEM Products");
        if (service == null) {
            TestDb.exec("INSERT INTO \"ServiceDefinition\" (\"SERVICEID\", \"NAME\") VALUES (97501, 'Cloud UEM Products')");
            service = 97501L;
        }
        try {
            TestDb.exec("DELETE FROM \"GlobalVariable\" WHERE \"MODULE\" = 'integration' AND \"GROUPID\" = ?", service);
            String[][] variables = {{"url", "https://localhost:" + cloud.getPort()}, {"access_token", "tok-expired"}, {"refresh_token", "ref-97501"},
                {"client_id", "client-1"}, {"client_secret", "secret-1"}, {"data_center", "EU"}};
            for (String[] variable : variables) {
                TestDb.exec("INSERT INTO \"GlobalVariable\" (\"MODULE\", \"GROUPID\", \"NAME\", \"VALUE\", \"TYPE\", \"IS_ENCRYPTED\") VALUES ('integration', ?, ?, ?, 'string', FALSE)", service, variable[0], variable[1]);
            }
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            DCCloudAPIChannel.getInstance().loadDCCloudConfiguration();

            assertTrue(DCCloudAPIChannel.isIntegrated());
            assertTrue(DCCloudAPIChannel.getAccessToken().matches("tok-[0-9a-f-]{36}"), DCCloudAPIChannel.getAccessToken());
        } finally {
            MDHThreadLocal.removeHelpdesk();
            TestDb.exec("DELETE FROM \"GlobalVariable\" WHERE \"MODULE\" = 'integration' AND \"GROUPID\" = ?", service);
            TestDb.exec("DELETE FROM \"ServiceDefinition\" WHERE \"SERVICEID\" = 97501");
            System.setProperty("sdp.dccloud.accounts.url", accounts);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            cloud.stop();
        }
    }
}
