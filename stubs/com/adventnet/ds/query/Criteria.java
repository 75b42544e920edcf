// Stand-in for the platform's criteria: a comparison of a column with a value, or two criteria joined by AND/OR.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class Criteria implements QueryConstants, Serializable, Cloneable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public Criteria negate() {
        Criteria c = clone();
        c.negated = !negated;
        return c;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    @Override
    public Criteria clone() {
        try {
            return (Criteria) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    /** The criteria as an SQL condition; values go to params (or are inlined when params is null). */
    public String toSQL(List<Object> params) {
        String sql = left != null ? "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")" : leafSQL(params);
        return negated ? "NOT (" + sql + ")" : sql;
    }

    private String leafSQL(List<Object> params) {
        boolean upper = !caseSensitive && !(value instanceof Column) && values(value).stream().allMatch(v -> v instanceof String);
        String col = upper ? "UPPER(" + column.toSQL(params) + ")" : column.toSQL(params);
        if (value instanceof DerivedColumn) {
            String sub = ((DerivedColumn) value).toSQL(params);
            return col + (comparator == IN ? " IN " : comparator == NOT_IN ? " NOT IN " : " " + operatorOf(comparator) + " ") + sub;
        }
        if (value instanceof Column) {
            String other = ((Column) value).toSQL(params);
            return comparator == IN || comparator == NOT_IN ? col + (comparator == IN ? " IN (" : " NOT IN (") + other + ")" : col + " " + operatorOf(comparator) + " " + other;
        }
        switch (comparator) {
            case IN:
            case NOT_IN:
                StringBuilder sb = new StringBuilder();
                List<Object> vals = values(value);
                if (vals.isEmpty()) {
                    return comparator == IN ? "1=0" : "1=1";
                }
                for (Object v : vals) {
                    sb.append(sb.length() == 0 ? "" : ", ").append(bind(v, upper, params));
                }
                return comparator == IN ? col + " IN (" + sb + ")" : "(" + col + " NOT IN (" + sb + ") OR " + col + " IS NULL)";
            case LIKE:
            case NOT_LIKE:
            case CONTAINS:
            case NOT_CONTAINS:
            case STARTS_WITH:
            case ENDS_WITH:
            case NOT_STARTS_WITH:
            case NOT_ENDS_WITH:
                if (!(value instanceof String)) {
                    return leafSQL(comparator == LIKE ? EQUAL : NOT_EQUAL, col, upper, params);
                }
                boolean not = comparator == NOT_LIKE || comparator == NOT_CONTAINS || comparator == NOT_STARTS_WITH || comparator == NOT_ENDS_WITH;
                String like = "CAST(" + col + " AS VARCHAR)" + (not ? " NOT LIKE " : " LIKE ") + bind(pattern(), upper, params) + " ESCAPE '\\'";
                return not ? "(" + like + " OR " + col + " IS NULL)" : like;
            default:
                return leafSQL(comparator, col, upper, params);
        }
    }

    private String leafSQL(int cmp, String col, boolean upper, List<Object> params) {
        if (value == null && (cmp == EQUAL || cmp == NOT_EQUAL)) {
            return col + (cmp == EQUAL ? " IS NULL" : " IS NOT NULL");
        }
        if (cmp == NOT_EQUAL) { // as in memory: a NULL differs from the value
            return "(" + col + " <> " + bind(value, upper, params) + " OR " + col + " IS NULL)";
        }
        return col + " " + operatorOf(cmp) + " " + bind(value, upper, params);
    }

    private static String bind(Object v, boolean upper, List<Object> params) {
        String s = QueryConstants.value(v, params);
        return upper ? "UPPER(" + s + ")" : s;
    }

    private String pattern() {
        String esc = ((String) value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        switch (comparator) {
            case LIKE:
            case NOT_LIKE:
                return esc.replace('*', '%').replace('?', '_');
            case STARTS_WITH:
            case NOT_STARTS_WITH:
                return esc + "%";
            case ENDS_WITH:
            case NOT_ENDS_WITH:
                return "%" + esc;
            default:
                return "%" + esc + "%";
        }
    }

    private static String operatorOf(int cmp) {
        switch (cmp) {
            case EQUAL:
                return "=";
            case NOT_EQUAL:
                return "<>";
            case GREATER_EQUAL:
                return ">=";
            case GREATER_THAN:
                return ">";
            case LESS_EQUAL:
                return "<=";
            case LESS_THAN:
                return "<";
            default:
                throw new IllegalArgumentException("Unsupported comparator " + cmp);
        }
    }

    /** Evaluates the criteria on a row held in memory (used by DataObject to filter its rows). */
    public boolean matches(Row row) {
        boolean result;
        if (left != null) {
            result = "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        } else {
            result = leafMatches(row);
        }
        return negated != result;
    }

    private boolean leafMatches(Row row) {
        if (!row.hasColumn(column.getColumnName())) {
            return true;
        }
        Object actual = row.get(column.getColumnName());
        Object expected = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
        switch (comparator) {
            case IN:
                return values(expected).stream().anyMatch(v -> same(actual, v));
            case NOT_IN:
                return values(expected).stream().noneMatch(v -> same(actual, v));
            case EQUAL:
                return same(actual, expected);
            case NOT_EQUAL:
                return !same(actual, expected);
            case GREATER_EQUAL:
                return compare(actual, expected) >= 0;
            case GREATER_THAN:
                return compare(actual, expected) > 0;
            case LESS_EQUAL:
                return actual != null && compare(actual, expected) <= 0;
            case LESS_THAN:
                return actual != null && compare(actual, expected) < 0;
            default:
                if (!(expected instanceof String)) {
                    return (comparator == LIKE) == same(actual, expected);
                }
                String regex = pattern().replace("\\%", "\u0001").replace("\\_", "\u0002").replace("\\\\", "\\");
                StringBuilder sb = new StringBuilder();
                for (char ch : regex.toCharArray()) {
                    sb.append(ch == '%' ? ".*" : ch == '_' ? "." : ch == '\u0001' ? "%" : ch == '\u0002' ? "_" : java.util.regex.Pattern.quote(String.valueOf(ch)));
                }
                boolean m = actual != null && java.util.regex.Pattern.compile(sb.toString(), caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(actual.toString()).matches();
                boolean not = comparator == NOT_LIKE || comparator == NOT_CONTAINS || comparator == NOT_STARTS_WITH || comparator == NOT_ENDS_WITH;
                return not != m;
        }
    }

    private boolean same(Object a, Object b) {
        if (a instanceof UniqueValueHolder || b instanceof UniqueValueHolder) {
            return a == b || Objects.equals(unwrap(a), unwrap(b)) && unwrap(a) != null;
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number || a instanceof Number && b instanceof String || a instanceof String && b instanceof Number
                || a instanceof Boolean || b instanceof Boolean) {
            return a.toString().equalsIgnoreCase(b.toString()) || compare(a, b) == 0;
        }
        return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
    }

    private static Object unwrap(Object v) {
        return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        try {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Criteria && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return toSQL(null);
    }
}
