package com.calvodex.servicedesk.v3api.entity;

/**
 * An operation of a module: its HTTP method, display name and whether it is one of the default operations.
 */
public class SDOperation {

    private final String method;
    private final boolean isDefault;
    private final String displayName;

    public SDOperation(String method, boolean isDefault, String displayName) {
        this.method = method;
        this.isDefault = isDefault;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMethod() {
        return method;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
