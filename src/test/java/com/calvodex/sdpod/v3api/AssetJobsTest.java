package com.calvodex.sdpod.v3api;

import static com.calvodex.servicedesk.server.Http.behind;
import static com.calvodex.servicedesk.server.Http.message;
import static com.calvodex.servicedesk.server.Http.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.AssetHandler;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * The asset jobs from just behind the licence check (/api/v3 refuses each): assets of the asset modules, the modules
 * themselves, the computers' sub-forms, sync rules and data source infos. The licence's own count of IT assets stays
 * in force behind the check.
 */
class AssetJobsTest {

    static String refused(String path, String entity, JSONObject record) throws Exception {
        Http.v3("POST", path, new JSONObject().put(entity, record), 403);
        return message(behind("POST", path, entity, record, 400));
    }

    @Test
    void assetAddedReadListedUpdatedDeleted() throws Exception {
        JSONObject asset = new JSONObject().put("name", "A16-WS").put("product", ref(1)).put("state", ref(1));
        assertEquals("asset.it.add.license.error [0]", refused("asset_workstations", "asset_workstation", asset)); // no IT asset is licensed
        assertEquals("asset.invalid.add.operation.error [Asset]", message(behind("POST", "asset_assets", "asset_asset", asset, 404)));
        String one = behind("POST", "assets", "asset", asset.put("name", "A16-1").put("user", ref(1)), 200).getJSONObject("asset").getString("id");
        behind("POST", "assets", "asset", asset.put("name", "A16-2"), 200);
        assertEquals("administrator", behind("GET", "assets/" + one, null, null, 200).getJSONObject("asset").getJSONObject("user").getString("name"));
        JSONArray assets = behind("GET", "assets", "list_info", new JSONObject().put("row_count", 100), 200).getJSONArray("assets");
        assertTrue(assets.toString().contains("A16-1") && assets.toString().contains("A16-2"), assets.toString());
        JSONObject updated = behind("PUT", "assets/" + one, "asset", new JSONObject().put("state", ref(2)), 200).getJSONObject("asset");
        assertEquals("In Store", updated.getJSONObject("state").getString("name"));
        assertTrue(updated.isNull("user"), updated.toString()); // In Store keeps no owner
        behind("PUT", "assets/" + one, "asset", new JSONObject().put("created_time", new JSONObject().put("value", "1700000000000")), 400); // a read-only field
        behind("DELETE", "assets/" + one, null, null, 200);
        behind("GET", "assets/" + one, null, null, 404);
    }

    @Test
    void assetKeepsItsAdditionalFieldsIsListedByThemAndNamesThemInItsMetaInfo() throws Exception {
        for (String[] udf : new String[][]{{"a35_rack", "Single Line"}, {"a35_notes", "Multi Line"}}) {
            Http.v3("POST", "udf_fields", new JSONObject().put("udf_field", new JSONObject().put("name", udf[0]).put("display_name", udf[0]).put("field_type", udf[1])
                    .put("category", new JSONObject().put("name", "asset"))), 200);
        }
        JSONObject asset = new JSONObject().put("name", "A35-1").put("product", ref(1)).put("state", ref(2)).put("udf_fields", new JSONObject().put("a35_rack", "R7"));
        String one = behind("POST", "assets", "asset", asset, 200).getJSONObject("asset").getString("id");
        behind("POST", "assets", "asset", asset.put("name", "A35-2").put("udf_fields", new JSONObject().put("a35_notes", "spare")), 200);
        assertEquals("api.invalid.field", message(behind("POST", "assets", "asset", asset.put("udf_fields", new JSONObject().put("a35_nope", "x")), 400)));
        behind("PUT", "assets/" + one, "asset", new JSONObject().put("udf_fields", new JSONObject().put("a35_rack", "R8")), 200);
        assertEquals("R8", behind("GET", "asset_assets/" + one, null, null, 200).getJSONObject("asset_asset").getJSONObject("udf_fields").getString("a35_rack"));
        // listed by it and with it, as a barcode mapped from it lists them (BarcodeUtil.getAssetsToAssoBarcodes)
        JSONObject list = new JSONObject().put("row_count", 100).put("fields_required", new JSONArray().put("name").put("udf_fields.a35_rack"))
                .put("search_criteria", new JSONArray().put(new JSONObject().put("field", "udf_fields.a35_rack").put("condition", "is not").put("value", JSONObject.NULL)));
        JSONArray racked = behind("GET", "asset_assets", "list_info", list, 200).getJSONArray("asset_assets");
        assertEquals(1, racked.length(), racked.toString()); // A35-2 has none
        assertEquals("R8", racked.getJSONObject(0).getJSONObject("udf_fields").getString("a35_rack"));
        list.getJSONArray("search_criteria").getJSONObject(0).put("field", "udf_fields.a35_nope");
        assertEquals("api.invalid.field", message(behind("GET", "asset_assets", "list_info", list, 400)));
        JSONObject udf = new JSONObject(Http.call("GET", "/behind/v3/assets/_metainfo", "context", "barcode_mapping_fields")[1]).getJSONObject("_metainfo")
                .getJSONObject("fields").getJSONObject("udf_fields");
        assertEquals("Single Line", udf.getJSONObject("fields").getJSONObject("a35_rack").getString("display_type"));
        assertTrue(!udf.getJSONObject("fields").has("a35_notes"), udf.toString()); // no barcode from a Multi Line field
    }

