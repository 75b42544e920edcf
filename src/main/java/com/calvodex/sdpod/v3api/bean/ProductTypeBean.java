/*
 * Reads a product type's name, internal name, id and referred asset category and type, with fetch
 * variants that return a caller's fallback. It also writes the references and a derived icon
 * object.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * Bean of a product type (asset module): name, internal_name, asset_category, asset_type and icon.
 */
public class ProductTypeBean extends EntityBeanObject {

    public String getName() {
        return optString("name", null);
    }

    public String fetchName(String alt) {
        // The fallback is used only when name is absent or JSON null.
        return has("name") && !isNull("name") ? optString("name") : alt;
    }

    public Long fetchID(Long alt) {
        Long id = getId();
        return id != null ? id : alt;
    }

    public Long optID(Long alt) {
        return fetchID(alt);
    }

    public String getInternalProductTypeName() {
        return optString("internal_name", null);
    }

    public Long getAssetCategoryID() {
        return refID("asset_category", null);
    }

    public Long fetchAssetCategoryID(Long alt) {
        // Falls back when the reference is missing or carries no id.
        return refID("asset_category", alt);
    }

    public Long getAssetTypeID() {
        return refID("asset_type", null);
    }

    public Long fetchAssetTypeID(Long alt) {
        return refID("asset_type", alt);
    }

    public void setAssetCategory(Long assetCategoryID) {
        setRef("asset_category", assetCategoryID);
    }

    public void setAssetType(Long assetTypeID) {
        setRef("asset_type", assetTypeID);
    }

    /**
     * Puts the icon as an object with the URL its content is read from.
     */
    public void populateIconBeanObject() {
        Long id = getId();
        // Without an id no icon URL can be built, so nothing is put.
        if (id == null) {
            return;
        }
        String plural = getBeanEntity() != null ? getBeanEntity().getPluralName() : "product_types";
        // Example: id 9 with plural product_types gives /api/v3/product_types/9/icon.
        JSONObject icon = new JSONObject().put("id", id).put("content-url", "/api/v3/" + plural + "/" + id + "/icon");
        Object iconName = opt("icon_name");
        // Only a string icon_name is copied as the icon's name.
        if (iconName instanceof String) {
            icon.put("name", iconName);
        }
        put("icon", icon);
    }
}
