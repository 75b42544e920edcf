/*
 * Enumerates the workflow kinds and whether a workflow runs before or after the database write.
 * Also lists the action types a rule can carry, each with the name it has in the API.
 */
package com.calvodex.sdpod.v3api.workflow.config;

/**
 * The kinds of workflows, when they run around a write, and the action types of their rules.
 */
public class WorkFlowConfig {

    public enum WorkFlowType {
        BUSINESS_RULES, FLOW_BUILDER
    }

    public enum WorkFlowInvocationType {
        PRE_DB, POST_DB
    }

    public enum ActionType {
        FIELD_UPDATE("field_update"), NOTIFICATION("notification"), SUB_RULES("sub_rules"), CUSTOM_FUNCTION("custom_function"), WEBHOOK("webhook");

        private final String actionAPIName;

        ActionType(String actionAPIName) {
            this.actionAPIName = actionAPIName;
        }

        public String getActionAPIName() {
            return actionAPIName;
        }

        /**
         * Matches the API name or the constant name, ignoring case, so both "field_update" and
         * "FIELD_UPDATE" give FIELD_UPDATE. Any other value, including null, throws.
         */
        public static ActionType getValueForString(String type) {
            for (ActionType actionType : values()) {
                if (actionType.actionAPIName.equalsIgnoreCase(type) || actionType.name().equalsIgnoreCase(type)) {
                    return actionType;
                }
            }
            throw new IllegalArgumentException("Unknown action type " + type);
        }
    }
}
