/*
 * Reads and writes the automatic-upgrade tables through DataAccessUtil, with first fetching the
 * first row that matches a criteria. getStatusIdOrName translates between status ids and names in
 * both directions, and addPatchInstallationStatusRow relies on it to store a STATUSID given a
 * status name. getUpgradeToVersion picks the newest upgrade that is still open or waiting for a
 * restart. getTimeTakenForUpgrade averages the durations of finished upgrades of other versions.
 * The singleton holds no state, so its methods can be called in any order.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.CommonDOUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Automatic upgrade: its settings (AUSettings: PARAMETER, PARAMVALUE), the users it notifies
 * (AUNotification: ID), the upgrades (UpgradeHistory: UPGRADEID, VERSION, PATCH_NAME, STATUSID,
 * INITIATED_BY, START_TIME, END_TIME, RESTARTED_TIME), their statuses (UpgradeStatus: ID, NAME)
 * and the installation steps (PatchInstallationStatusHistory: VERSION, UPGRADEID, STATUSID,
 * MESSAGE, ISINTERNAL, CREATEDTIME).
 */
public class SDAutoUpgradeUtil {

    private static final SDAutoUpgradeUtil INSTANCE = new SDAutoUpgradeUtil();

    public static SDAutoUpgradeUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Callers treat a null result as no match.
     */
    private static Row first(String table, Criteria criteria) throws Exception {
        return DataAccessUtil.getInstance().get(table, criteria).getFirstRow(table);
    }

    public boolean isAUEnabled() throws Exception {
        Row row = first("AUSettings", CommonDOUtil.eq("AUSettings", "PARAMETER", "isAUEnabled"));
        // Only a stored Boolean TRUE enables the upgrade; a missing row or any other value gives
        // false.
        return row != null && Boolean.TRUE.equals(row.get("PARAMVALUE"));
    }

    /** The notification record of the automatic upgrade (its ID and the rest of its row). */
    public HashMap<String, Object> getAUNotifyUsersHashMap() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AUNotification"));
        query.addSelectColumn(Column.getColumn("AUNotification", "*"));
        // With the ascending sort, the lowest ID is the record returned.
        query.addSortColumn(new SortColumn("AUNotification", "ID", true));
        Row row = DataAccessUtil.getInstance().get(query).getFirstRow("AUNotification");
        if (row == null) {
            // With no record the method throws instead of returning an empty map.
            throw new Exception("No automatic upgrade notification record");
        }
        HashMap<String, Object> values = new HashMap<>();
        for (String column : row.getColumns()) {
            Object value = row.get(column);
            // Keys are upper-cased and Integer values are widened to Long, so a stored 5 becomes
            // 5L; other types pass through unchanged.
            values.put(column.toUpperCase(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
        return values;
    }

    /** The id of a status given by name, or the name of a status given by id. */
    public Object getStatusIdOrName(String statusNameOrId) {
        try {
            // An all-digit string is taken as an id and returns that status's NAME, so "3" gives
            // the name of ID 3; anything else, such as "au.restartMsg", is taken as a name and
            // returns its ID. A null argument fails at matches with a NullPointerException.
            if (statusNameOrId.matches("\\d+")) {
                Row row = first("UpgradeStatus", CommonDOUtil.eq("UpgradeStatus", "ID", Long.valueOf(statusNameOrId)));
                return row == null ? null : row.get("NAME");
            }
            Row row = first("UpgradeStatus", CommonDOUtil.eq("UpgradeStatus", "NAME", statusNameOrId));
            return row == null ? null : row.get("ID");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The upgrade not yet completed (id and version), or id and version -1 when there is none. */
    public HashMap getUpgradeToVersion() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        query.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));
        // The left join keeps upgrades that have no status row, so these can still qualify through
        // the END_TIME branch.
        query.addJoin(new Join("UpgradeHistory", "UpgradeStatus", new String[]{"STATUSID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        // An upgrade qualifies when it has not ended or its status is named "au.restartMsg".
        query.setCriteria(CommonDOUtil.eq("UpgradeHistory", "END_TIME", null).or(CommonDOUtil.eq("UpgradeStatus", "NAME", "au.restartMsg")));
        // Sorting UPGRADEID in descending order makes the newest qualifying upgrade the first row.
        query.addSortColumn(new SortColumn("UpgradeHistory", "UPGRADEID", false));
        Row row = DataAccessUtil.getInstance().get(query).getFirstRow("UpgradeHistory");
        HashMap<String, Object> version = new HashMap<>();
        // When no upgrade qualifies, both id and version are -1L.
        version.put("id", row == null ? -1L : row.getLong("UPGRADEID"));
        version.put("version", row == null ? -1L : row.getLong("VERSION"));
        return version;
    }

    /** The expected time of an upgrade in milliseconds: the average of the upgrades already done. */
    public Long getTimeTakenForUpgrade(Long version) throws Exception {
        // Only upgrades with both times and a version are counted, and the version passed in is
        // left out.
        Criteria done = new Criteria(Column.getColumn("UpgradeHistory", "END_TIME"), null, QueryConstants.NOT_EQUAL)
                .and(new Criteria(Column.getColumn("UpgradeHistory", "START_TIME"), null, QueryConstants.NOT_EQUAL))
                .and(new Criteria(Column.getColumn("UpgradeHistory", "VERSION"), null, QueryConstants.NOT_EQUAL))
                .and(new Criteria(Column.getColumn("UpgradeHistory", "VERSION"), version, QueryConstants.NOT_EQUAL));
        long total = 0;
        int count = 0;
        // count is incremented once after each row is read.
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get("UpgradeHistory", done).getRows("UpgradeHistory"); rows.hasNext(); count++) {
            Row row = rows.next();
            // Two upgrades that took 600000 and 900000 ms average 750000 ms.
            total += row.getLong("END_TIME") - row.getLong("START_TIME");
        }
        // When no upgrade qualifies, the result is null and there is no division by zero; the
        // integer division truncates the average.
        return count == 0 ? null : total / count;
    }

    public void addPatchInstallationStatusRow(Long version, Long upgradeId, String statusName, String message) throws Exception {
        Row row = new Row("PatchInstallationStatusHistory");
        row.set("VERSION", version);
        row.set("UPGRADEID", upgradeId);
        // Given a status name, the row stores its ID; an unknown name stores a null STATUSID.
        row.set("STATUSID", getStatusIdOrName(statusName));
        row.set("MESSAGE", message);
        // Rows added here are always marked as not internal and stamped with the current time in
        // milliseconds.
        row.set("ISINTERNAL", Boolean.FALSE);
        row.set("CREATEDTIME", System.currentTimeMillis());
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }
}
