package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Organisational roles ("OrgRoles": ORGROLEID, ORGROLENAME, ASSOCIATEDENTITY) and who holds them
 * for which entity: a department ("DeptRoleToUserMapping"), a support group
 * ("QueueRoleToUserMapping"), a site ("SiteRoleToUserMapping"), a region
 * ("RegionRoleToUserMapping") or the organisation ("OrgRoleToUserMapping", no entity).
 */
public class RoleUtils {

    private static RoleUtils instance;

    public static synchronized RoleUtils getInstance() {
        if (instance == null) {
            instance = new RoleUtils();
        }
        return instance;
    }

    private static Row orgRole(Long orgRoleId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("OrgRoles");
    }

    /** Whether the role is one of the roles of AI agents ("SDRoles".IS_AI_AGENT_ROLE). */
    public static boolean isAiAgentTechRole(Long roleId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("SDRoles", new Criteria(Column.getColumn("SDRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
        return !dataObject.isEmpty() && Boolean.TRUE.equals(dataObject.getFirstRow("SDRoles").getBoolean("IS_AI_AGENT_ROLE"));
    }

    public Map<Long, String> getAllRoleIDVsNameMap() throws Exception {
        Map<Long, String> roles = new LinkedHashMap<>();
        Iterator<Row> it = DataAccessUtil.getInstance().get("OrgRoles", (Criteria) null).getRows("OrgRoles");
        while (it.hasNext()) {
            Row row = it.next();
            roles.put(row.getLong("ORGROLEID"), row.getString("ORGROLENAME"));
        }
        return roles;
    }

    public String getRoleNameFromId(Long orgRoleId) throws Exception {
        Row row = orgRole(orgRoleId);
        return row == null ? null : row.getString("ORGROLENAME");
    }

    /** The role's name in the user's language; null when the role cannot be read. */
    public String getRoleDisplayNameFromId(Long orgRoleId) {
        try {
            String name = getRoleNameFromId(orgRoleId);
            return name == null ? null : SDResourceBundle.getI18nMsg(name);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject getOrgRoleDetails(Long orgRoleId) throws Exception {
        Row row = orgRole(orgRoleId);
        if (row == null) {
            return new JSONObject();
        }
        return new JSONObject().put("id", orgRoleId).put("name", row.getString("ORGROLENAME")).put("associated_entity", row.getString("ASSOCIATEDENTITY"));
    }

    public ArrayList<String> getImpliedRolesForUserId(long userId) throws Exception {
        return new ArrayList<>(ServiceDeskUtil.getInstance().getRolesForUser(userId));
    }

    /** The entity of the user that the role is held for: his department, site, group, site's region. */
    private static Object entityOfUser(String kind, Long userId, Long queueId) throws Exception {
        switch (kind) {
            case "DEPARTMENT":
                return ServiceDeskUtil.getInstance().getUserDeptID(userId);
            case "SITE":
                return ServiceDeskUtil.getInstance().getUserSite(userId);
            case "GROUP":
                return queueId;
            case "REGION":
                DataObject site = DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), ServiceDeskUtil.getInstance().getUserSite(userId), QueryConstants.EQUAL));
                return site.isEmpty() ? null : site.getFirstValue("SiteDefinition", "REGIONID");
            default:
                return null;
        }
    }

    /** The users holding the role for the entity. */
    private static ArrayList<Long> holders(Long orgRoleId, String kind, Object entityId) throws Exception {
        String[][] tables = {{"DEPARTMENT", "DeptRoleToUserMapping", "DEPTID"}, {"GROUP", "QueueRoleToUserMapping", "QUEUEID"},
                {"SITE", "SiteRoleToUserMapping", "SITEID"}, {"REGION", "RegionRoleToUserMapping", "REGIONID"}, {"ORG", "OrgRoleToUserMapping", null}};
        ArrayList<Long> users = new ArrayList<>();
        for (String[] t : tables) {
            if (!t[0].equals(kind) || (t[2] != null && entityId == null)) {
                continue;
            }
            Criteria criteria = new Criteria(Column.getColumn(t[1], "ORGROLEID"), orgRoleId, QueryConstants.EQUAL);
            if (t[2] != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(t[1], t[2]), entityId, QueryConstants.EQUAL));
            }
            Iterator<Row> it = DataAccessUtil.getInstance().get(t[1], criteria).getRows(t[1]);
            while (it.hasNext()) {
                users.add(it.next().getLong("USERID"));
            }
        }
        return users;
    }

    /** The users holding the role for the user's department, site, region, the group, or the organisation. */
    public ArrayList<Long> getOrgRoleUserFor(Long userId, Long orgRoleId, Long queueId) throws Exception {
        Row role = orgRole(orgRoleId);
        if (role == null) {
            return new ArrayList<>();
        }
        String kind = String.valueOf(role.getString("ASSOCIATEDENTITY")).toUpperCase();
        return holders(orgRoleId, kind, entityOfUser(kind, userId, queueId));
    }

    /** The holders of the role for the entity (for the user's own entity when none is given), with their names. */
    public JSONArray getAssociationDetails(Long entityId, Long orgRoleId, Long userId) throws Exception {
        Row role = orgRole(orgRoleId);
        JSONArray result = new JSONArray();
        if (role == null) {
            return result;
        }
        String kind = String.valueOf(role.getString("ASSOCIATEDENTITY")).toUpperCase();
        Object entity = entityId != null ? entityId : entityOfUser(kind, userId, null);
        for (Long holder : holders(orgRoleId, kind, entity)) {
            result.put(new JSONObject().put("id", holder).put("name", ServiceDeskUtil.getInstance().getUserName(holder)).put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(holder)));
        }
        return result;
    }
}
