// Stand-in for the platform's table definition: name, columns and primary key of a table, read from the DB metadata.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class TableDefinition {
    private final String tableName;
    private final List<String> columnNames;
    private final PrimaryKeyDefinition primaryKey;

    public TableDefinition(String tableName, List<String> columnNames, PrimaryKeyDefinition primaryKey) {
        this.tableName = tableName;
        this.columnNames = columnNames;
        this.primaryKey = primaryKey;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public int columnCount() {
        return columnNames.size();
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }
}
