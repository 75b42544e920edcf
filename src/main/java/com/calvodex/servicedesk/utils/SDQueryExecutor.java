/*
 * Runs a select on a connection from RelationalAPI and passes the result set, wrapped as a
 * DataSet, to a caller-supplied transformer whose return value comes back to the caller. One
 * variant builds SQL from a SelectQuery with bound parameters; the other runs raw SQL text.
 * Connection, statement and result set close when the call ends, so the transformer must take out
 * everything it needs before returning.
 */
package com.calvodex.servicedesk.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

/**
 * Runs a select over the database and hands its rows, as a DataSet, to the caller's transformer.
 */
public class SDQueryExecutor {

    public interface SDDataSetTransformer<T> {
        T transform(DataSet dataSet) throws SQLException;
    }

    /** Runs the query with its values bound as parameters. */
    public static Object execQuery(SelectQuery query, SDDataSetTransformer<?> transformer) throws Exception {
        List<Object> params = new ArrayList<>();
        // The query must be a SelectQueryImpl or the cast throws; toSQL fills params in
        // placeholder order, and binding at i + 1 matches JDBC's 1-based parameter indexes.
        String sql = ((SelectQueryImpl) query).toSQL(params);
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return transformer.transform(new DataSet(resultSet));
            }
        }
    }

    /**
     * The text runs as given, with no parameters bound.
     */
    public static Object execQuery(String sql, SDDataSetTransformer<?> transformer) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return transformer.transform(new DataSet(resultSet));
        }
    }
}
