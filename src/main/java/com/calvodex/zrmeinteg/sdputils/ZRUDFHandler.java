/*
 * Appends one row per deleted record to ReportDeletedRecords, stamped with the deletion time and
 * written through the shared DataAccessUtil.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Records the deletions that the reports' copy of the data must follow (table
 * ReportDeletedRecords: MODULE, RECORDID, DELETEDTIME).
 */
public class ZRUDFHandler {

    private static final ZRUDFHandler INSTANCE = new ZRUDFHandler();

    public static ZRUDFHandler getInstance() {
        return INSTANCE;
    }

    public void addDeleteRecord(String module, Long recordId) throws Exception {
        Row row = new Row("ReportDeletedRecords");
        row.set("MODULE", module);
        row.set("RECORDID", recordId);
        // The time is epoch milliseconds at call time. No earlier row for the same module and id
        // is looked up, so a repeat call adds a second row.
        row.set("DELETEDTIME", System.currentTimeMillis());
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }
}
