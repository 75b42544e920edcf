/*
 * Keeps per-thread API state in three ThreadLocals: the APIRequest being served, the client
 * address and agent pair, and the portal name. Each getter returns null when nothing has been set.
 * removeClient also clears the portal, so a portal stored during a request does not outlast it.
 */
package com.calvodex.sdpod.v3api;

/**
 * The API request the current thread serves, with the caller's address, agent and portal.
 */
public class APIContext {

    private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<String> PORTAL = new ThreadLocal<>();
    private static final ThreadLocal<String[]> CLIENT = new ThreadLocal<>();

    public static APIRequest getAPIRequest() {
        return REQUEST.get();
    }

    public static void setAPIrequest(APIRequest request) {
        REQUEST.set(request);
    }

    public static void removeAPIRequest() {
        REQUEST.remove();
    }

    /** The signed-in user of the current request, or null outside a request. */
    public static Long getLoggedInUserId() {
        APIRequest request = REQUEST.get();
        return request != null ? request.userId : null;
    }

    public static void setClient(String clientIP, String userAgent) {
        // Index 0 holds the address and index 1 the agent; both getters rely on this order.
        CLIENT.set(new String[]{clientIP, userAgent});
    }

    public static void removeClient() {
        CLIENT.remove();
        PORTAL.remove();
    }

    public static String getClientIP() {
        String[] client = CLIENT.get();
        return client != null ? client[0] : null;
    }

    public static String getUserAgent() {
        String[] client = CLIENT.get();
        return client != null ? client[1] : null;
    }

    public static String getCurrentPortal() {
        return PORTAL.get();
    }

    public static void storeCurrentPortal(String portal) {
        PORTAL.set(portal);
    }
}
