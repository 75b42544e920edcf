/*
 * Keeps assets and replenishments in line with changes made to a product. Replenishment rows for
 * the product are read from the table and each one is deleted through the API. Depreciation
 * changes page through the product's assets 100 at a time and either recompute depreciation from a
 * template or clear the stored values. Product type changes page through assets whose module
 * differs from the new type and update them in batches, retrying failures once and writing what
 * still fails to the system log. Callers reach the class through a shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListenerUtil {
    private static final Logger LOGGER = Logger.getLogger(ProductListenerUtil.class.getName());

    /**
     * Shared instance, built by the first getInstance call and reused by every later call.
     */
    private static ProductListenerUtil util = null;
    /**
     * Builds the instance when none exists yet. If construction throws, the error is logged and
     * null is returned, so a later call tries again.
     */
    public static ProductListenerUtil getInstance() {
        if(util == null) {
            try {
                if(util == null) {
                    util = new ProductListenerUtil();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Instance cannot be created",e);
            }
        }
        return util;
    }

    /**
     * Reads the product's replenishment rows straight from the AssetReplenishments table by
     * PRODUCTID, then deletes each one through the asset_replenishment delete API as the current
     * user, so each record goes through the API's own delete handling. A product with no
     * replenishments gives no rows and makes no calls.
     */
    public void handleProductModificationForReplenishments(Long productId) throws Exception {

        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AssetReplenishments", new Criteria(Column.getColumn("AssetReplenishments","PRODUCTID"),productId,QueryConstants.EQUAL));
        if(dObj!=null && dObj.containsTable("AssetReplenishments")){
            Iterator it = dObj.getRows("AssetReplenishments");
            // A single map marked is_internal is passed as the transient data of every delete
            // request in the loop.
            HashMap<String, String> transientMap=new HashMap<>();
            transientMap.put("is_internal", "true");

            while(it.hasNext()){
                Row repRow = (Row)it.next();
                Long repId = (Long)repRow.get("ASSETREPLENISHMENTID");
                SDPAPIUtil.invokeDeleteAPI("asset_replenishment", repId, null, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, transientMap);
            }
        }
    }
    /**
     * Handles assets of the product that match is_asset_depreciation false, one page of up to 100
     * at a time. With a template, each asset gets an entry built from it plus the asset's own id,
     * purchase cost and acquisition date, and the whole page goes to one calculation request. With
     * a null template, the assets are marked as not calculated and their stored depreciation rows
     * are deleted. Any failure is logged and rethrown to the caller.
     */
    public void handleDepreciationChange(Long productID, AssetDepreciationBean depreciationBean) throws Exception  {
        // Page size; the start index step further down also uses 100, so the two must change
        // together.
        Integer rowCount = 100;
        Integer startIndex = 1;
        Collection<Long> assetsArray = new ArrayList<>();
        JSONObject resultObject = null;
        try {
            do {
                JSONObject listInfo = new JSONObject();
                listInfo.put("sort_field", "id");
                listInfo.put("row_count", rowCount).put("start_index", startIndex);
                listInfo.put("search_criteria", new JSONObject()
                        .put("field", "product.id")
                        .put("value", productID)
                        .put("condition", "is")
                        .put("logical_operator", "AND")
                .put("children", new JSONArray().put(new JSONObject()
                                .put("field","is_asset_depreciation")
                                .put("value",false)
                                .put("condition","is")
                                .put("logical_operator","AND"))));
                listInfo.put("fields_required", new JSONArray().put("id").put("product").put("purchase_cost").put("acquisition_date").put("is_asset_depreciation"));
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset_asset", listInfo, null, ServiceDeskUtil.getInstance().getUserId(), true, false);
                    if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                        resultObject = apiRequest.er.getResultJSON(EntityOperation.GET);
                        if (resultObject != null) {
                            JSONArray resourcesData = resultObject.getJSONArray("asset_assets");
                            JSONArray depreciationValues = new JSONArray();
                            JSONArray assets = new JSONArray();
                            if (depreciationBean != null) {
                                for (int ind = 0; resourcesData != null && ind < resourcesData.length(); ind++) {
                                    // Each entry of the list result is read as an AssetBean to get
                                    // its id, acquisition date and purchase cost.
                                    AssetBean resource = (AssetBean) resourcesData.getJSONObject(ind);
                                    Long resId = resource.getId();
                                    Long acquisition_date = resource.getAcquisitionDate();
                                    Double purchase_cost = resource.getPurchaseCost();
                                    assets.put(resId);
                                    // The entry starts from the template, then the asset-specific
                                    // fields written next overwrite it for this asset only.
                                    JSONObject depreciationValue = (JSONObject) depreciationBean.clone();
                                    depreciationValue.put("asset_id", resId);
                                    depreciationValue.put("purchase_cost", purchase_cost);
                                    depreciationValue.put("acquisition_date", acquisition_date);

                                    depreciationValues.put(depreciationValue);
                                }
                                (new DepreciationApiUtil()).depreciationCalculationForAssets(new JSONObject().put("assets", assets)
                                        .put("depreciation_details", depreciationValues));
                            } else {
                                for (int ind = 0; resourcesData != null && ind < resourcesData.length(); ind++) {
                                    AssetBean resource = (AssetBean) resourcesData.getJSONObject(ind);
                                    Long resId = resource.getId();
                                    // This list is declared outside the paging loop and never
                                    // cleared, so on each page it holds the IDs of every page read
                                    // so far.
                                    assetsArray.add(resId);
                                }
                                // With no matching assets on the page, neither the flag update nor
                                // the row deletion runs.
                                if (!assetsArray.isEmpty()) {
                                    AssetDOUtil.getInstance().setIsDepreciationCalculated(false, assetsArray);
                                    DepreciationValueDO.getInstance().deleteRows(assetsArray);
                                }
                            }
                            // Moves to the next page. For 250 matching assets the start index goes
                            // 1, 101, 201, and the third page reports no more rows, which ends the
                            // loop.
                            if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
                                startIndex = startIndex + 100;
                            }
                        }
                    } else {
                        // A failed list call stops paging; the catch below logs it with the
                        // product id and rethrows it.
                        throw new Exception("Failed to fetch assets for productID: " + productID);
                    }
            } while (resultObject != null && resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));

        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error in handleDepreciationChange for productID: " + productID, e);
            throw e;
        }

    }
    /**
     * Moves each asset of the product whose module is not the new type onto that type, page by
     * page. Each page is updated as one batch, in its own transaction when the current API request
     * allows one. Failed IDs are retried once, and those still failing go to the system log.
     * Errors end the run and are logged here; the caller gets no exception.
     */
    public void handleProductTypeChange(Long productID, Long newProductTypeID) throws Exception {
        Integer rowCount = 100;
        Integer startIndex = 1;
        JSONObject resultObject = null;
        ArrayList<Long> failedIDs = new ArrayList<>();
        ArrayList<Long> resourceIDs = new ArrayList<>();
        TransactionManager txnMgr = null;
        Boolean isSuccess = false;
        try {
            APIRequest parentReq = APIContext.getAPIRequest();
            // The current request decides whether this method may begin transactions; when it may
            // not, no begin, commit or rollback happens here.
            Boolean canBeginTxn = parentReq.beginNewTxn;
            if(canBeginTxn){
                txnMgr = ResourcesUtil.getInstance().getUserTransaction();
            }
            do {
                try {
                    JSONObject listInfo = new JSONObject();
                    listInfo.put("sort_field", "id");
                    listInfo.put("sort_order", "asc");
                    listInfo.put("row_count", rowCount).put("start_index", startIndex);
                    listInfo.put("search_criteria", new JSONObject()
                            .put("field","product.id")
                            .put("value",productID)
                            .put("condition","is")
                            .put("logical_operator","AND")
                    .put("children", new JSONArray().put(new JSONObject()
                            .put("field", "module.id")
                            .put("value", newProductTypeID)
                            .put("condition", "is not")
                            .put("logical_operator", "AND"))));
                    listInfo.put("fields_required", new JSONArray().put("id").put("product").put("module"));
                    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset_asset", listInfo, null, ServiceDeskUtil.getInstance().getUserId(), true, false);
                    if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                        throw new Exception("Failed to fetch assets for productID: " + productID + " and newProductTypeID: " + newProductTypeID);
                    }
                    resultObject = apiRequest.er.getResultJSON(EntityOperation.GET);
                    if (resultObject != null) {
                        // Assets found on this page are gathered into resourceIDs and sent as one
                        // batch.
                        JSONArray resourcesData = resultObject.getJSONArray("asset_assets");
                        for (int i = 0; i < resourcesData.length(); i++) {
                            AssetBean resourceData = (AssetBean) resourcesData.getJSONObject(i);
                            resourceIDs.add(resourceData.getId());
                        }
                        if (!resourceIDs.isEmpty()) {
                            // Reset for each page, so an earlier page's success cannot make this
                            // batch commit.
                            isSuccess = false;
                            try {
                                if (txnMgr != null) {
                                    txnMgr.begin();
                                }
                                processAssetBatch(productID, newProductTypeID, resourceIDs, failedIDs);

                                // Retries only when some but not all assets failed; if the whole
                                // page failed, there is no retry. Example: 100 assets, 3 fail,
                                // those 3 are retried, 1 fails again, so failedIDs ends with that
                                // one ID.
                                if (!failedIDs.isEmpty() && failedIDs.size() < resourceIDs.size()) {
                                    ArrayList<Long> retryResourceIDs = new ArrayList<>(failedIDs);
                                    failedIDs.clear();
                                    LOGGER.log(Level.INFO, "Retrying product type modification once for asset IDs: {0}", retryResourceIDs);
                                    processAssetBatch(productID, newProductTypeID, retryResourceIDs, failedIDs);
                                }
                                isSuccess = true;
                            } catch (Exception batchEx) {
                                LOGGER.log(Level.WARNING, "Failed to process asset batch", batchEx);
                                // Any exception in the batch marks every asset of the page as
                                // failed, and isSuccess false makes the code below roll back.
                                failedIDs.clear();
                                failedIDs.addAll(resourceIDs);
                                isSuccess = false;
                            } finally {
                                // The commit check comes before the rollback check, so a failed
                                // commit, which sets isSuccess false, still reaches the rollback.
                                if (txnMgr != null && isSuccess) {
                                    try {
                                        txnMgr.commit();
                                    } catch (Exception commitEx) {
                                        LOGGER.log(Level.WARNING, "Failed to commit asset batch transaction in finally block", commitEx);
                                        failedIDs.clear();
                                        failedIDs.addAll(resourceIDs);
                                        isSuccess = false;
                                    }
                                }
                                if (txnMgr != null && !isSuccess) {
                                    try {
                                        txnMgr.rollback();
                                    } catch (Exception rbEx) {
                                        LOGGER.log(Level.WARNING, "Failed to rollback asset batch transaction in finally block", rbEx);
                                    }
                                }
                            }
                            // Cleared so that the next page collects only its own IDs.
                            resourceIDs.clear();
                            // Waits 100 milliseconds before the next page is requested.
                            Thread.sleep(100);
                            // Updated assets take the new module and drop out of the "is not"
                            // search, so the start index does not move after a clean batch. With
                            // one asset left failing on the first page, it moves from 1 to 2.
                            if(!failedIDs.isEmpty()){
                                LOGGER.log(Level.INFO,"Cannot modify product type for the following assets : {0}",failedIDs);
                                ErrorLogUtil.getInstance().populateSystemLog("asset","modify_type","Cannot modify product type for the following assets : "+failedIDs.toString(),null, 1,1);
                                // Failed assets still match the search, so skip past them on the next page
                                startIndex += failedIDs.size();
                                failedIDs.clear();
                            }
                        }
                    }
                }catch (Exception e){
                    // Failures already gathered on this page are logged before the exception
                    // leaves the loop; the outer catch then logs the exception itself.
                    if(!failedIDs.isEmpty()) {
                        LOGGER.log(Level.INFO, "Cannot modify product type for the following assets : {0}", failedIDs);
                        ErrorLogUtil.getInstance().populateSystemLog("asset", "modify_type", "Cannot modify product type for the following assets : " + failedIDs.toString(), null, 1, 1);
                        failedIDs.clear();
                    }
                    throw e;
                }

            } while (resultObject != null && resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));
            if(!failedIDs.isEmpty()){
                LOGGER.log(Level.INFO,"Cannot modify product type for the following assets : {0}",failedIDs);
                ErrorLogUtil.getInstance().populateSystemLog("asset","modify_type","Cannot modify product type for the following assets : "+failedIDs.toString(),null, 1,1);
            }
        } catch (Exception e) {
            // The exception is swallowed here, so the caller returns normally even when a list
            // call or a batch failed.
            LOGGER.log(Level.SEVERE,"Error in handleProductTypeChange for productID: {0} : {1}",new Object[]{productID,e});
        }
    }

    /**
     * Sends one bulk UPDATE for all given asset IDs, setting product and module to the given
     * values under the modify_type operation. Each response_status entry whose status equals
     * Failed, ignoring case, adds its id to failedIDs; other entries are taken as updated. A null
     * result throws, and handleProductTypeChange then treats the whole batch as failed.
     */
    private void processAssetBatch(Long productID, Long newProductTypeID, ArrayList<Long> resourceIDs, ArrayList<Long> failedIDs) throws Exception {
        JSONObject input_data = new JSONObject();
        JSONObject inputObj = new JSONObject();
        inputObj.put("product", new JSONObject().put("id", productID));
        inputObj.put("module", new JSONObject().put("id", newProductTypeID));
        // The fields to set go under the asset_asset key, and the same body is applied to every ID
        // in the batch.
        input_data.put("asset_asset", inputObj);
        APIRequest req = SDPAPIUtil.invokeConvenienceOperation(
                "asset_asset",
                resourceIDs.toArray(new Long[0]),
                null,
                EntityOperation.UPDATE,
                input_data,
                ServiceDeskUtil.getInstance().getUserId(),
                false,
                false,
                "modify_type",
                null,
                true,
                false,
                null,
                true
        );
        JSONObject response = req.er.getResultJSON(EntityOperation.UPDATE);
        if (response != null) {
            JSONArray result = response.getJSONArray("response_status");
            for(int ind=0;ind<result.length();ind++){
                JSONObject obj = result.getJSONObject(ind);
                if(obj.getString("status").equalsIgnoreCase("Failed")){
                    failedIDs.add(obj.getLong("id"));
                }
            }
        } else {
            throw new Exception("Failed to process asset batch for productID: " + productID + " and newProductTypeID: " + newProductTypeID);
        }
    }
}