    @Test
    void computerRenamedInItsSystemInformation() throws Exception {
        behind("PUT", "assets/1", "asset", new JSONObject().put("name", ""), 400);
        behind("PUT", "assets/1", "asset", new JSONObject().put("name", "LT-0001R"), 200);
        assertEquals("LT-0001R", TestDb.value("SELECT \"WORKSTATIONNAME\" FROM \"SystemInfo\" WHERE \"WORKSTATIONID\" = 1"));
        behind("PUT", "assets/1", "asset", new JSONObject().put("name", "LT-0001"), 200);
    }

    @Test
    void computersDetailsTabsInTheirOrder() throws Exception {
        JSONArray tabs = new JSONObject(Http.call("GET", "/behind/v3/asset_workstations/1", "include", "tabs")[1]).getJSONArray("tabs");
        assertEquals(List.of("assetinfo", "relationship", "financials", "associations", "history", "hardwares", "softwares", "virtual_machines", "system"),
                tabs.toList().stream().map(tab -> ((java.util.Map<?, ?>) tab).get("name")).toList());
    }

    @Test
    void assetsListedBySearchStringWhileTheSearchIsOn() throws Exception {
        behind("POST", "assets", "asset", new JSONObject().put("name", "A31-Lathe").put("product", ref(1)).put("state", ref(2)), 200);
        behind("POST", "assets", "asset", new JSONObject().put("name", "A31-Drill").put("product", ref(1)).put("state", ref(2)), 200);
        JSONObject search = new JSONObject().put("row_count", 100).put("search_string", "a31-lathe");
        assertEquals("Search will be applied only when lucene is enabled", message(behind("GET", "asset_assets", "list_info", search, 400)));
        System.setProperty("sdp.lucene.enabled", "true");
        try {
            JSONArray found = behind("GET", "asset_assets", "list_info", search, 200).getJSONArray("asset_assets");
            assertEquals("A31-Lathe", found.getJSONObject(0).getString("name"));
            assertEquals(1, found.length());
        } finally {
            System.clearProperty("sdp.lucene.enabled");
        }
    }

    @Test
    void assetsFoundByTheirTextAdditionalFields() throws Exception {
        for (String[] udf : new String[][]{{"a36_bay", "Single Line"}, {"a36_count", "Numeric"}}) {
            Http.v3("POST", "udf_fields", new JSONObject().put("udf_field", new JSONObject().put("name", udf[0]).put("display_name", udf[0]).put("field_type", udf[1])
                    .put("category", new JSONObject().put("name", "asset"))), 200);
        }
        JSONObject asset = new JSONObject().put("product", ref(1)).put("state", ref(4)); // a computer by its path; Expired counts against no licence
        behind("POST", "asset_computers", "asset_computer", asset.put("name", "A36-1").put("udf_fields", new JSONObject().put("a36_bay", "bay-n7").put("a36_count", "3617")), 200);
        behind("POST", "asset_computers", "asset_computer", asset.put("name", "A36-2").put("udf_fields", new JSONObject().put("a36_bay", "bay-s9")), 200);
        System.setProperty("sdp.lucene.enabled", "true");
        try { // a number field is no text to search
            for (String[] found : new String[][]{{"asset_assets", "bay-n7", "[A36-1]"}, {"asset_computers", "bay-s9", "[A36-2]"}, {"asset_computers", "a36-", "[A36-1, A36-2]"}, {"asset_assets", "3617", "[]"}}) {
                JSONArray list = behind("GET", found[0], "list_info", new JSONObject().put("row_count", 100).put("search_string", found[1]), 200).getJSONArray(found[0]);
                assertEquals(found[2], list.toList().stream().map(a -> ((java.util.Map<?, ?>) a).get("name")).toList().toString());
            }
        } finally {
            System.clearProperty("sdp.lucene.enabled");
        }
    }

    @Test
    void assetModulesAddedAndUpdated() throws Exception {
        JSONObject laptop = new JSONObject().put("name", "asset_a16_laptop").put("display_name", "A16 Laptop").put("api_plural_name", "asset_a16_laptops")
                .put("parent", ref(3)).put("asset_category", ref(2));
        assertEquals("product.type.asset.category.child.parent.error", message(behind("POST", "asset_modules", "asset_module", laptop, 400)));
        laptop.remove("asset_category"); // a computer's child takes its category and type
        JSONObject added = behind("POST", "asset_modules", "asset_module", laptop, 200).getJSONObject("asset_module");
        assertEquals("IT", added.getJSONObject("asset_category").getString("name"));
        assertEquals(true, added.getBoolean("sibling_product_visibility"));
        JSONObject desk = new JSONObject().put("name", "asset_a16_desk").put("display_name", "A16 Desk").put("api_plural_name", "asset_a16_desks")
                .put("parent", ref(2)).put("asset_category", ref(2));
        String deskId = behind("POST", "asset_modules", "asset_module", desk, 200).getJSONObject("asset_module").getString("id");
        JSONObject renamed = behind("PUT", "asset_modules/" + deskId, "asset_module", new JSONObject().put("display_name", "A16 Desks"), 200).getJSONObject("asset_module");
        assertEquals("A16 Desk", renamed.getJSONArray("layouts").getJSONObject(0).getString("name"));
        assertEquals("A16 Desks", TestDb.value("SELECT \"COMPONENTTYPENAME\" FROM \"ComponentType\" WHERE \"COMPONENTTYPEID\" = ?", Long.valueOf(deskId)));
        assertEquals("A16 Desks", behind("GET", "modules/" + deskId, null, null, 200).getJSONObject("module").getString("display_name"));
        // the module's records: a non-IT asset counts against no licence, whatever its state
        JSONObject asset = new JSONObject().put("name", "A16-D1").put("product", ref(1)).put("state", ref(1)).put("user", ref(1));
        assertEquals(deskId, behind("POST", "asset_a16_desks", "asset_a16_desk", asset, 200).getJSONObject("asset_a16_desk").getJSONObject("module").getString("id"));
        assertEquals(1, behind("GET", "asset_a16_desks", null, null, 200).getJSONArray("asset_a16_desks").length());
    }

