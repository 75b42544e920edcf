package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Configuration items ("CI": CIID, CINAME, ENTITY_ID, SITEID) and their history ("CIHistory":
 * CIID, TABLENAME, OPERATION 1 add / 2 delete / 3 edit, OPERATIONTIME, USERID, DETAILS, SOURCE).
 */
public class CMDBUtil {

    private static CMDBUtil instance;

    public static synchronized CMDBUtil getInstance() {
        if (instance == null) {
            instance = new CMDBUtil();
        }
        return instance;
    }

    private static Row ciRow(Long ciId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("CI");
    }

    public String getCINameToDisplay(Long ciId) throws Exception {
        Row row = ciRow(ciId);
        return row == null ? null : row.getString("CINAME");
    }

    /** The instance (for a user's item, the user) the item stands for. */
    public Object getUserId(Long ciId) throws Exception {
        Row row = ciRow(ciId);
        return row == null ? null : row.get("ENTITY_ID");
    }

    /** The user may see the item when his access is not restricted or the item is on one of his sites. */
    public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception {
        if (!ServiceDeskUtil.getInstance().isRestrictedAccess(null, userId)) {
            return true;
        }
        Row row = ciRow(ciId);
        return row != null && (row.get("SITEID") == null || ServiceDeskUtil.getInstance().getUserSites(userId).containsKey(row.getLong("SITEID")));
    }

    public static String getClientTime(Long userId, long time, String emptyValue, String pattern) {
        if (time <= 0) {
            return emptyValue;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, ResourcesUtil.getInstance().getLocale(userId));
        format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return format.format(new Date(time));
    }

    private static void addHistory(Object ciId, String tableName, int operation, long time, String details, String source) throws Exception {
        Row row = new Row("CIHistory");
        row.set("CIID", ciId);
        row.set("TABLENAME", tableName);
        row.set("OPERATION", operation);
        row.set("OPERATIONTIME", time);
        row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
        row.set("DETAILS", details);
        row.set("SOURCE", source);
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }

    /** Records that the listed values were added (1) to or deleted (2) from the table for the item. */
    public void handleAddDeleteCIhistory(Object oldValue, Object newValue, Long ciId, String tableName, int operation, long time, List<?> values, Object form) throws Exception {
        addHistory(ciId, tableName, operation, time, values == null ? null : values.toString(), null);
    }

    /** Records, per changed column of each row of the new data, its old and new value. */
    public void insertCIHistoryInfo(DataObject newDO, AddCIForm form, DataObject oldDO, boolean isEdit) throws Exception {
        long now = System.currentTimeMillis();
        String source = form != null && form.isDataFromCSVFile() ? "CSV" : null;
        for (String table : newDO.getTableNames()) {
            List<String> columns = MetaDataUtil.getColumnNames(table);
            List<String> pk = MetaDataUtil.getPrimaryKeyColumns(table);
            Iterator<Row> rows = newDO.getRows(table);
            while (rows.hasNext()) {
                Row newRow = rows.next();
                Row oldRow = oldDO != null && oldDO.containsTable(table) ? oldDO.getFirstRow(table) : null;
                StringBuilder details = new StringBuilder();
                for (String column : columns) {
                    Object newValue = newRow.get(column);
                    Object oldValue = oldRow == null ? null : oldRow.get(column);
                    if (!Objects.equals(String.valueOf(oldValue), String.valueOf(newValue))) {
                        details.append(details.length() == 0 ? "" : "; ").append(column).append(": ").append(oldValue).append(" -> ").append(newValue);
                    }
                }
                if (details.length() > 0) {
                    addHistory(pk.isEmpty() ? null : newRow.get(pk.get(0)), table, isEdit ? 3 : 1, now, details.toString(), source);
                }
            }
        }
    }
}
