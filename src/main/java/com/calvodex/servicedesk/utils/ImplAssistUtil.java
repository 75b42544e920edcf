package com.calvodex.servicedesk.utils;

import java.util.Iterator;

import org.json.JSONArray;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * The implementation assistant: its plans (the table of the impl_plan entity, STATUS) and whether
 * sample data was loaded (GlobalConfig SampleData/ADDED).
 */
public class ImplAssistUtil {

    private static final ImplAssistUtil INSTANCE = new ImplAssistUtil();

    public static ImplAssistUtil getInstance() {
        return INSTANCE;
    }

    private static String planTable() {
        return Entity.getByName("impl_plan").getTableName();
    }

    /** The rows of the table with the given columns (all when none are named), matching the criteria, in the order of sortColumn. */
    public DataObject getTableDataObject(String table, JSONArray columns, Criteria criteria, String sortColumn, Boolean ascending) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(table));
        for (int i = 0; columns != null && i < columns.length(); i++) {
            sq.addSelectColumn(Column.getColumn(table, columns.getString(i)));
        }
        if (columns == null || columns.isEmpty()) {
            sq.addSelectColumn(Column.getColumn(table, "*"));
        }
        sq.setCriteria(criteria);
        if (sortColumn != null) {
            sq.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn(table, sortColumn), !Boolean.FALSE.equals(ascending)));
        }
        return DataAccess.get(sq);
    }

    public boolean checkIfSampleDataAdded() throws Exception {
        DataObject dobj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SampleData", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ADDED", QueryConstants.EQUAL)));
        return !dobj.isEmpty() && "true".equalsIgnoreCase(String.valueOf(dobj.getFirstRow("GlobalConfig").get("PARAMVALUE")));
    }

    public String getPlanStatus(Long planId) throws Exception {
        DataObject dobj = DataAccess.get(planTable(), new Criteria(Column.getColumn(planTable(), "ID"), planId, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            throw new IllegalArgumentException("No implementation plan " + planId);
        }
        return (String) dobj.getFirstRow(planTable()).get("STATUS");
    }

    /** Sets every plan to the status. */
    public void changePlanStatus(String status) throws Exception {
        DataObject dobj = DataAccess.get(planTable(), null);
        for (Iterator<?> it = dobj.getRows(planTable()); it.hasNext();) {
            Row row = (Row) it.next();
            row.set("STATUS", status);
            dobj.updateRow(row);
        }
        DataAccess.update(dobj);
    }

    /** A plan may cover modules that exist and are active, and "General" (the questions of no one module). */
    public boolean checkIfModuleSupported(String module) throws Exception {
        if ("General".equals(module)) {
            return true;
        }
        SDModule details = SDModuleUtil.getModuleDetails(module);
        return details != null && details.isActive();
    }
}
