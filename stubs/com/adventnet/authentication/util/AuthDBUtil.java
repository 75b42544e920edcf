// Stands in for the platform's authentication: reads login accounts (AaaUser, AaaLogin, AaaAccount, AaaService).
package com.adventnet.authentication.util;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class AuthDBUtil {

    /** The account of that login name and domain ("-" when none) for that service; empty when there is none. */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
        sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAccount", "AaaService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        sq.addSelectColumn(Column.getColumn("AaaService", "*"));
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain(domainName), QueryConstants.EQUAL, false))
                .and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL, false));
        sq.setCriteria(criteria);
        return DataAccess.get(sq);
    }

    /** The credential of the account that getAccountDO found. */
    public static WritableCredential constructCredential(DataObject accountDO) throws Exception {
        Row login = accountDO.getRow("AaaLogin");
        if (login == null) {
            throw new Exception("No such account");
        }
        WritableCredential credential = new WritableCredential();
        credential.setUserId((Long) login.get("USER_ID"));
        credential.setLoginId((Long) login.get("LOGIN_ID"));
        credential.setLoginName((String) login.get("NAME"));
        credential.setDomainName((String) login.get("DOMAINNAME"));
        credential.setAccountId((Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
        credential.setServiceName((String) accountDO.getFirstValue("AaaService", "NAME"));
        return credential;
    }

    static String domain(String domainName) {
        return domainName == null || domainName.trim().isEmpty() ? "-" : domainName;
    }
}
