// Stand-in for the platform's primary key definition: the key columns of a table, read from the DB metadata.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition {
    private final List<String> columns;

    public PrimaryKeyDefinition(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumnList() {
        return columns;
    }
}
