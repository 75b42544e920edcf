/*
 * Pulls three lists of SNMP records from a central HTTP service and writes each record into the
 * matching local table, replacing any row with the same key. The three public methods differ only
 * in the resource path, table and key column they hand to one private sync loop, and none depends
 * on another having run.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.utils.CommonUtil;

/**
 * Takes the SNMP device knowledge of the central server (setting sdp.snmp.central.url, default
 * http://localhost:8090/snmp): its models, fields and resolved OIDs replace the local SNMPModel,
 * SNMPField and SNMPUnknownOID rows (each JSON key is the column).
 */
public class SnmpConfigurationUtil {

    private static final SnmpConfigurationUtil INSTANCE = new SnmpConfigurationUtil();

    public static SnmpConfigurationUtil getInstance() {
        return INSTANCE;
    }

    private void sync(String resource, String table, String keyColumn) throws Exception {
        HashMap<String, Object> details = new HashMap<>();
        // The resource goes after a slash, so syncSNMPFields with the default setting requests
        // .../snmp/fields.
        details.put("url", System.getProperty("sdp.snmp.central.url", "http://localhost:8090/snmp") + "/" + resource);
        details.put("requestType", "GET");
        // The body must be a JSON array of objects; anything else fails here before any row is
        // touched.
        JSONArray rows = new JSONArray((String) CommonUtil.getInstance().getResponseObject(details));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject json = rows.getJSONObject(i);
            Object key = null;
            for (String name : json.keySet()) {
                // Key lookup ignores case, so a JSON name "model_id" supplies MODEL_ID; with no
                // matching name the key stays null.
                key = name.equalsIgnoreCase(keyColumn) ? json.get(name) : key;
            }
            // Deleting first turns the following add into a replace; each record is deleted and
            // added on its own, so a failure part-way leaves the earlier records already replaced.
            DataAccess.delete(new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
            Row row = new Row(table);
            for (String name : json.keySet()) {
                // JSON names become upper-case column names and JSON null becomes a Java null.
                row.set(name.toUpperCase(), JSONObject.NULL.equals(json.get(name)) ? null : json.get(name));
            }
            WritableDataObject dobj = new WritableDataObject();
            dobj.addRow(row);
            DataAccess.add(dobj);
        }
    }

    public void syncSNMPModels() throws Exception {
        sync("models", "SNMPModel", "MODEL_ID");
    }

    public void syncSNMPFields() throws Exception {
        sync("fields", "SNMPField", "FIELD_ID");
    }

    public void syncSNMPUnknownOIDs() throws Exception {
        sync("oids", "SNMPUnknownOID", "OID");
    }
}
