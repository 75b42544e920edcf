/*
 * Runs SnmpDataSyncTask once with the server marked remote and checks the result. The models,
 * fields and unknown OIDs served as JSON by SnmpCentralStandIn must land in SNMPModel, SNMPField
 * and SNMPUnknownOID, and the central model counter must land in GlobalConfig. The central URL
 * comes from the sdp.snmp.central.url property and the remote flag from the static
 * AssetUtil.isRemote; both are process-wide, so finally restores them.
 */
package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

import standin.SnmpCentralStandIn;

/** On a remote office server the task takes the SNMP models, fields and OIDs that the central server's stand-in holds. */
class SnmpDataSyncTaskTest {

    @Test
    void remoteServerTakesTheCentralKnowledge() throws Exception {
        // CENTRAL_SNMP_MODEL 1700 is expected back as REMOTE_SNMP_MODEL under SNMP_SYNC, stored as
        // the text 1700.
        SnmpCentralStandIn central = SnmpCentralStandIn.start(0).serve(new JSONObject().put("CENTRAL_SNMP_MODEL", 1700L)
                .put("models", new JSONArray().put(new JSONObject().put("MODEL_ID", 501).put("MODEL_NAME", "Switch 24").put("SYSOID", "1.3.6.1.4.1.9.1.1")))
                .put("fields", new JSONArray().put(new JSONObject().put("FIELD_ID", 601).put("FIELD_NAME", "Uptime").put("OID", "1.3.6.1.2.1.1.3.0")))
                .put("oids", new JSONArray().put(new JSONObject().put("OID", "1.3.6.1.4.1.99").put("MODEL_NAME", "Printer X"))));
        Http.base();
        // setProperty returns the previous value, which finally puts back.
        String url = System.setProperty("sdp.snmp.central.url", "http://localhost:" + central.getPort() + "/snmp");
        boolean remote = AssetUtil.isRemote;
        try {
            // The flag is set inside try so that finally restores it even when an assertion fails.
            AssetUtil.isRemote = true;
            Scheduler.getInstance().runNow("SnmpDataSyncTask");
            assertEquals("Switch 24", TestDb.value("SELECT \"MODEL_NAME\" FROM \"SNMPModel\" WHERE \"MODEL_ID\" = ?", 501L));
            assertEquals("Uptime", TestDb.value("SELECT \"FIELD_NAME\" FROM \"SNMPField\" WHERE \"FIELD_ID\" = ?", 601L));
            assertEquals("Printer X", TestDb.value("SELECT \"MODEL_NAME\" FROM \"SNMPUnknownOID\" WHERE \"OID\" = ?", "1.3.6.1.4.1.99"));
            assertEquals("1700", TestDb.value("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"CATEGORY\" = ? AND \"PARAMETER\" = ?", "SNMP_SYNC", "REMOTE_SNMP_MODEL"));
        } finally {
            AssetUtil.isRemote = remote;
            System.setProperty("sdp.snmp.central.url", url);
            central.stop();
        }
    }
}
