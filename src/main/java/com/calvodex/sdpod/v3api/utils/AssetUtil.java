package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Asset operations of the v3 API that span tables: an asset's rows under its product and product type
 * (through AssetTableUtil), access checks, and memory field units.
 */
public class AssetUtil {

    private static AssetUtil util = null;

    public static synchronized AssetUtil getInstance() {
        if (util == null) {
            util = new AssetUtil();
        }
        return util;
    }

    public boolean isUserAllowed(Long userId, Long resourceId) throws Exception {
        return com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isUserAllowed(userId, resourceId);
    }

    public List<String> getPreRequisiteTables(Entity entity) {
        return AssetTableUtil.getInstance().getPreRequisiteTables(entity.getName());
    }

    /**
     * The unit a memory field's value is held in (AssetConstants.ASSET_MODULE_MEMORY_FIELDS); bytes
     * when the field is not listed.
     */
    public String getBaseUnitForMemoryField(String fieldName) {
        for (Map.Entry<String, ? extends Collection<String>> unit : AssetConstants.ASSET_MODULE_MEMORY_FIELDS.entrySet()) {
            if (unit.getValue().contains(fieldName)) {
                return unit.getKey();
            }
        }
        return "B";
    }

    /**
     * Adds the rows the product type's tables need for a new asset to the data object.
     */
    public void addAssetWithProductType(Object assetID, Long productID, Long productTypeID, DataObject assetObject) throws Exception {
        if (productID != null && assetObject != null && assetObject.containsTable("Resources")) {
            assetObject.set("Resources", "COMPONENTID", productID);
        }
        AssetTableUtil.getInstance().addAssociationWithProductType(assetID, productTypeID, assetObject);
    }

    public void updateAssetWithProductType(Long assetID, Long productID, Long oldProductID, Long productTypeID, Long oldProductTypeID, DataObject assetObject) throws Exception {
        AssetTableUtil tableUtil = AssetTableUtil.getInstance();
        if (productTypeID != null && !productTypeID.equals(oldProductTypeID)) {
            tableUtil.addAssociationWithProductType(assetID, productTypeID, assetObject);
        }
        tableUtil.updateAssetWithProduct(assetID, productID, oldProductID, productTypeID, oldProductTypeID, assetObject);
    }

    public void updateAssetWithProduct(Long assetID, Long productID, Long oldProductID, DataObject assetObject) throws Exception {
        AssetTableUtil.getInstance().updateAssetWithProduct(assetID, productID, oldProductID, assetObject);
    }

    /**
     * Moves every asset of the product to the product's new product type, asset type and category.
     */
    public void updateProduct(Long productID, Long productTypeID, Long oldProductTypeID, Long assetTypeID, Long assetCategoryID) throws Exception {
        AssetDO assetDO = AssetDO.getInstance();
        DataObject assetObject = assetDO.getDataObject(productID, (Long) null);
        Collection<Long> assetIDs = assetDO.getResourceIDs(assetObject);
        if (!assetIDs.isEmpty()) {
            AssetTableUtil.getInstance().updateAssetWithProduct(assetIDs, productID, productID, productTypeID, oldProductTypeID, assetTypeID, assetCategoryID, assetObject);
        }
    }
}
