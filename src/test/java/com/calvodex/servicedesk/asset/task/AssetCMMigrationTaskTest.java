/*
 * An asset is created through Http.behind, and the migration task is run at once through the
 * scheduler. Its creation fields and the GlobalConfig status row are then read back from the
 * database.
 */
package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.server.Http;

/** The asset migration fills an asset's creation time and creator from its first state history entry and records Completed. */
class AssetCMMigrationTaskTest {

    @Test
    void createdTimeAndCreatorComeFromFirstStateHistory() throws Exception {
        int[] status = new int[1];
        long assetId = Http.behind("POST", "assets", new JSONObject().put("asset", new JSONObject().put("name", "migrated-desktop").put("product", new JSONObject().put("id", 1))
                .put("state", new JSONObject().put("id", 2))), status).getJSONObject("asset").getLong("id");
        assertEquals(200, status[0]);

        Scheduler.getInstance().runNow("AssetCMMigrationTask");

        // The expected time is read from the asset's own state history, so the check holds
        // whatever the clock was when the asset was created.
        assertEquals(value("SELECT MIN(\"STARTTIME\") FROM \"ResourceStateHistory\" WHERE \"RESOURCEID\" = ?", assetId), value("SELECT \"CREATEDTIME\" FROM \"Resources\" WHERE \"RESOURCEID\" = ?", assetId));
        // The creator must be user 1.
        assertEquals(1L, value("SELECT \"CREATEDBY\" FROM \"Resources\" WHERE \"RESOURCEID\" = ?", assetId));
        assertEquals("Completed", value("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'AssetCMMigrationStatus'"));
    }
}
