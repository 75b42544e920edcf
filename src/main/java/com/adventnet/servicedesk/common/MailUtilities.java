package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;
import java.util.Map;

/**
 * The mail settings: the mail properties of the portal ("CommonMailProperties": HELPDESKID,
 * MAILDEBUG), the incoming mail accounts ("IncomingMailAccounts": EMAILADDRESS) and the mail
 * entities of the API (named *outgoing_mail* / *incoming_mail*, and common_mail_property).
 */
public class MailUtilities {

    private static final ThreadLocal<Boolean> ESM_MAIL_OPERATION = ThreadLocal.withInitial(() -> false);

    private static MailUtilities instance;

    public static synchronized MailUtilities getInstance() {
        if (instance == null) {
            instance = new MailUtilities();
        }
        return instance;
    }

    public static boolean isNullOrEmptyString(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** The running thread works on the mail settings shared by all portals (ESM). */
    public static void setEsmMailOperation() {
        ESM_MAIL_OPERATION.set(true);
    }

    public static void resetEsmMailOperation() {
        ESM_MAIL_OPERATION.remove();
    }

    public boolean isOutgoingMailEntity(Entity entity) {
        return entity.getName().contains("outgoing_mail");
    }

    public boolean isIncomingMailEntity(Entity entity) {
        return entity.getName().contains("incoming_mail");
    }

    public static boolean isMailEntity(Entity entity) {
        return getInstance().isOutgoingMailEntity(entity) || getInstance().isIncomingMailEntity(entity) || "common_mail_property".equals(entity.getName());
    }

    /** The entity's own history, with that of the common mail properties when asked. */
    public static Criteria getAdditionalEntityCriteria(Entity entity, boolean withCommonProperties) {
        Object names = withCommonProperties ? new String[]{entity.getName(), "common_mail_property"} : new String[]{entity.getName()};
        return new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"), names, QueryConstants.IN);
    }

    /** Whether mail debugging is on for the running portal (or for all portals in an ESM operation). */
    public boolean isMailDebugEnabled() throws Exception {
        Long helpdeskId = ESM_MAIL_OPERATION.get() ? null : MDHThreadLocal.getHelpdesk();
        DataObject dataObject = DataAccessUtil.getInstance().get("CommonMailProperties", new Criteria(Column.getColumn("CommonMailProperties", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
        return !dataObject.isEmpty() && Boolean.TRUE.equals(dataObject.getFirstRow("CommonMailProperties").getBoolean("MAILDEBUG"));
    }

    /** The incoming mail addresses, comma separated, or null when there is none. */
    public String getIncomingMailAliases() throws Exception {
        Iterator<Row> it = DataAccessUtil.getInstance().get("IncomingMailAccounts", (Criteria) null).getRows("IncomingMailAccounts");
        StringBuilder aliases = new StringBuilder();
        while (it.hasNext()) {
            aliases.append(aliases.length() == 0 ? "" : ",").append(it.next().getString("EMAILADDRESS"));
        }
        return aliases.length() == 0 ? null : aliases.toString();
    }

    /** A sample mail body that sets fields by mail commands, with the delimiter around each command. */
    public String getEmailCommandsSampleContent(String delimiter) {
        StringBuilder sample = new StringBuilder();
        for (String[] command : new String[][]{{"priority", "High"}, {"status", "Open"}, {"category", "Hardware"}}) {
            sample.append(delimiter).append(command[0]).append("=").append(command[1]).append(delimiter).append("<br>");
        }
        return sample.toString();
    }

    /** Keeps the mail setting change (each key's "old_" value and new value) in the admin audit history. */
    public void populateMailConfigHistory(Object request, Object entity, Map<String, Object> params) throws Exception {
        StringBuilder changes = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (!e.getKey().startsWith("old_")) {
                changes.append(changes.length() == 0 ? "" : "; ").append(e.getKey()).append(": ").append(params.get("old_" + e.getKey())).append(" -> ").append(e.getValue());
            }
        }
        Row row = new Row("AdminAuditHistory");
        row.set("MODULE", "Mail");
        row.set("ENTITY", "email_parser");
        row.set("OPERATION", "edit");
        row.set("DESCRIPTION", changes.toString());
        row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
        row.set("AUDITTIME", System.currentTimeMillis());
        row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }
}
