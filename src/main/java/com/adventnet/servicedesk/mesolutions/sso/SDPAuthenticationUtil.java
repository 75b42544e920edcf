package com.adventnet.servicedesk.mesolutions.sso;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Single sign-on tickets for the endpoint-management plugin: a ticket stands for the signed-in
 * user of a session, and the plugin server validates it back here.
 */
public class SDPAuthenticationUtil {

    private static SDPAuthenticationUtil instance;

    private final Map<String, String> ticketOfSession = new ConcurrentHashMap<>();
    private final Map<String, Properties> userOfTicket = new ConcurrentHashMap<>();

    public static synchronized SDPAuthenticationUtil getInstance() {
        if (instance == null) {
            instance = new SDPAuthenticationUtil();
        }
        return instance;
    }

    /** Makes a ticket for the session's user unless the session has one. */
    public void checkAndCreateTicket(HttpServletRequest request, HttpServletResponse response, String userName, String domainName) {
        createTicket(request.getSession().getId(), userName, domainName);
    }

    private String createTicket(String sessionId, String userName, String domainName) {
        String ticket = ticketOfSession.computeIfAbsent(sessionId, s -> UUID.randomUUID().toString());
        Properties user = new Properties();
        user.setProperty("username", userName == null ? "" : userName);
        user.setProperty("domainname", domainName == null ? "-" : domainName);
        userOfTicket.put(ticket, user);
        return ticket;
    }

    /** The session's ticket: the signed-in user's, made when the session first needs one (none without a user). */
    public String getTicket(String sessionId) throws Exception {
        String ticket = ticketOfSession.get(sessionId);
        Long loginId = ticket == null ? ServiceDeskUtil.getInstance().getLoginId() : null;
        return loginId == null ? ticket : createTicket(sessionId, ServiceDeskUtil.getInstance().getLoginName(), DCPluginUtil.getInstance().getLoginUserDomainName(loginId));
    }

    public String appendTicketToPluginURL(String url, String sessionId) throws Exception {
        String ticket = getTicket(sessionId);
        return ticket == null ? url : url + (url.contains("?") ? "&" : "?") + "ticket=" + ticket;
    }

    /** The user of the ticket with valid=true, or just valid=false for an unknown ticket. */
    public Properties validateTicket(String ticket) {
        Properties result = new Properties();
        Properties user = ticket == null ? null : userOfTicket.get(ticket);
        if (user != null) {
            result.putAll(user);
        }
        result.setProperty("valid", String.valueOf(user != null));
        return result;
    }
}
