/*
 * Holds the context of the current thread in static ThreadLocals: help desk id, user id, three
 * boolean flags and a free-form map of extra values. Callers set values when work on a thread
 * starts and clear them with remove() or the per-value remove methods afterwards, because a pooled
 * thread otherwise carries them into its next task. The boolean getters treat an unset (null)
 * value as false. loadHelpdeskDetails checks the id through MDHSettings before storing it, while
 * setHelpdeskId stores any id unchecked.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The help desk (portal), user and request flags of the current thread.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
    private static final ThreadLocal<Long> USER = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> ORG_ADMIN_OPERATION = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> SKIP_USER_VALIDATION = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> AI_AGENT = new ThreadLocal<>();
    /**
     * withInitial gives each thread its own empty HashMap on first access, so the additional-info
     * methods never see null and need no locking; after remove() the next access creates a fresh
     * empty map.
     */
    private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

    /** The help desk id that stands for the organisation level (the ESM directory). */
    static final Long ESM_DIRECTORY_ID = -1L;

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }

    /**
     * Switches the thread to the given help desk; an id that names no help desk is refused.
     */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        String name;
        try {
            // Null and the directory id both map to "", which is non-null, so they pass the check
            // below without a settings lookup. Any other id uses the looked-up name, where null
            // means no such help desk. For example, loadHelpdeskDetails(-1L) stores -1 with no
            // lookup.
            name = helpdeskId == null || ESM_DIRECTORY_ID.equals(helpdeskId) ? "" : MDHSettings.getInstance().getHelpdeskName(helpdeskId);
        } catch (Exception e) {
            // Any lookup failure is wrapped here, and the thread keeps its previous help desk.
            throw new IllegalStateException("Help desk " + helpdeskId + " could not be read", e);
        }
        if (name == null) {
            throw new IllegalArgumentException("No help desk with id " + helpdeskId);
        }
        // This is reached only after both checks pass, so a refused id leaves the earlier value in
        // place.
        HELPDESK.set(helpdeskId);
    }

    public static void removeHelpdesk() {
        HELPDESK.remove();
    }

    public static Long getUserId() {
        return USER.get();
    }

    public static void setUserId(Long userId) {
        USER.set(userId);
    }

    public static void removeUser() {
        USER.remove();
    }

    public static boolean isESMDirectory() {
        // This is false when no help desk is set, since equals(null) is false.
        return ESM_DIRECTORY_ID.equals(HELPDESK.get());
    }

    public static void setOrgAdminOperation(boolean enabled) {
        ORG_ADMIN_OPERATION.set(enabled);
    }

    public static void enableOrgAdminOperation() {
        ORG_ADMIN_OPERATION.set(Boolean.TRUE);
    }

    public static void disableOrgAdminOperation() {
        ORG_ADMIN_OPERATION.set(Boolean.FALSE);
    }

    public static boolean isOrgAdminOperationEnabled() {
        return Boolean.TRUE.equals(ORG_ADMIN_OPERATION.get());
    }

    public static Boolean skipUserValidation() {
        // The declared type is a boxed Boolean, but the result is never null; an unset flag gives
        // false.
        return Boolean.TRUE.equals(SKIP_USER_VALIDATION.get());
    }

    public static void setUserSkipValidation(Boolean skip) {
        SKIP_USER_VALIDATION.set(skip);
    }

    public static boolean isAIAgentEnabled() {
        return Boolean.TRUE.equals(AI_AGENT.get());
    }

    public static void setAIAgentEnabled(boolean enabled) {
        AI_AGENT.set(enabled);
    }

    public static boolean isRequestFromSDPMobileNative() {
        // This is true only for a stored Boolean.TRUE; a stored string "true" gives false.
        return Boolean.TRUE.equals(ADDITIONAL_INFO.get().get("IS_REQUEST_FROM_SDP_MOBILE_NATIVE"));
    }

    public static Object getAdditionalInfo(String key) {
        return ADDITIONAL_INFO.get().get(key);
    }

    public static void setAdditionalInfo(String key, Object value) {
        ADDITIONAL_INFO.get().put(key, value);
    }

    public static void removeAdditionalInfo(String key) {
        ADDITIONAL_INFO.get().remove(key);
    }

    /** Clears everything this class holds for the thread. */
    public static void remove() {
        HELPDESK.remove();
        USER.remove();
        ORG_ADMIN_OPERATION.remove();
        SKIP_USER_VALIDATION.remove();
        AI_AGENT.remove();
        ADDITIONAL_INFO.remove();
    }
}
