// Stand-in for the platform's table model: runs a select query and holds its result; counts come back as Integer.
package com.adventnet.model.table;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.internal.CVTableModelRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CVTableModelImpl implements CVTableModel {
    private final Column[] columns;
    private final List<CVTableModelRow> rows = new ArrayList<>();

    public CVTableModelImpl(SelectQuery query) throws SQLException {
        SelectQueryImpl sq = (SelectQueryImpl) query;
        columns = sq.getExpandedColumns().toArray(new Column[0]);
        List<Object> params = new ArrayList<>();
        String sql = sq.toSQL(params);
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Object> values = new ArrayList<>();
                    for (int i = 0; i < columns.length; i++) {
                        Object v = rs.getObject(i + 1);
                        values.add("COUNT".equals(columns[i].getFunction()) && v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : v);
                    }
                    rows.add(new CVTableModelRow(values));
                }
            }
        }
    }

    public Column[] getColumns() {
        return columns;
    }

    public int getRowCount() {
        return rows.size();
    }

    public CVTableModelRow getCVTableModelRow(int index) {
        return index < rows.size() ? rows.get(index) : null;
    }

    /** The row as a map from column alias (or column name) to value. */
    public Map<String, Object> getRow(int index) {
        Map<String, Object> row = new HashMap<>();
        List<Object> values = rows.get(index).getRowContents();
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i].getColumnAlias() != null ? columns[i].getColumnAlias() : columns[i].getColumnName(), values.get(i));
        }
        return row;
    }
}
