package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetCostBean  extends AssetSubEntityBean{
	private static final Logger LOGGER = Logger.getLogger(AssetCostBean.class.getName());
	/**
	 * The cast requires cost_factor to hold an AssetCostFactorBean instance; a plain JSON object
	 * there throws ClassCastException.
	 */
	public  AssetCostFactorBean getAssetCostFactor()  {
		return   (AssetCostFactorBean)this.optJSONObject("cost_factor");	 
	} 

	public AssetCostFactorBean fetchAssetCostFactor(AssetCostFactorBean alt) {
		if(hasAssetCostFactor()) {
			return  (AssetCostFactorBean) this.optJSONObject("cost_factor",alt);
		}
		return alt;
	} 

	public Boolean hasAssetCostFactor() {
		return this.has("cost_factor");
	}

	/**
	 * null when there is no cost factor or CommonUtil.isValid rejects it.
	 */
	public Long getAssetCostFactorID()  {
		AssetCostFactorBean assetCostFactorBean=getAssetCostFactor(); 
		if(CommonUtil.isValid(assetCostFactorBean)) {
			return assetCostFactorBean.getId();
		}
		return null;
	}

	public Long getDate(){
		return getDateTimeValue("date");
	}

}
