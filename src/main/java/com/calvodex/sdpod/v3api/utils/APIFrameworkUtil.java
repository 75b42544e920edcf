package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the v3 API framework used by handlers, validators and transformers: paths and navigation,
 * referred entity data, criteria merging and value conversion.
 */
public class APIFrameworkUtil {

    private static final String API_PREFIX = "/api/v3";

    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        if (first == null) {
            return second;
        }
        return second == null ? first : first.and(second);
    }

    public static String encodeHTML(String value) {
        return value == null ? null : StringEscapeUtils.escapeHtml4(value);
    }

    public static void writeResponse(HttpServletResponse response, String body, String contentType, int status) throws IOException {
        response.setStatus(status);
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(body);
        response.getWriter().flush();
    }

    /**
     * A date-time value as the API gives it: {"value": millis, "display_value": text}.
     */
    public static Object getDateTimeObject(Object value) {
        Long millis = value instanceof Date ? Long.valueOf(((Date) value).getTime()) : CommonUtil.getLong(value);
        if (millis == null) {
            return value;
        }
        return new JSONObject().put("value", String.valueOf(millis)).put("display_value", new Timestamp(millis).toString());
    }

    /**
     * A database value in the type the JSON output holds (dates as date-time objects, others as is).
     */
    public static Object convertDataType(Object value) {
        if (value instanceof Date) {
            return getDateTimeObject(value);
        }
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * History columns of referred entities are named "{entity}_entity"; the JSON key is "{entity}".
     */
    public static String getFieldNameForHistory(String historyField) {
        return historyField != null && historyField.endsWith("_entity") ? historyField.substring(0, historyField.length() - "_entity".length()) : historyField;
    }

    public static Entity getRefEntityInHistory(String historyField) {
        return Entity.getByName(getFieldNameForHistory(historyField));
    }

    public static Field getInactiveField(Entity entity) {
        Field field = entity.getFieldByName("deleted");
        return field != null ? field : entity.getFieldByName("inactive");
    }

    /**
     * The entity whose records the current request translates: the request's top-level entity.
     */
    public static Entity getBaseEntityForTranslation() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        for (APIRequest parent = CommonAPIRequestUtil.getParentAPIRequest(apiRequest); parent != null; parent = CommonAPIRequestUtil.getParentAPIRequest(parent)) {
            apiRequest = parent;
        }
        return apiRequest != null ? apiRequest.entity : null;
    }

    /**
     * The full bean of the referred entity record, read through the entity's handler.
     */
    public static EntityBeanObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
        if (refEntity == null || id == null) {
            return null;
        }
        APIHandler handler = EntityLocator.getEntityHandler(refEntity);
        if (handler instanceof DefaultEntityHandler) {
            return ((DefaultEntityHandler) handler).get(id);
        }
        return EntityBeanUtil.getTempObject(refEntity, id);
    }

    public static JSONArray getRefEntityPartialData(Entity refEntity, Long[] ids) throws Exception {
        JSONArray array = new JSONArray();
        if (ids != null) {
            for (Long id : ids) {
                EntityBeanObject bean = getRefEntityPartialData(refEntity, id);
                if (bean != null) {
                    array.put(bean);
                }
            }
        }
        return array;
    }

    /**
     * The value of key (e.g. name) of each referred record: one value for an id, a JSON array for a list.
     */
    public static Object getNameForReferEntityFromIds(Object value, Field field, String key) throws Exception {
        Entity refEntity = field.getRefEntity();
        if (value instanceof JSONArray || value instanceof Object[]) {
            JSONArray ids = value instanceof JSONArray ? (JSONArray) value : new JSONArray((Object[]) value);
            JSONArray names = new JSONArray();
            for (Object id : ids) {
                names.put(getNameForReferEntityFromIds(id, field, key));
            }
            return names;
        }
        Long id = value instanceof JSONObject ? ((JSONObject) value).optLongObject("id", null) : CommonUtil.getLong(value);
        Object bean = getRefEntityPartialData(refEntity, id);
        return bean instanceof JSONObject ? ((JSONObject) bean).opt(key) : value;
    }

    /**
     * Entity name to id along the navigation (the parent and each grand parent).
     */
    public static Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo) {
        Map<String, Long> entityIDMap = new LinkedHashMap<>();
        for (NavigationInfo info = navigationInfo; info != null; info = info.getGrandParentInfo()) {
            if (info.getParentEntity() != null) {
                entityIDMap.put(info.getParentEntity().getName(), info.getParentId());
            }
        }
        return entityIDMap;
    }

    /**
     * The navigation of a path such as /requests/1/notifications/2/attachments: each plural name and id
     * pair is a parent of what follows it.
     */
    public static NavigationInfo getNavigationInfo(String urlPath) {
        String path = urlPath.startsWith(API_PREFIX) ? urlPath.substring(API_PREFIX.length()) : urlPath;
        String[] tokens = path.replaceAll("^/+|/+$", "").split("/");
        NavigationInfo navigationInfo = null;
        Entity current = null;
        for (int i = 0; i + 1 < tokens.length; i += 2) {
            Entity parent = current == null ? Entity.getByPath(tokens[i]) : current;
            Long parentID = CommonUtil.getLong(tokens[i + 1]);
            if (parent == null || parentID == null || i + 2 >= tokens.length) {
                break;
            }
            Field refField = parent.getFieldByName(tokens[i + 2]);
            navigationInfo = new NavigationInfo(parent, parentID, refField, navigationInfo);
            current = refField != null && refField.getRefEntity() != null ? refField.getRefEntity() : Entity.getByPath(tokens[i + 2]);
        }
        return navigationInfo;
    }

    public static String getPath(NavigationInfo navigationInfo, Entity entity, Long id) {
        StringBuilder path = new StringBuilder();
        if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
            path.append(getPath(navigationInfo.getGrandParentInfo(), navigationInfo.getParentEntity(), navigationInfo.getParentId()));
            path.append('/').append(navigationInfo.getRefField() != null ? navigationInfo.getRefField().getName() : entity.getPluralName());
        } else {
            path.append(API_PREFIX).append('/').append(entity.getPluralName());
        }
        if (id != null) {
            path.append('/').append(id);
        }
        return path.toString();
    }

    public static String getPath(NavigationInfo navigationInfo, Entity entity, Long id, String subPath) {
        String path = getPath(navigationInfo, entity, id);
        return subPath != null ? path + "/" + subPath : path;
    }

    /**
     * The notification content row of the notification type: {"subject", "content", "isenabled", ...}.
     */
    public static JSONObject getNotificaitonTemplateDetails(String notifyType) throws Exception {
        DataObject dataObject = DataAccess.get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifyType, QueryConstants.EQUAL));
        JSONObject details = new JSONObject();
        Row row = dataObject.isEmpty() ? null : dataObject.getFirstRow("NotificationContent");
        if (row != null) {
            for (String column : row.getColumns()) {
                details.put(column.toLowerCase(), row.get(column));
            }
        }
        return details;
    }

    /**
     * The id of the given referred value when it is among the allowed values of the field (an existing
     * record of the referred entity), else null.
     */
    public static Long checkAllowedValueAndGetId(Entity entity, Field refField, NavigationInfo navigationInfo, EntityBeanObject value, Object currentValue) throws Exception {
        if (value == null || refField == null) {
            return null;
        }
        Long id = value.getId();
        Entity refEntity = refField.getRefEntity() != null ? refField.getRefEntity() : value.getBeanEntity();
        if (id == null || refEntity == null) {
            return null;
        }
        return getRefEntityPartialData(refEntity, id) != null ? id : null;
    }

    /**
     * Authorization details of a custom (convenience) operation of the current user on the entity.
     */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isChild) {
        AuthInfo info = new AuthInfo();
        APIRequest apiRequest = APIContext.getAPIRequest();
        info.userId = apiRequest != null ? apiRequest.userId : APIContext.getLoggedInUserId();
        info.originalEntityOperation = operation;
        info.parentOpertionToCheck = navigationInfo != null ? EntityOperation.UPDATE : operation;
        info.childOperation = isChild;
        info.operationName = operationName;
        info.parentInfo = navigationInfo;
        info.referringField = navigationInfo != null ? navigationInfo.getRefField() : null;
        return info;
    }
}
