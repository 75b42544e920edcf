package com.calvodex.sdpod.v3api.utils;

/**
 * The v3 API's access to the database: the same reads and writes as the service desk's DataAccessUtil.
 */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil {

    private static DataAccessUtil util = null;

    public static synchronized DataAccessUtil getInstance() {
        if (util == null) {
            util = new DataAccessUtil();
        }
        return util;
    }
}
