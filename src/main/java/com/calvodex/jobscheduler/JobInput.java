/*
 * Wraps a job's JSON input and replaces null with an empty object. toJSONObject returns the held
 * object itself, so edits made through it change the input.
 */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

/**
 * The JSON input of a queued job.
 */
public class JobInput {

    private final JSONObject input;

    public JobInput(JSONObject input) {
        this.input = input == null ? new JSONObject() : input;
    }

    public JSONObject toJSONObject() {
        return input;
    }

    @Override
    public String toString() {
        return input.toString();
    }
}
