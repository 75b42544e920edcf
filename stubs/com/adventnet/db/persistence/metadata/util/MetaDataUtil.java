// Stand-in for the platform's metadata utility: answers table, column, key and foreign key questions from the H2 metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
    private static final Map<String, Info> CACHE = new ConcurrentHashMap<>();

    /** What the database says about one table. */
    private static class Info {
        String name;
        List<String> columns = new ArrayList<>();
        Map<String, String> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> identity = new HashSet<>();
        List<String> primaryKey = new ArrayList<>();
    }

    private static Info info(String tableName) throws SQLException {
        if (tableName == null) {
            return null;
        }
        Info info = CACHE.get(tableName.toUpperCase());
        if (info != null) {
            return info;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, IS_IDENTITY FROM INFORMATION_SCHEMA.COLUMNS"
                     + " WHERE UPPER(TABLE_NAME) = UPPER(?) AND TABLE_SCHEMA = SCHEMA() ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    info = info == null ? new Info() : info;
                    info.name = rs.getString(1);
                    info.columns.add(rs.getString(2));
                    info.types.put(rs.getString(2), rs.getString(3));
                    if ("YES".equals(rs.getString(4))) {
                        info.identity.add(rs.getString(2).toUpperCase());
                    }
                }
            }
            if (info == null) {
                return null;
            }
            try (ResultSet rs = c.getMetaData().getPrimaryKeys(null, null, info.name)) {
                Map<Integer, String> keys = new TreeMap<>();
                while (rs.next()) {
                    keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
                info.primaryKey.addAll(keys.values());
            }
        }
        CACHE.put(tableName.toUpperCase(), info);
        return info;
    }

    /** Forgets what was read of the table, after its columns changed. */
    public static void resetTableDefinition(String tableName) {
        CACHE.remove(tableName.toUpperCase());
    }

    private static Info infoOrFail(String tableName) {
        try {
            return info(tableName);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the metadata of " + tableName, e);
        }
    }

    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        try {
            Info info = info(tableName);
            return info == null ? null : new TableDefinition(info.name, new ArrayList<>(info.columns), new PrimaryKeyDefinition(new ArrayList<>(info.primaryKey)));
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the definition of " + tableName, e);
        }
    }

    /** The foreign keys of other tables that refer to this table. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws MetaDataException {
        return foreignKeys(tableName, true);
    }

    /** The foreign keys of this table (exported = false) or of the tables that refer to it (exported = true). */
    public static List<ForeignKeyDefinition> foreignKeys(String tableName, boolean exported) throws MetaDataException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            Info info = info(tableName);
            Map<String, ForeignKeyDefinition> byName = new LinkedHashMap<>();
            if (info != null) {
                DatabaseMetaData md = c.getMetaData();
                try (ResultSet rs = exported ? md.getExportedKeys(null, null, info.name) : md.getImportedKeys(null, null, info.name)) {
                    while (rs.next()) {
                        String slave = rs.getString("FKTABLE_NAME");
                        String master = rs.getString("PKTABLE_NAME");
                        ForeignKeyDefinition fk = byName.computeIfAbsent(slave + "." + rs.getString("FK_NAME"), k -> new ForeignKeyDefinition(slave, master));
                        fk.getFkColumns().add(rs.getString("FKCOLUMN_NAME"));
                        fk.getReferencedColumns().add(rs.getString("PKCOLUMN_NAME"));
                    }
                }
            }
            return new ArrayList<>(byName.values());
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the foreign keys of " + tableName, e);
        }
    }

    /** The columns of the table in their order in the database, or null if there is no such table. */
    public static List<String> getColumnNames(String tableName) {
        Info info = infoOrFail(tableName);
        return info == null ? null : info.columns;
    }

    /** The table name as the database spells it, or the given name if there is no such table. */
    public static String getTableName(String tableName) {
        Info info = infoOrFail(tableName);
        return info == null ? tableName : info.name;
    }

    public static String getColumnType(String tableName, String columnName) {
        Info info = infoOrFail(tableName);
        return info == null ? null : info.types.get(columnName);
    }

    public static List<String> getPrimaryKeyColumns(String tableName) {
        Info info = infoOrFail(tableName);
        return info == null ? new ArrayList<>() : info.primaryKey;
    }

    /** Whether the database generates the column's value on insert (identity / auto-increment). */
    public static boolean isGenerated(String tableName, String columnName) {
        Info info = infoOrFail(tableName);
        return info != null && info.identity.contains(columnName.toUpperCase());
    }
}
