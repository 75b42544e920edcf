package com.calvodex.servicedesk.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

/**
 * Runs a select over the database and hands its rows, as a DataSet, to the caller's transformer.
 */
public class SDQueryExecutor {

    public interface SDDataSetTransformer<T> {
        T transform(DataSet dataSet) throws SQLException;
    }

    public static Object execQuery(SelectQuery query, SDDataSetTransformer<?> transformer) throws Exception {
        return execQuery(RelationalAPI.getInstance().getSelectSQL(query), transformer);
    }

    public static Object execQuery(String sql, SDDataSetTransformer<?> transformer) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return transformer.transform(new DataSet(resultSet));
        }
    }
}
