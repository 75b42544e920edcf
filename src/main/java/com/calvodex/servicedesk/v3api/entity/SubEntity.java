package com.calvodex.servicedesk.v3api.entity;

import org.json.JSONObject;

/**
 * A sub-entity enabled on a module: its name under the module's path, the module it is, and whether it is a sub-form.
 */
public class SubEntity {

    private final String name;
    private final Long subEntityId;
    private final boolean subForm;
    private final JSONObject permission;

    public SubEntity(String name, Long subEntityId, boolean subForm, JSONObject permission) {
        this.name = name;
        this.subEntityId = subEntityId;
        this.subForm = subForm;
        this.permission = permission == null ? new JSONObject() : permission;
    }

    /** By HTTP method (get, post, put, delete), the operations on the parent module the user needs. */
    public JSONObject getPermission() {
        return permission;
    }

    public String getName() {
        return name;
    }

    public Long getSubEntityId() {
        return subEntityId;
    }

    public boolean isSubForm() {
        return subForm;
    }
}
