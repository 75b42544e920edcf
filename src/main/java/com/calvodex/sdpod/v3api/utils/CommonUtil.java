/*
 * Static helpers that test values for null, emptiness, JSON null or a valid range, and convert
 * loosely typed values (numbers, strings, JSON) to Long, String, Boolean or JSONObject. They also
 * sum a key over a JSON array and order a map. Most type-specific checks delegate to
 * isValidString, isValidCollection or isValidMap. Both getTotal variants share one summing loop
 * that accepts wrapped and text numbers.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null/empty checks and small conversions used across the v3 API code.
 */
public class CommonUtil {

    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static boolean isValid(Object object) {
        // JSONObject.NULL counts as absent, as Java null does.
        return object != null && object != JSONObject.NULL;
    }

    public static boolean isValid(String value) {
        return isValidString(value);
    }

    public static boolean isValid(Long value) {
        return value != null;
    }

    public static boolean isValidObject(Object object) {
        return isValid(object);
    }

    public static boolean isValidString(String value) {
        // Blank strings count as invalid, so "  " gives false.
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isValidString(Object value) {
        return value instanceof String && isValidString((String) value);
    }

    public static boolean isInValidString(String value) {
        return !isValidString(value);
    }

    public static boolean isValidStringValue(String value) {
        // Also rejects the text null in any case, such as " NULL ".
        return isValidString(value) && !"null".equalsIgnoreCase(value.trim());
    }

    public static boolean isValidLong(Long value) {
        // Only positive numbers pass; 0 and negatives fail.
        return value != null && value > 0;
    }

    public static boolean isValidInteger(Integer value) {
        return value != null && value > 0;
    }

    public static boolean isValidDouble(Double value) {
        // NaN fails but infinities pass.
        return value != null && !value.isNaN();
    }

    public static boolean isValidBoolean(Boolean value) {
        // Only true passes; false and null both fail.
        return Boolean.TRUE.equals(value);
    }

    public static boolean isValidComparator(int comparator) {
        // Any non-negative comparator passes; CommonDO.getCriteria returns null for negative ones.
        return comparator >= 0;
    }

    public static boolean isValidCollection(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isValidList(List<?> list) {
        return isValidCollection(list);
    }

    public static boolean isValidSet(Collection<?> set) {
        return isValidCollection(set);
    }

    public static boolean isValidMap(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isValidHashMap(Map<?, ?> map) {
        return isValidMap(map);
    }

    public static boolean isValidArray(Object[] array) {
        return array != null && array.length > 0;
    }

    public static boolean isValidJSONArray(JSONArray array) {
        return array != null && !array.isEmpty();
    }

    public static boolean isValidJSONArray(Collection<?> collection) {
        return isValidCollection(collection);
    }

    public static boolean isValidJSONArray(Object array) {
        // A JSONArray or any Collection counts when it is non-empty; other types give false.
        return array instanceof JSONArray ? isValidJSONArray((JSONArray) array) : array instanceof Collection && isValidCollection((Collection<?>) array);
    }

    public static boolean isValidJSONObject(JSONObject object) {
        return object != null && !object.isEmpty();
    }

    public static boolean isValidJSONObject(Object object) {
        return object instanceof JSONObject && isValidJSONObject((JSONObject) object);
    }

    public static boolean isValidEntityBeanObject(EntityBeanObject bean) {
        return bean != null && !bean.isEmpty();
    }

    public static boolean isEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static boolean isValidIp(String ip) {
        // Surrounding spaces are trimmed before matching.
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }

    public static boolean isIpv6Address(String ip) {
        // A cheap filter comes first: without a colon, or with characters other than hex digits,
        // dots, %, colons and word characters, no parse is attempted.
        if (ip == null || !ip.contains(":") || !ip.matches("[0-9a-fA-F:.%\\w]+")) {
            return false;
        }
        try {
            // a literal with ':' is parsed, never looked up
            return InetAddress.getByName(ip.trim()).getAddress().length == 16;
        } catch (Exception e) {
            return false;
        }
    }

    public static Long getLong(Object value) {
        if (value instanceof Number) {
            // Any Number is truncated, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // Strings are trimmed, so "42 " gives 42, while "4.2" or "abc" give null.
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static long getLongValue(Long value) {
        // Null maps to 0, so callers cannot tell a missing value from zero.
        return value == null ? 0L : value;
    }

    public static long getLongValue(String value) {
        Long result = getLong(value);
        // Null or unreadable text gives 0.
        return result == null ? 0L : result;
    }

    public static String getString(Object value) {
        // JSON null becomes Java null rather than the text "null".
        return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
    }

    /**
     * Joins the valid parts with the separator.
     */
    public static String getString(String separator, String[] parts) {
        List<String> valid = new ArrayList<>();
        for (String part : parts) {
            // Blank and null parts are dropped: separator "-" with {"a", " ", "b"} gives "a-b".
            if (isValidString(part)) {
                valid.add(part);
            }
        }
        return String.join(separator, valid);
    }

    /**
     * Comma-joined values of key over the objects of the array; null when none has it.
     */
    public static String getConcatenatedString(JSONArray array, String key) {
        List<String> values = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Objects whose key is missing or blank are skipped.
                if (object != null && isValidString(object.optString(key, null))) {
                    values.add(object.optString(key));
                }
            }
        }
        // Returns null rather than an empty string when nothing was collected.
        return values.isEmpty() ? null : String.join(",", values);
    }

    public static int getJSONArrayLength(JSONArray array) {
        return array == null ? 0 : array.length();
    }

    private static double sum(JSONArray array, String key) {
        double total = 0;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                Object value = object.opt(key);
                // A value wrapped as {"value": x} is unwrapped one level.
                if (value instanceof JSONObject) {
                    value = ((JSONObject) value).opt("value");
                }
                if (value instanceof Number) {
                    total += ((Number) value).doubleValue();
                } else if (value instanceof String && isValidString((String) value)) {
                    try {
                        total += Double.parseDouble((String) value);
                    } catch (NumberFormatException e) {
                        // not a number: not counted
                    }
                }
            }
        }
        return total;
    }

    public static Long getTotal(JSONArray array, String key) {
        // The cast truncates toward zero, so a sum of 2.7 gives 2.
        return (long) sum(array, key);
    }

    /**
     * Sum of key over the array, as a whole number unless the field holds decimals.
     */
    public static Object getTotal(JSONArray array, String key, Field field) {
        double total = sum(array, key);
        String type = field != null ? String.valueOf(field.getFieldType()).toLowerCase() : "";
        // Decimals are kept when the field type's name contains double, decimal or float, case
        // ignored. [{"cost":"1.5"},{"cost":{"value":2}}] gives 3.5 for such a field and 3
        // otherwise, and a null field gives the whole number.
        if (type.contains("double") || type.contains("decimal") || type.contains("float")) {
            return total;
        }
        return (long) total;
    }

    public static boolean isValidIterator(Iterator<?> iterator) {
        return iterator != null && iterator.hasNext();
    }

    public static Boolean getBooleanValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Strings are trimmed and read by Boolean.valueOf, so only "true" in any case is true;
        // other types give null.
        return value instanceof String ? Boolean.valueOf(((String) value).trim()) : null;
    }

    public static boolean getBoolean(Object value) {
        // Null and every non-true value give false.
        return Boolean.TRUE.equals(getBooleanValue(value));
    }

    public static JSONObject getJSONObject(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        // Text starting with a brace is parsed, which throws JSONException when it is not valid
        // JSON; other values give null.
        return value instanceof String && ((String) value).trim().startsWith("{") ? new JSONObject((String) value) : null;
    }

    /**
     * A copy of the map ordered by the comparator applied to its entries.
     */
    public static <K, V> LinkedHashMap<K, V> sortMap(Comparator<Object> comparator, Map<K, V> map) {
        LinkedHashMap<K, V> sorted = new LinkedHashMap<>();
        if (map != null) {
            List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
            // Sorts a copy of the entries, and the LinkedHashMap then keeps that order; a null map
            // gives an empty one.
            entries.sort(comparator);
            for (Map.Entry<K, V> entry : entries) {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }
        return sorted;
    }
}
