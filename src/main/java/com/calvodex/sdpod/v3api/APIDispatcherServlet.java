package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler.DefaultOperations;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The /api/v3/* servlet: /api/v3/{entity}[/{id}[/{sub-entity or operation}[/{id}]]] with GET (list
 * or get), POST (add), PUT (update) or DELETE and the JSON input in the input_data parameter
 * becomes an APIRequest of the signed-in user and goes to the entity's handler; the response is
 * the result JSON with its response_status.
 * The signed-in user is the login name in the header named by sdp.api.user.header (default
 * "technician"), a user of AaaLogin (the sign-in stand-in); his credential is the thread's while the request runs.
 */
public class APIDispatcherServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(APIDispatcherServlet.class.getName());

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        APIContext.setClient(req.getRemoteAddr(), req.getHeader("User-Agent"));
        try {
            String header = System.getProperty("sdp.api.user.header", "technician");
            String loginName = req.getHeader(header);
            Object[] user = loginName == null ? null : findUser(loginName);
            if (user == null) {
                writeError(resp, 401, 4001, "sign in: header " + header + " must name a user");
                return;
            }
            APIRequest request = toAPIRequest(req, (Long) user[0], loginName);
            request.userRoles = (List<String>) user[1];
            WritableCredential credential = new WritableCredential();
            credential.setUserId(request.userId);
            credential.setLoginName(loginName);
            credential.setRoles(request.userRoles);
            AuthUtil.setUserCredential(AuthUtil.transform(credential));
            MDHThreadLocal.setUserId(request.userId);
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            APIResult result = execute(request);
            write(resp, request, result);
        } catch (SDPAPIException e) {
            writeError(resp, e.getErrorCode() == 4007 ? 404 : 400, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "API call failed", e);
            writeError(resp, 500, 4000, String.valueOf(e.getMessage()));
        } finally {
            AuthUtil.setUserCredential(null);
            MDHThreadLocal.removeUser();
            MDHThreadLocal.removeHelpdesk();
            APIContext.removeClient();
        }
    }

    /** The user id and role names of the login name, or null when there is no such user. */
    private static Object[] findUser(String loginName) throws Exception {
        DataObject login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
        if (login.isEmpty()) {
            return null;
        }
        Row row = login.getFirstRow("AaaLogin");
        List<String> roles = new ArrayList<>();
        DataObject accounts = DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), row.get("LOGIN_ID"), QueryConstants.EQUAL));
        for (Iterator<Row> it = accounts.getRows("AaaAccount"); it.hasNext(); ) {
            DataObject authorized = DataAccess.get("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), it.next().get("ACCOUNT_ID"), QueryConstants.EQUAL));
            for (Iterator<Row> rit = authorized.getRows("AaaAuthorizedRole"); rit.hasNext(); ) {
                DataObject role = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), rit.next().get("ROLE_ID"), QueryConstants.EQUAL));
                if (!role.isEmpty()) {
                    roles.add(role.getFirstRow("AaaRole").getString("NAME"));
                }
            }
        }
        return new Object[]{row.getLong("USER_ID"), roles};
    }

    /**
     * The request of the path: the entity (by plural or name), its id, then a sub-entity of the
     * entity (with its id) or a convenience operation; "metainfo" in place of an id is the meta
     * info operation.
     */
    private static APIRequest toAPIRequest(HttpServletRequest req, Long userId, String loginName) throws Exception {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        List<String> tokens = new ArrayList<>();
        for (String t : path.split("/")) {
            if (!t.isEmpty()) {
                tokens.add(t);
            }
        }
        Entity entity = tokens.isEmpty() ? null : Entity.getByPath(tokens.get(0));
        if (entity == null) {
            throw new SDPAPIException("api.common.invalid_url", 4007, tokens.isEmpty() ? "" : tokens.get(0));
        }
        EntityOperation operation = EntityOperation.getOperationForMethod(req.getMethod());
        if (operation == null) {
            throw new SDPAPIException("api.common.invalid_method", 4007, req.getMethod());
        }
        Long entityId = null;
        String convenienceOperation = null;
        NavigationInfo navigationInfo = null;
        int i = 1;
        if (tokens.size() > i) {
            if (isId(tokens.get(i))) {
                entityId = Long.valueOf(tokens.get(i++));
                entity = entity.ofRecord(entityId);
            } else {
                convenienceOperation = tokens.get(i++);
            }
        }
        // sub-entities nest: purchase_requests/1/approval_levels/2/approvals/3 (each parent by its id)
        while (tokens.size() > i && convenienceOperation == null) {
            // a sub-entity by its parent's collection field first (approval_levels/2/approvals, approvals/3/clarifications), else by its plural
            Field named = entityId != null ? entity.getFieldByName(tokens.get(i)) : null;
            Entity sub = named != null && named.isCollection() ? named.getRefEntity() : entityId == null ? null : Entity.getByPath(tokens.get(i));
            // the name of an operation every entity has (history) is that operation unless this entity holds the records of that
            // plural as a field; so is the plural of an entity that does not refer to this one (users/1/software_licenses, an
            // operation of the user's handler), and that of an entity without a table (one that only serves operations of others)
            if (named == null && sub != null && (DefaultOperations.getOperation(tokens.get(i)) != null || !JSONDOConverter.refersTo(sub, entity) || sub.getTableName() == null)) {
                sub = null;
            }
            if (sub != null) {
                Field refField = null;
                for (Field f : entity.getFields()) {
                    if (sub.getName().equals(f.getRefEntityName())) {
                        refField = f;
                    }
                }
                navigationInfo = new NavigationInfo(entity, entityId, refField, navigationInfo);
                entity = sub;
                entityId = null;
                i++;
                if (tokens.size() > i && isId(tokens.get(i))) {
                    entityId = Long.valueOf(tokens.get(i++));
                }
            } else if (tokens.size() > i) {
                convenienceOperation = tokens.get(i++);
            }
        }
        Field opField = convenienceOperation != null && tokens.size() == i + 1 && !isId(tokens.get(i)) ? entity.getFieldByName(convenienceOperation) : null;
        if (opField != null) { // an operation on a field of the entity or record: {entity}[/{id}]/{field}/allowed_values
            navigationInfo = new NavigationInfo(entity, entityId, opField, navigationInfo);
            entityId = null;
            convenienceOperation = tokens.get(i++);
        }
        if ("_download".equals(convenienceOperation)) { // a file's content_url (files/{id}/_download): its download
            convenienceOperation = "download";
        }
        // a token after an operation is its parameter (cis/5/ci_relationships/7)
        String convenienceOperationParam = convenienceOperation != null && tokens.size() == i + 1 ? tokens.get(i++) : null;
        if (tokens.size() > i) {
            throw new SDPAPIException("api.common.invalid_url", 4007, path);
        }
        String input = req.getParameter("input_data");
        JSONObject inputJSON = input == null || input.trim().isEmpty() ? new JSONObject() : new JSONObject(input);
        InputData inputData = new InputData(inputJSON, entity, entityId, true);
        if (convenienceOperation != null && opField == null) {
            inputData.keepInputAsGiven(inputJSON);
        }
        inputData.setParams(req.getParameterMap());
        if (req.getAttribute("MULTIPART_FORM_REQUEST") != null) { // the files of a multipart request, as the security filter saved them
            inputData.setFileList((List) req.getAttribute("MULTIPART_FORM_REQUEST"));
        }
        String ids = req.getParameter("ids");
        if (ids != null && !ids.trim().isEmpty()) {
            List<Long> idList = new ArrayList<>();
            for (String id : ids.split(",")) {
                idList.add(Long.valueOf(id.trim()));
            }
            inputData.setEntityIDs(idList.toArray(new Long[0]));
        }
        // a list, or a record's history (a list of its entries), reads its list_info
        if (operation == EntityOperation.GET && (entityId == null && convenienceOperation == null || "history".equals(convenienceOperation)) && inputData.getListInfo() == null) {
            inputData.setListInfo(new ListInfo());
        }
        APIRequest request = new APIRequest(entity, operation, entityId, inputData, navigationInfo, userId);
        request.authInfo.loginName = loginName;
        request.convenienceOperationName = convenienceOperation;
        request.convenienceOperationParam = convenienceOperationParam;
        request.reqPath = path;
        request.firstTokenInPath = tokens.get(0);
        request.requestPolicy.fromClient = true;
        request.requestPolicy.trackInputKeys = true;
        request.clientType = req.getHeader("X-ZCSRF-TOKEN") != null || req.getHeader("Referer") != null ? "web" : "api";
        return request;
    }

    private static boolean isId(String token) {
        return token.matches("\\d+");
    }

    /** Runs the request through its entity's handler; the result (a failed one too) is returned. */
    public static APIResult execute(APIRequest request) {
        APIRequest previous = APIContext.getAPIRequest();
        APIContext.setAPIrequest(request);
        try {
            request.entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception e) {
            if (!(e instanceof SDPAPIException)) {
                LOGGER.log(Level.SEVERE, "API call on " + request.entity.getName() + " failed", e);
            }
            EntityMessages messages = new EntityMessages(request.entityId);
            messages.addFailure(e);
            request.er.addMessages(messages);
            request.result = null;
        } finally {
            if (previous != null) {
                APIContext.setAPIrequest(previous);
            } else {
                APIContext.removeAPIRequest();
            }
        }
        return request.result != null ? request.result : new APIResult(request.er);
    }

    private static void write(HttpServletResponse resp, APIRequest request, APIResult result) throws IOException {
        EntityOrRelationshipResponse er = result.er != null ? result.er : request.er;
        if (er instanceof FileResponse && ((FileResponse) er).getFilePath() != null && !er.isFailed()) {
            FileResponse file = (FileResponse) er;
            File f = new File(file.getFilePath());
            resp.setContentType(file.getContentType());
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + (file.getFileName() != null ? file.getFileName() : f.getName()) + "\"");
            try (OutputStream out = resp.getOutputStream()) {
                Files.copy(f.toPath(), out);
            }
            if (file.isToDelete()) {
                Files.deleteIfExists(f.toPath());
            }
            return;
        }
        if (er.getMessages().isEmpty()) {
            er.addMessages(new EntityMessages(request.entityId));
        }
        JSONObject json = er.getResultJSON(request.operation);
        writeJSON(resp, er.getHttpStatus(), json);
    }

    private static void writeError(HttpServletResponse resp, int httpStatus, int statusCode, String message) throws IOException {
        JSONObject status = new JSONObject().put("status_code", statusCode).put("status", "failed")
                .put("messages", new org.json.JSONArray().put(new JSONObject().put("status_code", statusCode).put("type", "failed").put("message", message)));
        writeJSON(resp, httpStatus, new JSONObject().put("response_status", status));
    }

    private static void writeJSON(HttpServletResponse resp, int httpStatus, JSONObject json) throws IOException {
        resp.setStatus(httpStatus);
        resp.setContentType("application/json;charset=UTF-8");
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        resp.setContentLength(body.length);
        try (OutputStream out = resp.getOutputStream()) {
            out.write(body);
        }
    }
}
