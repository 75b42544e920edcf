package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;

/** Runs a first-commit task through the task engine and checks what it wrote. */
class CMDBV1APIUsageTaskTest {

    @Test
    void recentCmdbV1CallIsRecordedInGlobalConfig() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("INSERT INTO \"ExternalAPIUsage\" (\"URL\", \"LAST_USED_TIME\") VALUES (?, ?)")) {
            ps.setString(1, "/api/cmdb/ci");
            ps.setString(2, new Date().toString());
            ps.executeUpdate();
        }

        Scheduler scheduler = Scheduler.start();
        assertTrue(scheduler.getScheduledTasks().contains("CMDBV1APIUsageTask"));
        scheduler.runOnce("CMDBV1APIUsageTask", null);

        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"PARAMETER\" = ? AND \"CATEGORY\" = ?")) {
            ps.setString(1, "CMDB_V1_API_USAGE");
            ps.setString(2, "CMDB");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("true", rs.getString(1));
            }
        }
    }
}
