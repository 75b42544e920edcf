/*
 * Supplies the parent link column for router sub-forms: NetworkDeviceInterfaces child rows are
 * tied to their parent by RESOURCEID, and every other table pair keeps the asset handler's answer.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class RouterSubFormHandler extends AssetSubFormHandler {

    public RouterSubFormHandler(Entity currentEntity) {
        super(currentEntity);
    }

    @Override
    public String getParentColumnName(Field childCriteriaField, String currentEntityTableName, String childEntityTableName) {
        // Both Resources and RouterAsset parents map to RESOURCEID, but only for the
        // NetworkDeviceInterfaces child. Any other combination uses the inherited rule.
        if (("Resources".equals(currentEntityTableName) || "RouterAsset".equals(currentEntityTableName)) && "NetworkDeviceInterfaces".equals(childEntityTableName)) {
            return "RESOURCEID";
        }
        return super.getParentColumnName(childCriteriaField, currentEntityTableName, childEntityTableName);
    }
}
