package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Finds the user of a login.
 */
public class RememberMeUtil {

    /** The user of the login name in the domain (null or "-" is the local domain), or null. */
    public Long getUserId(String loginName, String domainName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        criteria = criteria.and(domainName == null || "-".equals(domainName) ? new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.EQUAL))
                : new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        DataObject dataObject = DataAccessUtil.getInstance().get("AaaLogin", criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("AaaLogin").getLong("USER_ID");
    }
}
