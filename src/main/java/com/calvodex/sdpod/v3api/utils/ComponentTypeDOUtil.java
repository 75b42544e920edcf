package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Criteria on ComponentType (the product types).
 */
public class ComponentTypeDOUtil extends CommonDOUtil {

    private static ComponentTypeDOUtil util = null;

    public static synchronized ComponentTypeDOUtil getInstance() {
        if (util == null) {
            util = new ComponentTypeDOUtil();
        }
        return util;
    }

    public Criteria getCriteriaForAssetCategory() {
        return new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), AssetTypeEntityUtil.getInstance().getIDsForAssetCategory(), QueryConstants.IN);
    }

    public Criteria getCriteriaForITAsset() {
        return new Criteria(Column.getColumn("ComponentType", "RESOURCECATEGORYID"), AssetCategoryEntityUtil.getInstance().getIDForIT(), QueryConstants.EQUAL);
    }
}
