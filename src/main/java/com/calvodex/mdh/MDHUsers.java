package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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
    private final Map<Long, List<String>> rolesByAccount = new ConcurrentHashMap<>();

    public static MDHUsers getInstance() {
        return INSTANCE;
    }

    private List<String> getRoles(Long accountId) throws Exception {
        List<String> roles = rolesByAccount.get(accountId);
        if (roles == null) {
            roles = new ArrayList<>();
            for (Map<String, Object> row : MDHSettings.query("SELECT r.NAME FROM AaaAuthorizedRole ar JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ar.ACCOUNT_ID = ?", accountId)) {
                roles.add((String) row.get("NAME"));
            }
            rolesByAccount.put(accountId, roles);
        }
        return roles;
    }

    /** Adds to the credential the roles its account holds. */
    public void addRolesForUser(WritableCredential credential) throws Exception {
        for (String role : getRoles(credential.getAccountId())) {
            credential.addRole(role);
        }
    }

    /** Drops the cached roles of the user's accounts, so they are read again. */
    public void removeAccountIdCache(Long userId) throws Exception {
        for (Map<String, Object> row : MDHSettings.query("SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ?", userId)) {
            rolesByAccount.remove(MDHSettings.toLong(row.get("ACCOUNT_ID")));
        }
    }

    public boolean isUserContainsRole(String role) {
        Credential credential = AuthUtil.getUserCredential();
        return credential != null && credential.getRoles() != null && credential.getRoles().contains(role);
    }

    public Long getSystemUser() throws Exception {
        return ServiceDeskUtil.getInstance().getSystemUser();
    }

    public Long getUserId() throws Exception {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    public String getUserType(Long userId) throws Exception {
        return isPortalTechnician(userId) ? "Technician" : "Requester";
    }

    /** A user of the thread's portal (any portal when no portal is set). */
    public boolean isPortalUser(Long userId) throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return helpdeskId == null
                ? !MDHSettings.query("SELECT ID FROM PortalUsers WHERE USERID = ?", userId).isEmpty()
                : !MDHSettings.query("SELECT ID FROM PortalUsers WHERE USERID = ? AND HELPDESKID = ?", userId, helpdeskId).isEmpty();
    }

    public boolean isPortalTechnician(Long userId) throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return helpdeskId == null
                ? !MDHSettings.query("SELECT pt.ID FROM PortalTechnicians pt JOIN PortalUsers pu ON pu.ID = pt.ID WHERE pu.USERID = ?", userId).isEmpty()
                : isPortalTechnician(userId, helpdeskId);
    }

    public boolean isPortalTechnician(Long userId, Long helpdeskId) throws Exception {
        return !MDHSettings.query("SELECT pt.ID FROM PortalTechnicians pt JOIN PortalUsers pu ON pu.ID = pt.ID WHERE pu.USERID = ? AND pu.HELPDESKID = ?", userId, helpdeskId).isEmpty();
    }
}
