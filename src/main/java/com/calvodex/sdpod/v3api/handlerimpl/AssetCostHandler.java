/*
 * Serves asset cost records as a sub-entity of assets. The table link between Resources and
 * ResourceCost uses RESOURCEID. When input is converted to a DataObject, a missing RESOURCEID on
 * the first cost row is filled with the navigation parent id. Allowed values for the cost_factor
 * field are narrowed depending on whether the owning asset is operation restricted.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetCostFactorDO;
import com.calvodex.sdpod.v3api.utils.AssetCostFactorDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;

public class AssetCostHandler extends AssetSubEntityHandler
{
	public AssetCostHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public String getParentColumnName(Field identifierField, String parentTableName, String currentTableName) 
	{
		// Only the Resources-to-ResourceCost pair is mapped here; every other pair uses the parent
		// class's column.
		if("Resources".equals(parentTableName) && "ResourceCost".equals(currentTableName))
		{
			return "RESOURCEID";
		}
		return super.getParentColumnName(identifierField, parentTableName, currentTableName);
	}
	
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception 
	{
		DataObject dobj = super.convertToDO(apiRequest);
		// Only the first ResourceCost row is checked. A missing RESOURCEID takes the parent id
		// from the navigation info, and updateRow runs whenever the table is present, even when
		// nothing was set.
		if(dobj != null && dobj.containsTable("ResourceCost"))
		{
			Row costRow = dobj.getFirstRow("ResourceCost");
			if(costRow.get("RESOURCEID") == null)
			{
				Long resourceId = apiRequest.navigationInfo.getParentId();
				costRow.set("RESOURCEID", resourceId);
			}
			dobj.updateRow(costRow);
		}
		return dobj;
	}
	
	/**
	 * For the 'cost_factor' field, restricts the allowed cost factors to the operation restricted ones
	 * when the asset the cost belongs to is operation restricted.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(
			Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData,
			Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception 
	{
		// The parent class's criteria are computed first; this method only merges an extra
		// criterion into them.
		baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData,
				currentValueInDB, joins, apiRequest);
		
		// With no reference entity or field, the parent criteria are returned unchanged.
		if((referEnt == null) || (referringField == null))
		{
			return baseCrit;
		}

		Criteria criteria = null;
		String referringFieldName = referringField.getName();
		if("cost_factor".equals(referringFieldName))
		{
			Long assetID = null;
			NavigationInfo navigationInfo = null;
			
			// The owning asset is read from a different navigation level for each entity:
			// asset_sub_cost uses the current navigation info and asset_cost_factor the
			// grandparent's. Any other entity is rejected with 4001.
			String entityName = AssetAPIRequestUtil.getInstance().getEntityName(apiRequest);
			if("asset_sub_cost".equals(entityName))
			{
				navigationInfo = AssetAPIRequestUtil.getNavigationInfo();
			}
			else if("asset_cost_factor".equals(entityName))
			{
				navigationInfo = AssetAPIRequestUtil.getGrandNavigationInfo(apiRequest);
			}
			else
			{
				throw new SDPAPIException(4001, "asset_cost_factor");
			}
			
			String parentReferringFieldName = AssetAPIRequestUtil.getReferringFieldName(navigationInfo);
			// The asset id is taken only when the navigation link is "costs"; otherwise assetID
			// stays null and is passed as null to isOperationRestrictedAsset.
			if("costs".equals(parentReferringFieldName))
			{
				assetID = AssetAPIRequestUtil.getParentID(navigationInfo);
			}
			
			AssetDOUtil assetDOUtil = AssetDOUtil.getInstance();
			AssetCostFactorDOUtil assetCostFactorDOUtil = AssetCostFactorDOUtil.getInstance();
			
			Boolean isOperationRestrictedAsset = assetDOUtil.isOperationRestrictedAsset(null, assetID);
			// When CommonUtil.isValidBoolean accepts the flag, choices are limited to the
			// operation-restricted cost factor ids; otherwise getCriteriaForAssetCost supplies the
			// criteria.
			if(CommonUtil.isValidBoolean(isOperationRestrictedAsset))
			{
				Collection<Long> assetCostFactorIDs = assetCostFactorDOUtil.getOperationRestrictedAssetCostFactorIDs();
				AssetCostFactorDO assetCostFactorDO = AssetCostFactorDO.getInstance();
				criteria = assetCostFactorDO.getCriteria(assetCostFactorIDs);
			}
			else
			{
				criteria = assetCostFactorDOUtil.getCriteriaForAssetCost();
			}
		}
		
		// For fields other than cost_factor, criteria stays null and only the base criteria go
		// into the merge.
		return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
	}
}
