/*
 * Sorts asset summaries, given as map entries or as bare values, by their InstallationCount in
 * descending order, then by the string form of their keys.
 */
package com.calvodex.common.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders asset summary entries by their InstallationCount, largest first; entries of equal count
 * by their key.
 */
public class SortByCountReverse implements Comparator<Object> {

    @Override
    public int compare(Object first, Object second) {
        // The arguments are swapped to get descending order: counts 7 and 3 give Long.compare(3,
        // 7) = -1, so the 7 comes first.
        int byCount = Long.compare(count(second), count(first));
        return byCount != 0 ? byCount : String.valueOf(key(first)).compareTo(String.valueOf(key(second)));
    }

    private static Object key(Object value) {
        return value instanceof Map.Entry ? ((Map.Entry) value).getKey() : value;
    }

    private static long count(Object value) {
        Object summary = value instanceof Map.Entry ? ((Map.Entry) value).getValue() : value;
        Object count = summary instanceof Map ? ((Map) summary).get("InstallationCount") : summary;
        // A missing or non-numeric count reads as 0, so such entries sort last.
        return count instanceof Number ? ((Number) count).longValue() : 0L;
    }
}