    @Test
    void newAssetModuleShowsItsDisplayName() throws Exception {
        String id = behind("POST", "asset_modules", "asset_module", new JSONObject().put("name", "asset_a32_stool").put("display_name", "A32 Stool")
                .put("api_plural_name", "asset_a32_stools").put("parent", ref(2)).put("asset_category", ref(2)), 200).getJSONObject("asset_module").getString("id");
        assertEquals("A32 Stool", behind("GET", "modules/" + id, null, null, 200).getJSONObject("module").getString("display_name"));
    }

    @Test
    void assetModuleMovedToTheLastLevelTakesNoChildren() throws Exception {
        String blade = behind("POST", "asset_modules", "asset_module", new JSONObject().put("name", "asset_a47_blade").put("display_name", "A47 Blade")
                .put("api_plural_name", "asset_a47_blades").put("parent", ref(4)), 200).getJSONObject("asset_module").getString("id"); // under Server: level 4 of 5
        String cart = behind("POST", "asset_modules", "asset_module", new JSONObject().put("name", "asset_a47_cart").put("display_name", "A47 Cart")
                .put("api_plural_name", "asset_a47_carts").put("parent", ref(2)), 200).getJSONObject("asset_module").getString("id");
        JSONObject moved = behind("PUT", "asset_modules/" + cart, "asset_module", new JSONObject().put("parent", ref(Long.parseLong(blade))), 200).getJSONObject("asset_module");
        assertEquals("5 false", moved.get("hierarchy_level") + " " + moved.getBoolean("is_child_allowed"));
    }

    static long count(String sql, Object... params) {
        return ((Number) TestDb.value("SELECT COUNT(*) FROM " + sql, params)).longValue();
    }

    @Test
    void assetModuleAddedWithItsReportAndParentsBookingFieldsThenItsFieldsChanged() throws Exception {
        String shelf = behind("POST", "asset_modules", "asset_module", new JSONObject().put("name", "asset_a37_shelf").put("display_name", "A37 Shelf")
                .put("api_plural_name", "asset_a37_shelves").put("parent", ref(2)).put("asset_category", ref(2)), 200).getJSONObject("asset_module").getString("id");
        behind("POST", "booking_fields", "booking_field", new JSONObject().put("product_type", ref(Long.parseLong(shelf))).put("field_name", "cmdb_rack"), 200);
        JSONObject bin = new JSONObject().put("name", "asset_a37_bin").put("display_name", "A37 Bin").put("api_plural_name", "asset_a37_bin").put("parent", ref(Long.parseLong(shelf)));
        assertEquals("product.type.name.duplicate.error", message(behind("POST", "asset_modules", "asset_module", bin, 400)));
        String binId = behind("POST", "asset_modules", "asset_module", bin.put("api_plural_name", "asset_a37_bins"), 200).getJSONObject("asset_module").getString("id");
        assertEquals(1, count("\"BookingField\" WHERE \"PRODUCTTYPEID\" = ?", Long.valueOf(binId))); // the parent's, copied once
        assertEquals(1, count("\"ReportModuleMapping\" m JOIN \"Report_Modules\" r ON r.\"MODULE_ID\" = m.\"MODULE_ID\" WHERE r.\"ENTITY_NAME\" = 'asset_a37_bin'"));
        behind("PUT", "asset_modules/" + binId, "asset_module", new JSONObject().put("fields", new JSONArray().put(ref(1))), 200);
        assertEquals(0, count("\"BookingField\" WHERE \"PRODUCTTYPEID\" = ?", Long.valueOf(binId))); // cmdb_rack is no field of the bins
    }

    @Test
    void subFormsUnderAModulePathLinkToTheirAsset() throws Exception {
        JSONObject added = behind("POST", "asset_workstations/1/memory_modules", "asset_sub_memory_module", new JSONObject().put("module_tag", "A37-M1"), 200);
        assertEquals("1", added.getJSONObject("asset_sub_memory_module").getJSONObject("asset").getString("id"));
        JSONArray modules = new JSONArray().put(new JSONObject().put("module_tag", "A37-M2")).put(new JSONObject().put("capacity", 2));
        assertEquals("api.validation.mandatory", message(behind("PUT", "asset_workstations/1", "asset_workstation", new JSONObject().put("memory_modules", modules), 400)));
        modules.getJSONObject(1).put("module_tag", "A37-M3");
        behind("PUT", "asset_workstations/1", "asset_workstation", new JSONObject().put("memory_modules", modules), 200);
        String listed = behind("GET", "assets/1/memory_modules", null, null, 200).getJSONArray("memory_modules").toString();
        assertTrue(!listed.contains("A37-M1") && listed.contains("A37-M2") && listed.contains("A37-M3"), listed); // the PUT's list replaces the stored one
        assertEquals(1, count("\"MemoryModuleInfo\" WHERE \"MODULETAG\" = 'A37-M2'")); // the refused write left none
    }

    @Test
    void computerChangedThroughAssetsHasAComputersHistory() throws Exception {
        behind("PUT", "assets/1", "asset", new JSONObject().put("barcode", "A37H-BC"), 200);
        assertEquals(List.of("barcode=A37H-BC"), changes("all", "A37H-"));
    }

