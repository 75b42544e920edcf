package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds rules and their conditions in the search_criteria form.
 */
public class RuleParser {

    public static Rule getRule(JSONArray criteria) {
        return new Rule(criteria);
    }

    /** A rule of the criteria (an array or one object); each condition is checked by the validator when one is given. */
    public static Rule getRule(Object criteria, RuleValidator validator) throws SDPAPIException {
        JSONArray arr = criteria instanceof JSONArray ? (JSONArray) criteria : new JSONArray().put(criteria);
        if (validator != null) {
            validateAll(arr, validator);
        }
        return new Rule(arr);
    }

    private static void validateAll(JSONArray arr, RuleValidator validator) throws SDPAPIException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject cond = arr.getJSONObject(i);
            validator.validate(cond);
            if (cond.optJSONArray("children") != null) {
                validateAll(cond.getJSONArray("children"), validator);
            }
        }
    }

    /**
     * One condition: the field, the condition by its index in Operation.Conditions (0 is, 1 is not,
     * ...) and the value.
     */
    public static JSONObject getCriteriaObject(String field, Object value, int condition) {
        JSONObject obj = new JSONObject();
        obj.put("field", field);
        obj.put("condition", Operation.Conditions.values()[condition].getKey());
        obj.put("value", value == null ? JSONObject.NULL : value);
        return obj;
    }

    /** The first condition with the second joined to it by the logical operator. */
    public static JSONObject combine(JSONObject first, JSONObject second, String logicalOperator) {
        JSONObject combined = new JSONObject(first.toString());
        JSONArray children = combined.optJSONArray("children");
        if (children == null) {
            children = new JSONArray();
            combined.put("children", children);
        }
        children.put(new JSONObject(second.toString()).put("logical_operator", logicalOperator));
        return combined;
    }

    /** The conditions of a rule made of the one condition. */
    public static JSONArray fromJSONObject(JSONObject condition) {
        return new JSONArray().put(condition);
    }
}
