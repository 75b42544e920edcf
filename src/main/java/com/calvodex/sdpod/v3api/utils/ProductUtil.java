/*
 * Product-level helpers reached through a lazily created shared instance. A product type change
 * looks up the asset type and asset category of the new type and passes them with the product and
 * type IDs to AssetUtil.updateProduct. Dependency counts for one or several products come straight
 * from ComponentMetricsDOUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ProductUtil {
    protected static final Logger LOGGER = Logger.getLogger(ProductUtil.class.getName());
    private static ProductUtil util = null;

    /**
     * Created on the first call and reused afterwards.
     */
    public static ProductUtil getInstance() {
        if(util == null) {
            try {
                if(util == null) {
                    util = new ProductUtil();
                }
            } catch (Exception e) {

            }
        }
        return util;
    }


    /**
     * Does nothing when the new type is null or equal to the old one, for example 5 and 5; both
     * lookups use the new type's ID.
     */
    public void updateProductType(Long productId, Long newProductTypeId, Long oldProductTypeId) throws Exception{
        if(newProductTypeId != null && !newProductTypeId.equals(oldProductTypeId)){
            Long assetTypeId = AssetModuleEntityUtil.getInstance().getAssetTypeID(newProductTypeId);
            Long assetCategoryId = AssetModuleEntityUtil.getInstance().getAssetCategoryID(newProductTypeId);
            AssetUtil assetUtil = AssetUtil.getInstance();
            assetUtil.updateProduct(productId,newProductTypeId,oldProductTypeId,assetTypeId,assetCategoryId);
        }
    }

    /**
     * The array and single-ID overloads both return ComponentMetricsDOUtil's result unchanged.
     */
    public JSONObject getDependenciesCountObject(Long[] productIDs) throws Exception {
        ComponentMetricsDOUtil componentMetricsDOUtil = ComponentMetricsDOUtil.getInstance();
        return componentMetricsDOUtil.getDependenciesCountObject(productIDs);
    }

    public JSONObject getDependenciesCountObject(Long productID) throws Exception {
        ComponentMetricsDOUtil componentMetricsDOUtil = ComponentMetricsDOUtil.getInstance();
        return componentMetricsDOUtil.getDependenciesCountObject(productID);
    }

}
