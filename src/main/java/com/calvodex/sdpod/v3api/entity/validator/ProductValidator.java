/*
 * Resolves and checks a product's product type before it is saved. validateAndPreProcess fills in
 * the product type ID from a nested product_type object given by id or name. It then removes that
 * object before the parent processing runs. validate, after the parent checks pass, allows
 * depreciation details only for products whose type is in the asset category. On update, it blocks
 * a switch from a non-IT to an IT type when the licence count cannot cover this product's assets.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;

import java.util.Collection;
import java.util.Map;

public class ProductValidator extends DefaultEntityValidator {
  
  public ProductValidator(Entity entity) {
    super(entity);
  }
  
  public void validateAndPreProcess(ProductBean oldBean, ProductBean newBean) throws Exception {
    Long productTypeID = newBean.fetchProductTypeID(null);
    // Resolution runs only when no valid ID is set yet. An id in product_type takes precedence
    // over name, and an object with neither raises 4001.
    if (!CommonUtil.isValidLong(productTypeID) && newBean.has("product_type")) {
      EntityBeanObject productTypeBeanObject = (EntityBeanObject) newBean.optJSONObject("product_type");
      if (productTypeBeanObject.has("id")) {
        productTypeID = productTypeBeanObject.optLong("id");
      }
      else if (productTypeBeanObject.has("name")) {
        String displayName = productTypeBeanObject.optString("name");
        productTypeID =  ProductTypeEntityUtil.getInstance().getIDFromDisplayName(displayName);
      }
      else {
        throw new SDPAPIException(4001, "product_type");
      }
      // If the lookup yields no valid ID, the bean keeps its current ID and no error is raised
      // here.
      if (CommonUtil.isValidLong(productTypeID)) {
        newBean.setProductTypeID(productTypeID);
      }
    }
  }
  
  @Override
  public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    // The casts select the ProductBean overload; without them the call would resolve to this
    // method again and recurse.
    validateAndPreProcess((ProductBean)oldBean, (ProductBean)newBean);
    if (newBean.has("product_type")) {
      // product_type is removed whether or not an ID was resolved from it.
      newBean.remove("product_type");
    }
    super.validateAndPreProcess(oldBean, newBean);
  }
  
  @Override
  public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    boolean valid = super.validate(diff, currentBean, apiRequest);
    if (valid) {
      ProductBean bean = (ProductBean) currentBean;
      Long productID = bean.getId();
      Long productTypeID = bean.getProductTypeID();
      ProductTypeEntityUtil entityUtil = ProductTypeEntityUtil.getInstance(productTypeID);
      EntityOperation operation = apiRequest.operation;
      if (EntityOperation.UPDATE.equals(operation) || EntityOperation.ADD.equals(operation)) {
        AssetDepreciationBean depreciationDetailObject = bean.fetchDepreciationDetail(null);
        if(depreciationDetailObject != null) {
          String categoryName = entityUtil.getCategoryName(productTypeID);
          // On add or update, a depreciation detail is allowed only when the type's category name
          // is exactly "asset".
          if(!"asset".equals(categoryName)) {
            throw new SDPAPIException("product.depreciation.errormessage", 4001, "depreciation_detail");
          }
        }
      }
      if (EntityOperation.UPDATE.equals(operation)) {
        ProductBean oldBean = (ProductBean) apiRequest.authInfo.oldBean;
        Long oldProductTypeID = oldBean.fetchProductTypeID(null);
        // The licence check runs only when the product type ID differs from the one in the stored
        // bean.
        if (!CommonUtil.isEqual(productTypeID, oldProductTypeID)) {
          AssetEntityUtil assetEntityUtil = AssetEntityUtil.getInstance();
          AssetModuleEntityUtil moduleEntityUtil = AssetModuleEntityUtil.getInstance(productTypeID);
          AssetModuleEntityUtil oldModuleEntityUtil = AssetModuleEntityUtil.getInstance(oldProductTypeID);
          // Switching from a non-IT to an IT product type consumes licences for existing assets
          if (CommonUtil.isValidBoolean(moduleEntityUtil.isITAsset(productTypeID)) && !CommonUtil.isValidBoolean(oldModuleEntityUtil.isITAsset(oldProductTypeID))) {
            Collection<Long> stateIds = assetEntityUtil.getLicensedStateIDs();
            // Counts this product's assets in licensed states; if the licence count cannot cover
            // that number, error 7001 is raised.
            Long assetCount = AssetDOUtil.getInstance().getCount(stateIds, productID, null);
            if (!assetEntityUtil.validLicenseCount(assetCount)) {
              throw new SDPAPIException("sdp.admin.producttype.nonit.it.license.error", 7001);
            }
          }
        }
      }
    }
    return valid;
  }
}
