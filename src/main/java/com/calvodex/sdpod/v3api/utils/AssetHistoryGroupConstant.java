/*
 * Holds the string names of the asset history group entity and of its fields.
 */
package com.calvodex.sdpod.v3api.utils;

public class AssetHistoryGroupConstant {

    public static final String ASSET_HISTORY_GROUP_ENTITY = "asset_history_group";

    public static final String HISTORY_ID = "history_id";
    public static final String OPERATION_TIME = "operation_time";
    public static final String DESCRIPTION = "description";
    public static final String OPERATION_OWNER = "operation_owner";
    public static final String OPERATION = "operation";
    public static final String ASSET_INFO = "asset_info";
    public static final String ASSET_IDENTIFIER = "asset_identifier";
    public static final String OPERATION_IDENTIFIER = "operation_identifier";
    public static final String TRIGGERED_BY = "triggered_by";
    /**
     * These two values end in _entity, so unlike the constants above, their values do not simply
     * follow their constant names.
     */
    public static final String OPERATION_STATUS = "asset_operation_status_entity";
    public static final String SOURCE = "asset_operation_source_entity";

}
