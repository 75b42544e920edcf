package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The global configuration table "GlobalConfig": one PARAMVALUE per PARAMETER within a CATEGORY
 * (both matched without regard to case, as the callers spell categories both ways). A write drops
 * the cached values tied to the table.
 */
public class GlobalConfigUtil {

    private static GlobalConfigUtil instance;

    private static final String MATCH = " WHERE LOWER(\"PARAMETER\") = LOWER(?) AND LOWER(\"CATEGORY\") = LOWER(?)";

    public static synchronized GlobalConfigUtil getInstance() {
        if (instance == null) {
            instance = new GlobalConfigUtil();
        }
        return instance;
    }

    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\"" + MATCH)) {
            ps.setString(1, parameter);
            ps.setString(2, category);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
        String value = getGlobalConfigValue(parameter, category);
        return value == null ? defaultValue : value;
    }

    public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception {
        addOrUpdateGlobalConfig(parameter, category, value, null);
    }

    /** The portal is the one this database holds. */
    public void updateGlobalConfigValue(String parameter, String category, String value, Long helpdeskId) throws Exception {
        addOrUpdateGlobalConfig(parameter, category, value, null);
    }

    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception {
        addOrUpdateGlobalConfig(parameter, category, value, null);
    }

    public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            int updated;
            String sql = description == null ? "UPDATE \"GlobalConfig\" SET \"PARAMVALUE\" = ?" + MATCH
                    : "UPDATE \"GlobalConfig\" SET \"PARAMVALUE\" = ?, \"DESCRIPTION\" = ?" + MATCH;
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int i = 1;
                ps.setString(i++, value);
                if (description != null) {
                    ps.setString(i++, description);
                }
                ps.setString(i++, parameter);
                ps.setString(i, category);
                updated = ps.executeUpdate();
            }
            if (updated == 0) {
                try (PreparedStatement ps = con.prepareStatement(
                        "INSERT INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\", \"DESCRIPTION\") VALUES (?, ?, ?, ?)")) {
                    ps.setString(1, category);
                    ps.setString(2, parameter);
                    ps.setString(3, value);
                    ps.setString(4, description);
                    ps.executeUpdate();
                }
            }
        }
        CacheManager.tableChanged("GlobalConfig");
    }
}
