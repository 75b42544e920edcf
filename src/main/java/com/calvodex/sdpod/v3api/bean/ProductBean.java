/*
 * Reads product values from the underlying JSON. fetchID and fetchName can fill in a missing id or
 * name by asking ComponentDOUtil to look it up from the other value. Nested objects under
 * asset_type, asset_category, depreciation_detail and all_product_type are returned cast to their
 * bean types, and the ID helpers read through those beans. Fetch methods fall back to the caller's
 * value when nothing usable is found.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDOUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProductBean extends EntityBeanObject{

	private static final Logger LOGGER = Logger.getLogger(ProductBean.class.getName());

	public Long fetchID(Long alt) {
		// When id is absent, the stored name, which may be null, is passed to
		// ComponentDOUtil.getComponentID. The result is used only if CommonUtil.isValidLong
		// accepts it; otherwise alt is returned.
		Long id=null;
		if(this.has("id")) {
			return this.optLongObject("id", alt);
		}
		else {
			// Uses optName rather than fetchName, so fetchID and fetchName never call each other
			// in a loop.
			String name = optName(null);
			id = ComponentDOUtil.getInstance().getComponentID(name);
			if(CommonUtil.isValidLong(id)){
				return id;
			}
		}
		return alt;
	}

	/**
	 * Not make DB call
	 * @param alt
	 * @return
	 */
	public Long optID(Long alt) {
		if(this.has("id")) {
			return this.optLongObject("id", alt);
		}
		return alt;
	}

	public String fetchName(String alt) {
		String name=null;
		if(this.has("name")) {
			return this.optString("name", alt);
		}
		else {
			// Mirror of fetchID: the id comes from optID to avoid lookup recursion, and a null id
			// is still passed to getComponentName.
			Long id = optID(null);
			name = ComponentDOUtil.getInstance().getComponentName(id);
			if(CommonUtil.isValidString(name)) {
				return name;
			}
		}
		return alt;
	}

	/**
	 * Not make DB call
	 * @param alt
	 * @return
	 */
	public String optName(String alt) {
		if(this.has("name")) {
			return this.optString("name", alt);
		}
		return alt;
	}

	/**
	 * Not make DB call
	 * @return
	 */
	public String getName() {
		return this.optString("name");
	}

	/**
	 * Not make DB call
	 * @return
	 */
	public AssetTypeBean getAssetType() {
		// optJSONObject yields null when asset_type is absent or not a JSON object; a present
		// object must be an AssetTypeBean for the cast to succeed.
		return (AssetTypeBean) this.optJSONObject("asset_type");
	}

	public AssetTypeBean fetchAssetType(AssetTypeBean obj) {
		if(this.hasAssetType()) {
			// The two-argument optJSONObject returns obj when the value is not a JSON object, so
			// obj is the fallback in both branches.
			return (AssetTypeBean) this.optJSONObject("asset_type", obj);
		}
		return obj;
	}

	public Boolean hasAssetType() {
		return this.has("asset_type");
	}

	/**
	 * Not make DB call
	 * @return
	 */
	public Long getAssetTypeID() {
		AssetTypeBean assetType = this.getAssetType();
		// Returns null unless CommonUtil.isValid accepts the nested asset type.
		if(CommonUtil.isValid(assetType)) {
			return assetType.getId();
		}
		return null;
	}

	/**
	 * Not make DB call
	 * @return
	 */
	public AssetCategoryBean getAssetCategory() {
		return (AssetCategoryBean) this.optJSONObject("asset_category");
	}

	/**
	 * Not make DB call
	 * @return
	 */
	public Long getAssetCategoryID() {
		AssetCategoryBean assetCategory = this.getAssetCategory();
		if(CommonUtil.isValid(assetCategory)) {
			return assetCategory.getId();
		}
		return null;
	}

	public AssetDepreciationBean fetchDepreciationDetail(AssetDepreciationBean obj) {
		if(this.hasDepreciationDetail()) {
			return (AssetDepreciationBean) this.optJSONObject("depreciation_detail", obj);
		}
		return obj;
	}

	public Boolean hasDepreciationDetail() {
		return this.has("depreciation_detail");
	}

	public JSONObject getSoftware() {
		return this.optJSONObject("software");
	}

	public JSONObject fetchSoftware(JSONObject obj) {
		if(this.hasSoftware()) {
			return this.optJSONObject("software", obj);
		}
		return obj;
	}

	public Boolean hasSoftware() {
		return this.has("software");
	}

	public String getManufacturer() {
		return this.optString("manufacturer");
	}

	public String getPartNo() {
		return this.optString("part_no");
	}

	/**
	 * get Product Type Object for optProductTypeBean
	 *
	 * @return
	 */
	public ProductTypeBean fetchProductType(ProductTypeBean optProductTypeBean) {
		if (this.hasProductType()) {
			// The product type is stored under all_product_type, and every product type accessor
			// in this class uses that key.
			return (ProductTypeBean) this.optJSONObject("all_product_type", optProductTypeBean);
		}
		return optProductTypeBean;
	}

	/**
	 * get Product Type Object for null
	 *
	 * @return
	 */
	public ProductTypeBean getProductType() {
		return (ProductTypeBean) this.optJSONObject("all_product_type");
	}

	/**
	 * Has Product Type Object
	 *
	 * @return
	 */
	public Boolean hasProductType() {
		return this.has("all_product_type");
	}

	/**
	 * set Product Type Object using ID
	 */
	public void setProductTypeID(Long productTypeID) {
		// Ids rejected by CommonUtil.isValidLong leave the field untouched. A failure while
		// building the reference object is logged at SEVERE and swallowed, so the old value also
		// stays.
		if(CommonUtil.isValidLong(productTypeID)) {
			try {
				this.put("all_product_type", EntityBeanUtil.getTempObject("all_product_type", productTypeID));
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Product type cannot be set", ex);
			}
		}
		
	}

	/**
	 * get Product Type ID
	 *
	 * @return
	 */
	public Long fetchProductTypeID(Long alt) {
		// Hands the same alt to the nested bean's fetchID; without a valid nested product type,
		// alt is returned directly.
		ProductTypeBean productTypeBeanObject = this.fetchProductType(null);
		if (CommonUtil.isValid(productTypeBeanObject)) {
			return productTypeBeanObject.fetchID(alt);
		}
		return alt;
	}

	/**
	 * get Product Type ID
	 *
	 * @return
	 */
	public Long getProductTypeID() {

		ProductTypeBean productTypeBeanObject = this.getProductType();

		if (CommonUtil.isValid(productTypeBeanObject)) {
			return productTypeBeanObject.getId();
		}

		return null;
	}

	/**
	 * get Product Type Name
	 *
	 * @return
	 */
	public String getProductTypeName() {

		ProductTypeBean productTypeBeanObject = this.getProductType();

		if (CommonUtil.isValid(productTypeBeanObject)) {
			return productTypeBeanObject.getName();
		}

		return null;
	}

	/**
	 * get Category ID with Product Type ID
	 *
	 * @return
	 */
	public Long fetchAssetCategoryIDOfProductType(Long alt) {
		// Same pattern as fetchProductTypeID, handing off to the nested bean's
		// fetchAssetCategoryID.
		ProductTypeBean productTypeBeanObject = this.fetchProductType(null);

		if (CommonUtil.isValid(productTypeBeanObject)) {
			return productTypeBeanObject.fetchAssetCategoryID(alt);
		}
		return alt;
	}

	/**
	 * get Asset Type ID with Product Type ID
	 *
	 * @return
	 */
	public Long fetchAssetTypeIDOfProductType(Long alt) {
		// Same pattern, handing off to the nested bean's fetchAssetTypeID.
		ProductTypeBean productTypeBeanObject = this.fetchProductType(null);

		if (CommonUtil.isValid(productTypeBeanObject)) {
			return productTypeBeanObject.fetchAssetTypeID(alt);
		}
		return alt;
	}

}
