package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/**
 * Bean of a timer stage: its actions and the rules run during and after it.
 */
public class TimerStageBean extends EntityBeanObject {

    public JSONArray getActions() {
        JSONArray actions = optJSONArray("actions");
        return actions != null ? actions : new JSONArray();
    }

    public JSONArray getDuringRules() {
        return optJSONArray("during_rules");
    }

    public JSONArray getAfterRules() {
        return optJSONArray("after_rules");
    }
}
