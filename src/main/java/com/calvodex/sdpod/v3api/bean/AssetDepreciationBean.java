package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetDepreciationBean  extends EntityBeanObject{
	private static final Logger LOGGER = Logger.getLogger(AssetDepreciationBean.class.getName());
	
	public DepreciationTypeBean getDepreciationType() {
		return ((DepreciationTypeBean)this.optJSONObject("depreciation_type"));
	}
	
	/**
	 * Returns the stored value only when it is a DepreciationTypeBean instance. Any other value,
	 * including a plain JSON object, gives alt, whereas getDepreciationType's cast would throw.
	 */
	public DepreciationTypeBean fetchDepreciationType(DepreciationTypeBean alt) {
		if (this.hasDepreciationType()) {
			Object depreciationTypeObject = this.opt("depreciation_type");
			if (depreciationTypeObject instanceof DepreciationTypeBean) {
			    return (DepreciationTypeBean) depreciationTypeObject;
			}
		}
		return alt;
	} 
	
	public Boolean hasDepreciationType() {
		return this.has("depreciation_type");
	}
	
	/**
	 * alt is returned when no usable type is stored, and it also serves as the type's own fallback
	 * for the name. fetchDepreciationTypeId follows the same pattern.
	 */
	public String  fetchDepreciationTypeName(String alt) {
		DepreciationTypeBean depreciationType =fetchDepreciationType(null);
		if(CommonUtil.isValid(depreciationType)) {
			return   depreciationType.fetchName(alt);
		}
		return alt;
	}
	
	public Long  fetchDepreciationTypeId(Long alt) {
		DepreciationTypeBean depreciationType =fetchDepreciationType(null);
		if(CommonUtil.isValid(depreciationType)) {
			return   depreciationType.fetchID(alt);
		}
		return alt;
	}
	
	/**
	 * Salvage value, useful life and percent each return alt when the key is absent, and pass alt
	 * as the lookup default otherwise.
	 */
	public Double fetchSalvageValue(Double alt) {
		if(this.hasSalvageValue()) {
			return(this.optDoubleObject("salvage_value",alt));
		}
		return alt;
	}

	public Boolean hasSalvageValue() {
		return this.has("salvage_value");
	}
	
	public Long fetchUsefulLife(Long alt) {
		if(this.hasUsefulLife()) {
			return(this.optLongObject("useful_life",alt));
		}
		return alt;
	}

	public Boolean hasUsefulLife() {
		return this.has("useful_life");
	} 
	public Double fetchDepreciationPercent(Double alt) {
		if(this.hasDepreciationPercent()) {
			return(this.optDoubleObject("depreciation_percent",alt));
		}
		return alt;
	}

	public Boolean hasDepreciationPercent() {
		return this.has("depreciation_percent");
	}
	
}
