/*
 * Gives null-tolerant reads of an APIRequest, either the thread's current request from APIContext
 * or one passed in. From it the readers pull the list info's filter name, filter_by values and
 * required fields, the context param, the user id, navigation info, entity and module names, and
 * operation flags. Most readers return null, an empty list or false when any link in the chain is
 * missing, instead of throwing. The no-argument overloads all go through getAPIRequest, so they
 * depend on APIContext holding a request for the calling thread.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads of the asset API requests: the current request (of the thread) or a given one, its list-info
 * filter, context, navigation and operation.
 */
public class AssetAPIRequestUtil extends CommonAPIRequestUtil {

    /**
     * Built on the first getInstance call; the static members do not need it.
     */
    private static AssetAPIRequestUtil util = null;

    /**
     * Synchronized so that threads calling at first use all receive the same instance rather than
     * each building one.
     */
    public static synchronized AssetAPIRequestUtil getInstance() {
        if (util == null) {
            util = new AssetAPIRequestUtil();
        }
        return util;
    }

    public static APIRequest getAPIRequest() {
        return APIContext.getAPIRequest();
    }

    public static ListInfo getListInfo() {
        APIRequest apiRequest = getAPIRequest();
        // Null when there is no current request or it carries no input data; the list info itself
        // may still be null.
        return apiRequest != null && apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
    }

    /**
     * The name of the list filter the client chose, or null when there is no list info.
     */
    public static String getAssetFilterByName(ListInfo listInfo) {
        return listInfo != null ? listInfo.getFilterName() : null;
    }

    public static String getAssetFilterByName() {
        return getAssetFilterByName(getListInfo());
    }

    /**
     * Looks the key up in the list info's filter_by map; a missing list info, map or key all give
     * null, and that null is what the typed getters below convert.
     */
    private static Object getFilterValue(ListInfo listInfo, String key) {
        Map<String, Object> filterBy = listInfo != null ? listInfo.getFilterBy() : null;
        return filterBy != null ? filterBy.get(key) : null;
    }

    public static Long getAssetFilterByID(ListInfo listInfo) {
        // The "id" entry is passed through CommonUtil.getLong, whatever JSON type it arrived as.
        return CommonUtil.getLong(getFilterValue(listInfo, "id"));
    }

    public static String getAssetFilterByDays(ListInfo listInfo) {
        return CommonUtil.getString(getFilterValue(listInfo, "days"));
    }

    public static List<String> getRequiredFields(ListInfo listInfo) {
        List<String> fields = listInfo != null ? listInfo.getRequiredFields() : null;
        // Never null, so callers can iterate or call contains without a check. When the list info
        // has a list, that same list is returned, so changes to it reach the list info.
        return fields != null ? fields : new ArrayList<>();
    }

    public static String getContextParam(InputData inputData) {
        return inputData != null ? inputData.getContextParam() : null;
    }

    /**
     * Delegates to the InputData overload, so a missing request and missing input data both end in
     * null.
     */
    public static String getContextParam(APIRequest apiRequest) {
        return apiRequest != null ? getContextParam(apiRequest.inputData) : null;
    }

    public static String getContextParam() {
        return getContextParam(getAPIRequest());
    }

    public static Long getUserID(APIRequest apiRequest) {
        return apiRequest != null ? apiRequest.userId : null;
    }

    public static Long getUserID() {
        APIRequest apiRequest = getAPIRequest();
        // Unlike getUserID(APIRequest), falls back to APIContext's logged-in user id when no
        // request is bound to the thread.
        return apiRequest != null ? apiRequest.userId : APIContext.getLoggedInUserId();
    }

    public static NavigationInfo getNavigationInfo() {
        return getNavigationInfo(getAPIRequest());
    }

    public static NavigationInfo getGrandNavigationInfo(APIRequest apiRequest) {
        NavigationInfo navigationInfo = getNavigationInfo(apiRequest);
        // One level above the request's navigation info, or null when the request has none.
        return navigationInfo != null ? navigationInfo.getGrandParentInfo() : null;
    }

    public static String getReferringFieldName(NavigationInfo navigationInfo) {
        // Null when either the navigation info or its referring field is missing.
        return navigationInfo != null && navigationInfo.getRefField() != null ? navigationInfo.getRefField().getName() : null;
    }

    public static String getParentEntityName(APIRequest apiRequest) {
        Entity parent = getParentEntity(apiRequest);
        return parent != null ? parent.getName() : null;
    }

    /**
     * An instance method, unlike its static neighbours, so callers reach it through getInstance.
     */
    public String getEntityName(APIRequest apiRequest) {
        Entity entity = getEntity(apiRequest);
        return entity != null ? entity.getName() : null;
    }

    /**
     * The module (asset module id) of the request's entity.
     */
    public static Long getModuleID(APIRequest apiRequest) {
        Entity entity = getEntity(apiRequest);
        // Null when the request has no entity; otherwise the id that AssetModuleEntityUtil holds
        // for the entity's name.
        return entity != null ? AssetModuleEntityUtil.getInstance().getID(entity.getName()) : null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends EntityBeanObject> T getResultData(APIResult result) {
        // The cast is unchecked. instanceof only proves an EntityBeanObject, so a caller expecting
        // a narrower T gets a ClassCastException at its own assignment if the data is another bean
        // type.
        Object data = result != null && result.er != null ? result.er.getData() : null;
        return data instanceof EntityBeanObject ? (T) data : null;
    }

    public static boolean isGetOperation() {
        return isGetOperation(getAPIRequest());
    }

    public static boolean isRequestFromIntegration(APIRequest apiRequest) {
        // Passes the FROM_INTEGRATION key with a null value to the inherited hierarchy check.
        return hasTransientKeyInRequestHierarchy("FROM_INTEGRATION", null, apiRequest);
    }

    public static boolean skipLayoutMandatoryCheck(APIRequest apiRequest) {
        // The check is skipped for imports, for requests not from the client, or when FROM_SCAN is
        // TRUE in the hierarchy. The || order means the hierarchy is searched only when the two
        // policy flags have not already decided. requestPolicy is dereferenced directly, so a
        // non-null request must carry one.
        return apiRequest != null && (apiRequest.requestPolicy.isImport || !apiRequest.requestPolicy.fromClient
                || hasTransientKeyInRequestHierarchy("FROM_SCAN", Boolean.TRUE, apiRequest));
    }

    public Boolean hasTransientKeyInRequestHierarchy(String key, Boolean value) {
        // Instance form that runs the check on the thread's current request.
        return hasTransientKeyInRequestHierarchy(key, value, getAPIRequest());
    }

    public static boolean isDynamicEntity(Entity entity) {
        return entity != null && entity.isDynamicEntity();
    }

    public static boolean isDescendantOfAsset(Entity entity) {
        // Entity.getByName("asset") is looked up on every call.
        return entity != null && entity.isDescendantOf(Entity.getByName("asset"));
    }

    /**
     * Whether the entity is an asset module (asset or one of its descendants).
     */
    public static Boolean isAsset(Entity entity) {
        // Three tests in order: the entity is asset itself, it descends from asset, or the module
        // util flags its module id as an asset. Boolean.TRUE.equals turns a null flag into false.
        return entity != null && ("asset".equals(entity.getName()) || isDescendantOfAsset(entity)
                || Boolean.TRUE.equals(AssetModuleEntityUtil.getInstance().isAsset(AssetModuleEntityUtil.getInstance().getID(entity.getName()))));
    }
}
