package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The older API names kept for custom modules (CMApiBackwardCompatibility); a deleted module's names go with it.
 */
public class CMApiBackwardCompatibilityUtil {

    public static void updateBackwardCompatibilityInDB(String moduleName) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("CMApiBackwardCompatibility");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("CMApiBackwardCompatibility", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().delete(deleteQuery);
    }
}
