/*
 * Lists the kinds of flow statement and resolves a type string to one of them.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

/**
 * A statement (node) of a flow.
 */
public class WFStatement {

    public enum STATEMENT_TYPES {
        START, END, CONDITION, ACTION, TIMER, APPROVAL, STATE, SUB_FLOW;

        /**
         * Compares the constant name case-insensitively, so "sub_flow" gives SUB_FLOW. An unknown
         * or null name throws.
         */
        public static STATEMENT_TYPES getValueForString(String type) {
            for (STATEMENT_TYPES value : values()) {
                if (value.name().equalsIgnoreCase(type)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown statement type " + type);
        }
    }
}
