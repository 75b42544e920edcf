/*
 * Supplies the parent link column for room sensor sub-forms: RoomSensorList child rows are tied to
 * their parent by RESOURCEID, and every other table pair keeps the asset handler's answer.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class RoomSensorSubFormHandler extends AssetSubFormHandler {

    public RoomSensorSubFormHandler(Entity currentEntity) {
        super(currentEntity);
    }

    @Override
    public String getParentColumnName(Field childCriteriaField, String currentEntityTableName, String childEntityTableName) {
        // This applies when the parent table is either the generic Resources table or
        // RoomSensorAsset, and the child is RoomSensorList. Any other pair, such as Resources with
        // a different child, falls through to the superclass.
        if (("Resources".equals(currentEntityTableName) || "RoomSensorAsset".equals(currentEntityTableName)) && "RoomSensorList".equals(childEntityTableName)) {
            return "RESOURCEID";
        }
        return super.getParentColumnName(childCriteriaField, currentEntityTableName, childEntityTableName);
    }
}
