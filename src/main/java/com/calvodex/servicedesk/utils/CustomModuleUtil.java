/*
 * Looks up single values in EntityCategories and EntityStatus through one helper. The helper
 * selects every column of the rows matching a column value and reads the requested column from the
 * first row. A missing row throws IllegalArgumentException for every lookup. getCategoryId and
 * isCustomModuleEnabled declare no checked exceptions: they pass runtime exceptions through and
 * wrap checked ones in IllegalStateException. toCamelCase is a plain string conversion.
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
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Module categories (EntityCategories) and statuses (EntityStatus) by id and name, and whether custom modules are licensed.
 */
public class CustomModuleUtil {

    private static Object lookup(String table, String whereColumn, Object value, String column) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        sq.setCriteria(new Criteria(Column.getColumn(table, whereColumn), value, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        // A missing id or name throws rather than returning null. A matching row whose column
        // holds null still yields null.
        if (dobj.isEmpty()) {
            throw new IllegalArgumentException("No " + table + " with " + whereColumn + " " + value);
        }
        return dobj.getFirstRow(table).get(column);
    }

    public static Long getCategoryId(String categoryName) {
        try {
            return (Long) lookup("EntityCategories", "NAME", categoryName, "CATEGORY_ID");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getCategoryName(Long categoryId) throws Exception {
        return (String) lookup("EntityCategories", "CATEGORY_ID", categoryId, "NAME");
    }

    public static String getStatusName(Long statusId) throws Exception {
        return (String) lookup("EntityStatus", "STATUS_ID", statusId, "NAME");
    }

    public static boolean isCustomModuleEnabled() {
        try {
            // Whether custom modules are licensed, as reported for the entity name custom_module.
            return SDPAPIUtil.validateLicenseForEntity("custom_module");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "cm_asset_type" gives "CmAssetType". */
    public static String toCamelCase(String name) {
        StringBuilder camel = new StringBuilder();
        // split keeps the empty parts that leading or doubled underscores produce, and these are
        // skipped, so "_a__b" gives "AB". The rest of each part keeps its own case, so "cm_URL"
        // gives "CmURL".
        for (String part : name.split("_")) {
            if (!part.isEmpty()) {
                camel.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return camel.toString();
    }
}
