package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.utils.AssetActivityDOUtil;

/**
 * The unscanned-computers criteria of AssetActivityDOUtil (merged by SDPAPIUtil.mergeCriteria) run
 * through SDQueryExecutor: computers last scanned before the time, or never, are found.
 */
class SDQueryExecutorTest {

    @Test
    void findsComputersNotScannedSinceTheGivenTime() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM \"AssetActivityField\" WHERE \"RESOURCEID\" IN (910001, 910002, 910003)");
            statement.executeUpdate("DELETE FROM \"Resources\" WHERE \"RESOURCEID\" IN (910001, 910002, 910003)");
            statement.executeUpdate("INSERT INTO \"Resources\" (\"RESOURCEID\") VALUES (910001), (910002), (910003)");
            statement.executeUpdate("INSERT INTO \"AssetActivityField\" (\"RESOURCEID\", \"LAST_SCAN_SUCCESS_TIME\") VALUES (910001, 100), (910002, 500), (910003, NULL)");
        }
        SelectQuery query = new SelectQueryImpl(new Table("AssetActivityField"));
        query.addSelectColumn(Column.getColumn("AssetActivityField", "RESOURCEID"));
        query.setCriteria(AssetActivityDOUtil.getInstance().getComputerUnscannedCriteria(QueryConstants.LESS_THAN, 300L)
                .and(new com.adventnet.ds.query.Criteria(Column.getColumn("AssetActivityField", "RESOURCEID"), new Long[]{910001L, 910002L, 910003L}, QueryConstants.IN)));
        @SuppressWarnings("unchecked")
        Set<Long> ids = (Set<Long>) SDQueryExecutor.execQuery(query, dataSet -> {
            Set<Long> found = new TreeSet<>();
            while (dataSet.next()) {
                found.add(dataSet.getAsLong("RESOURCEID"));
            }
            return found;
        });
        assertEquals(Set.of(910001L, 910003L), ids);
    }
}
