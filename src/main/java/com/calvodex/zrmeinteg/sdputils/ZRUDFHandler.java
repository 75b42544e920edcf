package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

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
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
                "INSERT INTO ReportDeletedRecords (MODULE, RECORDID, DELETEDTIME) VALUES (?, ?, ?)")) {
            ps.setString(1, module);
            ps.setObject(2, recordId);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }
}
