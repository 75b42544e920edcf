// Stand-in for the platform's stored-query utility: keeps select queries in the "SelectQuery" table ("QUERYID", "QUERYDATA").
package com.adventnet.ds.query.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.Statement;

public class QueryUtil {
    private static volatile boolean ready;

    /** Makes sure the table that keeps the queries has its columns (the schema may name the table only). */
    private static void ensureTable() throws Exception {
        if (!ready) {
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS \"SelectQuery\" (\"QUERYID\" BIGINT AUTO_INCREMENT PRIMARY KEY)");
                st.execute("ALTER TABLE \"SelectQuery\" ADD COLUMN IF NOT EXISTS \"QUERYDATA\" VARBINARY(1000000)");
            }
            ready = true;
        }
    }

    /** Adds a "SelectQuery" row holding the query to the data object; its QUERYID is generated when the data object is written. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws Exception {
        ensureTable();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(query);
        }
        Row row = new Row("SelectQuery");
        row.set("QUERYDATA", bytes.toByteArray());
        dataObject.addRow(row);
        return row;
    }

    /** The query kept under the id. */
    public static SelectQuery getSelectQuery(Long queryId) throws Exception {
        ensureTable();
        DataObject dataObject = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
        Row row = dataObject.getFirstRow("SelectQuery");
        if (row == null || row.get("QUERYDATA") == null) {
            throw new IllegalArgumentException("No select query with id " + queryId);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) row.get("QUERYDATA")))) {
            return (SelectQuery) in.readObject();
        }
    }
}
