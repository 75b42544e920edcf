package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * The help desk side of the bridge (loaded by name). Its settings are global configuration: the
 * approval reminders (APPROVAL_REMINDER_ENABLED / APPROVAL_REMINDER_INTERVAL in minutes, and the
 * same for CLARIFICATION_ of "Approval"), the mail parser of the assistant (ENABLED, SUBJECT,
 * SUPPORTED_ACTIONS, SUPPORTED_FIELDS of "ZiaParser"), the assistant (AGENT_ENABLED, APPROVAL_ENABLED,
 * SENTIMENT_VENDOR of "Zia"), the OpManager address (url of "OPM") and the notification types
 * whose mails may carry images (IMAGE_NOTIFY_TYPES of "Notification").
 * Its data: the monitoring products' sync settings (IntegrationServiceConf), support groups and their
 * integration channels ("QueueDefinition", "QueueIntegrationMapping": QUEUEID, INTEGRATION, CHANNELID),
 * spaces ("SpaceDefinition": SPACEID, NAME, SITEID), release roles ("ReleaseRoles": INTERNAL_NAME, NAME), telephony extensions
 * ("TelephonyUsers": USERID, EXTENSION), work order assets ("WorkOrderToAsset": RESOURCEID),
 * comment counts ("CommentCount": ENTITYID, PUBLIC_COUNT, PRIVATE_COUNT), histories
 * ("EntityHistory") and technician space notices ("TechSpaceNotification").
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    private static String config(String parameter, String category, String defaultValue) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category, defaultValue);
    }

    private static void addRow(String table, Object... columnValues) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row(table);
        for (int i = 0; i + 1 < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }

    /** The service's sync settings, made on its first request: syncing to where its first device type syncs, else to the CMDB. */
    private static void addIntegrationConf(String serviceName) throws Exception {
        Long serviceId = IntegrationUtil.getInstance().getServiceID(serviceName);
        HashMap<String, Object> first = IntegrationDataSyncUtil.getInstance().getFirstServiceConf(serviceId);
        addRow("IntegrationServiceConf", "SERVICEID", serviceId, "SYNC_TO", first != null ? first.get("sync_to") : "cmdb", "ENABLE_DEBUG_PRINTS", false);
    }

    public void addAPMIntegrationConf(HttpServletRequest request) throws Exception {
        addIntegrationConf("Applications Manager");
    }

    public void addOPMIntegrationConf(HttpServletRequest request) throws Exception {
        addIntegrationConf("OpManager");
    }

    /** Keeps the OpManager address the request comes with (its "url" parameter). */
    public void checkAndUpdateOPMUrl(HttpServletRequest request) throws Exception {
        String url = request.getParameter("url");
        if (url != null && !url.equals(config("url", "OPM", null))) {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("url", "OPM", url);
        }
    }

    /** Without the assistant's agents in force, the portal's agent roles lose their users. */
    public void checkAndHandleZiaAgents(Long helpdeskId, Object roles) throws Exception {
        if (!isZiaAgentEnabled()) {
            Iterator<Row> it = DataAccessUtil.getInstance().get("SDRoles", eq("SDRoles", "IS_AI_AGENT_ROLE", true)).getRows("SDRoles");
            List<Long> agentRoles = new ArrayList<>();
            while (it.hasNext()) {
                agentRoles.add(it.next().getLong("ROLE_ID"));
            }
            if (!agentRoles.isEmpty()) {
                DataAccessUtil.getInstance().delete(eq("AaaAuthorizedRole", "ROLE_ID", agentRoles.toArray()));
            }
        }
    }

    public void clearZiaParserNotificationCache() {
        CacheUtil.removeFromLRUCache("ZIA_PARSER_NOTIFICATION", String.valueOf(MDHThreadLocal.getHelpdesk()));
    }

    public void disableZiaParser(Long helpdeskId) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ENABLED", "ZiaParser", "false");
        clearZiaParserNotificationCache();
    }

    public boolean isApprovalReminderEnabled() throws Exception {
        return Boolean.parseBoolean(config("APPROVAL_REMINDER_ENABLED", "Approval", "false"));
    }

    public boolean isApprovalClarificationReminderEnabled() throws Exception {
        return Boolean.parseBoolean(config("CLARIFICATION_REMINDER_ENABLED", "Approval", "false"));
    }

    /** The time of the first reminder: the interval (minutes) after the time. */
    public Long getApprovalReminderTime(Long time, Long siteId, Long groupId) throws Exception {
        return time + Long.parseLong(config("APPROVAL_REMINDER_INTERVAL", "Approval", "1440")) * 60000L;
    }

    public Long getApprovalClarificationReminderTime(Long time, Long siteId, Long groupId) throws Exception {
        return time + Long.parseLong(config("CLARIFICATION_REMINDER_INTERVAL", "Approval", "1440")) * 60000L;
    }

    public List<String> getImageSupportedNotifyTypeFromRules() throws Exception {
        String types = config("IMAGE_NOTIFY_TYPES", "Notification", "");
        return types.isEmpty() ? new ArrayList<>() : Arrays.asList(types.split("\\s*,\\s*"));
    }

    /** The vendor of the assistant feature (its name, or the name's message in the user's language). */
    public String getModeNameForHistory(String feature, boolean isI18n) throws Exception {
        String vendor = config("SENTIMENT_VENDOR", "Zia", "zia");
        return isI18n ? SDResourceBundle.getI18nMsg("zia.vendor." + vendor) : vendor;
    }

    /** The vendor named in a history operation (its part after "_by_"). */
    public String getVendorForHistory(String operation) {
        int at = operation.lastIndexOf("_by_");
        return at < 0 ? operation : operation.substring(at + 4);
    }

    /** The mail with its $ApprovalLink, $ApprovalLevel and $Module filled in. */
    public String getModifiedMailContent(String content, String module, String moduleId, long levelId, Long approvalId, Long userId, String link, String connectorCard) {
        return content.replace("$ApprovalLink", link).replace("$ApprovalLevel", String.valueOf(levelId)).replace("$Module", module);
    }

    public Long getSiteIDForQueueID(Long queueId) throws Exception {
        DataObject queue = DataAccessUtil.getInstance().get("QueueDefinition", eq("QueueDefinition", "QUEUEID", queueId));
        return queue.isEmpty() ? null : queue.getFirstRow("QueueDefinition").getLong("SITEID");
    }

    /** The support groups with their channel of the integration. */
    public JSONArray getSupportGroupsMapping(String integration) throws Exception {
        JSONArray groups = new JSONArray();
        Iterator<Row> it = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache().getRows("QueueDefinition");
        while (it.hasNext()) {
            Row queue = it.next();
            DataObject mapping = DataAccessUtil.getInstance().get("QueueIntegrationMapping",
                    eq("QueueIntegrationMapping", "QUEUEID", queue.get("QUEUEID")).and(eq("QueueIntegrationMapping", "INTEGRATION", integration)));
            groups.put(new JSONObject().put("id", queue.getLong("QUEUEID")).put("name", queue.getString("QUEUENAME"))
                    .put("channel_id", mapping.isEmpty() ? JSONObject.NULL : mapping.getFirstValue("QueueIntegrationMapping", "CHANNELID")));
        }
        return groups;
    }

    public String getZiaParserSubject() throws Exception {
        return config("SUBJECT", "ZiaParser", "");
    }

    /** The text that explains the assistant's mail parser, when it is on. */
    public String getZiaParserInfoContentForDollarVariable(boolean isHtml) throws Exception {
        if (!Boolean.parseBoolean(config("ENABLED", "ZiaParser", "false"))) {
            return "";
        }
        String text = SDResourceBundle.getI18nMsg("zia.parser.info", new Object[]{getZiaParserSubject()});
        return isHtml ? "<p>" + text + "</p>" : text;
    }

    private static String[] list(String parameter) throws Exception {
        String value = config(parameter, "ZiaParser", "");
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }

    /** The actions the parser may take (SUPPORTED_ACTIONS of "ZiaParser"), each with its display key. */
    public Map<String, Map<String, Object>> getZiaParserSupportedActionsMap() throws Exception {
        Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
        for (String action : list("SUPPORTED_ACTIONS")) {
            Map<String, Object> details = new HashMap<>();
            details.put("display_key", "zia.parser.action." + action);
            actions.put(action, details);
        }
        return actions;
    }

    /**
     * The request fields the parser may fill (SUPPORTED_FIELDS of "ZiaParser", and the additional
     * fields of requests): field name to its display key (or, for additional fields, its name).
     */
    public HashMap<String, String> getZiaParserSupportedFields(boolean isI18n) throws Exception {
        HashMap<String, String> fields = new LinkedHashMap<>();
        for (String field : list("SUPPORTED_FIELDS")) {
            fields.put(field, isI18n ? SDResourceBundle.getI18nMsg("sdp.request.field." + field) : "sdp.request.field." + field);
        }
        Iterator<Row> udfs = ServiceDeskUtil.getInstance().getUDFDO("WorkOrder").getRows("ColumnAliases");
        while (udfs.hasNext()) {
            Row row = udfs.next();
            fields.put(row.getString("API_NAME"), row.getString("COLUMNNAME"));
        }
        return fields;
    }

    public boolean isZiaAgentEnabled() throws Exception {
        return Boolean.parseBoolean(config("AGENT_ENABLED", "Zia", "false"));
    }

    public boolean isZiaApprovalEnabled() throws Exception {
        return Boolean.parseBoolean(config("APPROVAL_ENABLED", "Zia", "false"));
    }

    /** A deleted user leaves the support groups' role mappings. */
    public void handleEntityDelete(String entityName, Long[] ids) throws Exception {
        if ("user".equals(entityName) && ids.length > 0) {
            DataAccessUtil.getInstance().delete(eq("QueueRoleToUserMapping", "USERID", ids));
        }
    }

    public void handleUserDeleteForTelephony(Long userId) throws Exception {
        DataAccessUtil.getInstance().delete(eq("TelephonyUsers", "USERID", userId));
    }

    public void removeUserFromZohoTelephony(Long userId, String entityName) throws Exception {
        handleUserDeleteForTelephony(userId);
    }

    public void deregisterExtension(String sipUser) throws Exception {
        DataAccessUtil.getInstance().delete(eq("TelephonyUsers", "EXTENSION", sipUser));
    }

    /** A user's telephony extension follows his "sip_user". */
    public void handleEntityForIntegration(String action, Long userId, JSONObject oldBean, JSONObject newBean) throws Exception {
        String sipUser = newBean == null ? null : newBean.optString("sip_user", null);
        handleUserDeleteForTelephony(userId);
        if (sipUser != null && !sipUser.isEmpty() && !"delete".equals(action)) {
            addRow("TelephonyUsers", "USERID", userId, "EXTENSION", sipUser);
        }
    }

    public void handleUserChannels(String entityName, Long userId, JSONObject oldBean, JSONObject newBean) throws Exception {
        handleEntityForIntegration("update", userId, oldBean, newBean);
    }

    /** The sites that portal users still use though they are inactive: {"inactive_site": {site id: name}}. */
    public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception {
        JSONObject inactive = new JSONObject();
        Iterator<Row> it = DataAccessUtil.getInstance().get("SiteDefinition", eq("SiteDefinition", "ISDELETED", true)).getRows("SiteDefinition");
        while (it.hasNext()) {
            Long siteId = it.next().getLong("SITEID");
            if (!DataAccessUtil.getInstance().get("UserSiteMapping", eq("UserSiteMapping", "SITEID", siteId)).isEmpty()) {
                inactive.put(String.valueOf(siteId), ServiceDeskUtil.getInstance().getSiteName(siteId));
            }
        }
        return new JSONObject().put("inactive_site", inactive);
    }

    public boolean isUserAllowedToViewProjectsTab() throws Exception {
        return ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects");
    }

    public boolean toAccessReleaseModule() throws Exception {
        return ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRelease");
    }

    /** The change being worked on by the running thread is forgotten. */
    public void resetChangeThreadLocal() {
        MDHThreadLocal.removeAdditionalInfo("change");
    }

    /** Notices in the technicians' space for each mentioned technician. */
    public void sendTechSpaceNotification(String notifyType, String module, Long entityId, ArrayList<Long> mentions, JSONObject notesInfo) throws Exception {
        for (Long userId : mentions) {
            addRow("TechSpaceNotification", "USERID", userId, "NOTIFYTYPE", notifyType, "MODULE", module, "ENTITYID", entityId,
                    "DETAILS", notesInfo == null ? null : notesInfo.toString(), "CREATEDTIME", System.currentTimeMillis());
        }
    }

    /** Counts the entity's comments by visibility: one more of the new kind, one fewer of the other. */
    public void updateCommentCount(Boolean isPublic, Long entityId) throws Exception {
        DataObject counts = DataAccessUtil.getInstance().get("CommentCount", eq("CommentCount", "ENTITYID", entityId));
        boolean isNew = counts.isEmpty();
        Row row = isNew ? new Row("CommentCount") : counts.getFirstRow("CommentCount");
        long publicCount = row.get("PUBLIC_COUNT") == null ? 0 : row.getLong("PUBLIC_COUNT");
        long privateCount = row.get("PRIVATE_COUNT") == null ? 0 : row.getLong("PRIVATE_COUNT");
        publicCount = Math.max(0, publicCount + (Boolean.TRUE.equals(isPublic) ? 1 : -1));
        privateCount = Math.max(0, privateCount + (Boolean.TRUE.equals(isPublic) ? -1 : 1));
        row.set("ENTITYID", entityId);
        row.set("PUBLIC_COUNT", publicCount);
        row.set("PRIVATE_COUNT", privateCount);
        if (isNew) {
            counts.addRow(row);
        } else {
            counts.updateRow(row);
        }
        DataAccessUtil.getInstance().update(counts);
    }

    /** Work orders no longer point at deleted assets. */
    public void updateWOTablesOnAssetDeletion(ArrayList<Long> assetIds) throws Exception {
        if (!assetIds.isEmpty()) {
            DataAccessUtil.getInstance().delete(eq("WorkOrderToAsset", "RESOURCEID", assetIds.toArray()));
        }
    }

    public JSONObject getReleaseRoleBeanFromCache(String value, String field) throws Exception {
        String column = "internal_name".equals(field) ? "INTERNAL_NAME" : "NAME";
        DataObject roles = DataAccessUtil.getInstance().get("ReleaseRoles", new Criteria(Column.getColumn("ReleaseRoles", column), value, QueryConstants.EQUAL, false));
        if (roles.isEmpty()) {
            return new JSONObject().put("name", value).put("internal_name", value);
        }
        Row row = roles.getFirstRow("ReleaseRoles");
        return new JSONObject().put("name", row.getString("NAME")).put("internal_name", row.getString("INTERNAL_NAME"));
    }

    /** The space's site as {"site": {"id", "name"}} (site null when the space has none). */
    public JSONObject getLocationObject(String spaceId) throws Exception {
        DataObject space = DataAccessUtil.getInstance().get("SpaceDefinition", eq("SpaceDefinition", "SPACEID", Long.valueOf(spaceId)));
        Long siteId = space.isEmpty() ? null : space.getFirstRow("SpaceDefinition").getLong("SITEID");
        return new JSONObject().put("site", siteId == null ? JSONObject.NULL : new JSONObject().put("id", siteId).put("name", ServiceDeskUtil.getInstance().getSiteName(siteId)));
    }

    public void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("ApprovalDetails");
        query.setUpdateColumn("ISDELETED", true);
        query.setCriteria(eq("ApprovalDetails", "ORGROLEID", orgRoleId).and(eq("ApprovalDetails", "STATUSID", 1L)));
        DataAccessUtil.getInstance().update(query);
    }

    public void addHistoryForChildEntity(String operation, String description, DataObject childDO) throws Exception {
        addRow("EntityHistory", "OPERATION", operation, "DESCRIPTION", description, "TABLENAMES", String.valueOf(childDO.getTableNames()),
                "USERID", ServiceDeskUtil.getInstance().getUserId(), "OPERATIONTIME", System.currentTimeMillis());
    }

    public void addHistoryForSpaceAssetAsso(Long oldSpaceId, Long newSpaceId, Object assetId) throws Exception {
        addRow("EntityHistory", "OPERATION", "space_asset_association", "DESCRIPTION", "Asset " + assetId + ": space " + oldSpaceId + " -> " + newSpaceId,
                "USERID", ServiceDeskUtil.getInstance().getUserId(), "OPERATIONTIME", System.currentTimeMillis());
    }
}
