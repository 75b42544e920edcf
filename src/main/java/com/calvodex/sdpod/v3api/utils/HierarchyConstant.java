/*
 * String keys and fixed limits used for asset layout hierarchies, including level caps and the
 * names of the field-count limits.
 */
package com.calvodex.sdpod.v3api.utils;

public class HierarchyConstant {

    public static final String GLOBAL_CONFIG_CATEGORY = "asset";
    public static final String LAYOUTS = "layouts";
    public static final String FIELDS = "fields";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String FIELD_TYPE = "field_type";
    public static final String IS_UDF = "is_udf";
    public static final String REFER_FIELD = "refer_field";
    public static final String IDMAP = "idMap";
    public static final String NAMEMAP = "nameMap";

    public static final String MAX_ASSET_MODULE_HIERARCHY_LEVEL = "MAX_ASSET_MODULE_HIERARCHY_LEVEL";
    public static final String MAX_CONSUMABLE_MODULE_HIERARCHY_LEVEL = "MAX_CONSUMABLE_MODULE_HIERARCHY_LEVEL";
    /**
     * Fixed level caps: 5 for asset hierarchies and 2 for consumable hierarchies; the keys above
     * are strings, not these numbers.
     */
    public static final Integer MAX_ASSET_HIERARCHY_LEVEL = 5;
    public static final Integer MAX_CONSUMABLE_HIERARCHY_LEVEL = 2;
    public static final String MAX_COUNT_OF_FIELDS_IN_LAYOUT = "MAX_COUNT_OF_FIELDS_IN_LAYOUT";
    public static final String MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT = "MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT";
}
