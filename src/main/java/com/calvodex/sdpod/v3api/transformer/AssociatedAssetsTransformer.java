/*
 * Reshapes each associated-asset record after the default transformation. It copies the internal
 * product type to "product_type" with its icon URL rewritten, and adds a UI link to the nested
 * asset when the current user may view it. A non-null loan_start and the loan_end are copied to
 * start_time and end_time with is_loaned set to true, and the loan keys and the record's own id
 * are then dropped.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetUtil;

import java.util.Map;

import org.json.JSONObject;

public class AssociatedAssetsTransformer extends DefaultEntityTransformer {

	public AssociatedAssetsTransformer(Entity entity) {
            super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(entityJSON.has("internal_product_type")) {
			JSONObject productTypeJSON = entityJSON.optJSONObject("internal_product_type");
			if(productTypeJSON.has("icon_name")) {
				JSONObject iconJSON = productTypeJSON.optJSONObject("icon_name");
				if(iconJSON.has("content-url")) {
					String contentUrl = iconJSON.optString("content-url");
					// String.replace rewrites every occurrence of "internal_product_type" in the
					// URL, not just the first.
					contentUrl = contentUrl.replace("internal_product_type", "product_type");
					iconJSON.put("content-url", contentUrl);
				}
			}
			// The same object stays under "internal_product_type", so the rewritten URL appears
			// under both keys.
			entityJSON.put("product_type", productTypeJSON);
		}
		JSONObject assetJSON = (JSONObject) entityJSON.get("asset");
		boolean isUserAllowedToViewAsset = true;
		Long wsId = (Long) assetJSON.getLong("id");
		// Viewing needs both the per-asset permission for the current user and the ViewInventoryWS
		// role; failing either leaves the asset without an href.
		if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId) || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
			isUserAllowedToViewAsset = false;
		}
			
		if(isUserAllowedToViewAsset) {
			String resId = (String) assetJSON.get("id");
			String url = "/ui/asset?entity_id="+resId;
			assetJSON.put("href",url);
			entityJSON.remove("asset");
			entityJSON.put("asset", assetJSON);
		}
		
		if(entityJSON.has("loan_start")&& !entityJSON.isNull("loan_start")) {
			JSONObject loanStartTime = entityJSON.getJSONObject("loan_start");
			// loan_end is read with getJSONObject, so whenever loan_start holds a value, loan_end
			// must hold an object as well.
			JSONObject loanEndTime = entityJSON.getJSONObject("loan_end");
			entityJSON.put("start_time", loanStartTime);
			entityJSON.put("end_time",loanEndTime);
			entityJSON.put("is_loaned",true);
		}
		// Both loan keys are removed whether or not they held a value.
		if(entityJSON.has("loan_start")) {
			entityJSON.remove("loan_start");
		}
		if(entityJSON.has("loan_end")) {
			entityJSON.remove("loan_end");
		}
		// isNull is also true for a missing key, so removal happens only when id holds a value.
		if(!entityJSON.isNull("id")) {
			entityJSON.remove("id");
		}
	}

}
