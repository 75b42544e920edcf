package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Criteria over asset associations.
 */
public class AssetAssociationUtil extends CommonDOUtil {

    private static AssetAssociationUtil util = null;

    public static synchronized AssetAssociationUtil getInstance() {
        if (util == null) {
            util = new AssetAssociationUtil();
        }
        return util;
    }

    /**
     * Assets that are not the child of another asset.
     */
    public Criteria getExcludeChildCriteria() {
        return new Criteria(Column.getColumn("Resources", "RESOURCEID"), AssetAssociationDO.getInstance().getDerivedColumnForChild(), QueryConstants.NOT_IN);
    }
}
