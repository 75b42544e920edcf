/*
 * Keeps sign-in side data for the servlet layer. Audit key-value pairs are collected on the
 * request with the addUserAuditKeys methods and written as one UserAuditHistory row by
 * addUserAuditRecord, so keys must be added earlier in the same request. A process-wide map from
 * user id to a recorded session backs the concurrent sign-in check:
 * AddUserToConcurrentLoginCheckMap records the session and isUserAlreadyLogin later compares the
 * current session against it.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Sign-in bookkeeping: the audit details of a sign-in (gathered on the request, written to
 * "UserAuditHistory"), the one-session-per-user rule (global setting RESTRICT_CONCURRENT_LOGIN of
 * "Security") and the assistant's pop-up (ZIA_BOT_POPUP of "Zia").
 */
public class LoginUtil {

    private static final String AUDIT_KEYS = "userAuditKeys";

    private static LoginUtil instance;

    /**
     * Static and concurrent, so it is shared by all threads, and it holds one session per user,
     * the one recorded last.
     */
    private static final Map<Long, HttpSession> SESSIONS = new ConcurrentHashMap<>();

    public static synchronized LoginUtil getInstance() {
        if (instance == null) {
            instance = new LoginUtil();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> auditKeys(HttpServletRequest request) {
        // The map is created lazily and stored as a request attribute, so the keys last for that
        // request only.
        Map<String, String> keys = (Map<String, String>) request.getAttribute(AUDIT_KEYS);
        if (keys == null) {
            keys = new LinkedHashMap<>();
            request.setAttribute(AUDIT_KEYS, keys);
        }
        return keys;
    }

    public void addUserAuditKeys(HttpServletRequest request, String key, String value) {
        auditKeys(request).put(key, value);
    }

    public void addUserAuditKeysIfNotExist(HttpServletRequest request, String key, String value) {
        auditKeys(request).putIfAbsent(key, value);
    }

    /** Writes the sign-in's audit details with the time and the client's address. */
    public void addUserAuditRecord(HttpServletRequest request) {
        Map<String, String> keys = auditKeys(request);
        Row row = new Row("UserAuditHistory");
        // userId is parsed from text, so a non-numeric value throws NumberFormatException; all
        // keys, userId and status_code included, also go into DETAILS as JSON.
        row.set("USERID", keys.get("userId") == null ? null : Long.valueOf(keys.get("userId")));
        row.set("STATUS_CODE", keys.get("status_code"));
        row.set("DETAILS", new JSONObject(keys).toString());
        row.set("IPADDRESS", request.getRemoteAddr());
        row.set("AUDITTIME", System.currentTimeMillis());
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        try {
            dataObject.addRow(row);
            DataAccessUtil.getInstance().add(dataObject);
        } catch (DataAccessException e) {
            // The checked DataAccessException is rethrown unchecked, so callers need not declare
            // it.
            throw new IllegalStateException("The sign-in audit record could not be written", e);
        }
    }

    /** With concurrent sign-ins restricted, whether the user already has a live session other than this one. */
    public boolean isUserAlreadyLogin(HttpServletRequest request, Long userId, boolean checkRestriction) throws Exception {
        // With checkRestriction false, the setting is not read and the session check always runs;
        // parseBoolean treats anything but true, in any case, as not restricted.
        if (checkRestriction && !Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("RESTRICT_CONCURRENT_LOGIN", "Security", "false"))) {
            return false;
        }
        HttpSession session = SESSIONS.get(userId);
        // getSession(false) creates no session, so a request without one never matches the stored
        // session.
        if (session == null || session == request.getSession(false)) {
            return false;
        }
        try {
            // getAttribute throws IllegalStateException on an invalidated session, so this call
            // works as a liveness probe, and the stale entry is dropped.
            session.getAttribute("LoggedUserId");
            return true;
        } catch (IllegalStateException invalidated) {
            SESSIONS.remove(userId);
            return false;
        }
    }

    public void AddUserToConcurrentLoginCheckMap(HttpServletRequest request, Long userId, boolean checkRestriction) {
        // getSession creates a session when none exists, and put replaces any earlier session of
        // the user.
        SESSIONS.put(userId, request.getSession());
    }

    /** Whether the assistant's pop-up is shown to the user in this session. */
    public void updateZiaBotPopUpStatus(HttpServletRequest request, Long userId) throws Exception {
        boolean show = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZIA_BOT_POPUP", "Zia", "false"));
        request.getSession().setAttribute("showZiaBotPopUp", show);
    }
}
