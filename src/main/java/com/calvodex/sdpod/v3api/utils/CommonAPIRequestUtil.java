/*
 * Reads parts of an APIRequest (entity, operation, current bean, list filter, navigation parent)
 * so that a null request, input data or navigation info yields null or false instead of an
 * exception. The parent helpers all go through getNavigationInfo. getParentAPIRequest climbs from
 * a sub-request to the request that spawned it, and hasTransientKeyInRequestHierarchy repeats that
 * climb up the whole chain.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Null-safe reads of an APIRequest: its entity, operation, bean, navigation (parent) and parent request.
 */
public class CommonAPIRequestUtil {

    public static Entity getEntity(APIRequest apiRequest) {
        return apiRequest != null ? apiRequest.entity : null;
    }

    public static String getConvenienceOperationName(APIRequest apiRequest) {
        return apiRequest != null ? apiRequest.convenienceOperationName : null;
    }

    public static boolean isAddOperation(APIRequest apiRequest) {
        // Compares by calling equals on the constant, so a null operation gives false, not an
        // error; the three checks below work the same way.
        return apiRequest != null && EntityOperation.ADD.equals(apiRequest.operation);
    }

    public static boolean isUpdateOperation(APIRequest apiRequest) {
        return apiRequest != null && EntityOperation.UPDATE.equals(apiRequest.operation);
    }

    public static boolean isDeleteOperation(APIRequest apiRequest) {
        return apiRequest != null && EntityOperation.DELETE.equals(apiRequest.operation);
    }

    public static boolean isGetOperation(APIRequest apiRequest) {
        return apiRequest != null && EntityOperation.GET.equals(apiRequest.operation);
    }

    @SuppressWarnings("unchecked")
    public static <T extends EntityBeanObject> T getCurrentBeanObject(APIRequest apiRequest) {
        if (apiRequest == null || apiRequest.inputData == null) {
            return null;
        }
        // The cast is unchecked: T is chosen by the caller, and a bean of another type fails only
        // where the caller uses it as T.
        return (T) apiRequest.inputData.getCurrentBeanObject();
    }

    /**
     * The filter name of the request's list info, or null.
     */
    public static String getFilterByName(APIRequest apiRequest) {
        // Each link of the chain is checked, so a request without input data or list info gives
        // null.
        if (apiRequest == null || apiRequest.inputData == null || apiRequest.inputData.getListInfo() == null) {
            return null;
        }
        return apiRequest.inputData.getListInfo().getFilterName();
    }

    public static NavigationInfo getNavigationInfo(APIRequest apiRequest) {
        return apiRequest != null ? apiRequest.navigationInfo : null;
    }

    public static Entity getParentEntity(NavigationInfo navigationInfo) {
        return navigationInfo != null ? navigationInfo.getParentEntity() : null;
    }

    public static Entity getParentEntity(APIRequest apiRequest) {
        return getParentEntity(getNavigationInfo(apiRequest));
    }

    public static Long getParentID(NavigationInfo navigationInfo) {
        return navigationInfo != null ? navigationInfo.getParentId() : null;
    }

    public static Long getParentID(APIRequest apiRequest) {
        return getParentID(getNavigationInfo(apiRequest));
    }

    public static Field getParentField(APIRequest apiRequest) {
        NavigationInfo navigationInfo = getNavigationInfo(apiRequest);
        return navigationInfo != null ? navigationInfo.getRefField() : null;
    }

    public static EntityBeanObject getParentBean(APIRequest apiRequest) {
        NavigationInfo navigationInfo = getNavigationInfo(apiRequest);
        return navigationInfo != null ? navigationInfo.getParentBean() : null;
    }

    public static APIRequest getParentAPIRequest(APIRequest apiRequest) {
        // Only a sub-request has a parent; any other request is treated as the top of the chain.
        if (apiRequest != null && apiRequest.isSubRequest()) {
            return ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
        }
        return null;
    }

    /**
     * Whether this request or one of its parent requests holds the transient key with the given value.
     */
    public static boolean hasTransientKeyInRequestHierarchy(String key, Object value, APIRequest apiRequest) {
        // Starts at the request itself, then moves to each parent until it reaches a request that
        // is not a sub-request.
        for (APIRequest request = apiRequest; request != null; request = getParentAPIRequest(request)) {
            Object current = request.getTransientValue(key);
            // A null value accepts any stored value. Key k stored as "x" matches (k, null) and (k,
            // "x") but not (k, "y"), and a missing or null stored value never matches.
            if (current != null && (value == null || value.equals(current))) {
                return true;
            }
        }
        return false;
    }
}
