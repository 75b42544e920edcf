/*
 * Dispatches each request to an action object chosen by the last segment of its path, trying in a
 * fixed order: servlet, then execute, then a JSON method named by a parameter. The action objects
 * are built once in init and shared by every request. For each dispatched call the signed-in user
 * is placed on MDHThreadLocal and cleared in finally whatever the outcome. Results go through
 * render, which forwards to an existing page or else writes the forward name and request
 * attributes as JSON.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Runs the actions: a request to /{ActionSimpleName}.do goes to that action's
 * execute(ActionMapping, ActionForm, request, response); an action that is itself a servlet gets the
 * request as it is; an action without execute runs its public method named by the "method" parameter
 * that takes the request and returns JSON. The user is the one signed in to the request
 * (ServiceDeskUtil.getLoggedInUserID), also kept in the session as "userID"; with nobody signed in, only an action that is a
 * servlet runs (401 for the others). The forward an action returns is
 * rendered when the page exists, otherwise answered as JSON (AuthError as 403); so is a page (*.jsp) that a servlet
 * forwards to.
 */
public class ActionServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ActionServlet.class.getName());

    /**
     * A class that cannot be loaded or built is logged in init and left out, so its path then
     * answers 404.
     */
    static final String[] ACTIONS = {
        "com.calvodex.servicedesk.asset.loan.action.AssetLoanAction",
        "com.calvodex.servicedesk.asset.action.BarcodeScanAction",
        "com.calvodex.servicedesk.asset.action.DCToolsAction",
        "com.calvodex.servicedesk.cmdb.action.RelationshipMapD3Action",
        "com.calvodex.servicedesk.cmdb.action.BusinessViewAction",
        "com.calvodex.servicedesk.purchase.action.PRApprovalAction",
        "com.calvodex.servicedesk.authentication.saml.action.SamlAction",
        "com.calvodex.servicedesk.setup.action.DCMenuLoader",
        "com.calvodex.servicedesk.setup.action.DCServerSettingsAction"
    };

    /** The form an action takes, where it is not the plain ActionForm (kept in the request as "form"). */
    static final Map<String, String> FORMS = Map.of("com.calvodex.servicedesk.setup.action.DCServerSettingsAction", "com.adventnet.servicedesk.asset.form.AssociatedApplicationsForm");

    /**
     * Keyed by "/" + simple class name + ".do"; two classes with the same simple name would leave
     * only the later one.
     */
    private final Map<String, Object> actions = new LinkedHashMap<>();

    @Override
    public void init() throws ServletException {
        for (String className : ACTIONS) {
            try {
                Class<?> cls = Class.forName(className);
                Method getInstance = findMethod(cls, "getInstance");
                // A public getInstance is invoked with a null target; otherwise the no-argument
                // constructor builds the action.
                Object action = getInstance != null ? getInstance.invoke(null) : cls.getDeclaredConstructor().newInstance();
                // Servlet actions get this servlet's config, so they start with the same init
                // parameters.
                if (action instanceof HttpServlet) {
                    ((HttpServlet) action).init(getServletConfig());
                }
                actions.put("/" + cls.getSimpleName() + ".do", action);
            } catch (ReflectiveOperationException | LinkageError e) {
                LOGGER.log(Level.WARNING, "Action not available: {0} ({1})", new Object[]{className, e});
            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Servlet path plus path info gives the full path however the servlet is mapped; e.g.
        // /setup/DCMenuLoader.do looks up /DCMenuLoader.do.
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        Object action = actions.get(path.substring(path.lastIndexOf('/')));
        if (action == null && path.endsWith(".jsp")) { // a page forwarded to that the build does not hold
            // The forward name is the file name without .jsp, e.g. /x/Home.jsp becomes forward
            // Home with path /x/Home.jsp.
            render(new ActionForward(path.substring(path.lastIndexOf('/') + 1, path.length() - 4), path), request, response);
            return;
        }
        if (action == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Drops the trailing ".do", so /DCMenuLoader.do gives /DCMenuLoader and
        // findForward("show") points at /DCMenuLoader/show.jsp.
        ActionMapping mapping = new ActionMapping(path.substring(0, path.length() - 3));
        try {
            Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            // Servlet actions run without a user too, with userId then null in the thread local
            // and the session.
            if (userId == null && !(action instanceof HttpServlet)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            MDHThreadLocal.setUserId(userId);
            // getSession creates a session when the request has none, so every dispatched call
            // ends up with one.
            request.getSession().setAttribute("userID", userId);
            if (action instanceof HttpServlet) {
                ((HttpServlet) action).service(request, response);
                return;
            }
            Method execute = findMethod(action.getClass(), "execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
            if (execute != null) {
                String formClass = FORMS.get(action.getClass().getName());
                // A custom form class needs a public constructor taking the request and must
                // extend ActionForm; otherwise the lookup or cast fails and surfaces as a
                // ServletException.
                ActionForm form = formClass == null ? new ActionForm(request) : (ActionForm) Class.forName(formClass).getConstructor(HttpServletRequest.class).newInstance(request);
                if (formClass != null) {
                    request.setAttribute("form", form);
                }
                // A null forward renders nothing, leaving the response as the action wrote it.
                render((ActionForward) execute.invoke(action, mapping, form, request, response), request, response);
                return;
            }
            // A missing parameter becomes the text "null" through String.valueOf; only public
            // methods taking one HttpServletRequest and returning JSONObject pass, anything else
            // gives 400.
            Method method = findMethod(action.getClass(), String.valueOf(request.getParameter("method")), HttpServletRequest.class);
            if (method == null || !JSONObject.class.equals(method.getReturnType())) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            writeJSON(response, (JSONObject) method.invoke(action, request));
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the action's own exception is the cause the
            // container sees.
            throw new ServletException(e.getCause());
        } catch (ServletException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            // Runs after early returns and errors alike, so a later request on this thread does
            // not inherit the user.
            MDHThreadLocal.removeUser();
        }
    }

    /**
     * getMethod finds public methods only, inherited ones included; absence gives null instead of
     * an exception.
     */
    private static Method findMethod(Class<?> cls, String name, Class<?>... params) {
        try {
            return cls.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private void render(ActionForward forward, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Nothing more is written once the response is committed, e.g. after an action sent its
        // own output or error.
        if (forward == null || response.isCommitted()) {
            return;
        }
        // getResource is null when the page is not in the web application, which switches to the
        // JSON answer.
        if (getServletContext().getResource(forward.getPath()) != null) {
            request.getRequestDispatcher(forward.getPath()).forward(request, response);
            return;
        }
        if ("AuthError".equals(forward.getName())) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
        JSONObject json = new JSONObject().put("forward", forward.getName());
        // Container attributes (javax.*, org.eclipse.*) are left out; e.g. forward show with
        // attribute count 3 gives {"forward":"show","count":3}.
        for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            if (!name.startsWith("javax.") && !name.startsWith("org.eclipse.")) {
                json.put(name, JSONObject.wrap(request.getAttribute(name)));
            }
        }
        writeJSON(response, json);
    }

    private static void writeJSON(HttpServletResponse response, JSONObject json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        // A null result from a JSON method is answered as an empty object.
        response.getWriter().write(json == null ? "{}" : json.toString());
    }
}
