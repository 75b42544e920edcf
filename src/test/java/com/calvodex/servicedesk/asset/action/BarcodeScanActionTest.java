package com.calvodex.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/** /BarcodeScanAction.do marks a barcode history to print later, and generates barcodes within their count limit. */
class BarcodeScanActionTest {

    @Test
    void setsPrintLater() throws Exception {
        TestDb.exec("INSERT INTO \"BarcodeHistory\" (\"HISTORYID\", \"ISPRINTLATER\") VALUES (?, ?)", 97001L, false);
        String[] answer = Http.call("POST", "/BarcodeScanAction.do", "method", "createOwnBarcode", "mode", "setPrintLater", "historyId", "97001");
        assertEquals("200 success", answer[0] + " " + answer[1]);
        assertEquals(true, TestDb.value("SELECT \"ISPRINTLATER\" FROM \"BarcodeHistory\" WHERE \"HISTORYID\" = ?", 97001L));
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
}
