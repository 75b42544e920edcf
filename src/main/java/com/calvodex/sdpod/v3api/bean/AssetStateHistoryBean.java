/*
 * Builds a state history record linking an asset's previous and current states with who assigned
 * the state, to whom, and when it began. A fresh instance comes from the entity registered as
 * state_history. The four reference setters store the given bean object under their keys and log
 * failures instead of throwing. The start time can be given as epoch millis, a Date or a
 * ready-made JSON object.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetStateHistoryBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetStateHistoryBean.class.getName());

    public static AssetStateHistoryBean getEntityBeanObject() throws Exception {
        // The cast throws ClassCastException if the state_history entity produces a different bean
        // type; the checked Exception must be handled by callers.
        Entity assetStateHistory = Entity.getByName("state_history");
        return (AssetStateHistoryBean) assetStateHistory.getNewBeanObject();
    }

    public String getName() {
        return optString("name");
    }

    public void setName(String name) {
        // Null or empty names become an explicit JSON null, so the key stays present and marks the
        // name as cleared.
        if (name == null || name.isEmpty()) {
            put("name", JSONObject.NULL);
        } else {
            put("name", name);
        }
    }

    public void setCurrentState(EntityBeanObject beanObject) {
        try {
            // Failures are logged at SEVERE with only the message and swallowed, so the record may
            // simply lack current_state afterwards.
            put("current_state", beanObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }

    }

    public void setPreviousState(EntityBeanObject beanObject) {
        try {
            put("previous_state", beanObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }
    }

    public void setAssignedBy(EntityBeanObject beanObject) {
        try {
            put("state_assigned_by", beanObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }
    }

    public void setAssignedTo(EntityBeanObject beanObject) {
        try {
            put("assigned_to", beanObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }
    }

    public Long getStateStartTime() {

        return getDateTimeValue("state_start_time");
    }

    public void setStateStartTime(Long dateValue) {
        // The Long overload goes through the inherited date-time helper, the same one
        // getStateStartTime reads with.
        setDateTimeValue("state_start_time", dateValue);
    }


    public void setStateStartTime(Date date) {
        if (date == null) {
            // Writes JSON null instead of dropping the key, matching setName's treatment of
            // missing input.
            put("state_start_time", JSONObject.NULL);
        } else {
            // A Date becomes a wrapper object holding its epoch millis under value; for example a
            // Date at 1000 ms stores {"value":1000}.
            JSONObject dateValue = new JSONObject().put("value", date.getTime());
            put("state_start_time", dateValue);
        }
    }

    public void setStateStartTime(JSONObject dateObject) {
        if (dateObject == null) {
            put("state_start_time", JSONObject.NULL);
        } else {
            // Stored as given; unlike the Date overload nothing wraps or checks the object's
            // shape.
            put("state_start_time", dateObject);
        }
    }
}
