/*
 * Adds the current inventory count to an asset replenishment record when it is fetched. The count
 * is computed for the record's site, asset module and optional product, and is written only if the
 * replenishment row exists in AssetReplenishments.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.Map;

import org.json.JSONObject;

public class AssetReplenishmentTransformer extends EntityTransformer {

    public AssetReplenishmentTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The default transformation runs before the count is added.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        DataObject dObj;
        APIRequest apiReq = APIContext.getAPIRequest();
        Long assetRepId = entityJSON.getId();
        // The request is used without a null check, so a request must be bound to APIContext;
        // operations other than GET leave the record unchanged.
        if(EntityOperation.GET.equals(apiReq.operation)){
            Long productTypeId = entityJSON.getJSONObject("asset_module").getLong("id");
            Long productId = null;
            // product is optional: a missing product object, or an id that is absent or JSON null,
            // leaves productId null for the count lookup.
            if(entityJSON.optJSONObject("product") != null && entityJSON.optJSONObject("product").opt("id") != null && entityJSON.optJSONObject("product").opt("id") != JSONObject.NULL){
                productId = entityJSON.getJSONObject("product").getLong("id");
            }
            Long siteId = entityJSON.getJSONObject("site").getLong("id");
            Long inventoryCount = AssetApiUtil.fetchCurrentInventoryCount(siteId, productTypeId, productId);
            // This lookup only checks that a stored row exists for this replenishment id before
            // the count is written.
            dObj = DataAccessUtil.getInstance().get("AssetReplenishments", new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), assetRepId, QueryConstants.EQUAL));
            if (dObj.containsTable("AssetReplenishments")) {
                entityJSON.put("inventory_count", inventoryCount);
            }
        }
    }
}
