package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * The kind of write an operation on an asset's sub form is.
 */
public class AssetSubAPIRequestUtil {

    public static boolean isAddOperation(EntityOperation operation) {
        return EntityOperation.ADD.equals(operation);
    }

    public static boolean isUpdateOperation(EntityOperation operation) {
        return EntityOperation.UPDATE.equals(operation);
    }

    public static boolean isDeleteOperation(EntityOperation operation) {
        return EntityOperation.DELETE.equals(operation);
    }
}
