package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.asset.util.AgentSettingsUtil;

import org.junit.jupiter.api.Test;

/** DataAccessUtil through a first-commit caller (AgentSettingsUtil, which caches what it reads). */
class DataAccessUtilTest {

    @Test
    void agentSettingFollowsTheStoredValue() throws Exception {
        DataAccessUtil dataAccess = DataAccessUtil.getInstance();
        DataObject dataObject = dataAccess.constructDataObject();
        Row row = new Row("AgentSettings");
        row.set("PARAMNAME", "IS_TCP_ENABLED");
        row.set("PARAMVALUE", "true");
        dataObject.addRow(row);
        dataAccess.add(dataObject);
        assertTrue(AgentSettingsUtil.getInstance().isTCPSettingsEnabled());

        Criteria criteria = new Criteria(Column.getColumn("AgentSettings", "PARAMNAME"), "IS_TCP_ENABLED", 0);
        DataObject stored = dataAccess.get("AgentSettings", criteria);
        Row storedRow = stored.getFirstRow("AgentSettings");
        storedRow.set("PARAMVALUE", "no");
        stored.updateRow(storedRow);
        dataAccess.update(stored);
        assertFalse(AgentSettingsUtil.getInstance().isTCPSettingsEnabled());
    }

    @Test
    void generatedKeyIsKnownBeforeTheInsertAndKept() throws Exception {
        DataAccessUtil dataAccess = DataAccessUtil.getInstance();
        DataObject dataObject = dataAccess.constructDataObject();
        Row row = new Row("ErrorLog");
        row.set("MODULE", "Asset");
        dataObject.addRow(row);
        dataObject = dataAccess.fillGeneratedValues(dataObject);
        Object itemId = dataObject.getFirstRow("ErrorLog").getLong("ERRORLOGID");
        assertNotNull(itemId);
        dataAccess.add(dataObject);
        DataObject stored = dataAccess.get("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), itemId, 0));
        assertEquals("Asset", stored.getFirstRow("ErrorLog").getString("MODULE"));

        DataObject next = dataAccess.constructDataObject();
        Row nextRow = new Row("ErrorLog");
        nextRow.set("MODULE", "Software");
        next.addRow(nextRow);
        next = dataAccess.add(next);
        assertTrue(next.getFirstRow("ErrorLog").getLong("ERRORLOGID") > (Long) itemId);
    }
}
