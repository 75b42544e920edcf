/*
 * Reads a maintenance's state and reads or replaces its scheduler object.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * Bean of a maintenance: its state (enabled or not) and its scheduler.
 */
public class MaintenanceBean extends EntityBeanObject {

    public Integer getMaintenanceState() {
        Object state = opt("maintenance_state");
        // The state may be stored as a reference, in which case its id is used, so {"id": 2} and 2
        // both give 2; anything non-numeric gives null.
        if (state instanceof JSONObject) {
            state = ((JSONObject) state).opt("id");
        }
        return state instanceof Number ? ((Number) state).intValue() : null;
    }

    public JSONObject getScheduler() {
        return optJSONObject("scheduler");
    }

    public void setScheduler(JSONObject scheduler) {
        put("scheduler", scheduler);
    }
}
