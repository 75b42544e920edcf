package com.calvodex.framework.sqlbuilder;

/**
 * A table behind a sub-entity of an older API module.
 */
public class TableDetails {

    public final String name;

    public TableDetails(String name) {
        this.name = name;
    }
}
