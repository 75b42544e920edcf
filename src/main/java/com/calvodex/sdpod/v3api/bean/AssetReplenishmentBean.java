/*
 * Reads the site, product, product type and asset module of an asset replenishment as nested JSON
 * objects; only the site can be set, from its id.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetReplenishmentBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetReplenishmentBean.class.getName());

    public JSONObject getSite() {
        return optJSONObject("site");
    }

    public void setSite(Long siteId) {
        // A null id stores JSONObject.NULL, keeping the site key with an explicit null value.
        if (siteId == null) {
            put("site", JSONObject.NULL);
            return;
        }
        try {
            put("site", EntityBeanUtil.getTempObject("site", siteId));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }
    }

    public JSONObject getProduct() {
        return optJSONObject("product");
    }

    public JSONObject getProdType() {
        return optJSONObject("product_type");
    }

    public JSONObject getAssetModule() {
        return optJSONObject("asset_module");
    }

}
