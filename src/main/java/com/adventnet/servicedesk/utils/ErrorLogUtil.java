package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

/**
 * The system log (table "ErrorLog"): module, sub-module, message, details, type, action, the time
 * it occurred and the user it concerns.
 */
public class ErrorLogUtil {

    private static ErrorLogUtil instance;

    public static synchronized ErrorLogUtil getInstance() {
        if (instance == null) {
            instance = new ErrorLogUtil();
        }
        return instance;
    }

    public void populateSystemLog(String module, String subModule, String message, String details, int type, int action) throws Exception {
        populateSystemLogRetID(module, subModule, message, details, type, action, null);
    }

    public void populateSystemLog(String module, String subModule, String message, String details, int type, int action, Long userId) throws Exception {
        populateSystemLogRetID(module, subModule, message, details, type, action, userId);
    }

    public void populateCommonSystemLog(String module, String subModule, String message, String details, int type, int action) throws Exception {
        populateSystemLogRetID(module, subModule, message, details, type, action, null);
    }

    public Long populateCommonSystemLogRetID(String module, String subModule, String message, String details, int type, int action) throws Exception {
        return populateSystemLogRetID(module, subModule, message, details, type, action, null);
    }

    public Long populateSystemLogRetID(String module, String subModule, String message, String details, int type, int action, Long userId) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("INSERT INTO \"ErrorLog\" (\"MODULE\", \"SUBMODULE\", \"MESSAGE\", \"DETAILS\", \"TYPE\", \"ACTION\", \"OCCURREDTIME\", \"USERID\") VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, module);
            ps.setString(2, subModule);
            ps.setString(3, message);
            ps.setString(4, details);
            ps.setInt(5, type);
            ps.setInt(6, action);
            ps.setLong(7, System.currentTimeMillis());
            if (userId == null) {
                ps.setNull(8, Types.BIGINT);
            } else {
                ps.setLong(8, userId);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }
}
