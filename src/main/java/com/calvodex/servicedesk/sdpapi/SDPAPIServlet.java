package com.calvodex.servicedesk.sdpapi;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.api.cmdb.CMDBDispatcher;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.mdh.MDHPortalExecutor;
import com.calvodex.servicedesk.sdpapi.v2.executor.purchaseorder.PurchaseOrderExecutor;
import com.calvodex.servicedesk.sdpapi.v2.executor.purchaserequest.PurchaseRequestExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * The older API. Mounted at /api/v2/* it runs the v2 module executors:
 * /api/v2/{purchaserequests|purchaseorders|portals}[/{id}[/{sub-entity}]], GET (GET_ALL without
 * an id), POST add, PUT update, DELETE delete, the JSON input in the input_data parameter; the
 * answer is JSON. Mounted at /api/cmdb/* it runs the CMDB XML API: /api/cmdb/{module}[/..] with
 * the operation in OPERATION_NAME (read, add, update, delete) and the XML in INPUT_DATA; the
 * answer is XML. The caller is the login name (of AaaLogin) in the header of sdp.api.user.header
 * (default "technician").
 */
public class SDPAPIServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIServlet.class.getName());

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        try {
            String loginName = req.getHeader(System.getProperty("sdp.api.user.header", "technician"));
            DataObject login = loginName == null ? null : DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
            if (login == null || login.isEmpty()) {
                resp.sendError(401, "Sign in: the header must name a user");
                return;
            }
            WritableCredential credential = new WritableCredential();
            credential.setUserId(login.getFirstRow("AaaLogin").getLong("USER_ID"));
            credential.setLoginId(login.getFirstRow("AaaLogin").getLong("LOGIN_ID"));
            credential.setLoginName(loginName);
            credential.setDomainName("-");
            DataObject account = DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), credential.getLoginId(), QueryConstants.EQUAL));
            if (!account.isEmpty()) {
                credential.setAccountId(account.getFirstRow("AaaAccount").getLong("ACCOUNT_ID"));
                MDHUsers.getInstance().addRolesForUser(credential);
            }
            AuthUtil.setUserCredential(AuthUtil.transform(credential));
            MDHThreadLocal.setUserId(credential.getUserId());
            ArrayList<String> tokens = new ArrayList<>();
            for (String token : (req.getPathInfo() == null ? "" : req.getPathInfo()).split("/")) {
                if (!token.isEmpty()) {
                    tokens.add(token);
                }
            }
            if (tokens.isEmpty()) {
                resp.sendError(404, "No module in the URL");
            } else if (req.getServletPath().endsWith("cmdb")) {
                runCMDB(req, resp, tokens, credential.getUserId());
            } else {
                runV2(req, resp, tokens);
            }
        } catch (SDPAPIException e) {
            resp.setStatus(400);
            resp.setContentType("application/json");
            resp.getWriter().write(new JSONObject().put("status", "failed").put("code", e.getErrorCode()).put("message", e.getMessage()).toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Older API call failed", e);
            resp.setStatus(500);
            resp.setContentType("application/json");
            resp.getWriter().write(new JSONObject().put("status", "failed").put("message", String.valueOf(e.getMessage())).toString());
        } finally {
            AuthUtil.setUserCredential(null);
            MDHThreadLocal.removeUser();
        }
    }

    private static void runV2(HttpServletRequest req, HttpServletResponse resp, ArrayList<String> tokens) throws Exception {
        String method = req.getMethod();
        String id = tokens.size() > 1 ? tokens.get(1) : null;
        String operation = "GET".equals(method) ? (id == null ? "GET_ALL" : "GET") : "POST".equals(method) ? "add" : "PUT".equals(method) ? "update" : "DELETE".equals(method) ? "delete" : method;
        String input = req.getParameter("input_data");
        SDPAPIForm form = new SDPAPIForm(req, operation, tokens.get(0), id, tokens.size() > 2 ? tokens.get(2) : null, input == null || input.trim().isEmpty() ? null : new JSONObject(input));
        SDPAPIV2ModuleExecutor executor;
        switch (tokens.get(0)) {
            case "purchaserequests":
                executor = new PurchaseRequestExecutor(form);
                break;
            case "purchaseorders":
                executor = new PurchaseOrderExecutor(form);
                break;
            case "portals":
                executor = new MDHPortalExecutor(form);
                break;
            default:
                throw new SDPAPIException("module name is not supported. [ " + tokens.get(0) + " ]", 3010);
        }
        executor.performOperation();
        for (Cookie cookie : form.getCookies()) {
            resp.addCookie(cookie);
        }
        resp.setContentType("application/json");
        resp.getWriter().write(form.toResponseJSON().toString());
    }

    private static void runCMDB(HttpServletRequest req, HttpServletResponse resp, ArrayList<String> tokens, Long userId) throws Exception {
        recordUsage(req.getRequestURI());
        String operation = req.getParameter("OPERATION_NAME") == null ? "read" : req.getParameter("OPERATION_NAME");
        String input = req.getParameter("INPUT_DATA");
        Document inputXML = input == null || input.trim().isEmpty() ? null : SDPAPIModuleExecutor.parse(input);
        Object output = new CMDBDispatcher(operation, userId).performOperation(inputXML, tokens, "XML");
        resp.setContentType("text/xml");
        resp.getWriter().write(output == null ? "" : SDPAPIXMLUtil.getInstance().getDocumentAsString((Document) output));
    }

    /** Keeps when the URL of the older API was last called (ExternalAPIUsage, in Date's text form), which CMDBV1APIUsageTask reads. */
    private static void recordUsage(String url) throws Exception {
        DataObject usage = DataAccess.get("ExternalAPIUsage", new Criteria(Column.getColumn("ExternalAPIUsage", "URL"), url, QueryConstants.EQUAL));
        Row row = usage.isEmpty() ? new Row("ExternalAPIUsage") : usage.getFirstRow("ExternalAPIUsage");
        row.set("URL", url);
        row.set("LAST_USED_TIME", new Date().toString());
        if (usage.isEmpty()) {
            usage.addRow(row);
        } else {
            usage.updateRow(row);
        }
        DataAccess.update(usage);
    }
}
