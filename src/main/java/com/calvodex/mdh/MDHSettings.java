package com.calvodex.mdh;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The help desks (portals) of the installation: HelpDeskDetails (ID, NAME, DESCRIPTION, TYPEID,
 * STATUSID, ISDEFAULT, LOGOPATH, ALIASURL), PortalType (ID, NAME), PortalStatus (ID, NAME),
 * HelpDeskAdditionalInfo (HELPDESKID, LICENSE_COMPONENT_NAME), CustomHelpDeskDetails (HELPDESKID,
 * URL, OPEN_IN_NEW_TAB), PortalUsers (ID, USERID, HELPDESKID, STATUS), PortalTechnicians (ID), PortalOwners
 * (HELPDESKID, USERID), UserDefaultHelpdesk (USERID, HELPDESKID) and HelpDeskAllowedRoles (HELPDESKID).
 */
public class MDHSettings {

    private static final Logger LOGGER = Logger.getLogger(MDHSettings.class.getName());
    private static final MDHSettings INSTANCE = new MDHSettings();
    private volatile boolean helpDeskCreationInProcess;
    private volatile boolean helpDeskUpdateInProcess;

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    static int execute(String sql, Object... params) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    private Map<String, Object> helpdeskRow(Long helpdeskId) throws Exception {
        List<Map<String, Object>> rows = query("SELECT h.*, t.NAME AS TYPENAME, s.NAME AS STATUSNAME FROM HelpDeskDetails h LEFT JOIN PortalType t ON h.TYPEID = t.ID LEFT JOIN PortalStatus s ON h.STATUSID = s.ID WHERE h.ID = ?", helpdeskId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Map<Long, String> helpdesks(String where, Object... params) throws Exception {
        Map<Long, String> result = new LinkedHashMap<>();
        for (Map<String, Object> row : query("SELECT h.ID, h.NAME FROM HelpDeskDetails h LEFT JOIN PortalType t ON h.TYPEID = t.ID LEFT JOIN PortalStatus s ON h.STATUSID = s.ID" + where + " ORDER BY h.ID", params)) {
            result.put(toLong(row.get("ID")), (String) row.get("NAME"));
        }
        return result;
    }

    public boolean isMDHSetup() {
        return MDHLicense.getInstance().isMDHLicense();
    }

    public boolean isAssetBuild() {
        return "asset".equalsIgnoreCase(System.getProperty("sdp.build.type", "servicedesk"));
    }

    public Long getDefaultHelpdeskId() {
        try {
            List<Map<String, Object>> rows = query("SELECT ID FROM HelpDeskDetails ORDER BY ISDEFAULT DESC, ID");
            return rows.isEmpty() ? null : toLong(rows.get(0).get("ID"));
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the help desks", e);
        }
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) throws Exception {
        return helpdeskId != null && helpdeskId.equals(getDefaultHelpdeskId());
    }

    public boolean isITHelpdesk() throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk() == null ? getDefaultHelpdeskId() : MDHThreadLocal.getHelpdesk();
        Map<String, Object> row = helpdeskRow(helpdeskId);
        return row != null && "IT".equals(row.get("TYPENAME"));
    }

    public boolean isCustomHelpdesk(Long helpdeskId) throws Exception {
        return !query("SELECT HELPDESKID FROM CustomHelpDeskDetails WHERE HELPDESKID = ?", helpdeskId).isEmpty();
    }

    public boolean isRetiredHelpdesk(Long helpdeskId) throws Exception {
        return "Retired".equals(getHelpdeskStatus(helpdeskId));
    }

    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) throws Exception {
        String status = getHelpdeskStatus(helpdeskId);
        return "Retired".equals(status) || "License expired".equals(status);
    }

    public String getHelpdeskStatus(Long helpdeskId) throws Exception {
        Map<String, Object> row = helpdeskRow(helpdeskId);
        return row == null ? null : (String) row.get("STATUSNAME");
    }

    public String getHelpdeskName(Long helpdeskId) throws Exception {
        Map<String, Object> row = helpdeskRow(helpdeskId);
        return row == null ? null : (String) row.get("NAME");
    }

