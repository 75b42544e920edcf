/*
 * Keeps the mail second-factor enrolments in TFAUserEnrollment in step with login events, choosing
 * an insert, an update or a delete from an operation string. Every branch reads its arguments
 * through arg, which turns JSONObject.NULL into null, and every domain through domain, which turns
 * a missing or empty domain into "-". Enrolment is an upsert: it updates the matching row first
 * and inserts one only when nothing matched. Unknown operations throw.
 */
package com.calvodex.adsf.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.CommonDOUtil;

import org.json.JSONObject;

/**
 * The users enrolled for the second factor by mail (table TFAUserEnrollment: USERID, LOGINNAME,
 * DOMAINNAME, EMAILID).
 */
public class SDTFAUtil {

    private static final SDTFAUtil INSTANCE = new SDTFAUtil();

    public static SDTFAUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A missing key and an explicit JSON null both come back as Java null, so the sentinel is
     * never written into a column or a criteria.
     */
    private static Object arg(JSONObject arguments, String key) {
        return arguments.opt(key) == JSONObject.NULL ? null : arguments.opt(key);
    }

    /** Updates the enrolment of the login in the domain (none for a missing login, as in SQL). */
    private static int update(UpdateQuery query, Object loginName, Object domainName) throws Exception {
        query.setCriteria(CommonDOUtil.eq("TFAUserEnrollment", "LOGINNAME", loginName).and(CommonDOUtil.eq("TFAUserEnrollment", "DOMAINNAME", domainName)));
        return loginName == null ? 0 : DataAccessUtil.getInstance().update(query);
    }

    /**
     * enrollUser (loginName, domainName, email_id) enrolls the login; userUpdate (oldLoginName,
     * oldDomainName, loginName, domainName, newEmailID, userID) follows the changed login;
     * userDelete (delUserID) removes the enrolment.
     */
    public void handleME1FWUserEnrollmentDetails(String operation, JSONObject arguments) throws Exception {
        Object loginName = arg(arguments, "loginName");
        // The domain is normalised before it is used, both in the criteria and as the stored
        // value, so "" or null become "-" on both sides.
        Object domainName = domain(arguments.opt("domainName"));
        // One query object serves every branch, and each branch sets its own columns; the delete
        // branch does not use it.
        UpdateQuery query = new UpdateQueryImpl("TFAUserEnrollment");
        if ("enrollUser".equals(operation)) {
            query.setUpdateColumn("EMAILID", arg(arguments, "email_id"));
            // With a null loginName the update returns 0, so the insert still runs, with a null
            // login and a null USERID.
            if (update(query, loginName, domainName) == 0) {
                Criteria login = CommonDOUtil.eq("AaaLogin", "NAME", loginName).and(CommonDOUtil.eq("AaaLogin", "DOMAINNAME", domainName));
                Row row = new Row("TFAUserEnrollment");
                // USERID is copied from the AaaLogin row with the same name and normalised domain.
                row.set("USERID", loginName == null ? null : CommonDOUtil.firstValue("AaaLogin", "USER_ID", login));
                row.set("LOGINNAME", loginName);
                row.set("DOMAINNAME", domainName);
                row.set("EMAILID", arg(arguments, "email_id"));
                DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                dataObject.addRow(row);
                DataAccessUtil.getInstance().add(dataObject);
            }
        } else if ("userUpdate".equals(operation)) {
            query.setUpdateColumn("LOGINNAME", loginName);
            query.setUpdateColumn("DOMAINNAME", domainName);
            query.setUpdateColumn("EMAILID", arg(arguments, "newEmailID"));
            query.setUpdateColumn("USERID", arg(arguments, "userID"));
            // Rows are found by the old login and the old domain, which is normalised the same
            // way, so a domain renamed from empty matches "-".
            update(query, arg(arguments, "oldLoginName"), domain(arguments.opt("oldDomainName")));
        } else if ("userDelete".equals(operation)) {
            // The delete runs only when an id is given.
            if (arg(arguments, "delUserID") != null) {
                DataAccessUtil.getInstance().delete(CommonDOUtil.eq("TFAUserEnrollment", "USERID", arg(arguments, "delUserID")));
            }
        } else {
            throw new IllegalArgumentException("Unknown enrolment operation " + operation);
        }
    }

    /**
     * Only null, JSON null and "" fall back to "-"; a blank string such as " " passes through
     * unchanged.
     */
    private static Object domain(Object domainName) {
        return domainName == null || domainName == JSONObject.NULL || "".equals(domainName) ? "-" : domainName;
    }
}
