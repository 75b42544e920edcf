package com.calvodex.mdh;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.CommonDOUtil;

import java.util.ArrayList;
import java.util.Iterator;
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

    /** The help desks with their types and statuses, by id. */
    private static SelectQuery helpdesksQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
        query.addJoin(new Join("HelpDeskDetails", "PortalType", new String[]{"TYPEID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("HelpDeskDetails", "PortalStatus", new String[]{"STATUSID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn("HelpDeskDetails", "ID", true));
        return query;
    }

    /** The help desk's row with its type's and status's rows. */
    private DataObject helpdesk(Long helpdeskId) throws Exception {
        return DataAccess.get(helpdesksQuery(CommonDOUtil.eq("HelpDeskDetails", "ID", helpdeskId)));
    }

    private Map<Long, String> helpdesks(Criteria criteria) throws Exception {
        return names(DataAccess.get(helpdesksQuery(criteria)), "HelpDeskDetails");
    }

    /** Id to name of the table's rows. */
    private static Map<Long, String> names(DataObject dataObject, String table) throws Exception {
        Map<Long, String> result = new LinkedHashMap<>();
        for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext(); ) {
            Row row = rows.next();
            result.put(row.getLong("ID"), row.getString("NAME"));
        }
        return result;
    }

    /** The rows of the table that the criteria picks, in the order of the column. */
    private static DataObject sorted(String table, Criteria criteria, String sortColumn) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(table, sortColumn, true));
        return DataAccess.get(query);
    }

    public boolean isMDHSetup() {
        return MDHLicense.getInstance().isMDHLicense();
    }

    public boolean isAssetBuild() {
        return "asset".equalsIgnoreCase(System.getProperty("sdp.build.type", "servicedesk"));
    }

    public Long getDefaultHelpdeskId() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
            query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
            query.addSortColumn(new SortColumn("HelpDeskDetails", "ISDEFAULT", false));
            query.addSortColumn(new SortColumn("HelpDeskDetails", "ID", true));
            return (Long) DataAccess.get(query).getFirstValue("HelpDeskDetails", "ID");
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the help desks", e);
        }
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) throws Exception {
        return helpdeskId != null && helpdeskId.equals(getDefaultHelpdeskId());
    }

    public boolean isITHelpdesk() throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk() == null ? getDefaultHelpdeskId() : MDHThreadLocal.getHelpdesk();
        return "IT".equals(helpdesk(helpdeskId).getFirstValue("PortalType", "NAME"));
    }

    public boolean isCustomHelpdesk(Long helpdeskId) throws Exception {
        return !DataAccess.get("CustomHelpDeskDetails", CommonDOUtil.eq("CustomHelpDeskDetails", "HELPDESKID", helpdeskId)).isEmpty();
    }

    public boolean isRetiredHelpdesk(Long helpdeskId) throws Exception {
        return "Retired".equals(getHelpdeskStatus(helpdeskId));
    }

    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) throws Exception {
        String status = getHelpdeskStatus(helpdeskId);
        return "Retired".equals(status) || "License expired".equals(status);
    }

    public String getHelpdeskStatus(Long helpdeskId) throws Exception {
        return (String) helpdesk(helpdeskId).getFirstValue("PortalStatus", "NAME");
    }

    public String getHelpdeskName(Long helpdeskId) throws Exception {
        return (String) helpdesk(helpdeskId).getFirstValue("HelpDeskDetails", "NAME");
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
        DataObject helpdesk = helpdesk(MDHThreadLocal.getHelpdesk() == null ? getDefaultHelpdeskId() : MDHThreadLocal.getHelpdesk());
        return helpdesk.isEmpty() ? null : ((String) helpdesk.getFirstValue("PortalType", "NAME")).toLowerCase();
    }

    public String getPortalLogoPath(String imageType, Long helpdeskId) throws Exception {
        Object logo = helpdesk(helpdeskId).getFirstValue("HelpDeskDetails", "LOGOPATH");
        return logo == null ? null : logo + "/" + imageType;
    }

    /** The portal a notification's module record belongs to: records live in the thread's portal. */
    public Long getHelpdeskId(Long moduleId) throws Exception {
        return MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() > 0 ? MDHThreadLocal.getHelpdesk() : getDefaultHelpdeskId();
    }

    public Map<Long, String> getHelpdeskDetails() throws Exception {
        return helpdesks(null);
    }

    public Map<Long, String> getAllHelpdeskNames() {
        try {
            return helpdesks(null);
        } catch (Exception e) {
            throw new IllegalStateException("Help desks could not be read", e);
        }
    }

    public Map<Long, String> getITPortals() throws Exception {
        return helpdesks(CommonDOUtil.eq("PortalType", "NAME", "IT"));
    }

    public List<Long> getHelpdeskIDsByIndex() throws Exception {
        return new ArrayList<>(helpdesks(null).keySet());
    }

    /** The portals the user may enter: those he is a user of; all of them for an org admin when asked. */
    public Map<Long, String> getAccessiblePortals(Long userId, boolean includeAllForOrgAdmin) throws Exception {
        if (includeAllForOrgAdmin && getAllOrganizationAdmins().contains(userId)) {
            return helpdesks(null);
        }
        SelectQuery portals = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portals.addSelectColumn(Column.getColumn("PortalUsers", "HELPDESKID"));
        portals.setCriteria(CommonDOUtil.eq("PortalUsers", "USERID", userId));
        return helpdesks(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), new DerivedColumn("HELPDESKID", portals), QueryConstants.IN));
    }

    public Map<Long, String> getPortalTypeDetails() throws Exception {
        return names(sorted("PortalType", null, "ID"), "PortalType");
    }

    public Map<Long, String> getPortalStatusDetails() throws Exception {
        return names(sorted("PortalStatus", null, "ID"), "PortalStatus");
    }

    public Long getPortalStatusId(String statusName) throws Exception {
        return (Long) CommonDOUtil.firstValue("PortalStatus", "ID", CommonDOUtil.eq("PortalStatus", "NAME", statusName));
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
        custom.getRows("CustomHelpDeskDetails").forEachRemaining(row -> ids.add(row.getLong("HELPDESKID")));
        if (!ids.isEmpty()) {
            custom.merge(DataAccess.get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), ids.toArray(), QueryConstants.IN)));
        }
        return custom;
    }

    public CustomList<Long> getHelpdeskOwnerIds(Long helpdeskId) throws Exception {
        CustomList<Long> owners = new CustomList<>();
        sorted("PortalOwners", CommonDOUtil.eq("PortalOwners", "HELPDESKID", helpdeskId), "USERID").getRows("PortalOwners").forEachRemaining(row -> owners.add(row.getLong("USERID")));
        return owners;
    }

    public boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId) throws Exception {
        return getHelpdeskOwnerIds(helpdeskId).contains(userId);
    }

    public boolean isOrganizationAdmin() {
        return MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin");
    }

    public List<Long> getAllOrganizationAdmins() throws Exception {
        SelectQuery query = ServiceDeskUtil.getLoginRolesQuery();
        query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        query.setCriteria(CommonDOUtil.eq("AaaRole", "NAME", "SDOrgAdmin"));
        List<Long> admins = new ArrayList<>();
        DataAccess.get(query).getRows("AaaLogin").forEachRemaining(row -> admins.add(row.getLong("USER_ID")));
        return admins;
    }

    /** Keeps in the list only the users who are requesters in every portal they belong to. */
    public void getPurePortalUsersList(ArrayList<Long> userIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        DataAccess.get(query).getRows("PortalUsers").forEachRemaining(row -> userIds.remove(row.getLong("USERID")));
    }

    public Long getUserDefaultHelpdesk() throws Exception {
        Long userId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : MDHThreadLocal.getUserId();
        DataObject helpdesk = DataAccess.get("UserDefaultHelpdesk", CommonDOUtil.eq("UserDefaultHelpdesk", "USERID", userId));
        return helpdesk.isEmpty() ? getDefaultHelpdeskId() : (Long) helpdesk.getFirstValue("UserDefaultHelpdesk", "HELPDESKID");
    }

    /** Makes the portal the user's default one, when he may enter it; true when it was switched. */
    public boolean updateUserDefaultHelpdesk(HttpServletRequest request, Long userId, Long helpdeskId) throws Exception {
        if (!getAccessiblePortals(userId, true).containsKey(helpdeskId)) {
            return false;
        }
        UpdateQuery query = new UpdateQueryImpl("UserDefaultHelpdesk");
        query.setUpdateColumn("HELPDESKID", helpdeskId);
        query.setCriteria(CommonDOUtil.eq("UserDefaultHelpdesk", "USERID", userId));
        if (DataAccess.update(query) == 0) {
            Row row = new Row("UserDefaultHelpdesk");
            row.set("USERID", userId);
            row.set("HELPDESKID", helpdeskId);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            DataAccess.add(dataObject);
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
        List<String> columns = MetaDataUtil.getColumnNames(base.getTableName());
        if (columns == null || !columns.contains("HELPDESKID")) {
            return;
        }
        String alias = base.getTableAlias() == null ? base.getTableName() : base.getTableAlias();
        Criteria helpdeskCriteria = new Criteria(Column.getColumn(alias, "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
        query.setCriteria(query.getCriteria() == null ? helpdeskCriteria : query.getCriteria().and(helpdeskCriteria));
    }

    /** Sets the alias URL of the portal (input: id, alias_url); deleting the portal releases it. */
    public void saveInstanceAliasURL(EntityOperation operation, JSONObject input) throws Exception {
        Object alias = EntityOperation.DELETE.equals(operation) || input.isNull("alias_url") ? null : input.getString("alias_url");
        UpdateQuery query = new UpdateQueryImpl("HelpDeskDetails");
        query.setUpdateColumn("ALIASURL", alias);
        query.setCriteria(CommonDOUtil.eq("HelpDeskDetails", "ID", input.getLong("id")));
        DataAccess.update(query);
    }

    public void removeAllOwnersRoleCache(Long helpdeskId) throws Exception {
        for (Long ownerId : getHelpdeskOwnerIds(helpdeskId)) {
            MDHUsers.getInstance().removeAccountIdCache(ownerId);
        }
    }

    public void removeHelpdeskAllowedRoles(Long helpdeskId) throws Exception {
        DataAccess.delete(CommonDOUtil.eq("HelpDeskAllowedRoles", "HELPDESKID", helpdeskId));
    }

    /** Drops the cached roles of the portal's users who are not its owners, so they sign in again. */
    public void removeNonOwnersActiveSessions(Long helpdeskId) throws Exception {
        List<Long> owners = getHelpdeskOwnerIds(helpdeskId);
        for (Long userId : CommonDOUtil.<Long>values("PortalUsers", "USERID", CommonDOUtil.eq("PortalUsers", "HELPDESKID", helpdeskId))) {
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
