package com.calvodex.common.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps by their "name" entry, ignoring case; maps of equal names are ordered by their other
 * entries so that none is lost from a sorted set.
 */
public class SortByName implements Comparator<Map> {

    @Override
    public int compare(Map first, Map second) {
        int byName = String.valueOf(first.get("name")).compareToIgnoreCase(String.valueOf(second.get("name")));
        return byName != 0 ? byName : String.valueOf(first).compareTo(String.valueOf(second));
    }
}
