package com.calvodex.servicedesk.v3api.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The users' activity log: one table a month (USERAUDITLOG_{MON}_{YEAR}, with an _ADV table for the
 * details of each entry), made when first needed.
 */
public class UserAuditUtil {

    private static final UserAuditUtil INSTANCE = new UserAuditUtil();

    public static UserAuditUtil getInstance() {
        return INSTANCE;
    }

    private static String name(String table) {
        if (!table.matches("\\w+")) {
            throw new IllegalArgumentException("Invalid table name " + table);
        }
        return "\"" + table + "\"";
    }

    public String getUserAuditTableName() {
        LocalDate now = LocalDate.now();
        return "USERAUDITLOG_" + now.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase() + "_" + now.getYear();
    }

    public String getAdvLogTableName(String tableName) {
        return tableName + "_ADV";
    }

    public boolean isTableExists(String tableName) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet tables = connection.getMetaData().getTables(null, null, tableName, null)) {
            return tables.next();
        }
    }

    private static void execute(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    public void createUserAuditDynamicTable(String tableName) throws Exception {
        execute("CREATE TABLE IF NOT EXISTS " + name(tableName) + " (ID BIGINT AUTO_INCREMENT PRIMARY KEY, ACTION VARCHAR(100), MODULE VARCHAR(100),"
                + " MODULE_ID BIGINT, SUB_MODULE VARCHAR(100), SUB_MODULE_ID BIGINT, NAME VARCHAR(500), USERID BIGINT, AUDITTIME BIGINT,"
                + " IPADDRESS VARCHAR(100), IS_ADMIN_ENTITY BOOLEAN, HISTORY_ID BIGINT)");
    }

    public void createUserAuditAdvanceLogTable(String tableName) throws Exception {
        execute("CREATE TABLE IF NOT EXISTS " + name(getAdvLogTableName(tableName)) + " (ID BIGINT AUTO_INCREMENT PRIMARY KEY, AUDIT_ID BIGINT, DETAILS CLOB)");
    }

    /** Adds the entry (action, name, module, module_id, sub_module, sub_module_id, isAdminEntity, historyId) for the signed-in user; details go to the _ADV table. */
    public void addUserAuditLogs(JSONObject audit, JSONObject details) throws Exception {
        String table = getUserAuditTableName();
        if (!isTableExists(table)) { // a table made (DDL) ends the write's transaction: only the month's first entry makes it
            createUserAuditDynamicTable(table);
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO " + name(table) + " (ACTION, MODULE, MODULE_ID, SUB_MODULE, SUB_MODULE_ID, NAME,"
                     + " USERID, AUDITTIME, IPADDRESS, IS_ADMIN_ENTITY, HISTORY_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, String.valueOf(audit.opt("action")));
            statement.setString(2, audit.optString("module", null));
            statement.setObject(3, audit.has("module_id") ? audit.getLong("module_id") : null);
            statement.setString(4, audit.optString("sub_module", null));
            statement.setObject(5, audit.has("sub_module_id") ? audit.getLong("sub_module_id") : null);
            statement.setString(6, audit.optString("name", null));
            statement.setObject(7, ServiceDeskUtil.getInstance().getUserId());
            statement.setLong(8, System.currentTimeMillis());
            statement.setString(9, APIContext.getClientIP());
            statement.setBoolean(10, audit.optBoolean("isAdminEntity"));
            statement.setObject(11, audit.has("historyId") ? audit.getLong("historyId") : null);
            statement.executeUpdate();
            if (details != null) {
                if (!isTableExists(getAdvLogTableName(table))) {
                    createUserAuditAdvanceLogTable(table);
                }
                try (ResultSet keys = statement.getGeneratedKeys();
                     PreparedStatement adv = connection.prepareStatement("INSERT INTO " + name(getAdvLogTableName(table)) + " (AUDIT_ID, DETAILS) VALUES (?, ?)")) {
                    adv.setObject(1, keys.next() ? keys.getLong(1) : null);
                    adv.setString(2, details.toString());
                    adv.executeUpdate();
                }
            }
        }
    }

    /** The name a record shows in the log: its name, title, subject or display id, else its id. */
    public String getEntityName(EntityBeanObject bean) {
        for (String key : new String[]{"name", "title", "subject", "display_id"}) {
            if (bean.has(key) && !bean.isNull(key)) {
                Object value = bean.get(key);
                return value instanceof JSONObject ? ((JSONObject) value).optString("value", value.toString()) : value.toString();
            }
        }
        return String.valueOf(bean.opt("id"));
    }

    /** Fills $UserName, $FileURL and $ExpiryDate of a mail template. */
    public String replaceWithDollarVars(String content, Long userId, String fileURL, String expiryDate) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        String userName = dobj.isEmpty() ? "" : String.valueOf(dobj.getFirstRow("AaaUser").get("FIRST_NAME"));
        return content.replace("$UserName", userName).replace("$FileURL", fileURL).replace("$ExpiryDate", expiryDate);
    }
}
