/*
 * Maps an attribute JSON object to a connector or statement attribute constant; a name that
 * matches no constant gives OTHER.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import org.json.JSONObject;

/**
 * The attributes a flow's connectors and statements carry, named in the attribute JSON by "name".
 */
public class FlowBuilderAttributes {

    private static <E extends Enum<E>> E fromJSON(Class<E> type, JSONObject attribute, E other) {
        // Reads "name", then falls back to "type", then to an empty string that matches no
        // constant. For example, {"type":"label"} with no name gives LABEL.
        String name = attribute.optString("name", attribute.optString("type", ""));
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return other;
    }

    public enum FLOW_CONNECTOR_ATTRIBUTES {
        LABEL, CONDITION, POSITION, STYLE, OTHER;

        public static FLOW_CONNECTOR_ATTRIBUTES getValueFromJSON(JSONObject attribute) {
            return fromJSON(FLOW_CONNECTOR_ATTRIBUTES.class, attribute, OTHER);
        }
    }

    public enum FLOW_STATEMENT_ATTRIBUTES {
        LABEL, POSITION, SIZE, STYLE, OTHER;

        public static FLOW_STATEMENT_ATTRIBUTES getValueFromJSON(JSONObject attribute) {
            return fromJSON(FLOW_STATEMENT_ATTRIBUTES.class, attribute, OTHER);
        }
    }
}
