/*
 * Answers questions about users from the database: the role names of an account, and whether a
 * user belongs to a portal or is a technician there. Role names are cached per account, filled
 * lazily by getRoles and read by addRolesForUser. removeAccountIdCache drops the entries of every
 * account of a user's logins, so the next read queries again. The portal checks take the help desk
 * from MDHThreadLocal and match any portal when none is set. One shared instance serves all
 * callers.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.CommonDOUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users of the portals: their roles (AaaAuthorizedRole, AaaRole), portal membership
 * (PortalUsers) and technician status (PortalTechnicians).
 */
public class MDHUsers {

    private static final MDHUsers INSTANCE = new MDHUsers();
    /**
     * Keys are account ids and values are role names. An account with no roles caches an empty
     * list, so it is not queried again. Two threads missing the same key may both query, and the
     * later put replaces the earlier one.
     */
    private final Map<Long, List<String>> rolesByAccount = new ConcurrentHashMap<>();

    public static MDHUsers getInstance() {
        return INSTANCE;
    }

    private List<String> getRoles(Long accountId) throws Exception {
        List<String> roles = rolesByAccount.get(accountId);
        if (roles == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            // The inner join on ROLE_ID with the account filter yields one AaaRole row per role
            // the account is authorized for.
            query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.setCriteria(CommonDOUtil.eq("AaaAuthorizedRole", "ACCOUNT_ID", accountId));
            List<String> names = new ArrayList<>();
            DataAccess.get(query).getRows("AaaRole").forEachRemaining(row -> names.add(row.getString("NAME")));
            roles = names;
            rolesByAccount.put(accountId, roles);
        }
        return roles;
    }

    /** Adds to the credential the roles its account holds. */
    public void addRolesForUser(WritableCredential credential) throws Exception {
        // The roles come from the cache when present, so roles granted after the first read appear
        // only after removeAccountIdCache.
        for (String role : getRoles(credential.getAccountId())) {
            credential.addRole(role);
        }
    }

    /** Drops the cached roles of the user's accounts, so they are read again. */
    public void removeAccountIdCache(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        // Joining accounts to logins by LOGIN_ID and filtering on USER_ID reaches every account of
        // every login of the user; a user without accounts removes nothing.
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(CommonDOUtil.eq("AaaLogin", "USER_ID", userId));
        DataAccess.get(query).getRows("AaaAccount").forEachRemaining(row -> rolesByAccount.remove(row.getLong("ACCOUNT_ID")));
    }

    public boolean isUserContainsRole(String role) {
        Credential credential = AuthUtil.getUserCredential();
        // The check reads the credential bound to the current thread; it is false when there is no
        // credential or no role collection.
        return credential != null && credential.getRoles() != null && credential.getRoles().contains(role);
    }

    public Long getSystemUser() throws Exception {
        return ServiceDeskUtil.getInstance().getSystemUser();
    }

    public Long getUserId() throws Exception {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    public String getUserType(Long userId) throws Exception {
        // Any user who is not a technician on the scope checked, an unknown id included, is
        // reported as "Requester".
        return isPortalTechnician(userId) ? "Technician" : "Requester";
    }

    /** A user of the thread's portal (any portal when no portal is set). */
    public boolean isPortalUser(Long userId) throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        Criteria user = CommonDOUtil.eq("PortalUsers", "USERID", userId);
        // An empty result means no matching PortalUsers row. For example, with help desk 5 set the
        // criteria is USERID=u AND HELPDESKID=5; with none set, any help desk matches.
        return !DataAccess.get("PortalUsers", helpdeskId == null ? user : user.and(CommonDOUtil.eq("PortalUsers", "HELPDESKID", helpdeskId))).isEmpty();
    }

    public boolean isPortalTechnician(Long userId) throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // With no help desk on the thread, being a technician on any portal counts.
        return helpdeskId == null ? isTechnician(CommonDOUtil.eq("PortalUsers", "USERID", userId)) : isPortalTechnician(userId, helpdeskId);
    }

    public boolean isPortalTechnician(Long userId, Long helpdeskId) throws Exception {
        return isTechnician(CommonDOUtil.eq("PortalUsers", "USERID", userId).and(CommonDOUtil.eq("PortalUsers", "HELPDESKID", helpdeskId)));
    }

    /** Whether a portal user that the criteria picks is a portal technician. */
    private static boolean isTechnician(Criteria portalUser) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
        // The join on ID keeps only technician rows whose PortalUsers row meets the criteria.
        query.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.setCriteria(portalUser);
        return !DataAccess.get(query).isEmpty();
    }
}