    @Test
    void historyDescriptionSentWithAnAssetIsItsHistoryEntrysDescription() throws Exception {
        String asset = behind("POST", "assets", "asset", new JSONObject().put("name", "A38-D1").put("product", ref(1)).put("history_description", "A38 added"), 200)
                .getJSONObject("asset").getString("id"); // as BarcodeUtil and AssetCopyUtil send it
        behind("PUT", "asset_assets/" + asset, "asset_asset", new JSONObject().put("barcode", "A38-BC").put("history_description", "A38 updated"), 200);
        assertEquals("api.invalid.field", message(behind("PUT", "assets/" + asset, "asset", new JSONObject().put("barcode", "A38-BC2").put("history_descriptio", "x"), 400)));
        List<String> descriptions = new ArrayList<>();
        for (Object entry : behind("GET", "assets/" + asset + "/history", null, null, 200).getJSONArray("history")) {
            descriptions.add(((JSONObject) entry).optString("description"));
        }
        assertEquals(List.of("A38 added", "A38 updated"), descriptions);
    }

    @Test
    void failedSubFormWriteLeavesNoHistoryGroup() throws Exception {
        long groups = count("\"AssetHistoryGroup\"");
        assertEquals("api.validation.mandatory", message(behind("POST", "asset_workstations/1/memory_modules", "asset_sub_memory_module", new JSONObject().put("capacity", 4), 400)));
        assertEquals(groups, count("\"AssetHistoryGroup\""));
    }

    @Test
    void annualDepreciationOfAnAsset() throws Exception {
        String asset = behind("POST", "assets", "asset", new JSONObject().put("name", "A16-D").put("product", ref(1)), 200).getJSONObject("asset").getString("id");
        for (int month = 1; month <= 4; month++) {
            Http.v3("POST", "depreciation_values", new JSONObject().put("depreciation_values", new JSONObject().put("asset", ref(Long.parseLong(asset)))
                    .put("year", month < 4 ? 2025 : 2026).put("month", month).put("remaining_life", 30 - month).put("book_value", 1500 - month * 60)
                    .put("depreciation_value", 60).put("total_depreciation", month * 60)), 200);
        }
        JSONObject annual = new JSONObject().put("filter_by", new JSONObject().put("name", "annual_depreciation"));
        Http.v3("GET", "depreciation_values", new JSONObject().put("list_info", annual), 400); // of which asset?
        JSONArray years = Http.v3("GET", "depreciation_values", new JSONObject().put("list_info", annual.put("search_criteria", new JSONObject()
                .put("field", "asset.id").put("condition", "is").put("values", new JSONArray().put(Long.parseLong(asset))))), 200).getJSONArray("depreciation_values");
        assertEquals("2025 180.00 1320.00, 2026 60.00 1260.00", years.getJSONObject(0).get("year") + " " + years.getJSONObject(0).get("depreciation_value") + " "
                + years.getJSONObject(0).get("book_value") + ", " + years.getJSONObject(1).get("year") + " " + years.getJSONObject(1).get("depreciation_value") + " "
                + years.getJSONObject(1).get("book_value"));
    }

    @Test
    void softwareInstalledOnAComputerGoesInItsHistory() throws Exception {
        long history = count("\"AssetHistory\" WHERE \"RESOURCEID\" = 1");
        String installed = behind("POST", "assets/1/softwares", "software_installation", new JSONObject().put("software", ref(2)).put("version", "A44"), 200)
                .getJSONObject("software_installation").getString("id");
        behind("DELETE", "assets/1/softwares/" + installed, null, null, 200);
        assertEquals(history + 2, count("\"AssetHistory\" WHERE \"RESOURCEID\" = 1"));
        assertEquals(2, count("\"AssetSubHistoryMapping\" m JOIN \"AssetSubHistory\" s ON s.\"HISTORYID\" = m.\"ASSETSUBHISTORYID\" JOIN \"AssetHistoryDiff\" d"
                + " ON d.\"DIFFID\" = m.\"ASSETHISTORYDIFFID\" WHERE s.\"SUBRESOURCEID\" = ? AND d.\"COLUMNNAME\" = 'softwares'", Long.valueOf(installed))); // each with its diff
    }

    @Test
    void assetHistoryShowsItsSoftwareInstallationsWithTheirDiffs() throws Exception {
        String[] assets = new String[2];
        for (int i = 0; i < 2; i++) {
            assets[i] = behind("POST", "assets", "asset", new JSONObject().put("name", "A31-H" + i).put("product", ref(1)).put("state", ref(2)), 200).getJSONObject("asset").getString("id");
            String installed = behind("POST", "assets/" + assets[i] + "/softwares", "software_installation", new JSONObject().put("software", ref(2)).put("version", "A31-" + i), 200)
                    .getJSONObject("software_installation").getString("id");
            behind("PUT", "assets/" + assets[i] + "/softwares/" + installed, "software_installation", new JSONObject().put("version", "A31-" + i + "E"), 200);
        }
        JSONArray history = behind("GET", "assets/" + assets[0] + "/_history", null, null, 200).getJSONArray("_history");
        JSONArray edit = history.getJSONObject(0).getJSONArray("diff"); // the installation's edit, with its own diff alone
        assertEquals("1 A31-0 A31-0E", edit.length() + " " + edit.getJSONObject(0).get("previous_value") + " " + edit.getJSONObject(0).get("current_value"));
        assertEquals("add softwares", history.getJSONObject(1).get("operation") + " " + history.getJSONObject(1).getJSONArray("diff").getJSONObject(0).getJSONObject("field").get("name"));
        assertTrue(!history.toString().contains("A31-1"), history.toString()); // the other asset's installation is not in it
    }

