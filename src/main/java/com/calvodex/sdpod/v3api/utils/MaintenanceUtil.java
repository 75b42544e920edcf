/*
 * Switches a maintenance between enabled and suspended, and trims its schedule when it leaves the
 * enabled state. handlePMOperation loads the details row and rejects a missing maintenance or a
 * request for the state it already has. It then writes the new state, lets handleEnableStatus
 * adjust the same data object, and saves everything in one update.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Enabling and suspending maintenances (MaintenanceDetails.STATE: 1 enabled, 2 suspended) and the
 * schedule that follows their state.
 */
public class MaintenanceUtil {

    /**
     * Suspended state value, paired with MaintenanceConstants.MAINTENANCE_STATE_ENABLE. The
     * operation "enable" maps to 1, and any other operation name maps to this.
     */
    private static final Integer SUSPENDED = 2;
    private static MaintenanceUtil util = null;

    public static synchronized MaintenanceUtil getInstance() {
        if (util == null) {
            util = new MaintenanceUtil();
        }
        return util;
    }

    /**
     * After a state change in the data object: the maintenance's schedule (MaintenanceSchedule) is kept
     * while it is enabled and dropped while it is not.
     */
    public void handleEnableStatus(DataObject maintenanceDO, APIRequest apiRequest, Integer previousState) throws Exception {
        Row row = maintenanceDO.getFirstRow("MaintenanceDetails");
        Integer state = row != null ? (Integer) row.get("STATE") : null;
        // Nothing happens without a details row, without a state, or when the state did not
        // change.
        if (row == null || state == null || state.equals(previousState)) {
            return;
        }
        // Schedule rows are removed only from the data object, so the removal reaches storage only
        // when the caller writes that object afterwards, as handlePMOperation does.
        if (!MaintenanceConstants.MAINTENANCE_STATE_ENABLE.equals(state) && maintenanceDO.containsTable("MaintenanceSchedule")) {
            maintenanceDO.deleteRows("MaintenanceSchedule", null);
        }
    }

    /**
     * The "enable" and "suspend" operations on a maintenance.
     */
    public APIResult handlePMOperation(APIRequest apiRequest) throws Exception {
        // Only the exact name "enable" enables; every other operation name, including "suspend",
        // suspends.
        boolean enable = "enable".equals(apiRequest.convenienceOperationName);
        DataObject dataObject = DataAccess.get("MaintenanceDetails", CommonDOUtil.eq("MaintenanceDetails", "MAINTENANCEID", apiRequest.entityId));
        Row row = dataObject.containsTable("MaintenanceDetails") ? dataObject.getFirstRow("MaintenanceDetails") : null;
        if (row == null) {
            throw new SDPAPIException(4007);
        }
        Integer previous = (Integer) row.get("STATE");
        Integer state = enable ? MaintenanceConstants.MAINTENANCE_STATE_ENABLE : SUSPENDED;
        // Asking for the state the maintenance already has is rejected with 4001 on "state"
        // instead of being a silent no-op.
        if (state.equals(previous)) {
            throw new SDPAPIException(4001, "state");
        }
        row.set("STATE", state);
        dataObject.updateRow(row);
        // Called before DataAccess.update, so any schedule change goes out in the same write as
        // the new state.
        handleEnableStatus(dataObject, apiRequest, previous);
        DataAccess.update(dataObject);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        EntityMessages messages = new EntityMessages(apiRequest.entityId);
        messages.addLocalizedSuccessMessage(enable ? "enabled" : "suspended");
        er.addMessages(messages);
        return new APIResult(er);
    }
}
