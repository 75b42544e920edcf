/*
 * Uses all of the product-type transformation for asset modules. After the parent has built the
 * entry, it checks whether the current request is a GET according to AssetAPIRequestUtil, and on
 * GET casts the entry to AssetModuleBean, which throws if the entry is not of that type.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;

import java.util.Map;

/**
 * Transformer for returning product type details.
 */
public class AssetModuleTransformer extends ProductTypeTransformer {

    public AssetModuleTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The parent does all field transformation first; nothing in this method changes the JSON.
        super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();

        if(AssetAPIRequestUtil.isGetOperation(apiRequest)){
            AssetModuleBean bean = (AssetModuleBean)entityJSON;
        }
    }
}
