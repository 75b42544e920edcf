/*
 * Counts the current user's assets through the asset list API and rolls the counts up into several
 * maps. getListObjectForAssetCountBasedOnModule builds a grouped list request. getAssetCountObject
 * sends it and passes each returned row to an inherited populate step.
 * getAssetCountMapBasedOnModuleForUser turns the rows into totals per asset category, per type,
 * per module, and per nested combinations of these. Module counts are carried up the parent chain
 * through AssetModuleEntityUtil, so a parent module includes every descendant's rows.
 * getTotalCount is a separate path that asks the same API only for the total record count.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetMetricAPIUtil extends CommonAPIUtil {
    protected static final Logger LOGGER = Logger.getLogger(AssetMetricAPIUtil.class.getName());

    /**
     * Single shared instance, created by the first getInstance call and returned unchanged
     * afterwards.
     */
    private static AssetMetricAPIUtil util = null;
    public static AssetMetricAPIUtil getInstance () {
        if (util == null) {
            util = new AssetMetricAPIUtil ();
        }
        return util;
    }

    /**
     * Builds the list_info for one request that groups assets by module hierarchy level and then
     * by module, so each returned row stands for one module with its asset count. The total count
     * flag is sent as the string "true" and rows start at index 1. Only one page of up to 1500
     * groups is requested; no further page is fetched here.
     */
    public JSONObject getListObjectForAssetCountBasedOnModule () {
        JSONObject listInfoObject = new JSONObject();

        listInfoObject.put("get_total_count", "true");

        JSONArray groupByArray = new JSONArray();
        groupByArray.put("module.hierarchy_level");
        groupByArray.put("module");
        listInfoObject.put("group_by", groupByArray);
        listInfoObject.put("row_count", 1500);
        listInfoObject.put("start_index", 1);
        listInfoObject.put("sort_order", "desc");

        return listInfoObject;
    }

    /**
     * Fills resultObj with the rows of one asset_asset list call made as userID, and fetches
     * nothing when resultObj is not valid. Rows are used only when the first response_status entry
     * reports status code 2000; each element of asset_assets is then handed to the inherited
     * populate, which adds it to resultObj. Any exception is logged and the same resultObj is
     * returned, possibly holding only the rows added before the failure.
     */
    public Object getAssetCountObject (Long userID, JSONObject listInfoObject, Object resultObj) {
        if (CommonUtil.isValid(resultObj)) {
            try {
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset_asset", (new JSONObject()).put("list_info", listInfoObject), null, null, null, userID, false, false, null, null, null, false, true);
                if (CommonUtil.isValid(apiRequest) && CommonUtil.isValid(apiRequest.result)) {
                    JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
                    if (CommonUtil.isValidJSONObject(resultJSON)) {
                        JSONArray responseStatusArray = resultJSON.optJSONArray("response_status");
                        if (CommonUtil.isValidJSONArray(responseStatusArray) && CommonUtil.isValidJSONObject(responseStatusArray.optJSONObject(0)) && 2000 == responseStatusArray.optJSONObject(0).optInt("status_code")) {
                            JSONArray tempResultArray = resultJSON.optJSONArray("asset_assets");
                            if (CommonUtil.isValidJSONArray(tempResultArray)) {
                                Iterator iterator = tempResultArray.iterator();
                                while (iterator.hasNext()) {
                                    populate(iterator.next(), resultObj);
                                }
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception while getting Asset Count.", exception);
            }
        }

        return resultObj;
    }

    /**
     * Creates an empty container of resultClass through the inherited initialize and fills it
     * through the Object overload. A Class argument such as ArrayList.class picks this overload
     * because Class is more specific than Object; passing the created container as an Object then
     * picks the other overload.
     */
    public Object getAssetCountObject (Long userID, JSONObject listInfoObject, Class resultClass) {
        Object resultObj = initialize(resultClass, null);

        resultObj = getAssetCountObject (userID, listInfoObject, resultObj);

        return resultObj;
    }

    /**
     * Fetches the module-grouped counts for the current user as AllAssetBean rows. The result is
     * null only when an exception is thrown here. An API failure that getAssetCountObject merely
     * logs still returns whatever container initialize produced.
     */
    public List<AllAssetBean> getAssetCountListBasedOnModuleForUser () {
        List<AllAssetBean> resultList = null;
        try {
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            JSONObject listInfoObject = getListObjectForAssetCountBasedOnModule ();
            resultList = (List<AllAssetBean>) getAssetCountObject(userID, listInfoObject, ArrayList.class);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE,"Exception while getting Asset Count based on Module.", exception);
        }
        return resultList;
    }

    /**
     * Same request as getAssetCountListBasedOnModuleForUser, but the rows are collected into a
     * JSONArray; null when an exception is thrown here.
     */
    public JSONArray getAssetCountArrayBasedOnModuleForUser () {
        JSONArray resultArray = null;
        try {
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            JSONObject listInfoObject = getListObjectForAssetCountBasedOnModule ();
            resultArray = (JSONArray) getAssetCountObject(userID, listInfoObject, JSONArray.class);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE,"Exception while getting Asset Count based on Module.", exception);
        }
        return resultArray;
    }

    public void populateAssetCountMap (Integer count, Integer assetCount) {
        assetCount += count;
    }

    /**
     * Adds count to the entry for the module's asset category, starting from 0 when the category
     * is new; an invalid module bean leaves the map unchanged. Unlike populateModuleCountMap,
     * nothing is added for parent modules, so two rows of 3 and 4 in the same category give 7.
     */
    public void populateAssetCategoryCountMap (Integer count, AssetModuleBean tempAssetModuleBeanObject, HashMap<Long, Integer> assetCategoryCountMap) {

        if (CommonUtil.isValidEntityBeanObject(tempAssetModuleBeanObject)) {
            Long assetCategoryID = tempAssetModuleBeanObject.fetchAssetCategoryID(null);
            Integer tempCount = assetCategoryCountMap.getOrDefault(assetCategoryID, 0);
            tempCount += count;
            assetCategoryCountMap.put(assetCategoryID, tempCount);
        }
    }

    /**
     * Same as populateAssetCategoryCountMap, but keyed by the module's asset type id.
     */
    public void populateAssetTypeCountMap (Integer count, AssetModuleBean tempAssetModuleBeanObject, HashMap<Long, Integer> assetTypeCountMap)
            throws  Exception {

        if (CommonUtil.isValidEntityBeanObject(tempAssetModuleBeanObject)) {
            Long assetTypeID = tempAssetModuleBeanObject.fetchAssetTypeID(null);
            Integer tempCount = assetTypeCountMap.getOrDefault(assetTypeID, 0);
            tempCount += count;
            assetTypeCountMap.put(assetTypeID, tempCount);
        }
    }

    /**
     * Adds count to the module's own entry and then to each ancestor, walking parent ids through
     * AssetModuleEntityUtil. The walk stops when a parent id is not a valid Long or the parent
     * bean is not valid. For module C with count 5 under B under root A, the map gets C=5, B=5,
     * A=5. A later row D with count 2 under B then gives D=2, B=7, A=7, with insertion order C, B,
     * A, D, because each child is put before the recursion reaches its parent.
     */
    public void populateModuleCountMap (Integer count, AssetModuleBean tempAssetModuleBeanObject, LinkedHashMap<Long, Integer> moduleCountMap)
            throws Exception {

        if (CommonUtil.isValidEntityBeanObject(tempAssetModuleBeanObject)) {
            Long assetModuleID = tempAssetModuleBeanObject.getId();
            Integer tempCount = moduleCountMap.getOrDefault(assetModuleID, 0);
            tempCount += count;
            moduleCountMap.put(assetModuleID, tempCount);

            AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(assetModuleID);
            Long tempParentID = assetModuleEntityUtil.getParentID(assetModuleID);

            if (CommonUtil.isValidLong(tempParentID)) {
                assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(tempParentID);
                AssetModuleBean tempParentModuleBeanObject = assetModuleEntityUtil.getBeanObject(tempParentID);
                populateModuleCountMap(count, tempParentModuleBeanObject, moduleCountMap);
            }
        }
    }

    /**
     * Builds a two-level map from category id to type id to summed count, for the module's own
     * category and type only. For a new category, getOrDefault hands back a fresh inner map that
     * is not yet stored, so the final put is what keeps it; without that put, the first count for
     * a new category would be lost.
     */
    public void populateAssetPropertiesCountMap (Integer count, AssetModuleBean tempAssetModuleBeanObject, HashMap<Long, HashMap<Long, Integer>> assetCategoryCountMap)
            throws  Exception {

        if (CommonUtil.isValidEntityBeanObject(tempAssetModuleBeanObject)) {
            Long assetCategoryID = tempAssetModuleBeanObject.fetchAssetCategoryID(null);
            Long assetTypeID = tempAssetModuleBeanObject.fetchAssetTypeID(null);

            HashMap<Long, Integer> assetTypeCountMap = assetCategoryCountMap.getOrDefault(assetCategoryID, new HashMap<Long, Integer>());
            Integer tempCount = assetTypeCountMap.getOrDefault(assetTypeID, 0);
            tempCount += count;

            assetTypeCountMap.put(assetTypeID, tempCount);

            assetCategoryCountMap.put(assetCategoryID, assetTypeCountMap);
        }
    }

    /**
     * Adds count under category, type, hierarchy level (0 when the bean has none) and module id,
     * then repeats for each ancestor using that ancestor's own category, type and level. It stops
     * the same way as populateModuleCountMap. Each newly created inner map is stored by the puts
     * that follow, innermost first. If C at level 2 sits under B at level 1, a count of 5 lands at
     * [catC][typeC][2][C] and at [catB][typeB][1][B].
     */
    public void populateModulePropertiesCountMap (Integer count, AssetModuleBean tempAssetModuleBeanObject, HashMap<Long, HashMap<Long, HashMap<Integer, LinkedHashMap<Long, Integer>>>> assetCategoryCountMap)
            throws Exception {

        if (CommonUtil.isValidEntityBeanObject(tempAssetModuleBeanObject)) {
            Long assetModuleID = tempAssetModuleBeanObject.getId();
            Long assetCategoryID = tempAssetModuleBeanObject.fetchAssetCategoryID(null);
            Long assetTypeID = tempAssetModuleBeanObject.fetchAssetTypeID(null);
            Integer moduleHierarchyLevel = tempAssetModuleBeanObject.fetchHierarchyLevel(0);

            HashMap<Long, HashMap<Integer, LinkedHashMap<Long, Integer>>> assetTypeCountMap = assetCategoryCountMap.getOrDefault(assetCategoryID, new HashMap<Long, HashMap<Integer, LinkedHashMap<Long, Integer>>>());
            HashMap<Integer, LinkedHashMap<Long, Integer>> hierarchyCountMap = assetTypeCountMap.getOrDefault(assetTypeID, new HashMap<Integer, LinkedHashMap<Long, Integer>>());
            LinkedHashMap<Long, Integer> moduleCountMap = hierarchyCountMap.getOrDefault(moduleHierarchyLevel, new LinkedHashMap<Long, Integer>());
            Integer tempCount = moduleCountMap.getOrDefault(assetModuleID, 0);
            tempCount += count;

            moduleCountMap.put(assetModuleID, tempCount);

            hierarchyCountMap.put(moduleHierarchyLevel, moduleCountMap);
            assetTypeCountMap.put(assetTypeID, hierarchyCountMap);
            assetCategoryCountMap.put(assetCategoryID, assetTypeCountMap);

            AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(assetModuleID);
            Long tempParentID = assetModuleEntityUtil.getParentID(assetModuleID);

            if (CommonUtil.isValidLong(tempParentID)) {
                assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(tempParentID);
                AssetModuleBean tempParentModuleBeanObject = assetModuleEntityUtil.getBeanObject(tempParentID);

                populateModulePropertiesCountMap(count, tempParentModuleBeanObject, assetCategoryCountMap);
            }
        }
    }

    /**
     * Rebuilds the four-level map from an already rolled-up module count map, such as the one
     * filled by populateModuleCountMap, so no parent walk happens here. For each module id, its
     * category, type and hierarchy level are read through AssetModuleEntityUtil and its count is
     * added under them. A count already stored in assetCategoryCountMap for the same module is
     * added to, not replaced.
     */
    public void populateModulePropertiesCountMap (LinkedHashMap<Long, Integer> assetModuleCountMap, HashMap<Long, HashMap<Long, HashMap<Integer, LinkedHashMap<Long, Integer>>>> assetCategoryCountMap)
            throws Exception {
        Set<Long> assetModuleIDs = assetModuleCountMap.keySet();
        Iterator<Long> iterator = assetModuleIDs.iterator();

        while (iterator.hasNext()) {
            Long assetModuleID = iterator.next();
            Long assetCategoryID = AssetModuleEntityUtil.getInstance(assetModuleID).getAssetCategoryID(assetModuleID);
            Long assetTypeID = AssetModuleEntityUtil.getInstance(assetModuleID).getAssetTypeID(assetModuleID);
            Integer moduleHierarchyLevel = AssetModuleEntityUtil.getInstance(assetModuleID).getHierarchyLevel(assetModuleID);
            Integer count = assetModuleCountMap.getOrDefault(assetModuleID, 0);

            HashMap<Long, HashMap<Integer, LinkedHashMap<Long, Integer>>> assetTypeCountMap = assetCategoryCountMap.getOrDefault(assetCategoryID, new HashMap<Long, HashMap<Integer, LinkedHashMap<Long, Integer>>>());
            HashMap<Integer, LinkedHashMap<Long, Integer>> hierarchyCountMap = assetTypeCountMap.getOrDefault(assetTypeID, new HashMap<Integer, LinkedHashMap<Long, Integer>>());
            LinkedHashMap<Long, Integer> moduleCountMap = hierarchyCountMap.getOrDefault(moduleHierarchyLevel, new LinkedHashMap<Long, Integer>());
            Integer tempCount = moduleCountMap.getOrDefault(assetModuleID, 0);
            tempCount += count;

            moduleCountMap.put(assetModuleID, tempCount);

            hierarchyCountMap.put(moduleHierarchyLevel, moduleCountMap);
            assetTypeCountMap.put(assetTypeID, hierarchyCountMap);
            assetCategoryCountMap.put(assetCategoryID, assetTypeCountMap);
        }
    }

    /**
     * Runs the module-grouped count request for the current user and returns a map with six
     * entries. asset_count is the sum of all row counts. asset_category_wise_count and
     * asset_type_wise_count count each row once. module_wise_count also credits every ancestor
     * with its descendants' rows. asset_property_wise_count and module_property_wise_count are the
     * nested versions. Because of the rollup, rows C=5 and D=2 directly under root A give
     * asset_count 7 but module values C=5, A=7, D=2. Null is returned when the row list fails the
     * validity check.
     */
    public Map getAssetCountMapBasedOnModuleForUser ()
            throws Exception {
        Map countMap = null;
        Integer assetCount = 0;

        HashMap<Long, Integer> assetCategoryCountMap = new HashMap<Long, Integer>();
        HashMap<Long, Integer> assetTypeCountMap = new HashMap<Long, Integer>();
        LinkedHashMap<Long, Integer> moduleCountMap = new LinkedHashMap<Long, Integer>();
        HashMap<Long, HashMap<Long, Integer>> assetPropertiesCountMap = new HashMap<Long, HashMap<Long, Integer>>();
        HashMap<Long, HashMap<Long, HashMap<Integer, LinkedHashMap<Long, Integer>>>> modulePropertiesCountMap = new HashMap<Long, HashMap<Long, HashMap<Integer, LinkedHashMap<Long, Integer>>>>();

        List<AllAssetBean> countList = getAssetCountListBasedOnModuleForUser();

        if (CommonUtil.isValidJSONArray(countList)) {
            Iterator<AllAssetBean> iterator = countList.iterator();

            while (iterator.hasNext()) {
                AllAssetBean assetBeanObject = iterator.next();
                Integer count = assetBeanObject.optInt("count(id)");

                // Integer is immutable, so the running total is kept here
                assetCount += count;

                AssetModuleBean assetModuleBeanObject = assetBeanObject.fetchModule(null);
                populateAssetCategoryCountMap (count, assetModuleBeanObject, assetCategoryCountMap);
                populateAssetTypeCountMap(count, assetModuleBeanObject, assetTypeCountMap);
                populateModuleCountMap(count, assetModuleBeanObject, moduleCountMap);
                populateAssetPropertiesCountMap(count, assetModuleBeanObject, assetPropertiesCountMap);
            }

            // Runs after the loop because it needs moduleCountMap with every ancestor rollup
            // already finished.
            populateModulePropertiesCountMap(moduleCountMap, modulePropertiesCountMap);

            countMap = new HashMap<>();
            countMap.put("asset_count", assetCount);
            countMap.put("asset_category_wise_count", assetCategoryCountMap);
            countMap.put("asset_type_wise_count", assetTypeCountMap);
            countMap.put("module_wise_count", moduleCountMap);
            countMap.put("asset_property_wise_count", assetPropertiesCountMap);
            countMap.put("module_property_wise_count", modulePropertiesCountMap);
        }

        return countMap;
    }

    /**
     * Returns the number of asset records matching listInfoObject, or of all records through a new
     * empty list_info when it is not valid. Any exception inside is logged and the result stays
     * null.
     */
    public Long getTotalCount (JSONObject listInfoObject)
            throws Exception {
        Long totalCount = null;
        try {
            if (CommonUtil.isValid(listInfoObject)) {
                // The caller's list_info object is changed in place, and here get_total_count is
                // sent as a boolean.
                listInfoObject.put("get_total_count", true);
            }
            else {
                listInfoObject = new JSONObject();
                listInfoObject.put("get_total_count", true);
            }

            JSONObject inputData = new JSONObject();
            // Only the id field is requested, since just the total is read from the response.
            listInfoObject.put("fields_required", new JSONArray().put("id"));
            inputData.put("list_info", listInfoObject);

            // Asks for the _total_count convenience operation on asset_asset as the current user.
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("asset_asset", null, null, EntityOperation.GET, inputData, ServiceDeskUtil.getInstance().getUserId(), "_total_count", null, false, false, false, true, null, false);

            if (CommonUtil.isValid(apiRequest) && CommonUtil.isValid(apiRequest.result)) {
                JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);

                if (CommonUtil.isValidJSONObject(resultJSON)) {
                    JSONObject totalCountObj = resultJSON.optJSONObject("_total_count");

                    if (CommonUtil.isValidJSONObject(totalCountObj)) {
                        // The count sits under the entity's plural name; it stays null if this key
                        // or any enclosing object is missing.
                        totalCount = totalCountObj.optLongObject(apiRequest.entity.getPluralName(), null);
                    }
                }
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while getting total count.", exception);
        }

        return totalCount;
    }
}
