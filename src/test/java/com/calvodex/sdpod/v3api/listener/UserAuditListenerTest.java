/*
 * Drives three writes through the running server's APIs (a solution added, a custom module record
 * deleted, an asset renamed) and reads back the audit row each one leaves, keyed by module, record
 * id and action. The table to query is asked of UserAuditUtil at check time, after the write has
 * been made.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

/** The user audit job over HTTP: adding a solution, a custom module record or an asset writes its entry to this month's audit table. */
class UserAuditListenerTest {

    @Test
    void addedSolutionIsAudited() throws Exception {
        String[] answer = Http.call("POST", "/api/v3/solutions", "input_data", "{\"solution\": {\"title\": \"Reset the spooler\"}}");
        // The body goes in as the failure message, so a refused add shows why.
        assertEquals("200", answer[0], answer[1]);
        String id = new JSONObject(answer[1]).getJSONObject("solution").getString("id");
        String table = UserAuditUtil.getInstance().getUserAuditTableName();
        // The row's NAME is the solution's title; the id comes back as text and is parsed to a
        // Long for the MODULE_ID match.
        assertEquals("Reset the spooler", TestDb.value("SELECT NAME FROM \"" + table + "\" WHERE MODULE = ? AND MODULE_ID = ? AND ACTION = ?", "solution", Long.valueOf(id), "ADD"));
    }

    @Test
    void customModuleRecordAuditedByItsPrimaryField() throws Exception {
        int[] status = new int[1];
        String id = Http.behind("POST", "cm_visitors", new JSONObject().put("cm_visitor", new JSONObject().put("name", "Dana Visitor")), status).getJSONObject("cm_visitor").getString("id");
        // Only the delete is checked: its DELETE row must still carry the record's name, though
        // the record itself is gone.
        Http.behind("DELETE", "cm_visitors/" + id, null, status);
        String table = UserAuditUtil.getInstance().getUserAuditTableName();
        assertEquals("Dana Visitor", TestDb.value("SELECT NAME FROM \"" + table + "\" WHERE MODULE = ? AND MODULE_ID = ? AND ACTION = ?", "cm_visitor", Long.valueOf(id), "DELETE"));
    }

    @Test
    void assetAuditedByItsName() throws Exception {
        int[] status = new int[1];
        String id = Http.behind("POST", "assets", new JSONObject().put("asset", new JSONObject().put("name", "UA-1").put("product", new JSONObject().put("id", 1))), status).getJSONObject("asset").getString("id");
        // Renaming UA-1 to UA-2 must log an UPDATE whose NAME is the new name, not the old one.
        Http.behind("PUT", "assets/" + id, new JSONObject().put("asset", new JSONObject().put("name", "UA-2")), status);
        String table = UserAuditUtil.getInstance().getUserAuditTableName();
        // No MODULE filter here: the row is matched by the asset's id and the action alone.
        assertEquals("UA-2", TestDb.value("SELECT NAME FROM \"" + table + "\" WHERE MODULE_ID = ? AND ACTION = ?", Long.valueOf(id), "UPDATE"));
    }
}
