package com.calvodex.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * /BarcodeScanAction.do marks a barcode history to print later, lists the histories from the first page on (newest first,
 * found by a barcode of theirs), and generates barcodes within their count limit.
 */
class BarcodeScanActionTest {

    @Test
    void setsPrintLater() throws Exception {
        TestDb.exec("INSERT INTO \"BarcodeHistory\" (\"HISTORYID\", \"ISPRINTLATER\") VALUES (?, ?)", 97001L, false);
        String[] answer = Http.call("POST", "/BarcodeScanAction.do", "method", "createOwnBarcode", "mode", "setPrintLater", "historyId", "97001");
        assertEquals("200 success", answer[0] + " " + answer[1]);
        assertEquals(true, TestDb.value("SELECT \"ISPRINTLATER\" FROM \"BarcodeHistory\" WHERE \"HISTORYID\" = ?", 97001L));
    }

    @Test
    void historiesFoundByTheirBarcodes() throws Exception {
        TestDb.exec("INSERT INTO \"BarcodeHistory\" (\"HISTORYID\", \"GENERATEDTIME\", \"GENERATEDBY\", \"SUCCESSCOUNT\", \"ISADDED\", \"ISVENDORBARCODE\", \"SITE\")"
                + " VALUES (97002, 1790000000000, 1, 1, true, false, 1), (97003, 1790000100000, 1, 1, true, true, 1)");
        TestDb.exec("INSERT INTO \"BarcodeHistoryMapping\" (\"HISTORYID\", \"BARCODE\") VALUES (97002, 'H97-1'), (97003, 'H97-2')");
        JSONObject data = new JSONObject().put("isPrintLater", false).put("startIndex", 1).put("searchText", "H97-");
        JSONObject answer = new JSONObject(Http.call("POST", "/BarcodeScanAction.do", "method", "loadHistoryPrint", "mode", "loadHistory", "data", data.toString())[1]);
        org.json.JSONArray histories = answer.getJSONArray("barcodeHistory");
        assertEquals("2 97003 97002", histories.length() + " " + histories.getJSONObject(0).get("historyId") + " " + histories.getJSONObject(1).get("historyId"), answer.toString());
    }

    @Test
    void barcodesWithinTheirCountLimit() throws Exception {
        assertEquals(100, new JSONObject(Http.call("POST", "/BarcodeScanAction.do", "method", "createLoadBarcode")[1]).getInt("allowedBarcodesCount"));
        StringBuilder barcodes = new StringBuilder("A16-0");
        for (int i = 1; i <= 100; i++) {
            barcodes.append(",A16-").append(i);
        }
        JSONObject data = new JSONObject().put("isSequence", false).put("productType", 1).put("product", 1).put("location", "").put("comments", "")
                .put("isVendorBarcode", false).put("isServiceTag", false).put("barcodes", barcodes.toString());
        JSONObject answer = new JSONObject(Http.call("POST", "/BarcodeScanAction.do", "method", "createOwnBarcode", "mode", "generateBarcodes", "data", data.toString())[1]);
        assertEquals(true, answer.getBoolean("isCountExceeded"), answer.toString());
        assertEquals(101, answer.getInt("failureCount"));
    }

    @Test
    void barcodesMappedFromAnAdditionalFieldOfTheAssetsButNotAMultiLineOne() throws Exception {
        for (String[] udf : new String[][]{{"b35_slot", "Single Line"}, {"b35_notes", "Multi Line"}}) {
            Http.v3("POST", "udf_fields", new JSONObject().put("udf_field", new JSONObject().put("name", udf[0]).put("display_name", udf[0]).put("field_type", udf[1])
                    .put("category", new JSONObject().put("name", "asset"))), 200);
        }
        JSONObject data = new JSONObject().put("isSequence", false).put("productType", 2).put("site", "-1").put("comments", "").put("mappingField", "b35_notes");
        String[] refused = Http.call("POST", "/BarcodeScanAction.do", "method", "createExistingAssets", "mode", "generateBarcodes", "data", data.toString());
        assertTrue(refused[1].contains("Invalid mapping field selected for barcode association."), refused[1]);
        // the Single Line field is a mapping field; the assets' list it then asks for stops at the licence
        assertEquals("200", Http.call("POST", "/BarcodeScanAction.do", "method", "createExistingAssets", "mode", "generateBarcodes", "data", data.put("mappingField", "b35_slot").toString())[0]);
        // so is a field of the registry, whose display key is its display name
        assertEquals("200", Http.call("POST", "/BarcodeScanAction.do", "method", "createExistingAssets", "mode", "generateBarcodes", "data", data.put("mappingField", "acquisition_date").toString())[0]);
    }

    @Test
    void sequentialAssociationRecordedInTheHistory() throws Exception {
        JSONObject data = new JSONObject().put("isSequence", true).put("productType", 2).put("site", "").put("comments", "").put("prefix", "B38-").put("sufix", "")
                .put("from", "01").put("count", 2);
        // the assets' list stops at the licence; the association is recorded all the same, without the vendor and added flags,
        // and as no asset took a barcode, with no success: the history lists only those with successes
        Object historyId = new JSONObject(Http.call("POST", "/BarcodeScanAction.do", "method", "createExistingAssets", "mode", "generateBarcodes", "data", data.toString())[1]).get("historyId");
        JSONObject list = new JSONObject().put("isPrintLater", false).put("startIndex", 1).put("searchText", "");
        String[] answer = Http.call("POST", "/BarcodeScanAction.do", "method", "loadHistoryPrint", "mode", "loadHistory", "data", list.toString());
        assertEquals("200", answer[0], answer[1]);
        String found = null;
        for (Object history : new JSONObject(answer[1]).getJSONArray("barcodeHistory")) {
            if (historyId.equals(((JSONObject) history).get("historyId"))) {
                found = ((JSONObject) history).get("isAssetAdd") + " " + ((JSONObject) history).getString("details");
            }
        }
        assertEquals(null, found, answer[1]);
        assertEquals("0 B38-01 - B38-02", TestDb.value("SELECT CONCAT(\"SUCCESSCOUNT\", ' ', \"SEQUENCE\") FROM \"BarcodeHistory\" WHERE \"HISTORYID\" = ? AND \"ISVENDORBARCODE\" IS NOT TRUE AND \"ISADDED\" IS NOT TRUE", historyId));
    }
}
