package com.calvodex.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Integration keys (table IntegrationKey: ID, NAME, API_KEY, USERID, STATUS, EXPIRYTIME): API keys
 * that act as their owner, with the owner's roles.
 */
public class IntegrationKeyUtil {

    private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

    public static IntegrationKeyUtil getInstance() {
        return INSTANCE;
    }

    private static int execute(String sql, Object... params) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** True when the key's owner holds the role. */
    public boolean isIntegrationKeyHasRole(String apiKey, String role) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
                "SELECT 1 FROM IntegrationKey k JOIN AaaLogin l ON l.USER_ID = k.USERID JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID "
                + "JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE k.API_KEY = ? AND r.NAME = ?")) {
            ps.setString(1, apiKey);
            ps.setString(2, role);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** A deleted user's keys are removed; when he is only taken out of a portal they are made inactive. */
    public void handleUserDeleteForIntegrationKey(Long userId, Boolean isUserDeleted) throws Exception {
        if (Boolean.TRUE.equals(isUserDeleted)) {
            execute("DELETE FROM IntegrationKey WHERE USERID = ?", userId);
        } else {
            execute("UPDATE IntegrationKey SET STATUS = 'InActive' WHERE USERID = ?", userId);
        }
    }

    /** A user who becomes a requester, or loses his login, can no longer own keys: they are made inactive. */
    public void handleUserUpdateForIntegrationKey(Long userId, EntityBeanObject oldBean, EntityBeanObject newBean, String entityName) throws Exception {
        boolean lostLogin = oldBean != null && !oldBean.isNull("login_name") && (newBean == null || newBean.isNull("login_name"));
        if ("requester".equals(entityName) || lostLogin) {
            execute("UPDATE IntegrationKey SET STATUS = 'InActive' WHERE USERID = ?", userId);
        }
    }
}
