package com.calvodex.adsf.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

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

    private static int execute(String sql, Object... params) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i] == JSONObject.NULL ? null : params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /**
     * enrollUser (loginName, domainName, email_id) enrolls the login; userUpdate (oldLoginName,
     * oldDomainName, loginName, domainName, newEmailID, userID) follows the changed login;
     * userDelete (delUserID) removes the enrolment.
     */
    public void handleME1FWUserEnrollmentDetails(String operation, JSONObject arguments) throws Exception {
        if ("enrollUser".equals(operation)) {
            if (execute("UPDATE TFAUserEnrollment SET EMAILID = ? WHERE LOGINNAME = ? AND DOMAINNAME = ?", arguments.opt("email_id"), arguments.opt("loginName"), domain(arguments.opt("domainName"))) == 0) {
                execute("INSERT INTO TFAUserEnrollment (USERID, LOGINNAME, DOMAINNAME, EMAILID) VALUES ((SELECT USER_ID FROM AaaLogin WHERE NAME = ? AND DOMAINNAME = ?), ?, ?, ?)",
                        arguments.opt("loginName"), domain(arguments.opt("domainName")), arguments.opt("loginName"), domain(arguments.opt("domainName")), arguments.opt("email_id"));
            }
        } else if ("userUpdate".equals(operation)) {
            execute("UPDATE TFAUserEnrollment SET LOGINNAME = ?, DOMAINNAME = ?, EMAILID = ?, USERID = ? WHERE LOGINNAME = ? AND DOMAINNAME = ?",
                    arguments.opt("loginName"), domain(arguments.opt("domainName")), arguments.opt("newEmailID"), arguments.opt("userID"),
                    arguments.opt("oldLoginName"), domain(arguments.opt("oldDomainName")));
        } else if ("userDelete".equals(operation)) {
            execute("DELETE FROM TFAUserEnrollment WHERE USERID = ?", arguments.opt("delUserID"));
        } else {
            throw new IllegalArgumentException("Unknown enrolment operation " + operation);
        }
    }

    private static Object domain(Object domainName) {
        return domainName == null || domainName == JSONObject.NULL || "".equals(domainName) ? "-" : domainName;
    }
}
