package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A rule in the API's search_criteria form: an array of conditions {field, condition, value|values,
 * logical_operator, children}. The first condition starts the result; each next one joins it with
 * its logical_operator ("and" by default); children join their parent condition the same way.
 */
public class Rule {

    private final JSONArray expression;

    public Rule(JSONArray expression) {
        this.expression = expression;
    }

    /** Whether the entity of the holder (its bean as written) meets the rule. */
    public boolean eval(EntityDOHolder holder) {
        return eval(holder.getNewBeanObject());
    }

    public boolean eval(JSONObject bean) {
        return evalArray(expression, bean);
    }

    private static boolean evalArray(JSONArray conditions, JSONObject bean) {
        Boolean result = null;
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject cond = conditions.getJSONObject(i);
            boolean value = evalCondition(cond, bean);
            if (result == null) {
                result = value;
            } else if ("or".equalsIgnoreCase(cond.optString("logical_operator", "and"))) {
                result = result || value;
            } else {
                result = result && value;
            }
        }
        return result == null || result;
    }

    private static boolean evalCondition(JSONObject cond, JSONObject bean) {
        boolean value = true;
        if (cond.has("field")) {
            Object actual = getValue(bean, cond.getString("field"));
            Operation op = Operation.Conditions.getConditions(cond.optString("condition", "is")).createNewInstance();
            value = op.test(actual, conditionValue(cond));
        }
        JSONArray children = cond.optJSONArray("children");
        if (children != null && children.length() > 0) {
            boolean childValue = evalArray(children, bean);
            String op = children.getJSONObject(0).optString("logical_operator", "and");
            value = "or".equalsIgnoreCase(op) ? value || childValue : value && childValue;
        }
        return value;
    }

    /** The condition's "values" (else its "value"); an array given by code as a JSON array. */
    private static Object conditionValue(JSONObject cond) {
        Object value = cond.has("values") ? cond.get("values") : cond.opt("value");
        return value != null && value.getClass().isArray() ? new JSONArray(value) : value;
    }

    /** The value of a field path ("site.name") in the bean, or null. */
    private static Object getValue(JSONObject bean, String path) {
        Object cur = bean;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof JSONObject)) {
                return null;
            }
            cur = ((JSONObject) cur).opt(part);
        }
        return cur;
    }

    /** The rule as a criteria, each condition made by the converter for its field. */
    public Criteria getAsCriteria(DefaultEntityHandler.EntityCriteriaRuleConvertor convertor) throws Exception {
        return toCriteria(expression, convertor);
    }

    private static Criteria toCriteria(JSONArray conditions, DefaultEntityHandler.EntityCriteriaRuleConvertor convertor) throws Exception {
        Criteria result = null;
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject cond = conditions.getJSONObject(i);
            Criteria c = null;
            if (cond.has("field")) {
                c = convertor.getCriteria(cond.getString("field"),
                        Operation.Conditions.getConditions(cond.optString("condition", "is")), conditionValue(cond));
            }
            JSONArray children = cond.optJSONArray("children");
            if (children != null && children.length() > 0) {
                Criteria childCrit = toCriteria(children, convertor);
                String op = children.getJSONObject(0).optString("logical_operator", "and");
                c = c == null ? childCrit : "or".equalsIgnoreCase(op) ? c.or(childCrit) : c.and(childCrit);
            }
            if (c == null) {
                continue;
            }
            if (result == null) {
                result = c;
            } else if ("or".equalsIgnoreCase(cond.optString("logical_operator", "and"))) {
                result = result.or(c);
            } else {
                result = result.and(c);
            }
        }
        return result;
    }

    public static class Builder {

        private final JSONArray expression = new JSONArray();

        /** Adds conditions: a JSONArray of them or one JSONObject. */
        public Builder withExpression(Object conditions) {
            if (conditions instanceof JSONArray) {
                for (Object o : (JSONArray) conditions) {
                    expression.put(o);
                }
            } else if (conditions instanceof JSONObject) {
                expression.put(conditions);
            }
            return this;
        }

        public Rule build() {
            return new Rule(expression);
        }
    }
}
