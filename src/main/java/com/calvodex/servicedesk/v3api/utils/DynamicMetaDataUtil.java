package com.calvodex.servicedesk.v3api.utils;

import java.sql.Connection;
import java.sql.Statement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/**
 * Changes the schema at run time: makes the table of a new module's records and the columns of new additional fields,
 * drops tables and columns that a module no longer has (names as the schema quotes them).
 */
public class DynamicMetaDataUtil {

    private static String name(String identifier) {
        if (!identifier.matches("\\w+")) {
            throw new IllegalArgumentException("Invalid name: " + identifier);
        }
        return "\"" + identifier + "\"";
    }

    /** Creates the table with its generated key ID and the columns given as name, type, name, type ... */
    public static void createTable(String tableName, String... columns) throws Exception {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name(tableName) + " (\"ID\" BIGINT AUTO_INCREMENT PRIMARY KEY");
        for (int i = 0; i + 1 < columns.length; i += 2) {
            sql.append(", ").append(name(columns[i])).append(' ').append(columns[i + 1].matches("\\w+") ? columns[i + 1] : "VARCHAR");
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql.append(')').toString());
        }
    }

    public static void dropTable(String tableName) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS " + name(tableName));
        }
        MetaDataUtil.resetTableDefinition(tableName);
    }

    /**
     * Adds the column of the data layer's type (CHAR and SCHAR as text) to the table; a reference {table, key column,
     * rule on delete (restrict, cascade, set_null, set_default)} makes it a foreign key.
     */
    public static void addColumn(String tableName, String columnName, String type, String[] reference) throws Exception {
        // on a connection of its own: on the thread's transaction's, the schema change would commit it; its rollback drops the column again
        try (Connection connection = RelationalAPI.getInstance().getNewConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE " + name(tableName) + " ADD COLUMN IF NOT EXISTS " + name(columnName) + " "
                    + (type.endsWith("CHAR") || !type.matches("\\w+") ? "VARCHAR" : type));
            if (reference != null) {
                statement.executeUpdate("ALTER TABLE " + name(tableName) + " ADD FOREIGN KEY (" + name(columnName) + ") REFERENCES " + name(reference[0])
                        + " (" + name(reference[1]) + ") ON DELETE " + name(reference[2]).replace("\"", "").replace('_', ' ').toUpperCase());
            }
        }
        RelationalAPI.getInstance().onRollback(() -> {
            try {
                removeColumn(tableName, columnName);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        MetaDataUtil.resetTableDefinition(tableName);
    }

    public static void removeColumn(String tableName, String columnName) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE " + name(tableName) + " DROP COLUMN IF EXISTS " + name(columnName));
        }
        MetaDataUtil.resetTableDefinition(tableName);
    }
}
