package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.CommonDOUtil;

/**
 * Integration keys (table IntegrationKey: ID, NAME, API_KEY, USERID, STATUS, EXPIRYTIME): API keys
 * that act as their owner, with the owner's roles.
 */
public class IntegrationKeyUtil {

    private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

    public static IntegrationKeyUtil getInstance() {
        return INSTANCE;
    }

    private static void deactivate(Long userId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("IntegrationKey");
        query.setUpdateColumn("STATUS", "InActive");
        query.setCriteria(CommonDOUtil.eq("IntegrationKey", "USERID", userId));
        DataAccessUtil.getInstance().update(query);
    }

    /** True when the key's owner holds the role. */
    public boolean isIntegrationKeyHasRole(String apiKey, String role) throws Exception {
        SelectQuery query = ServiceDeskUtil.getLoginRolesQuery();
        query.addJoin(new Join("AaaLogin", "IntegrationKey", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("IntegrationKey", "*"));
        query.setCriteria(CommonDOUtil.eq("IntegrationKey", "API_KEY", apiKey).and(CommonDOUtil.eq("AaaRole", "NAME", role)));
        return apiKey != null && !DataAccessUtil.getInstance().get(query).isEmpty();
    }

    /** A deleted user's keys are removed; when he is only taken out of a portal they are made inactive. */
    public void handleUserDeleteForIntegrationKey(Long userId, Boolean isUserDeleted) throws Exception {
        if (Boolean.TRUE.equals(isUserDeleted)) {
            DataAccessUtil.getInstance().delete(CommonDOUtil.eq("IntegrationKey", "USERID", userId));
        } else {
            deactivate(userId);
        }
    }

    /** A user who becomes a requester, or loses his login, can no longer own keys: they are made inactive. */
    public void handleUserUpdateForIntegrationKey(Long userId, EntityBeanObject oldBean, EntityBeanObject newBean, String entityName) throws Exception {
        boolean lostLogin = oldBean != null && !oldBean.isNull("login_name") && (newBean == null || newBean.isNull("login_name"));
        if ("requester".equals(entityName) || lostLogin) {
            deactivate(userId);
        }
    }
}
