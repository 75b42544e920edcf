/*
 * Reads and writes an asset module record held as JSON, giving fallbacks for missing names, flags
 * and levels. Names of the referred asset category and asset type are resolved through refName,
 * which loads the referred record when the reference carries only an id. Each getParent call loads
 * the parent through the asset_module handler, and every fetchParent* reader calls getParent
 * again, so each costs its own lookup.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

/**
 * Bean of an asset module (a product type in the module hierarchy): names, parent, hierarchy level and
 * the product visibility flags.
 */
public class AssetModuleBean extends ProductTypeBean {

    /**
     * A key holding JSON null counts as absent, so {"display_name": null} gives alt, while an
     * empty string is returned as it is.
     */
    private String optText(String key, String alt) {
        return has(key) && !isNull(key) ? optString(key) : alt;
    }

    public String getAPIPluralName() {
        return optString("api_plural_name", null);
    }

    public String fetchAPIPluralName(String alt) {
        return optText("api_plural_name", alt);
    }

    public String fetchDisplayName(String alt) {
        return optText("display_name", alt);
    }

    public String fetchDisplayPluralName(String alt) {
        return optText("display_plural_name", alt);
    }

    public String fetchIconURL(String alt) {
        // An icon object wins: its content-url is returned, or alt if it has none. icon_url is
        // read only when icon is not a JSON object.
        Object icon = opt("icon");
        if (icon instanceof org.json.JSONObject) {
            return ((org.json.JSONObject) icon).optString("content-url", alt);
        }
        return optText("icon_url", alt);
    }

    public Boolean fetchInactive(Boolean alt) {
        return has("inactive") && !isNull("inactive") ? optBoolean("inactive") : alt;
    }

    public Boolean fetchIsDefault(Boolean alt) {
        return has("is_default") && !isNull("is_default") ? optBoolean("is_default") : alt;
    }

    public Integer fetchHierarchyLevel(Integer alt) {
        return has("hierarchy_level") && !isNull("hierarchy_level") ? optInt("hierarchy_level") : alt;
    }

    public void setHierarchyLevel(Integer hierarchyLevel) {
        put("hierarchy_level", hierarchyLevel);
    }

    public void setIsChildAllowed(boolean childAllowed) {
        put("is_child_allowed", childAllowed);
    }

    /** The name of the referred record: the reference's own, else that of the record of its id. */
    private String refName(EntityBeanObject bean, String key) {
        // A null bean or a missing key leaves value null, which ends as a null name.
        Object value = bean == null ? null : bean.opt(key);
        // Only a reference with an id but no name triggers a lookup; one that already has a name
        // is read as it is.
        if (value instanceof org.json.JSONObject && !((org.json.JSONObject) value).has("name") && ((org.json.JSONObject) value).has("id")) {
            try {
                // The referred entity comes from the asset_module field of the same key, and its
                // handler supplies the partial record for the id.
                Entity ref = Entity.getByName("asset_module").getFieldByName(key).getRefEntity();
                value = ((PreDefaultEntityHandler) ref.getHandlerInstance()).getPartialData(((org.json.JSONObject) value).getLong("id"));
            } catch (Exception e) {
                // Any lookup failure is rethrown unchecked and names the key.
                throw new IllegalStateException(key + " unreadable", e);
            }
        }
        // A lookup result that is not a JSON object yields null, which the fetch*Name callers turn
        // into alt.
        return value instanceof org.json.JSONObject ? ((org.json.JSONObject) value).optString("name", null) : null;
    }

    public String fetchAssetCategoryName(String alt) {
        String name = refName(this, "asset_category");
        return name != null ? name : alt;
    }

    public String fetchAssetTypeName(String alt) {
        String name = refName(this, "asset_type");
        return name != null ? name : alt;
    }

    /** The parent module as stored (its names, asset category and asset type), or null. */
    public AssetModuleBean getParent() {
        Long parentID = getParentID();
        try {
            // A missing parent gives null without a lookup; otherwise the handler's record for the
            // id is cast to AssetModuleBean, and a failure surfaces as IllegalStateException.
            return parentID == null ? null : (AssetModuleBean) ((PreDefaultEntityHandler) Entity.getByName("asset_module").getHandlerInstance()).get(parentID);
        } catch (Exception e) {
            throw new IllegalStateException("asset module " + parentID + " unreadable", e);
        }
    }

    public Long getParentID() {
        return refID("parent", null);
    }

    public Long fetchParentID(Long alt) {
        return refID("parent", alt);
    }

    public Long fetchParentAssetCategoryID(Long alt) {
        AssetModuleBean parent = getParent();
        // alt is passed on to the parent's own reader as well as used when there is no parent.
        return parent != null ? parent.fetchAssetCategoryID(alt) : alt;
    }

    public Long fetchParentAssetTypeID(Long alt) {
        AssetModuleBean parent = getParent();
        return parent != null ? parent.fetchAssetTypeID(alt) : alt;
    }

    public String fetchParentAssetCategoryName(String alt) {
        AssetModuleBean parent = getParent();
        return parent != null ? parent.fetchAssetCategoryName(alt) : alt;
    }

    public String fetchParentAssetTypeName(String alt) {
        AssetModuleBean parent = getParent();
        return parent != null ? parent.fetchAssetTypeName(alt) : alt;
    }

    // product visibility
    public Boolean getChildProductVisibility() {
        // A key present with JSON null is not reported as null here; hasChildProductVisibility is
        // the check that treats it as absent. The parent and sibling flags below follow the same
        // rule.
        return has("child_product_visibility") ? optBoolean("child_product_visibility") : null;
    }

    public boolean hasChildProductVisibility() {
        return has("child_product_visibility") && !isNull("child_product_visibility");
    }

    public void setChildProductVisibility(Boolean visibility) {
        put("child_product_visibility", visibility);
    }

    public Boolean getParentProductVisibility() {
        return has("parent_product_visibility") ? optBoolean("parent_product_visibility") : null;
    }

    public boolean hasParentProductVisibility() {
        return has("parent_product_visibility") && !isNull("parent_product_visibility");
    }

    public void setParentProductVisibility(Boolean visibility) {
        put("parent_product_visibility", visibility);
    }

    public Boolean getSiblingProductVisibility() {
        return has("sibling_product_visibility") ? optBoolean("sibling_product_visibility") : null;
    }

    public boolean hasSiblingProductVisibility() {
        return has("sibling_product_visibility") && !isNull("sibling_product_visibility");
    }

    public void setSiblingProductVisibility(Boolean visibility) {
        put("sibling_product_visibility", visibility);
    }
}
