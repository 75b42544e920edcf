/*
 * Reacts to saved product adds and updates by clearing cached data for the product's tables and
 * pushing changed values into related records. On updates it recomputes depreciation when
 * depreciation_detail changed. When the product type ID differs from the old bean's, it handles
 * replenishments and the type change. It also refreshes purchase request and purchase order items
 * that use the product.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.sdpod.v3api.bean.ProductBean;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ProductListenerUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ProductListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(ProductListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType eventType = event.getType();
        // The new bean comes from the request input and the old one from the auth info, while the
        // product ID is read from the context request's input data.
        ProductBean newBean = (ProductBean) event.request.inputData.getCurrentBeanObject();
        ProductBean oldBean = (ProductBean) event.request.authInfo.oldBean;
        Map<String, FieldDiff> diff = event.differingValues;
        APIRequest apirequest = APIContext.getAPIRequest();
        Long productID = apirequest.inputData.getCurrentEntityID();
        if (EventType.ADD.equals(eventType) || EventType.UPDATE.equals(eventType)) {
            // Cached data is removed for every table of the entity, on adds as well as updates.
            List tableList = event.getEntity().getAllTables();
            CacheManager.getCacheRepository().removeCachedData(tableList);
        }
        if (EventType.UPDATE.equals(eventType)) {
            if (diff.containsKey("depreciation_detail")) {
                AssetDepreciationBean depreciationBean = newBean.fetchDepreciationDetail(null);
                ProductListenerUtil.getInstance().handleDepreciationChange(productID, depreciationBean);
            }
            Long newProductTypeID = newBean.fetchProductTypeID(null);
            Long oldProductTypeID = oldBean.fetchProductTypeID(null);

            // Both handlers run only when the two type IDs differ according to CommonUtil.isEqual,
            // replenishments first.
            if (!CommonUtil.isEqual(newProductTypeID, oldProductTypeID)) {
                ProductListenerUtil.getInstance().handleProductModificationForReplenishments(productID);
                ProductListenerUtil.getInstance().handleProductTypeChange(productID, newProductTypeID);
            }
            String partNo = newBean.getPartNo();
            String[] productIDs = {productID.toString()};
            // Use in purchase orders and requests is looked up on every update, whatever changed,
            // because the name and type are copied below even without a part_no diff.
            Boolean isProductUsedInPO = POUtil.getInstance().isProductUsedInPO(productIDs);
            Boolean isProductUsedInPR = POUtil.getInstance().isProductUsedInPR(productIDs);

            // The part number is copied only when the product is used in either module and part_no
            // is in the diff.
            if ((CommonUtil.isValidBoolean(isProductUsedInPO) || CommonUtil.isValidBoolean(isProductUsedInPR)) && diff.containsKey("part_no")) {
                POUtil.getInstance().updatePartNoInPurchaseModule(productID, partNo);
            }

            if (CommonUtil.isValidBoolean(isProductUsedInPR)) {
                POUtil.getInstance().updatePurchaseRequestItem(productID,newBean.getName(),newProductTypeID);
            }

            if (CommonUtil.isValidBoolean(isProductUsedInPO)) {
                POUtil.getInstance().updatePurchaseOrderItem(productID,newBean.getName(),newProductTypeID);
            }
        }
    }

}
