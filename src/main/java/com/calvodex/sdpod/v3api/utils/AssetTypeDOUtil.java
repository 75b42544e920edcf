package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Criteria on ResourceType.
 */
public class AssetTypeDOUtil extends CommonDOUtil {

    private static AssetTypeDOUtil util = null;

    public static synchronized AssetTypeDOUtil getInstance() {
        if (util == null) {
            util = new AssetTypeDOUtil();
        }
        return util;
    }

    /**
     * The asset types that carry an asset category.
     */
    public Criteria getCriteriaForAssetCategory() {
        return new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), AssetTypeEntityUtil.getInstance().getIDsForAssetCategory(), QueryConstants.IN);
    }
}
