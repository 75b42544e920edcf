// Stands in for the platform's authentication: the credential the current thread acts for, and login look-ups.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    /** Sets the thread's credential (null clears it). */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    /** A read-only copy of the credential. */
    public static Credential transform(WritableCredential writable) {
        return new Credential(writable);
    }

    /** The USER_ID of the login of that name and domain ("-" when none). */
    public static Long getUserId(String loginName, String domainName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthDBUtil.domain(domainName), QueryConstants.EQUAL, false)));
        DataObject dobj = DataAccess.get(sq);
        if (dobj.isEmpty()) {
            throw new Exception("No login " + loginName + " in domain " + domainName);
        }
        return (Long) dobj.getFirstValue("AaaLogin", "USER_ID");
    }
}
