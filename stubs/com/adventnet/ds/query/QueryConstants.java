// Stand-in for the platform's query constants: criteria comparators and the SQL quoting shared by the query types.
package com.adventnet.ds.query;

import java.util.List;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int CONTAINS = 10;
    int NOT_CONTAINS = 11;
    int STARTS_WITH = 20;
    int ENDS_WITH = 21;
    int NOT_STARTS_WITH = 22;
    int NOT_ENDS_WITH = 23;

    /** Tables and columns are created with double-quoted names exactly as the code spells them. */
    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** Adds the value as a JDBC parameter and returns "?", or (params == null) returns it inlined as an SQL literal. */
    static String value(Object v, List<Object> params) {
        if (v instanceof com.adventnet.persistence.internal.UniqueValueHolder) {
            v = ((com.adventnet.persistence.internal.UniqueValueHolder) v).getValue();
        }
        if (params != null) {
            params.add(v);
            return "?";
        }
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "TRUE" : "FALSE";
        }
        if (v instanceof java.sql.Timestamp) {
            return "TIMESTAMP '" + v + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
