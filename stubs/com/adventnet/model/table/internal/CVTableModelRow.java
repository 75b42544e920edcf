// Stand-in for the platform's table model row: the values of one result row in the order of the model's columns.
package com.adventnet.model.table.internal;

import java.util.List;

public class CVTableModelRow {
    private final List<Object> contents;

    public CVTableModelRow(List<Object> contents) {
        this.contents = contents;
    }

    public List<Object> getRowContents() {
        return contents;
    }
}
