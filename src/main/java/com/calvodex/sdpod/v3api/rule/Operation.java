package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A condition of a rule ("is", "starts with", ...) and how it tests a value.
 */
public class Operation {

    public enum Conditions {
        IS("is", "="), IS_NOT("is not", "!="), LT("lesser than", "<"), GT("greater than", ">"),
        LE("lesser or equal", "<="), GE("greater or equal", ">="), SW("starts with", "sw"), EW("ends with", "ew"),
        LIKE("contains", "like"), NOT_LIKE("not contains", "nl"), BETWEEN("between", "between"),
        NOT_BETWEEN("not between", "not between");

        private final String key;
        private final String symbol;

        Conditions(String key, String symbol) {
            this.key = key;
            this.symbol = symbol;
        }

        public String getKey() {
            return key;
        }

        public String getSymbol() {
            return symbol;
        }

        /** The condition of that key or symbol ("is", "=", "eq", "in", "not in", "not like", ...), or null. */
        public static Conditions getConditions(String keyOrSymbol) {
            if ("eq".equalsIgnoreCase(keyOrSymbol) || "in".equalsIgnoreCase(keyOrSymbol)) {
                return IS;
            }
            if ("not in".equalsIgnoreCase(keyOrSymbol)) {
                return IS_NOT;
            }
            if ("not like".equalsIgnoreCase(keyOrSymbol)) {
                return NOT_LIKE;
            }
            for (Conditions c : values()) {
                if (c.key.equalsIgnoreCase(keyOrSymbol) || c.symbol.equalsIgnoreCase(keyOrSymbol) || c.name().equalsIgnoreCase(keyOrSymbol)) {
                    return c;
                }
            }
            return null;
        }

        public Operation createNewInstance() {
            return new Operation(this);
        }
    }

    private final Conditions condition;

    public Operation(Conditions condition) {
        this.condition = condition;
    }

    public String getSymbol() {
        return condition.getSymbol();
    }

    /** Whether the actual value meets the condition for the expected value (or values). */
    public boolean test(Object actual, Object expected) {
        if (actual instanceof JSONObject) {
            JSONObject obj = (JSONObject) actual;
            actual = obj.has("id") ? obj.opt("id") : obj.opt("value");
        }
        if (expected instanceof JSONObject) {
            JSONObject obj = (JSONObject) expected;
            expected = obj.has("id") ? obj.opt("id") : obj.opt("value");
        }
        if (actual == JSONObject.NULL) {
            actual = null;
        }
        if (expected == JSONObject.NULL) {
            expected = null;
        }
        if (expected instanceof JSONArray && condition != Conditions.BETWEEN && condition != Conditions.NOT_BETWEEN) {
            boolean any = false;
            for (Object e : (JSONArray) expected) {
                any |= new Operation(condition == Conditions.IS_NOT ? Conditions.IS : condition).test(actual, e);
            }
            return condition == Conditions.IS_NOT ? !any : any;
        }
        String a = actual == null ? null : actual.toString();
        String e = expected == null ? null : expected.toString();
        switch (condition) {
            case IS: return a == null ? e == null : a.equalsIgnoreCase(String.valueOf(e));
            case IS_NOT: return a == null ? e != null : !a.equalsIgnoreCase(String.valueOf(e));
            case SW: return a != null && e != null && a.toLowerCase().startsWith(e.toLowerCase());
            case EW: return a != null && e != null && a.toLowerCase().endsWith(e.toLowerCase());
            case LIKE: return a != null && e != null && a.toLowerCase().contains(e.toLowerCase());
            case NOT_LIKE: return a == null || e == null || !a.toLowerCase().contains(e.toLowerCase());
            case BETWEEN: case NOT_BETWEEN:
                JSONArray range = (JSONArray) expected;
                boolean in = a != null && compare(a, range.get(0).toString()) >= 0 && compare(a, range.get(1).toString()) <= 0;
                return condition == Conditions.BETWEEN ? in : !in;
            default:
                if (a == null || e == null) {
                    return false;
                }
                int cmp = compare(a, e);
                switch (condition) {
                    case LT: return cmp < 0;
                    case GT: return cmp > 0;
                    case LE: return cmp <= 0;
                    default: return cmp >= 0;
                }
        }
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException ex) {
            return a.compareToIgnoreCase(b);
        }
    }
}
