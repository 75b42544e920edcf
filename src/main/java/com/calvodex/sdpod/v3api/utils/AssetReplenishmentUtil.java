/*
 * Deletes every asset replenishment tied to a product type, but only when a ComponentType row is
 * found for that type ID. The replenishments are fetched by their PRODUCTTYPEID column and removed
 * one by one through the asset_replenishment delete API as the current user. A single lazily
 * created instance is shared by callers.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class AssetReplenishmentUtil {
	protected static final Logger LOGGER = Logger.getLogger(AssetReplenishmentUtil.class.getName());

	private static AssetReplenishmentUtil util = null;

	
	/**
	 * Creates the shared instance on the first call and returns that same instance afterward.
	 */
	public static AssetReplenishmentUtil getInstance()
	{		
		if (util == null){		
	    	util = new AssetReplenishmentUtil();  		
		}
    	return util;
	}
	
	public void handleProdTypeDeletionOfHiddenTypesForReplenishments(Long productTypeID) throws Exception{
		Criteria prodTypeCri = ComponentTypeDO.getInstance().getCriteria(productTypeID);
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType", prodTypeCri);
		
		// An unknown type ID yields no ComponentType row, so no replenishments are touched.
		if(dObj.containsTable("ComponentType")){
			// Directly delete all the replenishments related to that type
			DataObject repObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AssetReplenishments", new Criteria(Column.getColumn("AssetReplenishments", "PRODUCTTYPEID"), productTypeID, QueryConstants.EQUAL));
			if(repObj!= null && repObj.containsTable("AssetReplenishments")){
				 Iterator repIt = repObj.getRows("AssetReplenishments");
				 // One map, with is_internal set to true, is built once and passed to every delete
				 // call.
				 HashMap<String, String> transientMap = new HashMap<>();
				 transientMap.put("is_internal","true");
				 while(repIt.hasNext()){
					 Row repRow = (Row) repIt.next();
					 Long repId = (Long) repRow.get("ASSETREPLENISHMENTID");
					 // If one delete throws, the exception ends the loop, so later rows are not
					 // deleted by this call.
					 SDPAPIUtil.invokeDeleteAPI("asset_replenishment", repId, null, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE,transientMap);					 
				 }
			}
		}
	}
}
