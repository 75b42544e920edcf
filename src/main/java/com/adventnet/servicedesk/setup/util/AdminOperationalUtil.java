package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Site settings that one site takes from another.
 */
public class AdminOperationalUtil {

    private static AdminOperationalUtil instance;

    public static synchronized AdminOperationalUtil getInstance() {
        if (instance == null) {
            instance = new AdminOperationalUtil();
        }
        return instance;
    }

    /** The site whose settings of the kind the site uses (itself unless it refers to another). */
    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        return ServiceDeskUtil.getInstance().getReferedSiteID(siteId, configId);
    }
}
