/*
 * Looks up report types by name through one shared instance: getReportType selects the ReportType
 * rows whose TYPE_NAME equals the given name and returns the first row's TYPE_ID as text.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * The report types (ReportType TYPE_ID, TYPE_NAME).
 */
public class ReportAPI {

    private static final ReportAPI INSTANCE = new ReportAPI();

    public static ReportAPI getInstance() {
        return INSTANCE;
    }

    /** The id of the report type of that name, as text. */
    public String getReportType(String typeName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ReportType"));
        sq.addSelectColumn(Column.getColumn("ReportType", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ReportType", "TYPE_NAME"), typeName, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        // An unknown name fails with IllegalArgumentException instead of returning null.
        if (dobj.isEmpty()) {
            throw new IllegalArgumentException("No report type " + typeName);
        }
        // When several rows share a name only the first row's id is used, and String.valueOf turns
        // a null id into the text null.
        return String.valueOf(dobj.getFirstRow("ReportType").get("TYPE_ID"));
    }
}
