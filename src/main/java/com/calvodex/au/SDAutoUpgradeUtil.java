package com.calvodex.au;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;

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

    private static HashMap<String, Object> first(String sql, Object... params) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                HashMap<String, Object> row = new HashMap<>();
                if (rs.next()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        Object value = rs.getObject(c);
                        row.put(md.getColumnLabel(c).toUpperCase(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
                    }
                }
                return row;
            }
        }
    }

    public boolean isAUEnabled() throws Exception {
        HashMap<String, Object> row = first("SELECT PARAMVALUE FROM AUSettings WHERE PARAMETER = ?", "isAUEnabled");
        return Boolean.TRUE.equals(row.get("PARAMVALUE"));
    }

    /** The notification record of the automatic upgrade (its ID and the rest of its row). */
    public HashMap<String, Object> getAUNotifyUsersHashMap() throws Exception {
        HashMap<String, Object> row = first("SELECT * FROM AUNotification ORDER BY ID");
        if (row.isEmpty()) {
            throw new Exception("No automatic upgrade notification record");
        }
        return row;
    }

    /** The id of a status given by name, or the name of a status given by id. */
    public Object getStatusIdOrName(String statusNameOrId) {
        try {
            if (statusNameOrId.matches("\\d+")) {
                return first("SELECT NAME FROM UpgradeStatus WHERE ID = ?", Long.valueOf(statusNameOrId)).get("NAME");
            }
            return first("SELECT ID FROM UpgradeStatus WHERE NAME = ?", statusNameOrId).get("ID");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The upgrade not yet completed (id and version), or id and version -1 when there is none. */
    public HashMap getUpgradeToVersion() throws Exception {
        HashMap<String, Object> row = first("SELECT h.UPGRADEID, h.VERSION FROM UpgradeHistory h LEFT JOIN UpgradeStatus s ON s.ID = h.STATUSID "
                + "WHERE h.END_TIME IS NULL OR s.NAME = ? ORDER BY h.UPGRADEID DESC", "au.restartMsg");
        HashMap<String, Object> version = new HashMap<>();
        version.put("id", row.isEmpty() ? -1L : ((Number) row.get("UPGRADEID")).longValue());
        version.put("version", row.isEmpty() ? -1L : ((Number) row.get("VERSION")).longValue());
        return version;
    }

    /** The expected time of an upgrade in milliseconds: the average of the upgrades already done. */
    public Long getTimeTakenForUpgrade(Long version) throws Exception {
        HashMap<String, Object> row = first("SELECT AVG(END_TIME - START_TIME) AS TAKEN FROM UpgradeHistory WHERE END_TIME IS NOT NULL AND START_TIME IS NOT NULL AND VERSION <> ?", version);
        Object taken = row.get("TAKEN");
        return taken == null ? null : ((Number) taken).longValue();
    }

    public void addPatchInstallationStatusRow(Long version, Long upgradeId, String statusName, String message) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
                "INSERT INTO PatchInstallationStatusHistory (VERSION, UPGRADEID, STATUSID, MESSAGE, ISINTERNAL, CREATEDTIME) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setObject(1, version);
            ps.setObject(2, upgradeId);
            ps.setObject(3, getStatusIdOrName(statusName));
            ps.setObject(4, message);
            ps.setObject(5, Boolean.FALSE);
            ps.setObject(6, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }
}
