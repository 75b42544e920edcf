// Stands in for the platform's data-request engine (DRE) connections: a connection is a row of the table
// DreConnection (ID, LINK_NAME, NAME, IS_CONNECTED, AUTHORIZED_BY) that a user has authorized or not.
package com.zoho.dre.onpremise.util.connection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class ConnectionOnpremiseUtil {

    /** {"connection": {"id", "link_name", "name", "isConnected"}} of the connection of that link name. */
    public static JSONObject getConnectionInfo(String linkName) throws Exception {
        DataObject dobj = DataAccess.get("DreConnection", new Criteria(Column.getColumn("DreConnection", "LINK_NAME"), linkName, QueryConstants.EQUAL));
        Row row = dobj.getRow("DreConnection");
        if (row == null) {
            throw new Exception("No connection " + linkName);
        }
        JSONObject connection = new JSONObject();
        connection.put("id", row.get("ID"));
        connection.put("link_name", row.get("LINK_NAME"));
        connection.put("name", row.get("NAME"));
        connection.put("isConnected", Boolean.TRUE.equals(row.getBoolean("IS_CONNECTED")));
        return new JSONObject().put("connection", connection);
    }

    /** Withdraws every authorization that the user gave: those connections are no longer connected. */
    public static void revokeAllUserConnection(Long userId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("DreConnection");
        query.setCriteria(new Criteria(Column.getColumn("DreConnection", "AUTHORIZED_BY"), userId, QueryConstants.EQUAL));
        query.setUpdateColumn("IS_CONNECTED", Boolean.FALSE);
        query.setUpdateColumn("AUTHORIZED_BY", null);
        DataAccess.update(query);
    }
}
