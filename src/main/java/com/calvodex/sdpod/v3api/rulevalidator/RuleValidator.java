package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONObject;

/**
 * Checks one condition of a rule (its field, condition and value) where a rule is given.
 */
public interface RuleValidator {

    void validate(JSONObject condition) throws SDPAPIException;
}