    @Test
    void assetModulesDescendFromTheAssetBase() throws Exception {
        Http.base();
        Entity base = Entity.getByName(((AssetHandler) Entity.getByName("asset").getHandlerInstance()).getBaseEntityName()); // as SoftwareAssetHistoryListener looks it up
        assertTrue(Entity.getByName("asset_computer").isDescendantOf(base));
    }

    @Test
    void softwareModulesOfTheirCategoryOnly() throws Exception {
        behind("POST", "software_modules", "software_module", new JSONObject().put("name", "sw_44").put("display_name", "Tools 44"), 200);
        String listed = behind("GET", "software_modules", null, null, 200).getJSONArray("software_modules").toString();
        assertTrue(listed.contains("\"name\":\"sw_44\"") && !listed.contains("asset_workstation"), listed);
    }

    @Test
    void switchPortNamedAfterItsSwitch() throws Exception {
        String port = behind("POST", "assets/1/switch_ports", "asset_sub_switch_port", new JSONObject().put("index", 44), 200).getJSONObject("asset_sub_switch_port").getString("id");
        String name = behind("GET", "assets/1/switch_ports/" + port, null, null, 200).getJSONObject("asset_sub_switch_port").getString("name");
        assertEquals(behind("GET", "assets/1", null, null, 200).getJSONObject("asset").getString("name") + "_asset.switch.port_44", name);
    }

    @Test
    void computerSubFormLists() throws Exception {
        behind("POST", "processors", "asset_sub_processor", new JSONObject().put("name", "A16 CPU").put("computer", ref(1)), 200);
        JSONObject drive = new JSONObject().put("name", "A16:").put("computer", ref(1)).put("drive_capacity", 300).put("free_space", 100);
        assertEquals(66.67, behind("POST", "logical_drives", "asset_sub_logical_drive", drive, 200).getJSONObject("asset_sub_logical_drive").getDouble("drive_usage"));
        assertEquals("sdp.asset.drive.space.error", message(behind("POST", "logical_drives", "asset_sub_logical_drive", drive.put("free_space", 301), 400)));
        String other = behind("POST", "assets", "asset", new JSONObject().put("name", "A16-3").put("product", ref(1)), 200).getJSONObject("asset").getString("id");
        assertTrue(behind("GET", "assets/1/processors", null, null, 200).getJSONArray("processors").toString().contains("A16 CPU"));
        assertTrue(behind("GET", "assets/1/logical_drives", null, null, 200).getJSONArray("logical_drives").toString().contains("A16:"));
        assertEquals(0, behind("GET", "assets/" + other + "/processors", null, null, 200).getJSONArray("processors").length());
    }

    @Test
    void assetSyncRulesKeepToTheirModules() throws Exception {
        JSONObject rule = new JSONObject().put("description", "A16 sync").put("source_module", ref(30)).put("destination_module", ref(2));
        assertEquals("api.invalid.value", message(behind("POST", "asset_sync_rules", "asset_sync_rule", rule, 400))); // not into asset_asset itself
        assertEquals("api.invalid.value", message(behind("POST", "asset_sync_rules", "asset_sync_rule", rule.put("source_module", ref(1)).put("destination_module", ref(3)), 400)));
        behind("POST", "asset_sync_rules", "asset_sync_rule", rule.put("source_module", ref(30)), 200);
    }

    @Test
    void dataSourceInfoNamedFromItsMiddleware() throws Exception {
        JSONObject middleware = behind("POST", "asset_operation_middlewares", "asset_operation_middleware",
                new JSONObject().put("name", "a16_agent").put("display_name", "A16 Agent"), 200).getJSONObject("asset_operation_middleware");
        JSONObject protocol = behind("POST", "asset_operation_middleware_protocols", "asset_operation_middleware_protocol",
                new JSONObject().put("name", "a16_wmi").put("display_name", "A16 WMI"), 200).getJSONObject("asset_operation_middleware_protocol");
        String info = behind("POST", "asset_operation_data_source_infos", "asset_operation_data_source_info", new JSONObject().put("middleware", middleware)
                .put("protocol", protocol), 200).getJSONObject("asset_operation_data_source_info").getString("id");
        String asset = behind("POST", "assets", "asset", new JSONObject().put("name", "A16-4").put("product", ref(1)), 200).getJSONObject("asset").getString("id");
        TestDb.exec("INSERT INTO \"AssetActivityField\" (\"RESOURCEID\", \"LAST_SCAN_SUCCESS_DATASOURCE_INFO_ID\") VALUES (?, ?)", Long.valueOf(asset), Long.valueOf(info));
        assertEquals("A16 WMI A16 Agent", behind("GET", "assets/" + asset, null, null, 200).getJSONObject("asset")
                .getJSONObject("last_scan_success_datasource_info").getString("name"));
    }

    @Test
    void historyDiffToldInWords() throws Exception {
        String asset = behind("POST", "assets", "asset", new JSONObject().put("name", "A16-H1").put("product", ref(1)).put("state", ref(2)), 200).getJSONObject("asset").getString("id");
        behind("PUT", "assets/" + asset, "asset", new JSONObject().put("state", ref(3)), 200);
        String gone = behind("POST", "assets", "asset", new JSONObject().put("name", "A16-H2").put("product", ref(1)), 200).getJSONObject("asset").getString("id");
        behind("DELETE", "assets/" + gone, null, null, 200); // its changes are no longer read
        Http.v3("GET", "asset_history_diffs", null, 403); // the asset licence guards the changes too
        String words = null;
        JSONObject newestFirst = new JSONObject().put("sort_field", "id").put("sort_order", "desc").put("row_count", 100);
        for (Object diff : behind("GET", "asset_history_diffs", "list_info", newestFirst, 200).getJSONArray("asset_history_diffs")) {
            JSONObject change = (JSONObject) diff;
            assertNotEquals(gone, change.getJSONObject("asset_info").optString("id"));
            if (words == null && asset.equals(change.getJSONObject("asset_info").optString("id")) && "state".equals(change.getString("field_name"))) {
                words = change.getString("change_details");
            }
        }
        assertTrue(words != null && words.matches(".* In Store .* In Repair"), words); // the field is found in the asset's module; the states by name
    }

