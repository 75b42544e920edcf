package com.calvodex.sdpod.v3api.entity;

/**
 * Constraints a field definition may carry, by the key that names them in a field's JSON.
 */
public class Constraint {

    public enum FieldConstraint {
        DECIMAL("decimal");

        private final String constraintStr;

        FieldConstraint(String constraintStr) {
            this.constraintStr = constraintStr;
        }

        public String getConstraintStr() {
            return constraintStr;
        }
    }
}
