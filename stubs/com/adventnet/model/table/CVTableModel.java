// Stand-in for the platform's table model of a custom view: the columns and rows of a query result.
package com.adventnet.model.table;

import com.adventnet.ds.query.Column;

public interface CVTableModel {
    Column[] getColumns();

    int getRowCount();
}
