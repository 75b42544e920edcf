package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The signed-in login for the endpoint-management plugin.
 */
public class DCPluginUtil {

    private static DCPluginUtil instance;

    public static synchronized DCPluginUtil getInstance() {
        if (instance == null) {
            instance = new DCPluginUtil();
        }
        return instance;
    }

    /** The login's domain, or "-" for a local login. */
    public String getLoginUserDomainName(Long loginId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        String domain = dataObject.isEmpty() ? null : dataObject.getFirstRow("AaaLogin").getString("DOMAINNAME");
        return domain == null || domain.isEmpty() ? "-" : domain;
    }
}