    /** The changes (field=new value) of a test's records (new values of that prefix) that the history diffs' context gives. */
    static List<String> changes(String context, String prefix) throws Exception {
        JSONObject mine = new JSONObject().put("row_count", 100).put("search_criteria", new JSONObject().put("field", "new_value").put("condition", "starts with").put("value", prefix));
        List<String> changes = new ArrayList<>();
        for (Object diff : Http.behind("GET", "asset_history_diffs", new JSONObject().put("list_info", mine).put("context", context), 200).getJSONArray("asset_history_diffs")) {
            changes.add(((JSONObject) diff).getString("field_name") + "=" + ((JSONObject) diff).getString("new_value"));
        }
        return changes;
    }

    @Test
    void historyDiffsOfTheComputersByContext() throws Exception {
        behind("PUT", "asset_workstations/1", "asset_workstation", new JSONObject().put("barcode", "A36-BC"), 200); // the seeded workstation is a computer
        behind("POST", "asset_workstations/1/memory_modules", "asset_sub_memory_module", new JSONObject().put("module_tag", "A36-MM"), 200);
        String other = behind("POST", "assets", "asset", new JSONObject().put("name", "A36-P").put("product", ref(1)), 200).getJSONObject("asset").getString("id");
        behind("PUT", "assets/" + other, "asset", new JSONObject().put("barcode", "A36-PB"), 200); // not a computer's
        assertEquals(List.of("barcode=A36-BC", "memory_modules=A36-MM"), changes("all", "A36-"));
        assertEquals(List.of("memory_modules=A36-MM"), changes("memory", "A36-"));
        assertEquals(List.of(), changes("network", "A36-"));
    }

    @Test
    void costsAddedAndEditedAreInTheAssetsHistory() throws Exception {
        String factor = Http.add("asset_cost_factors", "asset_cost_factor", new JSONObject().put("name", "A41 Freight"));
        String cost = behind("POST", "assets/1/costs", "asset_sub_cost", new JSONObject().put("cost_factor", ref(Long.parseLong(factor))).put("cost", 12.5), 200)
                .getJSONObject("asset_sub_cost").getString("id");
        behind("PUT", "assets/1/costs/" + cost, "asset_sub_cost", new JSONObject().put("cost", 13.5), 200);
        assertEquals(List.of("costs=A41 Freight", "costs=A41 Freight"), changes("all", "A41 ")); // the add, then the edit
    }

