package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetCostFactorDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetCostFactorBean  extends EntityBeanObject{
	private static final Logger LOGGER = Logger.getLogger(AssetCostFactorBean.class.getName());

	public static AssetCostFactorBean getEntityBeanObject() throws Exception {
		Entity assetCostFactor = Entity.getByName("asset_cost_factor");
		return (AssetCostFactorBean)assetCostFactor.getNewBeanObject();
	}

	/**
	 * Prefers the stored id. Otherwise it resolves the id from the name through
	 * AssetCostFactorDOUtil, and returns alt if that gives no valid id. It uses optName rather
	 * than fetchName, so the two fetchers never call each other.
	 */
	public Long fetchID(Long alt) {
		Long id=null;
		if(this.has("id")) {
			return this.optLongObject("id", alt);
		}
		String name=optName(null);
		id	=AssetCostFactorDOUtil.getInstance().getAssetCostFactorID(name);
		if(CommonUtil.isValidLong(id)) {
			return id;
		}
		return alt;
	} 
	public Long optID(Long alt) {
		if(this.has("id")) {
			return this.optLongObject("id", alt);
		}
		return alt;
	} 

	/**
	 * Mirror of fetchID: stored name first, then a lookup by id, which is null when no id is
	 * stored.
	 */
	public String fetchName(String alt) {
		String name=null;
		if(this.has("name")) {
			return this.optString("name", alt);
		}
		Long id=optID(null);
		name	=AssetCostFactorDOUtil.getInstance().getAssetCostFactorName(id);
		if(CommonUtil.isValidString(name)) {
			return name;
		}
		return alt;
	} 
	public String optName(String alt) {  
			if(this.has("name")) {
				return this.optString("name", alt);
			}
			return alt;
		} 
	public String getName() {  
		return this.optString("name");
	} 
}
