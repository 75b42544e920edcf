// Stands in for the platform's authentication: the login account of the signed-in user.
package com.zoho.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class AuthenticationUtil {

    /**
     * The ACCOUNT_ID of the thread's credential; without one, the account of the user (session attribute
     * "userID") of the current request.
     */
    public static long getAccountID() throws Exception {
        Credential credential = AuthUtil.getUserCredential();
        if (credential != null && credential.getAccountId() != null) {
            return credential.getAccountId();
        }
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        HttpSession session = request == null ? null : request.getSession(false);
        Object userId = session == null ? null : session.getAttribute("userID");
        if (userId == null) {
            throw new Exception("No signed-in user");
        }
        SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
        sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        if (!dobj.containsTable("AaaAccount")) {
            throw new Exception("No account for user " + userId);
        }
        return ((Number) dobj.getFirstValue("AaaAccount", "ACCOUNT_ID")).longValue();
    }
}
