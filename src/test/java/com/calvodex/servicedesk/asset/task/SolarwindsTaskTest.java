/*
 * Runs SolarwindsTask once with a stored configuration that points at the SolarwindsStandIn
 * server. The test expects the licence to stop the run after one AuditTokens row, with no
 * ConnectorScanAudit row, the CONFIG text unchanged and no request reaching the server. The server
 * is stopped in finally whatever the assertions do.
 */
package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestDb;

import standin.SolarwindsStandIn;

/** The SolarWinds connector's task stands behind the licence (assets module): it opens a scan and stops before the server. */
class SolarwindsTaskTest {

    @Test
    void refusedByTheLicenceBeforeTheServer() throws Exception {
        SolarwindsStandIn orion = SolarwindsStandIn.start(0).serve(new JSONObject().put("username", "orion").put("password", "pw"));
        try {
            // The server is served one user name and password, but PASSWORD here is the number 1;
            // the run is expected to stop before any request, so this value never reaches the
            // server.
            String config = new JSONObject().put("SERVER_NAME", "localhost").put("PORT", orion.getPort()).put("USERNAME", "orion").put("PASSWORD", 1).toString();
            TestDb.exec("INSERT INTO \"SolarwindsConfiguration\" (\"CONFIG\") VALUES (?)", config);
            Scheduler.getInstance().runNow("SolarwindsTask");
            assertEquals(1L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"AuditTokens\" WHERE \"DESCRIPTION\" = ?", "Solarwinds Connector")).longValue());
            assertEquals(0L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"ConnectorScanAudit\" WHERE \"CONNECTOR\" = ?", "Solarwinds")).longValue());
            // Comparing with the exact inserted text shows the task left the configuration as it
            // was.
            assertEquals(config, TestDb.value("SELECT \"CONFIG\" FROM \"SolarwindsConfiguration\""));
            assertTrue(orion.received().isEmpty());
        } finally {
            orion.stop();
        }
    }
}
