/*
 * Looks up one sign-in setting in the LoginConfig table by category and parameter name and reads
 * it as a Boolean, falling back to the caller's default when no row matches.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Reads the sign-in settings: LoginConfig rows (CATEGORY, PARAM_NAME, PARAM_VALUE).
 */
public class LoginConfigUtil {

    public static Boolean getLoginConfigBoolean(String category, String paramName, Boolean defaultValue) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("LoginConfig"));
        sq.addSelectColumn(Column.getColumn("LoginConfig", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("LoginConfig", "CATEGORY"), category, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("LoginConfig", "PARAM_NAME"), paramName, QueryConstants.EQUAL)));
        DataObject dobj = DataAccess.get(sq);
        // The default comes back only when no row matches, not when the matching row's value is
        // empty or null.
        if (dobj.isEmpty()) {
            return defaultValue;
        }
        // Only the first matching row counts; its value goes through String.valueOf and
        // Boolean.valueOf, so a null value becomes "null" and reads as false, as does any text
        // other than "true" in any letter case.
        return Boolean.valueOf(String.valueOf(dobj.getFirstRow("LoginConfig").get("PARAM_VALUE")));
    }
}
