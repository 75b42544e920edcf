package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The global configuration table "GlobalConfig": one PARAMVALUE per PARAMETER within a CATEGORY
 * (both matched without regard to case, as the callers spell categories both ways). A write drops
 * the cached values tied to the table.
 */
public class GlobalConfigUtil {

    private static GlobalConfigUtil instance;

    public static synchronized GlobalConfigUtil getInstance() {
        if (instance == null) {
            instance = new GlobalConfigUtil();
        }
        return instance;
    }

    private static Criteria match(String parameter, String category) {
        return new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL, false));
    }

    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        return (String) DataAccessUtil.getInstance().get("GlobalConfig", match(parameter, category)).getFirstValue("GlobalConfig", "PARAMVALUE");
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
        UpdateQuery query = new UpdateQueryImpl("GlobalConfig");
        query.setUpdateColumn("PARAMVALUE", value);
        if (description != null) {
            query.setUpdateColumn("DESCRIPTION", description);
        }
        query.setCriteria(match(parameter, category));
        if (DataAccessUtil.getInstance().update(query) == 0) {
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            row.set("DESCRIPTION", description);
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            dataObject.addRow(row);
            DataAccessUtil.getInstance().add(dataObject);
        }
    }
}