    @Test
    void deletedAssetsLeaveTheirWorkOrders() throws Exception {
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = behind("POST", "assets", "asset", new JSONObject().put("name", "A41-W" + i).put("product", ref(1)), 200).getJSONObject("asset").getString("id");
            TestDb.exec("INSERT INTO \"WorkOrderToAsset\" (\"RESOURCEID\", \"WORKORDERID\") VALUES (?, 4141)", Long.valueOf(ids[i]));
        }
        behind("DELETE", "assets/" + ids[0], null, null, 200);
        behind("DELETE", "assets?ids=" + ids[1] + "," + ids[2], null, null, 200);
        assertEquals(0, count("\"WorkOrderToAsset\" WHERE \"WORKORDERID\" = 4141"));
    }

    @Test
    void assetsOnceOwnedAreListedUnderTheirUser() throws Exception {
        long user = Long.parseLong(Http.add("users", "user", new JSONObject().put("name", "Owner 41"))); // a user of its own: other tests own assets as user 1
        String once = behind("POST", "assets", "asset", new JSONObject().put("name", "A41-O1").put("product", ref(1)).put("state", ref(1)).put("user", ref(user)), 200)
                .getJSONObject("asset").getString("id");
        behind("POST", "assets", "asset", new JSONObject().put("name", "A41-O2").put("product", ref(1)).put("state", ref(1)).put("user", ref(user)), 200);
        behind("PUT", "assets/" + once, "asset", new JSONObject().put("state", ref(2)), 200); // In Store keeps no owner
        JSONObject previously = new JSONObject().put("list_info", new JSONObject().put("filter_by", new JSONObject().put("name", "fetch_previously_owned_assets")));
        String previous = Http.v3("GET", "users/" + user + "/associated_assets", previously, 200).toString();
        String current = Http.v3("GET", "users/" + user + "/associated_assets", null, 200).toString();
        assertTrue(previous.contains("A41-O1") && !previous.contains("A41-O2") && current.contains("A41-O2") && !current.contains("A41-O1"), previous + current);
        assertTrue(Http.v3("GET", "users/" + user + "/associated_assets/metainfo", null, 200).getJSONObject("metainfo").getJSONObject("fields").has("end_time")); // under a user only
    }

    @Test
    void stateHistoryListsStateChangesNewestFirstWithOwnerChangesInTheirPlace() throws Exception {
        String asset = behind("POST", "assets", "asset", new JSONObject().put("name", "A35-S1").put("product", ref(1)).put("state", ref(1)).put("user", ref(1)), 200)
                .getJSONObject("asset").getString("id");
        behind("PUT", "assets/" + asset, "asset", new JSONObject().put("state", ref(2)).put("state_history_comments", "A35 stored"), 200);
        behind("PUT", "assets/" + asset, "asset", new JSONObject().put("state", ref(1)).put("user", ref(1)).put("state_history_comments", "A35 issued"), 200);
        behind("POST", "asset_acknowledgements", "asset_acknowledgement", new JSONObject().put("asset", ref(Long.parseLong(asset))).put("status", ref(1)), 200);
        List<String> entries = new ArrayList<>();
        for (Object entry : behind("GET", "assets/" + asset + "/state_history", null, null, 200).getJSONArray("state_history")) {
            JSONArray diff = ((JSONObject) entry).getJSONArray("diff");
            entries.add(((JSONObject) entry).optString("description") + ": " + diff.getJSONObject(0).optString("previous_value") + " > "
                    + diff.getJSONObject(0).optString("current_value") + ", " + diff.getJSONObject(diff.length() - 1).getJSONObject("field").getString("display_name"));
        }
        assertEquals(List.of("A35 issued:  > In Use, sdp.asset.acknowledgment.status", "A35 stored: In Use > In Store, sdp.inventory.detailAsset.AssetState",
                ":  > In Use, sdp.solutions.details.history.user"), entries); // the owner rows in place of their state rows
    }

    @Test
    void historyOfAStateChangeFiledUnderStatesAndOfAnOwnerChangeUnderUsers() throws Exception {
        String filter = "SELECT \"FILTER_TYPE\" FROM \"AssetHistory\" WHERE \"RESOURCEID\" = ? ORDER BY \"HISTORYID\" DESC LIMIT 1";
        String stored = behind("POST", "assets", "asset", new JSONObject().put("name", "A35-F1").put("product", ref(1)).put("state", ref(2)), 200)
                .getJSONObject("asset").getString("id");
        behind("PUT", "assets/" + stored, "asset", new JSONObject().put("state", ref(3)), 200);
        assertEquals("1", TestDb.value(filter, Long.valueOf(stored)));
        long owner = Long.parseLong(Http.add("users", "user", new JSONObject().put("name", "Owner 35F")));
        String used = behind("POST", "assets", "asset", new JSONObject().put("name", "A35-F2").put("product", ref(1)).put("state", ref(1)).put("user", ref(1)), 200)
                .getJSONObject("asset").getString("id");
        behind("PUT", "assets/" + used, "asset", new JSONObject().put("user", ref(owner)), 200);
        assertEquals("2", TestDb.value(filter, Long.valueOf(used)));
    }

    static JSONObject time(long millis) {
        return new JSONObject().put("value", millis);
    }

    @Test
    void loanMadeAndItsDatesEdited() throws Exception {
        long start = System.currentTimeMillis() + 86400000L;
        String asset = behind("POST", "assets", "asset", new JSONObject().put("name", "A16-L1").put("product", ref(1)).put("state", ref(2))
                .put("is_loanable", true), 200).getJSONObject("asset").getString("id");
        JSONObject loan = new JSONObject().put("loaned_to", ref(1)).put("start_time", time(start)).put("end_time", time(start + 86400000L)).put("loaned_assets", new JSONArray());
        String id = behind("POST", "asset_loans", "asset_loan", loan, 200).getJSONObject("asset_loan").getString("id");
        behind("POST", "asset_loans/" + id + "/loaned_assets", "asset_loan_resource", new JSONObject().put("asset", ref(Long.parseLong(asset)))
                .put("start_time", time(start)).put("end_time", time(start + 86400000L)), 200);
        assertEquals("sdp.asset.loan.add.failure", message(behind("POST", "asset_loans", "asset_loan",
                loan.put("loaned_assets", new JSONArray().put(new JSONObject().put("asset", ref(Long.parseLong(asset))))), 400))); // already on loan
        String[] form = Http.call("GET", "/AssetLoanAction.do", "mode", "editLoanDate", "loanId", id, "resourceIds", "[" + asset + "]");
        JSONObject dates = new JSONObject(form[1]).getJSONObject("editLoanJSON");
        assertEquals(start + 86400000L, dates.getJSONObject("end_time").getLong("value"), form[1]);
        JSONObject edited = behind("PUT", "asset_loans/" + id, "asset_loan", new JSONObject().put("end_time", time(start + 2 * 86400000L)), 200);
        assertEquals(start + 2 * 86400000L, edited.getJSONObject("asset_loan").getJSONObject("end_time").getLong("value"));
    }

    @Test
    void assetsPutOnLoanByTheLoansAssetUpdate() throws Exception {
        long start = System.currentTimeMillis() + 86400000L;
        JSONObject onLoan = new JSONObject().put("state", ref(1)).put("user", ref(1)).put("department", JSONObject.NULL).put("loan_start", time(start))
                .put("loan_end", time(start + 86400000L)).put("state_history_comments", "A31 loaned"); // as AssetLoanUtil.handleOwnerChange sends it
        for (String name : new String[] {"A31-L1", "A31-L2"}) {
            String asset = behind("POST", "assets", "asset", new JSONObject().put("name", name).put("product", ref(1)).put("state", ref(2)).put("is_loanable", true), 200)
                    .getJSONObject("asset").getString("id");
            assertEquals(start + 86400000L, behind("PUT", "asset_assets/" + asset, "asset_asset", onLoan, 200).getJSONObject("asset_asset").getJSONObject("loan_end").getLong("value"));
            assertEquals("A31 loaned", TestDb.value("SELECT \"COMMENTS\" FROM \"ResourceStateHistory\" WHERE \"RESOURCEID\" = ? AND \"ENDTIME\" IS NULL", Long.valueOf(asset)));
            assertEquals("On Loan", TestDb.value("SELECT \"STATUS\" FROM \"Loan\" WHERE \"LOANID\" = (SELECT \"LOANID\" FROM \"LoanResources\" WHERE \"RESOURCEID\" = ?)", Long.valueOf(asset))); // as the status filters read it
        }
        String fixed = behind("POST", "assets", "asset", new JSONObject().put("name", "A31-F").put("product", ref(1)).put("state", ref(2)), 200).getJSONObject("asset").getString("id");
        assertEquals("loan.asset.nonLoanable", message(behind("PUT", "asset_assets/" + fixed, "asset_asset", onLoan, 400)));
        assertTrue(behind("GET", "asset_loans", "list_info", new JSONObject().put("row_count", 100), 200).toString().contains("\"name\":\"A31-L2\""));
    }

    @Test
    void bookingWithItsBookedAssets() throws Exception {
        String cart = behind("POST", "asset_modules", "asset_module", new JSONObject().put("name", "asset_a16_cart").put("display_name", "A16 Cart")
                .put("api_plural_name", "asset_a16_carts").put("parent", ref(2)).put("asset_category", ref(2)), 200).getJSONObject("asset_module").getString("id");
        String asset = behind("POST", "asset_a16_carts", "asset_a16_cart", new JSONObject().put("name", "A16-C1").put("product", ref(1)).put("state", ref(2))
                .put("is_loanable", true), 200).getJSONObject("asset_a16_cart").getString("id");
        long start = System.currentTimeMillis() + 10 * 86400000L;
        String booking = behind("POST", "asset_bookings", "asset_booking", new JSONObject().put("booked_by", ref(1)).put("start_time", time(start))
                .put("end_time", time(start + 86400000L)), 200).getJSONObject("asset_booking").getString("id");
        JSONObject item = new JSONObject().put("booking", ref(Long.parseLong(booking))).put("product_type", ref(Long.parseLong(cart))).put("total_count", 1);
        JSONArray booked = behind("POST", "booking_items", "booking_item", item, 200).getJSONObject("booking_item").getJSONArray("booked_assets");
        assertEquals(asset, booked.getJSONObject(0).getJSONObject("asset").getString("id"));
        assertEquals("booking.count.failure", message(behind("POST", "booking_items", "booking_item", item, 400))); // the cart is booked then
        JSONObject values = new JSONObject().put("search_fields", new JSONObject().put("field_name", "name").put("product_type", Long.parseLong(cart)));
        assertEquals("A16-C1", Http.v3("GET", "booking_fields/get_values", new JSONObject().put("list_info", values), 200)
                .getJSONArray("booking_field_values").getJSONObject(0).getString("value"));
        JSONObject later = new JSONObject().put("start_time", time(start + 3600000L)).put("end_time", time(start + 90000000L));
        Http.v3("PUT", "asset_bookings/" + booking + "/reschedule", later, 200);
        assertEquals(String.valueOf(start + 3600000L), Http.v3("GET", "asset_bookings/" + booking, null, 200).getJSONObject("asset_booking").getJSONObject("start_time").getString("value"));
        Http.v3("PUT", "asset_bookings/" + booking + "/reschedule", new JSONObject().put("start_time", time(start + 90000000L)).put("end_time", time(start)), 400);
        JSONArray items = behind("GET", "asset_bookings/" + booking, null, null, 200).getJSONObject("asset_booking").getJSONArray("booking_items");
        assertEquals(1, items.length());
        String itemPath = "booking_items/" + items.getJSONObject(0).getString("id");
        Http.v3("PUT", itemPath + "/mark_as_ready", null, 200);
        assertEquals("Ready For Pickup", Http.v3("GET", itemPath, null, 200).getJSONObject("booking_item").getJSONObject("status").getString("internal_name"));
        Http.v3("PUT", itemPath + "/cancel", null, 200);
        assertEquals("Canceled", Http.v3("GET", itemPath, null, 200).getJSONObject("booking_item").getJSONObject("status").getString("internal_name"));
    }

    @Test
    void bookedAssetsDeletedTogetherLeaveTheirItemsCount() throws Exception {
        String cart = behind("POST", "asset_modules", "asset_module", new JSONObject().put("name", "asset_a42_cart").put("display_name", "A42 Cart")
                .put("api_plural_name", "asset_a42_carts").put("parent", ref(2)).put("asset_category", ref(2)), 200).getJSONObject("asset_module").getString("id");
        for (String name : new String[] {"A42-C1", "A42-C2"}) {
            behind("POST", "asset_a42_carts", "asset_a42_cart", new JSONObject().put("name", name).put("product", ref(1)).put("state", ref(2)).put("is_loanable", true), 200);
        }
        long start = System.currentTimeMillis() + 10 * 86400000L;
        String booking = behind("POST", "asset_bookings", "asset_booking", new JSONObject().put("booked_by", ref(1)).put("start_time", time(start))
                .put("end_time", time(start + 86400000L)), 200).getJSONObject("asset_booking").getString("id");
        JSONObject item = behind("POST", "booking_items", "booking_item", new JSONObject().put("booking", ref(Long.parseLong(booking)))
                .put("product_type", ref(Long.parseLong(cart))).put("total_count", 2), 200).getJSONObject("booking_item");
        JSONArray booked = item.getJSONArray("booked_assets");
        behind("DELETE", "booked_assets?ids=" + booked.getJSONObject(0).getString("id") + "," + booked.getJSONObject(1).getString("id"), null, null, 200);
        assertEquals("0", behind("GET", "booking_items/" + item.getString("id"), null, null, 200).getJSONObject("booking_item").getString("total_count"));
    }
}
