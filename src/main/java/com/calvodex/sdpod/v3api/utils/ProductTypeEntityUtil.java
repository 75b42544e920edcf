/*
 * Answers product-type questions by reading ComponentType, EntityDefinition and EntityCategories
 * through the inherited firstValue and eq helpers, and hands api names, hierarchy levels and
 * compatible type IDs to the shared AssetModuleEntityUtil instance. A caller takes the one shared
 * instance from getInstance, then either looks up single values or fills a ProductTypeBean with
 * populateModuleBeanObject. Data-layer failures in the lookups are logged and answered with null
 * instead of being thrown.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Product types: the modules of ComponentType/EntityDefinition seen from the product side, and their
 * module category (EntityCategories).
 */
public class ProductTypeEntityUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(ProductTypeEntityUtil.class.getName());
    private static ProductTypeEntityUtil util = null;

    /**
     * Lazily creates the single instance; synchronized so that two threads making the first call
     * at once cannot each build one.
     */
    public static synchronized ProductTypeEntityUtil getInstance() {
        if (util == null) {
            util = new ProductTypeEntityUtil();
        }
        return util;
    }

    /**
     * The product type ID is not read; every call returns the same shared instance as
     * getInstance().
     */
    public static ProductTypeEntityUtil getInstance(Long productTypeID) {
        return getInstance();
    }

    public String getApiName(Long productTypeID) {
        return AssetModuleEntityUtil.getInstance().getApiName(productTypeID);
    }

    public String getApiPluralName(Long productTypeID) {
        return AssetModuleEntityUtil.getInstance().getApiPluralName(productTypeID);
    }

    public Long getIDFromDisplayName(String displayName) {
        try {
            // Takes the COMPONENTTYPEID of the first ComponentType row whose name equals the
            // display name, so null when no name matches or the lookup fails.
            Object id = firstValue("ComponentType", "COMPONENTTYPEID", eq("ComponentType", "COMPONENTTYPENAME", displayName));
            return CommonUtil.getLong(id);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }

    public Long getCategoryID(String categoryName) {
        try {
            return CommonUtil.getLong(firstValue("EntityCategories", "CATEGORY_ID", eq("EntityCategories", "NAME", categoryName)));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }

    public String getCategoryName(Long productTypeID) {
        try {
            // Two lookups: the type's CATEGORY_ID in EntityDefinition, then that category's NAME;
            // a type without a category returns null without running the second query.
            Object categoryID = firstValue("EntityDefinition", "CATEGORY_ID", eq("EntityDefinition", "ENTITY_ID", productTypeID));
            return categoryID == null ? null : (String) firstValue("EntityCategories", "NAME", eq("EntityCategories", "CATEGORY_ID", categoryID));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }

    /**
     * The product types below the given one (not itself).
     */
    public ArrayList<Long> getAllChildrenIDs(Long productTypeID) {
        ArrayList<Long> children = new ArrayList<>(AssetModuleEntityUtil.getInstance().getProductCompatibleProductTypeIDs(productTypeID));
        // The argument is a Long, so remove(Object) drops the value itself rather than an index;
        // compatible IDs [4, 7, 9] with productTypeID 4 give [7, 9].
        children.remove(productTypeID);
        return children;
    }

    public Collection<Long> getProductCompatibleProductTypeIDs(Long moduleID) {
        return AssetModuleEntityUtil.getInstance().getProductCompatibleProductTypeIDs(moduleID);
    }

    /**
     * Adds the product type's module details (api names, hierarchy, category and type) to the bean.
     */
    public void populateModuleBeanObject(ProductTypeBean bean) {
        Long id = bean.getId();
        AssetModuleEntityUtil modules = AssetModuleEntityUtil.getInstance();
        // Types unknown to the asset module list, with no api name, leave the bean untouched.
        if (id == null || modules.getApiName(id) == null) {
            return;
        }
        bean.put("api_name", modules.getApiName(id));
        bean.put("api_plural_name", modules.getApiPluralName(id));
        bean.put("hierarchy_level", modules.getHierarchyLevel(id));
        // A category or type already on the bean is kept; the module's values only fill keys that
        // are missing.
        if (!bean.has("asset_category") && modules.getAssetCategoryID(id) != null) {
            bean.setAssetCategory(modules.getAssetCategoryID(id));
        }
        if (!bean.has("asset_type") && modules.getAssetTypeID(id) != null) {
            bean.setAssetType(modules.getAssetTypeID(id));
        }
    }
}
