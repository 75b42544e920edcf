/*
 * Lazily creates one shared instance and turns a select query into a table model by passing it
 * straight to the table model's constructor.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;

/**
 * Runs select queries into table models.
 */
public class SelectQueryUtil {

    /**
     * Made on the first getInstance call; the synchronized getter makes concurrent first calls
     * still share one instance.
     */
    private static SelectQueryUtil instance;

    public static synchronized SelectQueryUtil getInstance() {
        if (instance == null) {
            instance = new SelectQueryUtil();
        }
        return instance;
    }

    public CVTableModelImpl getTableModel(SelectQuery query) throws Exception {
        return new CVTableModelImpl(query);
    }
}
