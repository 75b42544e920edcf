/*
 * Validates asset replenishment records when they are added or updated through the v3 API. The
 * base entity validation runs first, and the replenishment-specific checks run only if it passes.
 * When a product is given, it must belong to the chosen asset module. On update, the site, product
 * and asset module cannot be changed. On add, a second record with the same site, product and
 * product type is rejected.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetReplenishmentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDOUtil;

import java.util.Map;

import org.json.JSONObject;

public class AssetReplenishmentValidator extends DefaultEntityValidator {

	public AssetReplenishmentValidator(Entity entity) {
		super(entity);
	}

	/**
	 * The cast throws ClassCastException for any bean that is not an AssetReplenishmentBean,
	 * before the base pre-processing runs.
	 */
	public void validateAndPreProcess(EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
		AssetReplenishmentBean presentBean = (AssetReplenishmentBean) newBean;
		
		
		super.validateAndPreProcess(oldBean,newBean);
		
	}
	
	/**
	 * Returns the base validator's result, and throws SDPAPIException when a replenishment rule is
	 * broken.
	 */
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		AssetReplenishmentBean presentBean = (AssetReplenishmentBean) currentBean;
		
		boolean isValid=super.validate(diff, presentBean, req);
		
		// A failed base validation is returned as is, so none of the checks below run on an
		// invalid bean.
		if(!isValid) {
			return isValid;
		}
		if (req.operation.equals(EntityOperation.UPDATE)) {
			// A diff entry for any one of these keys is enough to reject the update with code
			// 4001, whatever its new value is.
			if(diff.containsKey("site") || diff.containsKey("product") || diff.containsKey("asset_module")) {
				throw new SDPAPIException("ae.replenishment.update.product", 4001);
			}
		}
		// A product given as JSON null counts as absent, so the product/type check below is
		// skipped.
		if(presentBean.getProduct() != null && !presentBean.getProduct().equals(JSONObject.NULL)){
			Long productId = presentBean.getProduct().getLong("id");
			Long prodTypeId = presentBean.getAssetModule().getLong("id");
			ComponentDOUtil componentDOUtil = ComponentDOUtil.getInstance();
			// The product's component type must equal the asset module id; the error carries the
			// product name and module display name for the message.
			if (prodTypeId == null || !prodTypeId.equals(componentDOUtil.getComponentTypeID(productId))) {
				throw new SDPAPIException("asset.product.invalid",
						new String[] { componentDOUtil.getComponentName(productId),
								AssetModuleEntityUtil.getInstance().getDisplayName(prodTypeId), },4001, "product");
			}
		}
		
		if (req.operation.equals(EntityOperation.ADD)) {
			
			Long prodTypeId = presentBean.getAssetModule().getLong("id");
			Long productId = null;
			// The site and asset module are read without a null check, so on add both must be
			// present in the bean.
			Long siteId = presentBean.getSite().getLong("id");
			if(presentBean.getProduct() != null && !presentBean.getProduct().equals(JSONObject.NULL)){
				productId = presentBean.getProduct().getLong("id");
			}
			
			// Reject a second replenishment for the same site, product and product type
			Criteria cri = new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), siteId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "PRODUCTID"), productId, QueryConstants.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "PRODUCTTYPEID"), prodTypeId, QueryConstants.EQUAL));
			DataObject dObj = DataAccessUtil.getInstance().get("AssetReplenishments", cri);
			// Any matching row in AssetReplenishments means a duplicate, reported as error 4008
			// against the product field.
			if(dObj!=null && dObj.containsTable("AssetReplenishments")) {
				throw new SDPAPIException(4008, "product");
			}
			
		}
		
		
		return isValid;
	}
	
}