    /** The short name: the initials of the words of the portal's name, upper-cased. */
    public String getAbbreviatePortalName(Long helpdeskId) throws Exception {
        String name = getHelpdeskName(helpdeskId);
        StringBuilder shortName = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            shortName.append(Character.toUpperCase(word.charAt(0)));
        }
        return shortName.toString();
    }

    /** The short (type) name of the thread's portal, for example "facility". */
    public String getPortalShortNameForHelpdesk() throws Exception {
        Map<String, Object> row = helpdeskRow(MDHThreadLocal.getHelpdesk() == null ? getDefaultHelpdeskId() : MDHThreadLocal.getHelpdesk());
        return row == null ? null : ((String) row.get("TYPENAME")).toLowerCase();
    }

    public String getPortalLogoPath(String imageType, Long helpdeskId) throws Exception {
        Map<String, Object> row = helpdeskRow(helpdeskId);
        Object logo = row == null ? null : row.get("LOGOPATH");
        return logo == null ? null : logo + "/" + imageType;
    }

    /** The portal a notification's module record belongs to: records live in the thread's portal. */
    public Long getHelpdeskId(Long moduleId) throws Exception {
        return MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() > 0 ? MDHThreadLocal.getHelpdesk() : getDefaultHelpdeskId();
    }

    public Map<Long, String> getHelpdeskDetails() throws Exception {
        return helpdesks("");
    }

    public Map<Long, String> getAllHelpdeskNames() {
        try {
            return helpdesks("");
        } catch (Exception e) {
            throw new IllegalStateException("Help desks could not be read", e);
        }
    }

    public Map<Long, String> getITPortals() throws Exception {
        return helpdesks(" WHERE t.NAME = ?", "IT");
    }

    public List<Long> getHelpdeskIDsByIndex() throws Exception {
        return new ArrayList<>(helpdesks("").keySet());
    }

    /** The portals the user may enter: those he is a user of; all of them for an org admin when asked. */
    public Map<Long, String> getAccessiblePortals(Long userId, boolean includeAllForOrgAdmin) throws Exception {
        if (includeAllForOrgAdmin && getAllOrganizationAdmins().contains(userId)) {
            return helpdesks("");
        }
        return helpdesks(" WHERE h.ID IN (SELECT HELPDESKID FROM PortalUsers WHERE USERID = ?)", userId);
    }

    public Map<Long, String> getPortalTypeDetails() throws Exception {
        Map<Long, String> types = new LinkedHashMap<>();
        for (Map<String, Object> row : query("SELECT ID, NAME FROM PortalType ORDER BY ID")) {
            types.put(toLong(row.get("ID")), (String) row.get("NAME"));
        }
        return types;
    }

    public Map<Long, String> getPortalStatusDetails() throws Exception {
        Map<Long, String> statuses = new LinkedHashMap<>();
        for (Map<String, Object> row : query("SELECT ID, NAME FROM PortalStatus ORDER BY ID")) {
            statuses.put(toLong(row.get("ID")), (String) row.get("NAME"));
        }
        return statuses;
    }

    public Long getPortalStatusId(String statusName) throws Exception {
        List<Map<String, Object>> rows = query("SELECT ID FROM PortalStatus WHERE NAME = ?", statusName);
        return rows.isEmpty() ? null : toLong(rows.get(0).get("ID"));
    }

    public DataObject getHelpDeskDetailsDOCache() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
        query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
        DataObject helpdesks = DataAccess.get(query);
        DataObject additional = DataAccess.get("HelpDeskAdditionalInfo", (Criteria) null);
        helpdesks.merge(additional);
        return helpdesks;
    }

    public DataObject getCustomHelpDeskDetailsDOCache() throws Exception {
        DataObject custom = DataAccess.get("CustomHelpDeskDetails", (Criteria) null);
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> row : query("SELECT HELPDESKID FROM CustomHelpDeskDetails")) {
            ids.add(toLong(row.get("HELPDESKID")));
        }
        if (!ids.isEmpty()) {
            custom.merge(DataAccess.get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), ids.toArray(), 8)));
        }
        return custom;
    }

    public CustomList<Long> getHelpdeskOwnerIds(Long helpdeskId) throws Exception {
        CustomList<Long> owners = new CustomList<>();
        for (Map<String, Object> row : query("SELECT USERID FROM PortalOwners WHERE HELPDESKID = ? ORDER BY USERID", helpdeskId)) {
            owners.add(toLong(row.get("USERID")));
        }
        return owners;
    }

    public boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId) throws Exception {
        return getHelpdeskOwnerIds(helpdeskId).contains(userId);
    }

    public boolean isOrganizationAdmin() {
        return MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin");
    }

    public List<Long> getAllOrganizationAdmins() throws Exception {
        List<Long> admins = new ArrayList<>();
        for (Map<String, Object> row : query("SELECT DISTINCT l.USER_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = ?", "SDOrgAdmin")) {
            admins.add(toLong(row.get("USER_ID")));
        }
        return admins;
    }

    /** Keeps in the list only the users who are requesters in every portal they belong to. */
    public void getPurePortalUsersList(ArrayList<Long> userIds) throws Exception {
        for (Map<String, Object> row : query("SELECT DISTINCT pu.USERID FROM PortalUsers pu JOIN PortalTechnicians pt ON pt.ID = pu.ID")) {
            userIds.remove(toLong(row.get("USERID")));
        }
    }

    public Long getUserDefaultHelpdesk() throws Exception {
        Long userId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : MDHThreadLocal.getUserId();
        List<Map<String, Object>> rows = query("SELECT HELPDESKID FROM UserDefaultHelpdesk WHERE USERID = ?", userId);
        return rows.isEmpty() ? getDefaultHelpdeskId() : toLong(rows.get(0).get("HELPDESKID"));
    }

    /** Makes the portal the user's default one, when he may enter it; true when it was switched. */
    public boolean updateUserDefaultHelpdesk(HttpServletRequest request, Long userId, Long helpdeskId) throws Exception {
        if (!getAccessiblePortals(userId, true).containsKey(helpdeskId)) {
            return false;
        }
        if (execute("UPDATE UserDefaultHelpdesk SET HELPDESKID = ? WHERE USERID = ?", helpdeskId, userId) == 0) {
            execute("INSERT INTO UserDefaultHelpdesk (USERID, HELPDESKID) VALUES (?, ?)", userId, helpdeskId);
        }
        MDHThreadLocal.setHelpdeskId(helpdeskId);
        return true;
    }

    /** A call of the REST API itself (with a technician key), not one made by the web client. */
    public boolean isPureRestAPICall(HttpServletRequest request) {
        return request.getHeader("authtoken") != null || request.getHeader("TECHNICIAN_KEY") != null || request.getParameter("TECHNICIAN_KEY") != null;
    }

    public boolean isHelpDeskCreationInProcess() {
        return helpDeskCreationInProcess;
    }

    public Boolean isHelpDeskUpdateInProcess() {
        return helpDeskUpdateInProcess;
    }

    void setHelpDeskUpdateInProcess(boolean inProcess) {
        helpDeskUpdateInProcess = inProcess;
    }

    /** Restricts the query to the thread's help desk when its base table has a HELPDESKID column. */
    public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (helpdeskId == null || query.getTableList().isEmpty()) {
            return;
        }
        Table base = query.getTableList().get(0);
        if (query("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) AND COLUMN_NAME = 'HELPDESKID'", base.getTableName()).isEmpty()) {
            return;
        }
        String alias = base.getTableAlias() == null ? base.getTableName() : base.getTableAlias();
        Criteria helpdeskCriteria = new Criteria(Column.getColumn(alias, "HELPDESKID"), helpdeskId, 0);
        query.setCriteria(query.getCriteria() == null ? helpdeskCriteria : query.getCriteria().and(helpdeskCriteria));
    }

    /** Sets the alias URL of the portal (input: id, alias_url); deleting the portal releases it. */
    public void saveInstanceAliasURL(EntityOperation operation, JSONObject input) throws Exception {
        Object alias = EntityOperation.DELETE.equals(operation) || input.isNull("alias_url") ? null : input.getString("alias_url");
        execute("UPDATE HelpDeskDetails SET ALIASURL = ? WHERE ID = ?", alias, input.getLong("id"));
    }

    public void removeAllOwnersRoleCache(Long helpdeskId) throws Exception {
        for (Long ownerId : getHelpdeskOwnerIds(helpdeskId)) {
            MDHUsers.getInstance().removeAccountIdCache(ownerId);
        }
    }

    public void removeHelpdeskAllowedRoles(Long helpdeskId) throws Exception {
        execute("DELETE FROM HelpDeskAllowedRoles WHERE HELPDESKID = ?", helpdeskId);
    }

    /** Drops the cached roles of the portal's users who are not its owners, so they sign in again. */
    public void removeNonOwnersActiveSessions(Long helpdeskId) throws Exception {
        List<Long> owners = getHelpdeskOwnerIds(helpdeskId);
        for (Map<String, Object> row : query("SELECT USERID FROM PortalUsers WHERE HELPDESKID = ?", helpdeskId)) {
            Long userId = toLong(row.get("USERID"));
            if (!owners.contains(userId)) {
                MDHUsers.getInstance().removeAccountIdCache(userId);
            }
        }
    }

    public void populateCommonMessageInSystemLog(String module, String subModule, String message, String description, String operation, Long userId) {
        try {
            ServiceDeskUtil.getInstance().populateSystemLog(module, subModule, message, description + " (" + operation + " by user " + userId + ")", 1, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not write the system log: " + message, e);
        }
    }
}
