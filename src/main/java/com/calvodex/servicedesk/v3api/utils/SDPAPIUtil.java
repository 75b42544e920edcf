package com.calvodex.servicedesk.v3api.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Calls of the v3 API from the server's own code (each runs the entity's handler on an APIRequest
 * built here, as the signed-in or the given user), and the helpers around them: criteria, paths,
 * texts, client dates, file audit (FileIOAudit) and the licence check (read through Wield).
 */
public class SDPAPIUtil {

    private static final String[] LICENSED_EDITIONS = {"Standard", "Professional", "Enterprise", "MSP", "SCP"};
    private static final String[] ASSET_EDITIONS = {"Professional", "Enterprise", "MSP", "SCP"};

    private static APIRequest execute(String entityName, Long entityId, Long[] entityIds, EntityOperation operation, JSONObject input,
            NavigationInfo navigationInfo, String reqPath, String operationName, Long userId, boolean skipAuthorization,
            boolean skipBasicValidation, boolean trackKeys, boolean fromClient, Map transientValues, boolean isImport) throws Exception {
        return execute(entityName, entityId, entityIds, operation, input, navigationInfo, reqPath, operationName, null, userId, skipAuthorization,
                skipBasicValidation, trackKeys, fromClient, transientValues, isImport);
    }

    /** Runs the API call; a failure ends up as a failed message in the request's response. */
    private static APIRequest execute(String entityName, Long entityId, Long[] entityIds, EntityOperation operation, JSONObject input,
            NavigationInfo navigationInfo, String reqPath, String operationName, String operationParam, Long userId, boolean skipAuthorization,
            boolean skipBasicValidation, boolean trackKeys, boolean fromClient, Map transientValues, boolean isImport) throws Exception {
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new SDPAPIException(4007, entityName);
        }
        entity = entity.ofRecord(entityId);
        if (navigationInfo == null && reqPath != null) {
            navigationInfo = getNavigationInfo(reqPath);
        }
        InputData inputData = new InputData(input, entity, entityId, trackKeys);
        if (entityIds != null) {
            inputData.setEntityIDs(entityIds);
        }
        APIRequest request = new APIRequest(entity, operation, entityId, inputData, navigationInfo, userId != null ? userId : getLoggedInUser());
        if (request.userId != null) {
            request.userRoles = ServiceDeskUtil.getInstance().getRolesForUser(request.userId);
        }
        request.reqPath = reqPath;
        request.convenienceOperationName = operationName;
        request.convenienceOperationParam = operationParam;
        request.requestPolicy.skipAuthorization = skipAuthorization;
        request.requestPolicy.skipBasicValidation = skipBasicValidation;
        request.requestPolicy.trackInputKeys = trackKeys;
        request.requestPolicy.fromClient = fromClient;
        request.requestPolicy.isImport = isImport;
        if (transientValues != null) {
            for (Object key : transientValues.keySet()) {
                request.setTransientValue(key.toString(), transientValues.get(key));
            }
        }
        APIRequest previous = APIContext.getAPIRequest();
        APIContext.setAPIrequest(request);
        try {
            entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception e) {
            EntityMessages messages = new EntityMessages(entityId);
            messages.addFailure(e);
            request.er.addMessages(messages);
        } finally {
            if (previous != null) {
                APIContext.setAPIrequest(previous);
            } else {
                APIContext.removeAPIRequest();
            }
        }
        if (operation == EntityOperation.GET && entityId == null && operationName == null && request.er.isFailed() && !(request.er instanceof ListResponse)) {
            // a list that failed (the licence refused it, say) still answers as a list, with no rows, as its callers read it
            request.setResult(new APIResult(new ListResponse(entity.getPluralName(), new JSONArray(), null, request.er.getMessages().get(0), 0, false)));
        } else if ("allowed_values".equals(operationName) && request.er.isFailed() && !(request.er instanceof AllowedValues)) {
            // failed allowed values answer as allowed values (none), as their callers read them
            AllowedValues none = new AllowedValues(navigationInfo != null && navigationInfo.getRefField() != null ? navigationInfo.getRefField().getName() : entity.getName(), null);
            none.addMessages(request.er.getMessages().get(0));
            request.setResult(new APIResult(none));
        }
        return request;
    }

    private static boolean bool(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    private static JSONObject listInput(JSONObject listInfo) {
        if (listInfo == null) {
            return new JSONObject().put("list_info", new JSONObject());
        }
        return listInfo.has("list_info") ? listInfo : new JSONObject().put("list_info", listInfo);
    }

    public static boolean isAPICallSuccessfull(APIRequest request) {
        return request != null && request.er != null && !request.er.isFailed();
    }

    /** The operation on the records of the ids, as the signed-in user, without authorization. */
    public static APIRequest invokeAPICall(String entity, Long[] entityIds, EntityOperation operation) throws Exception {
        return execute(entity, null, entityIds, operation, null, null, null, null, null, true, true, false, false, null, false);
    }

    public static APIRequest invokeAPICall(String entity, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo,
            boolean skipAuthorization, Map transientValues) throws Exception {
        return execute(entity, entityId, null, operation, input, navigationInfo, null, null, null, skipAuthorization, true, false, false, transientValues, false);
    }

    public static APIRequest invokeAPICall(Object entity, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo,
            String reqPath, boolean skipAuthorization, Long userId, boolean fromClient, Map transientValues) throws Exception {
        String name = entity instanceof Entity ? ((Entity) entity).getName() : (String) entity;
        return execute(name, entityId, null, operation, input, navigationInfo, reqPath, null, userId, skipAuthorization, true, false, fromClient, transientValues, false);
    }

    public static APIRequest invokeAPICall(String entity, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo,
            String reqPath, String operationName, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, Long userId,
            boolean fromClient, Map transientValues, boolean isImport, boolean validationNeeded) throws Exception {
        return execute(entity, entityId, null, operation, input, navigationInfo, reqPath, operationName, userId, skipAuthorization, skipBasicValidation,
                trackKeys, fromClient, transientValues, isImport);
    }

    public static APIRequest invokeAddAPI(String entity, String reqPath, JSONObject input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
            Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded) throws Exception {
        return execute(entity, null, null, EntityOperation.ADD, input, null, reqPath, null, userId, bool(skipAuthorization), bool(skipBasicValidation),
                bool(trackKeys), bool(fromClient), transientValues, bool(isImport));
    }

    public static APIRequest invokeAddAPI(String entity, String reqPath, JSONObject input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
            Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded, Boolean isRetrospectiveImport) throws Exception {
        return invokeAddAPI(entity, reqPath, input, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, isImport, validationNeeded);
    }

    public static APIRequest invokeBulkAddAPI(String entity, String reqPath, JSONArray input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
            Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded) throws Exception {
        return execute(entity, null, null, EntityOperation.ADD, new JSONObject().put(Entity.getByName(entity).getPluralName(), input), null, reqPath, null,
                userId, bool(skipAuthorization), bool(skipBasicValidation), bool(trackKeys), bool(fromClient), transientValues, bool(isImport));
    }

    public static APIRequest invokeUpdateAPI(String entity, Long entityId, String reqPath, JSONObject input, Long userId, Boolean skipAuthorization,
            Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded) throws Exception {
        return execute(entity, entityId, null, EntityOperation.UPDATE, input, null, reqPath, null, userId, bool(skipAuthorization), bool(skipBasicValidation),
                bool(trackKeys), bool(fromClient), transientValues, bool(isImport));
    }

    public static APIRequest invokeUpdateAPI(String entity, Long entityId, String reqPath, JSONObject input, Long userId, Boolean skipAuthorization,
            Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded,
            Boolean isRetrospectiveImport) throws Exception {
        return invokeUpdateAPI(entity, entityId, reqPath, input, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, isImport, validationNeeded);
    }

    public static APIRequest invokeBulkUpdateAPI(String entity, String reqPath, JSONArray input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
            Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded) throws Exception {
        return execute(entity, null, null, EntityOperation.UPDATE, new JSONObject().put(Entity.getByName(entity).getPluralName(), input), null, reqPath, null,
                userId, bool(skipAuthorization), bool(skipBasicValidation), bool(trackKeys), bool(fromClient), transientValues, bool(isImport));
    }

    public static APIRequest invokeBulkUpdateAPI(String entity, Long[] entityIds, String reqPath, JSONObject input, Long userId, Boolean skipAuthorization,
            Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded) throws Exception {
        return execute(entity, null, entityIds, EntityOperation.UPDATE, new JSONObject().put(entity, input), null, reqPath, null, userId, bool(skipAuthorization), bool(skipBasicValidation),
                bool(trackKeys), bool(fromClient), transientValues, bool(isImport));
    }

    public static APIRequest invokeDeleteAPI(String entity, Long entityId, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
            Boolean trackKeys, Map transientValues) throws Exception {
        return execute(entity, entityId, null, EntityOperation.DELETE, null, null, reqPath, null, userId, bool(skipAuthorization), bool(skipBasicValidation),
                bool(trackKeys), false, transientValues, false);
    }

    public static APIRequest invokeBulkDelete(String entity, Long[] entityIds, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
            Boolean trackKeys, Map transientValues, Boolean isImport) throws Exception {
        return execute(entity, null, entityIds, EntityOperation.DELETE, null, null, reqPath, null, userId, bool(skipAuthorization), bool(skipBasicValidation),
                bool(trackKeys), false, transientValues, bool(isImport));
    }

    public static APIRequest invokeGetAPI(String entity, Long entityId, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
            Boolean trackKeys, Map transientValues) throws Exception {
        return execute(entity, entityId, null, EntityOperation.GET, null, null, reqPath, null, userId, bool(skipAuthorization), bool(skipBasicValidation),
                bool(trackKeys), false, transientValues, false);
    }

    public static APIRequest invokeGetAPI(String entity, Long entityId, JSONObject input, String reqPath, Long userId, Boolean skipAuthorization,
            Boolean skipBasicValidation, Boolean trackKeys, Map transientValues) throws Exception {
        return execute(entity, entityId, null, EntityOperation.GET, input, null, reqPath, null, userId, bool(skipAuthorization), bool(skipBasicValidation),
                bool(trackKeys), false, transientValues, false);
    }

    public static APIRequest invokeListAPICall(String entity, JSONObject listInfo, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation) throws Exception {
        return execute(entity, null, null, EntityOperation.GET, listInput(listInfo), null, reqPath, null, userId, bool(skipAuthorization),
                bool(skipBasicValidation), false, false, null, false);
    }

    public static APIRequest invokeListAPICall(String entity, JSONObject input, NavigationInfo navigationInfo, String reqPath, String operationName, Long userId,
            Boolean skipAuthorization, Boolean skipBasicValidation, Object unusedA, Object unusedB, Map transientValues, Boolean trackKeys) throws Exception {
        return execute(entity, null, null, EntityOperation.GET, listInput(input), navigationInfo, reqPath, operationName, userId, bool(skipAuthorization),
                bool(skipBasicValidation), bool(trackKeys), false, transientValues, false);
    }

    public static APIRequest invokeListAPICall(String entity, JSONObject input, NavigationInfo navigationInfo, String reqPath, String operationName, Long userId,
            Boolean skipAuthorization, Boolean skipBasicValidation, Object unusedA, Object unusedB, Map transientValues, Boolean trackKeys, Boolean fromClient) throws Exception {
        return execute(entity, null, null, EntityOperation.GET, listInput(input), navigationInfo, reqPath, operationName, userId, bool(skipAuthorization),
                bool(skipBasicValidation), bool(trackKeys), bool(fromClient), transientValues, false);
    }

    public static APIRequest invokeConvenienceOperation(String entity, Long entityId, String reqPath, EntityOperation operation, JSONObject input, Long userId,
            String operationName, String operationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient,
            Map transientValues, Boolean isImport) throws Exception {
        return execute(entity, entityId, null, operation, input, null, reqPath, operationName, operationParam, userId, bool(skipAuthorization),
                bool(skipBasicValidation), bool(trackKeys), bool(fromClient), transientValues, bool(isImport));
    }

    public static APIRequest invokeConvenienceOperation(String entity, Long[] entityIds, String reqPath, EntityOperation operation, JSONObject input, Long userId,
            Boolean skipAuthorization, Boolean skipBasicValidation, String operationName, NavigationInfo navigationInfo, Boolean trackKeys, Boolean fromClient,
            Map transientValues, Boolean isImport) throws Exception {
        return execute(entity, null, entityIds, operation, input, navigationInfo, reqPath, operationName, userId, bool(skipAuthorization),
                bool(skipBasicValidation), bool(trackKeys), bool(fromClient), transientValues, bool(isImport));
    }

    /** The entity's JSON from a GET of the record; a failed call throws. */
    public static JSONObject getJSONObjectForEntity(String entity, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo,
            boolean skipAuthorization, Map transientValues) throws Exception {
        APIRequest request = execute(entity, entityId, null, operation, input, navigationInfo, null, null, null, skipAuthorization, true, false, false, transientValues, false);
        if (!isAPICallSuccessfull(request)) {
            throw new SDPAPIException(request.er.getResultJSON(operation).toString(), 4000);
        }
        return request.er.getResultJSON(operation).getJSONObject(request.entity.getName());
    }

    /** The entities' JSON from a list call; a failed call throws. */
    public static JSONArray getJSONArrayForEntity(String entity, JSONObject listInfo, NavigationInfo navigationInfo, boolean skipAuthorization, boolean skipBasicValidation) throws Exception {
        APIRequest request = execute(entity, null, null, EntityOperation.GET, listInput(listInfo), navigationInfo, null, null, null, skipAuthorization,
                skipBasicValidation, false, false, null, false);
        if (!isAPICallSuccessfull(request)) {
            throw new SDPAPIException(request.er.getResultJSON(EntityOperation.GET).toString(), 4000);
        }
        JSONObject result = request.er.getResultJSON(EntityOperation.GET);
        JSONArray array = result.optJSONArray(request.entity.getPluralName());
        return array != null ? array : result.optJSONArray(request.entity.getName()) != null ? result.getJSONArray(request.entity.getName()) : new JSONArray();
    }

    /** The record as stored; a record without an id (one being added) has nothing stored: an empty bean. */
    public static EntityBeanObject getEntityBeanObject(String entity, Long entityId) throws Exception {
        return entityId == null ? Entity.getByName(entity).getNewBeanObject() : ((EntityHandler) Entity.getByName(entity).getHandlerInstance()).get(entityId);
    }

    /** The partial data of the referred record (id, name ...), as its handler gives it; null when there is none. */
    public static JSONObject getRefEntityPartialData(Entity entity, Long entityId) throws Exception {
        return ((PreDefaultEntityHandler) entity.getHandlerInstance()).getPartialData(entityId);
    }

    /** The referred records of the ids, as their list shows them. */
    public static JSONArray getRefEntityPartialData(Entity entity, Long[] entityIds) throws Exception {
        JSONArray ids = new JSONArray();
        for (Long id : entityIds) {
            ids.put(id);
        }
        JSONObject criteria = new JSONObject().put("field", "id").put("condition", "is").put("values", ids);
        return getJSONArrayForEntity(entity.getName(), new JSONObject().put("search_criteria", criteria).put("row_count", Math.max(1, entityIds.length)),
                null, true, true);
    }

    /** The navigation of a path like /changes/5/approval_levels/7/approvals: the records above its last entity. */
    public static NavigationInfo getNavigationInfo(String url) throws Exception {
        String[] tokens = url.replaceAll("^/+|/+$", "").replaceFirst("^api/v3/", "").split("/");
        int last = tokens.length - 1;
        if (last >= 1 && Entity.getByPath(tokens[last]) == null && tokens[last - 1].matches("\\d+")) {
            last--; // an operation on the record of that id
        }
        if (last >= 0 && tokens[last].matches("\\d+")) {
            last--;
        }
        NavigationInfo info = null;
        for (int i = 0; i + 1 < last; i += 2) {
            Entity parent = Entity.getByPath(tokens[i]) != null ? Entity.getByPath(tokens[i]) : Entity.getByName(tokens[i]); // a path may name its entities
            if (parent == null || !tokens[i + 1].matches("\\d+")) {
                throw new SDPAPIException(4007, url);
            }
            info = new NavigationInfo(parent, Long.valueOf(tokens[i + 1]), parent.getFieldByName(tokens[i + 2]), info);
        }
        Entity entity = last == 1 ? Entity.getByPath(tokens[0]) : null;
        if (entity != null && entity.getFieldByName(tokens[1]) != null) { // a field of the entity's records, as /asset_assets/product
            info = new NavigationInfo(entity, null, entity.getFieldByName(tokens[1]), null);
        }
        return info;
    }

    /** The API path of a record: the parents, the entity's path, the id, then the sub path and the suffix. */
    public static String constructPath(NavigationInfo navigationInfo, Entity entity, Long entityId, String subPath, String suffix, boolean idFirst) {
        StringBuilder path = new StringBuilder();
        if (navigationInfo != null) {
            String parent = constructPath(navigationInfo.getGrandParentInfo(), navigationInfo.getParentEntity(), navigationInfo.getParentId(), "", "", idFirst);
            path.append(parent);
        }
        path.append('/').append(entity.getPath());
        if (entityId != null) {
            path.append('/').append(entityId);
        }
        if (subPath != null && !subPath.isEmpty()) {
            path.append('/').append(subPath);
        }
        return path.append(suffix == null ? "" : suffix).toString();
    }

    /** The authorization facts of a custom operation by the signed-in user. */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isGetList) throws Exception {
        AuthInfo authInfo = new AuthInfo(getLoggedInUser(), null);
        authInfo.originalEntityOperation = operation;
        authInfo.parentInfo = navigationInfo;
        authInfo.operationName = operationName;
        authInfo.isGetList = isGetList;
        return authInfo;
    }

    public static Long getLoggedInUser() throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        return userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
    }

    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return mergeCriteria(first, second, true);
    }

    /** The two criteria joined with AND (or with OR when isAnd is false); a null side gives the other. */
    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return isAnd ? first.and(second) : first.or(second);
    }

    public static String getI18NString(String key) {
        return SDResourceBundle.getI18nMsg(key);
    }

    public static String getI18NString(String key, Object[] args) {
        return SDResourceBundle.getI18nMsg(key, args);
    }

    /** Whether the licence in force (read through Wield) covers the module: assets and custom modules need Professional or above. */
    public static Boolean validateLicenseForEntity(String entity) {
        String edition = Wield.getInstance().getUserType();
        String[] editions = "asset".equals(entity) || "Assets".equals(entity) || "custom_module".equals(entity) ? ASSET_EDITIONS : LICENSED_EDITIONS;
        for (String licensed : editions) {
            if (licensed.equals(edition)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public static boolean valueDiffers(Object oldValue, Object newValue) {
        Object a = oldValue == null || JSONObject.NULL.equals(oldValue) || "".equals(oldValue) ? null : oldValue;
        Object b = newValue == null || JSONObject.NULL.equals(newValue) || "".equals(newValue) ? null : newValue;
        if (a == null || b == null) {
            return a != b;
        }
        return !Objects.equals(a, b) && !a.toString().equals(b.toString());
    }

    public static String getClientIP(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        return forwarded != null && !forwarded.isEmpty() ? forwarded.split(",")[0].trim() : request.getRemoteAddr();
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(System.getProperty(pattern.equals("date") ? "sdp.date.format" : "sdp.time.format", pattern.equals("date") ? "MMM d, yyyy" : "hh:mm a")).format(new Date(millis));
    }

    public static String getClientDate(Long millis) {
        return format("date", millis);
    }

    public static String getClientTime(Long millis) {
        return format("time", millis);
    }

    /** {"value": millis, "display_value": date and time}; null when the time is missing. */
    public static JSONObject getClientDateTimeObj(Object millis) {
        if (millis == null || JSONObject.NULL.equals(millis) || millis.toString().isEmpty()) {
            return null;
        }
        return getDateTimeObject(Long.parseLong(millis.toString()));
    }

    public static JSONObject getDateTimeObject(long millis) {
        return new JSONObject().put("value", String.valueOf(millis)).put("display_value", format("date", millis) + " " + format("time", millis));
    }

    /** Records a file read or written through the UI (FileIOAudit). */
    public static void logFileIO(String requestPath, String fileName, Long size, String field, Long userId, String module, String clientIP, boolean isUpload) throws Exception {
        logFile(isUpload ? "upload" : "download", requestPath, fileName, size, field, userId, module, clientIP);
    }

    /** Records a file removed by the server (FileIOAudit). */
    public static void logFileDelete(String fileName, Long size, String path, String module, String deletedBy) throws Exception {
        logFile("delete", path, fileName, size, deletedBy, null, module, null);
    }

    private static void logFile(String operation, String requestPath, String fileName, Long size, String field, Long userId, String module, String clientIP) throws Exception {
        Row row = new Row("FileIOAudit");
        row.set("OPERATION", operation);
        row.set("REQUEST_PATH", requestPath);
        row.set("FILE_NAME", fileName);
        row.set("FILE_SIZE", size);
        row.set("FIELD", field);
        row.set("USERID", userId);
        row.set("MODULE", module);
        row.set("CLIENT_IP", clientIP);
        row.set("AUDITTIME", System.currentTimeMillis());
        WritableDataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
    }
}
