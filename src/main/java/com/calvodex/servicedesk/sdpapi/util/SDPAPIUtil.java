package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Helpers of the older API: accounts by login and the mobile app setting.
 */
public class SDPAPIUtil {

    private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

    public static SDPAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The account of the login name in the domain for the service. */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception {
        return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
    }

    /** Whether requesters may use the mobile apps (global config AllowMobileAppsForRequester, on unless set false). */
    public boolean getAllowMobileAppsForRequester() throws Exception {
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowMobileAppsForRequester", "MobileApp");
        return value == null || !"false".equalsIgnoreCase(value.trim());
    }
}
