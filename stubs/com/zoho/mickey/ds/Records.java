// Stand-in for the platform's records: runs a select query and gives its rows as Record objects.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Records {
    private final List<Record> records;

    private Records(List<Record> records) {
        this.records = records;
    }

    /** Runs the query; a database error comes back as an unchecked exception. */
    public static Records query(SelectQuery query) {
        List<Object> params = new ArrayList<>();
        String sql = ((SelectQueryImpl) query).toSQL(params);
        List<Record> records = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        values.putIfAbsent(md.getColumnLabel(i), rs.getObject(i));
                    }
                    records.add(new Record(values));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot run " + sql + ": " + e.getMessage(), e);
        }
        return new Records(records);
    }

    public Stream<Record> stream() {
        return records.stream();
    }
}
