package com.calvodex.servicedesk.v3api.utils;

import java.sql.Connection;
import java.sql.Statement;

import com.adventnet.db.api.RelationalAPI;

/**
 * Changes the schema at run time: drops tables and columns that a module no longer has (names as the schema quotes them).
 */
public class DynamicMetaDataUtil {

    private static String name(String identifier) {
        if (!identifier.matches("\\w+")) {
            throw new IllegalArgumentException("Invalid name: " + identifier);
        }
        return "\"" + identifier + "\"";
    }

    public static void dropTable(String tableName) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS " + name(tableName));
        }
    }

    public static void removeColumn(String tableName, String columnName) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE " + name(tableName) + " DROP COLUMN IF EXISTS " + name(columnName));
        }
    }
}
