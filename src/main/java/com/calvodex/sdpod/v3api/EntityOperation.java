package com.calvodex.sdpod.v3api;

/**
 * The operation an API request performs on an entity.
 */
public enum EntityOperation {
    GET, ADD, UPDATE, DELETE;

    /** The HTTP method of the operation, in lower case ("get", "post", "put", "delete"). */
    public String getHttpMethod() {
        switch (this) {
            case ADD: return "post";
            case UPDATE: return "put";
            case DELETE: return "delete";
            default: return "get";
        }
    }

    /**
     * Maps an HTTP method to its operation: GET reads, POST adds, PUT updates, DELETE deletes.
     */
    public static EntityOperation getOperationForMethod(String method) {
        if (method == null) {
            return null;
        }
        switch (method.toUpperCase()) {
            case "GET": return GET;
            case "POST": return ADD;
            case "PUT": return UPDATE;
            case "DELETE": return DELETE;
            default: return null;
        }
    }
}
