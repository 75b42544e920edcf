// Stand-in for the platform's foreign key definition: the referring (slave) table and its columns, read from the DB metadata.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class ForeignKeyDefinition {
    private final String slaveTableName;
    private final String masterTableName;
    private final List<String> fkColumns = new java.util.ArrayList<>();
    private final List<String> referencedColumns = new java.util.ArrayList<>();

    public ForeignKeyDefinition(String slaveTableName, String masterTableName) {
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public List<String> getFkColumns() {
        return fkColumns;
    }

    /** The master table's columns, in the order of getFkColumns(). */
    public List<String> getReferencedColumns() {
        return referencedColumns;
    }
}
