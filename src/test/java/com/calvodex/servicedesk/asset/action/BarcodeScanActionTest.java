package com.calvodex.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/** /BarcodeScanAction.do marks a barcode history to print later. */
class BarcodeScanActionTest {

    @Test
    void setsPrintLater() throws Exception {
        TestDb.exec("INSERT INTO \"BarcodeHistory\" (\"HISTORYID\", \"ISPRINTLATER\") VALUES (?, ?)", 97001L, false);
        String[] answer = Http.call("POST", "/BarcodeScanAction.do", "method", "createOwnBarcode", "mode", "setPrintLater", "historyId", "97001");
        assertEquals("200 success", answer[0] + " " + answer[1]);
        assertEquals(true, TestDb.value("SELECT \"ISPRINTLATER\" FROM \"BarcodeHistory\" WHERE \"HISTORYID\" = ?", 97001L));
    }
}
