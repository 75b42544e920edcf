/*
 * Writes user activity entries into a table per month, named from today's month and year, and puts
 * an entry's optional JSON details into a companion _ADV table. addUserAuditLogs drives the flow.
 * It checks the table metadata, creates a missing table through raw DDL on its own connection,
 * inserts the row through DataAccess, and then does the same for the details table, linking it by
 * the new row's ID. getEntityName and replaceWithDollarVars stand apart: one picks a display label
 * from a bean, the other fills a mail template from AaaUser.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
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

    /**
     * Guards table names before they are spliced into DDL. \w+ accepts only letters, digits and
     * underscores, so a name with a space, quote or dash throws IllegalArgumentException before
     * any statement runs. A passing name is wrapped in double quotes, which keeps its case as
     * written.
     */
    private static String name(String table) {
        if (!table.matches("\\w+")) {
            throw new IllegalArgumentException("Invalid table name " + table);
        }
        return "\"" + table + "\"";
    }

    public String getUserAuditTableName() {
        // The date is read once so the month and year come from the same day: in March the name is
        // USERAUDITLOG_MAR_ plus the year, with the short English month name upper-cased.
        LocalDate now = LocalDate.now();
        return "USERAUDITLOG_" + now.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase() + "_" + now.getYear();
    }

    public String getAdvLogTableName(String tableName) {
        return tableName + "_ADV";
    }

    public boolean isTableExists(String tableName) throws Exception {
        return MetaDataUtil.getTableDefinitionByName(tableName) != null;
    }

    private static void execute(String sql) throws Exception {
        // Each statement gets its own connection, and try-with-resources closes the statement and
        // then the connection, even when executeUpdate throws.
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
        // The details table is named by appending _ADV to the name given, so callers pass the log
        // table's name, not the _ADV name.
        execute("CREATE TABLE IF NOT EXISTS " + name(getAdvLogTableName(tableName)) + " (ID BIGINT AUTO_INCREMENT PRIMARY KEY, AUDIT_ID BIGINT, DETAILS CLOB)");
    }

    /** Adds the entry (action, name, module, module_id, sub_module, sub_module_id, isAdminEntity, historyId) for the signed-in user; details go to the _ADV table. */
    public void addUserAuditLogs(JSONObject audit, JSONObject details) throws Exception {
        String table = getUserAuditTableName();
        if (!isTableExists(table)) { // a table made (DDL) ends the write's transaction: only the month's first entry makes it
            createUserAuditDynamicTable(table);
        }
        Row row = new Row(table);
        // String.valueOf turns a missing action into the text null, not a database null, unlike
        // the optString(key, null) columns below.
        row.set("ACTION", String.valueOf(audit.opt("action")));
        row.set("MODULE", audit.optString("module", null));
        // getLong is reached only when the key exists, and throws JSONException for a value that
        // is not a number; an absent key stores null.
        row.set("MODULE_ID", audit.has("module_id") ? audit.getLong("module_id") : null);
        row.set("SUB_MODULE", audit.optString("sub_module", null));
        row.set("SUB_MODULE_ID", audit.has("sub_module_id") ? audit.getLong("sub_module_id") : null);
        row.set("NAME", audit.optString("name", null));
        row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
        row.set("AUDITTIME", System.currentTimeMillis());
        row.set("IPADDRESS", APIContext.getClientIP());
        row.set("IS_ADMIN_ENTITY", audit.optBoolean("isAdminEntity"));
        row.set("HISTORY_ID", audit.has("historyId") ? audit.getLong("historyId") : null);
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        // Details are optional: with null, no _ADV table is created or written, so a month can
        // have a log table without its _ADV companion.
        if (details != null) {
            if (!isTableExists(getAdvLogTableName(table))) {
                createUserAuditAdvanceLogTable(table);
            }
            Row adv = new Row(getAdvLogTableName(table));
            // Links the detail to its entry by reading ID back from the same Row object that
            // DataAccess.add was given; the details are stored as the object's JSON text.
            adv.set("AUDIT_ID", row.getLong("ID"));
            adv.set("DETAILS", details.toString());
            dataObject = new WritableDataObject();
            dataObject.addRow(adv);
            DataAccess.add(dataObject);
        }
    }

    /** The name a record shows in the log: its name, title, subject or display id, else its id. */
    public String getEntityName(EntityBeanObject bean) {
        // Keys are tried in this order, and the first present, non-null one wins. A bean with
        // subject {"value":"Printer down"} and id 5 gives Printer down, and a plain title string
        // is returned as is. A bean with none of the four keys gives 5, or the text null when it
        // has no id either.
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
        // An unknown user id gives no rows, so the name falls back to an empty string; a found row
        // whose FIRST_NAME is null becomes the text null.
        String userName = dobj.isEmpty() ? "" : String.valueOf(dobj.getFirstRow("AaaUser").get("FIRST_NAME"));
        // Each replace swaps every occurrence of its token, so Dear $UserName, $UserName with
        // first name X gives Dear X, X. fileURL and expiryDate must be non-null, since
        // String.replace throws NullPointerException on a null replacement.
        return content.replace("$UserName", userName).replace("$FileURL", fileURL).replace("$ExpiryDate", expiryDate);
    }
}
