package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/**
 * With automatic state moves on, an IT asset not scanned successfully for the configured days is picked for disposal and
 * logged; the move itself, a bulk update of asset_asset, is refused by the licence (always refusing), so the asset stays In Use.
 */
class AutoAssignScheduleTaskTest {

    @Test
    void staleAssetIsPickedAndItsMoveRefusedByTheLicence() throws Exception {
        exec("MERGE INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") KEY (\"CATEGORY\", \"PARAMETER\") VALUES ('AUTO_ASSIGN_TO_STATE', 'AUTO_ASSIGN_TO_STATE', 'true')");
        exec("MERGE INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") KEY (\"CATEGORY\", \"PARAMETER\") VALUES ('AUTO_ASSIGN_TO_STATE', 'NUMBER_OF_DAYS', '30')");
        exec("INSERT INTO \"ComponentType\" (\"COMPONENTTYPEID\", \"COMPONENTTYPENAME\", \"RESOURCETYPEID\", \"RESOURCECATEGORYID\") VALUES (9401, 'Stale Workstation', 1, 1)");
        exec("INSERT INTO \"EntityDefinition\" (\"ENTITY_ID\", \"API_NAME\") VALUES (9401, 'asset_stale_workstation')");
        Long resourceId = exec("INSERT INTO \"Resources\" (\"RESOURCENAME\", \"ENTITY_ID\", \"RESOURCESTATEID\") VALUES ('stale-ws', 9401, 1)");
        exec("INSERT INTO \"AssetActivityField\" (\"RESOURCEID\", \"LAST_SCAN_SUCCESS_TIME\", \"LAST_SCAN_SUCCESS_DATASOURCE_INFO_ID\", \"LAST_SCAN_SUCCESS_TRIGGER_ID\") VALUES (?, ?, 1, 1)",
                resourceId, System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000);

        Scheduler.getInstance().runNow("AutoAssignScheduleTask");

        assertNotNull(value("SELECT \"ERRORLOGID\" FROM \"ErrorLog\" WHERE \"MESSAGE\" = ?", "resourcesID : " + resourceId + " and ResourceName : stale-ws for move to disposed"));
        assertEquals(1L, value("SELECT \"RESOURCESTATEID\" FROM \"Resources\" WHERE \"RESOURCEID\" = ?", resourceId));
    }
}
