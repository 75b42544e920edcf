/*
 * Reads the password policy from GlobalConfig into a JSON object keyed by lower-cased parameter
 * name, and derives from it whether the policy is on; both methods query the database on every
 * call and keep no cache.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.Iterator;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The password policy of local accounts: GlobalConfig rows of CATEGORY "PasswordPolicy" (ENABLED, MIN_LENGTH, ...).
 */
public class SecuritySettingsUtil {

    public static JSONObject getPasswordPolicy() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("GlobalConfig"));
        sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PasswordPolicy", QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        JSONObject policy = new JSONObject();
        for (Iterator<?> it = dobj.getRows("GlobalConfig"); it.hasNext();) {
            Row row = (Row) it.next();
            // PARAMETER is lower-cased, so a row MIN_LENGTH is read back as "min_length"; rows
            // differing only in case land on one key and the later one iterated wins.
            policy.put(((String) row.get("PARAMETER")).toLowerCase(), row.get("PARAMVALUE"));
        }
        return policy;
    }

    public static Boolean isPasswordPolicyEnabled() throws Exception {
        // A missing "enabled" key counts as off, and Boolean.valueOf accepts only "true" in any
        // case, so "yes" or "1" also read as off.
        return Boolean.valueOf(getPasswordPolicy().optString("enabled", "false"));
    }
}
