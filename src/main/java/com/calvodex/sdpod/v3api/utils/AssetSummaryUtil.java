/*
 * Fills a servlet request with the attributes for an asset summary chart: a total asset count, IT
 * and non-IT per-module count tables, a chart title, scan times and a failed-scan count.
 * populateAssetSummaryData reads a nested count map (category, asset type, hierarchy, module) from
 * AssetMetricAPIUtil. It walks the IT branch and then the non-IT branch, adding every module count
 * it visits to one running total. Each table maps a module display name to a Hashtable of
 * InstallationCount, ComponentTypeId and ModuleName. When CommonUtil.isValidBoolean accepts
 * loadGraphInDialog, every module gets its own entry; otherwise entries are limited and the rest
 * is pooled under "Others".
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SortByCountReverse;
import com.calvodex.servicedesk.asset.util.UEMScheduleScanUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AssetSummaryUtil {
    protected static final Logger LOGGER = Logger.getLogger(AssetSummaryUtil.class.getName());

    private static AssetSummaryUtil util = null;

    /**
     * Created lazily on the first call and reused after that.
     */
    public static AssetSummaryUtil getInstance() {
        if (util == null) {
            util = new AssetSummaryUtil();
        }

        return util;
    }

    /**
     * Sets no request attributes at all when the user's count map is missing or invalid. The IT
     * and non-IT sections are each skipped silently when their level of the nested map is absent,
     * and the remaining attributes are still set. Exceptions from the lookup helpers propagate to
     * the caller.
     */
    public void populateAssetSummaryData(HttpServletRequest request, boolean loadGraphInDialog) throws Exception {
        Long computerAssetModuleID = null, mobileDeviceAssetModuleID = null, printerAssetModuleID = null, routerAssetModuleID = null;
        Long itAssetCategoryID = null, nonITAssetCategoryID = null;
        // assetsCount accumulates every module count visited in both categories; otherCount stays
        // null until a summary-mode pool starts.
        Integer assetsCount = 0, otherCount = null;
        // allowedMaximumCount limits only the non-IT table in summary mode to four module entries;
        // the IT table uses its fixed four modules instead.
        Integer tempCount = null, allowedMaximumCount = 4; // non-IT modules listed before the rest go to "Others"
        HashMap<Long, HashMap<Long, HashMap<Integer, LinkedHashMap<Long, Integer>>>> modulePropertyBasedCategoryCountMap = null; // (categoryID, (assetTypeID, (hierarchyID, (moduleID, moduleCount) ) ) )
        HashMap<Long, HashMap<Integer, LinkedHashMap<Long, Integer>>> itModulePropertyBasedTypeCountMap = null, nonITModulePropertyBasedTypeCountMap = null; // (assetTypeID, (hierarchyID, (moduleID, moduleCount) ) )
        HashMap<Integer, LinkedHashMap<Long, Integer>> modulePropertyBasedHierarchyCountMap = null; // (hierarchyID, (moduleID, moduleCount) )
        LinkedHashMap<Long, Integer> moduleCountMap = null; // (moduleID, moduleCount)
        Map assetCountMap = null;
        AssetTypeEntityUtil assetTypeEntityUtil;
        Long assetTypeID = null;
        AssetCategoryEntityUtil assetCategoryEntityUtil;

        assetCountMap = AssetMetricAPIUtil.getInstance().getAssetCountMapBasedOnModuleForUser();

        Set<Long> assetModuleIDs = null;
        Hashtable itAssetTypeHashtable;
        // Raw maps keyed by module display name. A second module with the same display name
        // replaces the first entry, though both counts stay in assetsCount.
        Map<String, Hashtable> itAssetSummaryTable = new HashMap(), nonITAssetSummaryTable = new HashMap();
        String apiPluralName;
        AssetModuleEntityUtil assetModuleEntityUtil;

        if (CommonUtil.isValidMap(assetCountMap)) {
            assetTypeEntityUtil = AssetTypeEntityUtil.getInstance();
            // Only counts under this single asset type are read, for both categories.
            assetTypeID = assetTypeEntityUtil.getIDForAsset();

            // The unchecked cast assumes the nested layout described on the declarations above.
            modulePropertyBasedCategoryCountMap = (HashMap) assetCountMap.get("module_property_wise_count");
            if (CommonUtil.isValidMap(modulePropertyBasedCategoryCountMap)) {
                // get it asset count
                assetCategoryEntityUtil = AssetCategoryEntityUtil.getInstance();

                itAssetCategoryID = assetCategoryEntityUtil.getIDForIT();
                itModulePropertyBasedTypeCountMap = modulePropertyBasedCategoryCountMap.get(itAssetCategoryID);

                if (CommonUtil.isValidMap(itModulePropertyBasedTypeCountMap)) {
                    modulePropertyBasedHierarchyCountMap = itModulePropertyBasedTypeCountMap.get(assetTypeID);
                    if (CommonUtil.isValidMap(modulePropertyBasedHierarchyCountMap)) {
                        // Only the entry under hierarchy key 2 is read; counts held under other
                        // hierarchy keys never reach the summary.
                        moduleCountMap = modulePropertyBasedHierarchyCountMap.get(2);
                        if (CommonUtil.isValidMap(moduleCountMap)) {
                            if (CommonUtil.isValidBoolean(loadGraphInDialog)) {
                                // Dialog mode gives one entry per module, in the map's iteration
                                // order, and no "Others" entry.
                                assetModuleIDs = moduleCountMap.keySet();
                                for (Long assetModuleID : assetModuleIDs) {
                                    apiPluralName = AssetModuleEntityUtil.getInstance().getApiPluralName(assetModuleID);
                                    tempCount = moduleCountMap.getOrDefault(assetModuleID, 0);
                                    assetsCount += tempCount;
                                    itAssetTypeHashtable = new Hashtable();
                                    itAssetTypeHashtable.put("InstallationCount", tempCount);
                                    itAssetTypeHashtable.put("ComponentTypeId", assetModuleID);
                                    itAssetTypeHashtable.put("ModuleName", apiPluralName);

                                    // Display-name keys come from a module-specific
                                    // AssetModuleEntityUtil instance, while ModuleName comes from
                                    // the shared instance.
                                    assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(assetModuleID);
                                    itAssetSummaryTable.put(assetModuleEntityUtil.getDisplayName(assetModuleID), itAssetTypeHashtable);
                                }
                            } else {
                                // In summary mode, computer, printer, router and mobile device
                                // always get an entry, with count 0 when the module is absent from
                                // the map. For example, having no routers still gives a router
                                // entry showing 0.
                                assetModuleEntityUtil = AssetModuleEntityUtil.getInstance("asset_computer");
                                computerAssetModuleID = assetModuleEntityUtil.getID("asset_computer");
                                apiPluralName = AssetModuleEntityUtil.getInstance().getApiPluralName(computerAssetModuleID);
                                tempCount = moduleCountMap.getOrDefault(computerAssetModuleID, 0);
                                assetsCount += tempCount;
                                itAssetTypeHashtable = new Hashtable();
                                itAssetTypeHashtable.put("InstallationCount", tempCount);
                                itAssetTypeHashtable.put("ComponentTypeId", computerAssetModuleID);
                                itAssetTypeHashtable.put("ModuleName", apiPluralName);
                                itAssetSummaryTable.put(assetModuleEntityUtil.getDisplayName(computerAssetModuleID), itAssetTypeHashtable);

                                assetModuleEntityUtil = AssetModuleEntityUtil.getInstance("asset_printer");
                                printerAssetModuleID = assetModuleEntityUtil.getID("asset_printer");
                                apiPluralName = AssetModuleEntityUtil.getInstance().getApiPluralName(printerAssetModuleID);
                                tempCount = moduleCountMap.getOrDefault(printerAssetModuleID, 0);
                                assetsCount += tempCount;
                                itAssetTypeHashtable = new Hashtable();
                                itAssetTypeHashtable.put("InstallationCount", tempCount);
                                itAssetTypeHashtable.put("ComponentTypeId", printerAssetModuleID);
                                itAssetTypeHashtable.put("ModuleName", apiPluralName);
                                itAssetSummaryTable.put(assetModuleEntityUtil.getDisplayName(printerAssetModuleID), itAssetTypeHashtable);

                                assetModuleEntityUtil = AssetModuleEntityUtil.getInstance("asset_router");
                                routerAssetModuleID = assetModuleEntityUtil.getID("asset_router");
                                apiPluralName = AssetModuleEntityUtil.getInstance().getApiPluralName(routerAssetModuleID);
                                tempCount = moduleCountMap.getOrDefault(routerAssetModuleID, 0);
                                assetsCount += tempCount;
                                itAssetTypeHashtable = new Hashtable();
                                itAssetTypeHashtable.put("InstallationCount", tempCount);
                                itAssetTypeHashtable.put("ComponentTypeId", routerAssetModuleID);
                                itAssetTypeHashtable.put("ModuleName", apiPluralName);
                                itAssetSummaryTable.put(assetModuleEntityUtil.getDisplayName(routerAssetModuleID), itAssetTypeHashtable);

                                assetModuleEntityUtil = AssetModuleEntityUtil.getInstance("asset_mobile_device");
                                mobileDeviceAssetModuleID = assetModuleEntityUtil.getID("asset_mobile_device");
                                apiPluralName = AssetModuleEntityUtil.getInstance().getApiPluralName(mobileDeviceAssetModuleID);
                                tempCount = moduleCountMap.getOrDefault(mobileDeviceAssetModuleID, 0);
                                assetsCount += tempCount;
                                itAssetTypeHashtable = new Hashtable();
                                itAssetTypeHashtable.put("InstallationCount", tempCount);
                                itAssetTypeHashtable.put("ComponentTypeId", mobileDeviceAssetModuleID);
                                itAssetTypeHashtable.put("ModuleName", apiPluralName);
                                itAssetSummaryTable.put(assetModuleEntityUtil.getDisplayName(mobileDeviceAssetModuleID), itAssetTypeHashtable);

                                // Every remaining IT module is added to the total and pooled into
                                // otherCount; for example, counts 7 and 3 for two other modules
                                // give an "Others" entry of 10.
                                otherCount = 0;
                                assetModuleIDs = moduleCountMap.keySet();
                                for (Long assetModuleID : assetModuleIDs) {
                                    if (!computerAssetModuleID.equals(assetModuleID) && !mobileDeviceAssetModuleID.equals(assetModuleID) && !printerAssetModuleID.equals(assetModuleID) && !routerAssetModuleID.equals(assetModuleID)) {
                                        apiPluralName = AssetModuleEntityUtil.getInstance().getApiPluralName(assetModuleID);
                                        tempCount = moduleCountMap.getOrDefault(assetModuleID, 0);
                                        assetsCount += tempCount;
                                        if (CommonUtil.isValidBoolean(loadGraphInDialog)) {
                                            itAssetTypeHashtable = new Hashtable();
                                            itAssetTypeHashtable.put("InstallationCount", tempCount);
                                            itAssetTypeHashtable.put("ComponentTypeId", assetModuleID);
                                            itAssetTypeHashtable.put("ModuleName", apiPluralName);
                                            assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(assetModuleID);
                                            itAssetSummaryTable.put(assetModuleEntityUtil.getDisplayName(assetModuleID), itAssetTypeHashtable);
                                        } else {
                                            otherCount += tempCount;
                                        }
                                    }
                                }

                                // The "Others" row carries only InstallationCount, with no
                                // ComponentTypeId or ModuleName. It is added only when
                                // CommonUtil.isValidInteger accepts the pooled sum.
                                if (CommonUtil.isValidInteger(otherCount)) {
                                    itAssetTypeHashtable = new Hashtable();
                                    itAssetTypeHashtable.put("InstallationCount", otherCount);
                                    itAssetSummaryTable.put("Others", itAssetTypeHashtable);
                                }
                            }
                        }
                    }
                }

                // get non-it asset count
                assetCategoryEntityUtil = AssetCategoryEntityUtil.getInstance();
                // Runs even when the IT branch found nothing, because it is checked separately
                // under the same category map.
                nonITAssetCategoryID = assetCategoryEntityUtil.getIDForNONIT();
                nonITModulePropertyBasedTypeCountMap = modulePropertyBasedCategoryCountMap.get(nonITAssetCategoryID);

                if (CommonUtil.isValidMap(nonITModulePropertyBasedTypeCountMap)) {
                    modulePropertyBasedHierarchyCountMap = nonITModulePropertyBasedTypeCountMap.get(assetTypeID);
                    if (CommonUtil.isValidMap(modulePropertyBasedHierarchyCountMap)) {
                        moduleCountMap = modulePropertyBasedHierarchyCountMap.get(2);
                        if (CommonUtil.isValidMap(moduleCountMap)) {
                            // Reset so the IT pool does not carry over into the non-IT "Others"
                            // count.
                            otherCount = 0;
                            Hashtable nonITAssetTypeHashtable;
                            assetModuleIDs = moduleCountMap.keySet();
                            for (Long assetModuleID : assetModuleIDs) {
                                // Non-IT lookups use the module-specific instance for both the API
                                // plural name and the display name.
                                assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(assetModuleID);
                                apiPluralName = assetModuleEntityUtil.getApiPluralName(assetModuleID);
                                tempCount = moduleCountMap.getOrDefault(assetModuleID, 0);
                                assetsCount += tempCount;
                                if (CommonUtil.isValidBoolean(loadGraphInDialog)) {
                                    nonITAssetTypeHashtable = new Hashtable();
                                    nonITAssetTypeHashtable.put("InstallationCount", tempCount);
                                    nonITAssetTypeHashtable.put("ComponentTypeId", assetModuleID);
                                    nonITAssetTypeHashtable.put("ModuleName", apiPluralName);
                                    nonITAssetSummaryTable.put(assetModuleEntityUtil.getDisplayName(assetModuleID), nonITAssetTypeHashtable);
                                } else if (nonITAssetSummaryTable.size() < allowedMaximumCount) {
                                    nonITAssetTypeHashtable = new Hashtable();
                                    nonITAssetTypeHashtable.put("InstallationCount", tempCount);
                                    nonITAssetTypeHashtable.put("ComponentTypeId", assetModuleID);
                                    nonITAssetTypeHashtable.put("ModuleName", apiPluralName);
                                    nonITAssetSummaryTable.put(assetModuleEntityUtil.getDisplayName(assetModuleID), nonITAssetTypeHashtable);
                                } else {
                                    otherCount += tempCount;
                                }
                            }

                            // Added after the loop, so the "Others" row never counts toward the
                            // four-entry limit.
                            if (CommonUtil.isValidInteger(otherCount)) {
                                itAssetTypeHashtable = new Hashtable();
                                itAssetTypeHashtable.put("InstallationCount", otherCount);
                                nonITAssetSummaryTable.put("Others", itAssetTypeHashtable);
                            }
                        }
                    }
                }
            }

            // AssetsCount includes the modules pooled into "Others". It therefore equals the sum
            // of both tables' InstallationCount values as long as no display names collide.
            request.setAttribute("AssetSummary", "true");
            request.setAttribute("AssetsCount", assetsCount);

            // sort and set map
            request.setAttribute("ITAssets", CommonUtil.sortMap(new SortByCountReverse(), itAssetSummaryTable));
            request.setAttribute("Non-ITAssets", CommonUtil.sortMap(new SortByCountReverse(), nonITAssetSummaryTable));

            SDResourceBundle bnd = new SDResourceBundle(request);
            // The chart title text comes from the resource bundle built for this request.
            request.setAttribute("firstChartTitle", bnd.getString("sdp.inventory.lhsViews.asset"));

            Long lastScanTime = 0L;
            request.setAttribute("LastScannedTime", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), lastScanTime, "N/A"));

            String uemNextScanTime = UEMScheduleScanUtil.getLastScannedTimeUEM();
            // The UEM attribute is set only when the helper returns non-null, so views must cope
            // with it being absent.
            if (uemNextScanTime != null) {
                request.setAttribute("LastScannedTimeUEM", uemNextScanTime);
            }

            // Queried on every call whose count map passed the initial validity check, whatever
            // the IT and non-IT branches found.
            request.setAttribute("FailedWSCount", ComputerMetricAPIUtil.getInstance().getTotalCount(new JSONObject().put("name", "computer_failed_scan")));
        }
    }
}
