/*
 * Adjusts booked-asset responses by embedding fuller asset details for client requests and by
 * nesting selected reference fields in list views. transformEntityJSON loads partial asset,
 * product and asset module data before it hands off to the base transform. putRefObjectForListView
 * groups values for five referenced entities into nested bean objects and leaves every other field
 * to the base class.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class BookedAssetTransformer extends EntityTransformer {
	
	public BookedAssetTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		BookedAssetBean bean = (BookedAssetBean) entityJSON;
		Long assetId = bean.getAssetId();
		// Enrichment happens only when an asset id is set and the current request exists and is
		// marked as from a client; otherwise the bean reaches the base transform unchanged.
		if(assetId != null && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().requestPolicy.fromClient) {
			AssetBean assetJSON = (AssetBean) getRefEntityPartialData(Entity.getByName("asset_asset"), assetId);
			if(assetJSON != null) {
				// The partial product record replaces the asset's product object, and the asset
				// module record is added as product_type; each is looked up by the id inside the
				// asset's own product or module object.
				JSONObject json  = getRefEntityPartialData(Entity.getByName("product"), assetJSON.optJSONObject("product").optLong("id"));
				assetJSON.put("product", json);
				
				json  = getRefEntityPartialData(Entity.getByName("asset_module"), assetJSON.optJSONObject("module").optLong("id"));
				assetJSON.put("product_type", json);
				bean.setAsset(assetJSON);
			}
		}
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}
	
	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		ArrayList<String> referEntitiesList = new ArrayList<>();
		referEntitiesList.add("product");
		referEntitiesList.add("product_type");
		referEntitiesList.add("department");
		referEntitiesList.add("user");
		referEntitiesList.add("site");
		
		// Matches on the entity that fieldInRefEntity itself points to, such as site. An existing
		// nested bean for currentField is reused, so several values for the same reference gather
		// in one object.
		if((fieldInRefEntity.getRefEntity() != null) && (referEntitiesList.contains(fieldInRefEntity.getRefEntity().getName()))) {
			EntityBeanObject refBean = entityJSON.getEntityBeanObject(currentField);
			if(refBean == null) {
				refBean = refEntity.getNewBeanObject();
			}
			if(fieldInRefEntity.getRefEntity() != null ) {
				refEntity.getTransformer().putInJSONObject(refBean, fieldInRefEntity, value, listInfo);
			}
			entityJSON.put(currentField, refBean);
		}
		else {
			super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
		}
	}

}
