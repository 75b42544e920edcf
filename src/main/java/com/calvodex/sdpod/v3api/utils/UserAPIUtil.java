package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users of the service desk: the account tables (AaaUser USER_ID, FIRST_NAME; AaaLogin LOGIN_ID, USER_ID,
 * NAME; AaaAccount ACCOUNT_ID, LOGIN_ID; AaaAuthorizedRole ACCOUNT_ID, ROLE_ID; AaaRole ROLE_ID, NAME;
 * AaaPassword ACCOUNT_ID, PASSWORD, SALT), the desk's user data (SDUser USERID, TYPEID, STATUS, DATAFROM;
 * SDUserType TYPEID, NAME; UserDepartment USERID, DEPTID; PortalUsers ID, USERID, HELPDESKID, STATUS),
 * API keys (UserAPIKey USERID, TOKENHASH, EXPIRYTIME) and password reset links (UserPasswordReset).
 */
public class UserAPIUtil extends CommonDOUtil {

    /** Fields of a user that users without the restriction-free roles may see and search. */
    private static final Set<String> ALLOWED_API_KEYS = new HashSet<>(java.util.Arrays.asList(
            "id", "name", "email_id", "first_name", "last_name", "is_technician", "department", "site", "job_title", "phone", "mobile", "profile_pic", "is_vipuser", "status"));

    private static UserAPIUtil util = null;

    public static synchronized UserAPIUtil getInstance() {
        if (util == null) {
            util = new UserAPIUtil();
        }
        return util;
    }

    private static JSONObject status(boolean success, String message) {
        return new JSONObject().put("response_status", new JSONObject().put("status", success ? "success" : "failed").put("status_code", success ? 2000 : 4000)
                .putOpt("messages", message != null ? new JSONArray().put(new JSONObject().put("message", message)) : null));
    }

    private static APIResult result(String name, EntityMessages messages) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
        er.addMessages(messages);
        return new APIResult(er);
    }

    // lookups
    public String getRoleName(Long roleId) throws Exception {
        return (String) firstValue("AaaRole", "NAME", eq("AaaRole", "ROLE_ID", roleId));
    }

    public Long getSDUserTypeID(String typeName) throws Exception {
        return CommonUtil.getLong(firstValue("SDUserType", "TYPEID", eq("SDUserType", "NAME", typeName)));
    }

    public boolean isAIAgentTech(Long userId) throws Exception {
        Long aiType = getSDUserTypeID("AIAGENT");
        return aiType != null && aiType.equals(CommonUtil.getLong(firstValue("SDUser", "TYPEID", eq("SDUser", "USERID", userId))));
    }

    public Long getDeptIDForUser(Long userId) throws Exception {
        return CommonUtil.getLong(firstValue("UserDepartment", "DEPTID", eq("UserDepartment", "USERID", userId)));
    }

    public Long getSiteIDForDepartment(Long departmentId) throws Exception {
        return CommonUtil.getLong(firstValue("DepartmentDefinition", "SITEID", eq("DepartmentDefinition", "DEPTID", departmentId)));
    }

    /**
     * {id, name, email_id} of the user (entity "user", "technician" or "orguser").
     */
    public EntityBeanObject getUserPartialData(Long userId, String entityName) throws Exception {
        EntityBeanObject user = new EntityBeanObject();
        user.setId(userId);
        user.put("name", firstValue("AaaUser", "FIRST_NAME", eq("AaaUser", "USER_ID", userId)));
        Object contact = firstValue("AaaUserContactInfo", "CONTACTINFO_ID", eq("AaaUserContactInfo", "USER_ID", userId));
        if (contact != null) {
            user.putOpt("email_id", firstValue("AaaContactInfo", "EMAILID", eq("AaaContactInfo", "CONTACTINFO_ID", contact)));
        }
        user.setPartialObject(true);
        user.getTrackedJSONKeys().clear();
        return user;
    }

    public String getTimeAsString(Long userId, Long time, String empty, String format) {
        if (time == null || time <= 0) {
            return empty;
        }
        return new SimpleDateFormat(format != null ? format : System.getProperty("sdp.date.format", "dd/MM/yyyy hh:mm a")).format(new Date(time));
    }

    public JSONObject getResultObject(Object value, String displayValue) {
        return new JSONObject().put("value", value == null ? JSONObject.NULL : String.valueOf(value)).put("display_value", displayValue);
    }

    // list views
    public boolean isEsmDirectory(String entityName) {
        return "orguser".equals(entityName);
    }

    public boolean isResignedStatusListView(ListInfo listInfo) {
        String filter = listInfo != null ? listInfo.getFilterName() : null;
        return filter != null && filter.toLowerCase().contains("resigned");
    }

    public boolean isCIAttributeTobeShownInUserAPI(APIRequest apiRequest) {
        return apiRequest.inputData != null && apiRequest.inputData.getListInfo() != null && apiRequest.inputData.getListInfo().getRequiredFields() != null
                && apiRequest.inputData.getListInfo().getRequiredFields().stream().anyMatch(f -> f.startsWith("ci_"));
    }

    public List<String> removeCIAttFromFieldsRequired(List<String> fields) {
        List<String> kept = new ArrayList<>(fields);
        kept.removeIf(f -> f.startsWith("ci_"));
        return kept;
    }

    /**
     * The user's CI attributes (from the CI linked to him) under "ci_attributes".
     */
    public void getCIAttributesData(EntityBeanObject user) throws Exception {
        JSONObject linked = DataSyncUtil.getInstance().getLinkedInstanceData(user.getId(), AssetModuleEntityUtil.getInstance().getID("user"));
        if (linked.has("linked_instance")) {
            user.put("ci_attributes", new JSONObject().put("id", linked.get("linked_instance")));
        }
    }

    public Set<String> getAllowedAPIKeys() {
        return ALLOWED_API_KEYS;
    }

    public Boolean isFieldNameExistInAllowedAPIKeys(Set<String> allowed, String fieldName) {
        return fieldName != null && allowed.contains(fieldName.split("\\.")[0]);
    }

    /**
     * Requesters see other users only through the allowed fields.
     */
    public Boolean applyRestrictionFieldProcess(APIRequest apiRequest, boolean forSelf) throws Exception {
        return !ServiceDeskUtil.getInstance().isTechnician() && !forSelf;
    }

    public boolean isFieldAllowedBasedOnRestriction(String fieldName) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnician() || ALLOWED_API_KEYS.contains(fieldName);
    }

    public void removeRestrictedFieldsFromResponse(JSONObject user, boolean forSelf, Set<String> allowed, APIRequest apiRequest) {
        if (forSelf) {
            return;
        }
        for (String key : new ArrayList<>(user.keySet())) {
            if (!allowed.contains(key)) {
                user.remove(key);
            }
        }
    }

    public void removeTablesForAEbuild(List tables) throws Exception {
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            tables.remove("PortalUsers");
        }
    }

    public void removeTablesForUserGroupQuery(List tables) {
        tables.remove("ResourceOwner");
    }

    public void removeColumnsForAEBuild(SelectQuery query) throws Exception {
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            for (Column column : new ArrayList<>(query.getSelectColumns())) {
                if ("PortalUsers".equals(column.getTableAlias())) {
                    query.removeSelectColumn(column);
                }
            }
        }
    }

    public void removeUnwantedFieldForAEBuild(EntityBeanObject user, String entityName, APIRequest apiRequest) throws Exception {
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            user.remove("vip_user");
            user.remove("is_vipuser");
        }
    }

    public void transformEntityJSONForGet(APIRequest apiRequest, EntityBeanObject user, Entity entity, ListInfo listInfo) throws Exception {
        if (user.getId() != null && !user.has("department") && getDeptIDForUser(user.getId()) != null) {
            user.put("department", new JSONObject().put("id", getDeptIDForUser(user.getId())));
        }
    }

    public void convertTOJSON(EntityBeanObject user, APIRequest apiRequest, DataObject dataObject, Entity entity) throws Exception {
        if (dataObject.containsTable("SDUser")) {
            Row row = dataObject.getFirstRow("SDUser");
            user.putOpt("status", row.get("STATUS"));
            user.putOpt("is_technician", getSDUserTypeID("TECHNICIAN") != null && getSDUserTypeID("TECHNICIAN").equals(CommonUtil.getLong(row.get("TYPEID"))));
        }
    }

    public void getMetaData(APIRequest apiRequest, JSONObject metaInfo, Entity entity) throws Exception {
        JSONObject fields = metaInfo.optJSONObject("fields");
        if (fields != null && !ServiceDeskUtil.getInstance().isTechnician()) {
            for (String key : new ArrayList<>(fields.keySet())) {
                if (!ALLOWED_API_KEYS.contains(key)) {
                    fields.remove(key);
                }
            }
        }
    }

    // criteria
    private static Criteria in(String table, String column, Object values, int comparator) {
        return new Criteria(Column.getColumn(table, column), values, comparator);
    }

    public Criteria getCriteriaForAssociatedUsers() {
        SelectQuery portal = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portal.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        portal.setCriteria(eq("PortalUsers", "HELPDESKID", com.calvodex.mdh.MDHThreadLocal.getHelpdesk()));
        return in("SDUser", "USERID", new DerivedColumn("USERID", portal), 8);
    }

    public Criteria getCriteriaForUserSuggestion() {
        return in("SDUser", "STATUS", "ACTIVE", 0);
    }

    public Criteria getCriteriaForUserGroupFilter(Field field, Object value, int comparator) {
        if ("department".equals(field.getName())) {
            return in("UserDepartment", "DEPTID", value, comparator);
        }
        return field.getTableName() != null ? in(field.getTableName(), field.getColumnName(), value, comparator) : null;
    }

    public boolean isNullCriteriaNeededForDepartment(Criteria criteria) {
        Object value = criteria.getValue();
        if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                if (item == null || "null".equals(String.valueOf(item))) {
                    return true;
                }
            }
        }
        return value == null;
    }

    public Criteria getCriteriaForSecondaryEmailIDs(Object value, int comparator, Entity entity) {
        SelectQuery secondary = new SelectQueryImpl(Table.getTable("UserSecondaryEmail"));
        secondary.addSelectColumn(Column.getColumn("UserSecondaryEmail", "USERID"));
        secondary.setCriteria(in("UserSecondaryEmail", "EMAILID", value, comparator));
        return in("SDUser", "USERID", new DerivedColumn("USERID", secondary), 8);
    }

    public Criteria getCriteriaForAssociatedRoles(Object value, int comparator, Field field) {
        SelectQuery roles = new SelectQueryImpl(Table.getTable("AaaLogin"));
        roles.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        roles.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        roles.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        roles.setCriteria(in("AaaAuthorizedRole", "ROLE_ID", value, comparator));
        return in("SDUser", "USERID", new DerivedColumn("USER_ID", roles), 8);
    }

    /**
     * The columns the criteria compares, gathered into the list.
     */
    public void getCriteriaList(Criteria criteria, ArrayList<Column> columns) {
        if (criteria == null) {
            return;
        }
        if (criteria.getColumn() != null) {
            columns.add(criteria.getColumn());
        }
        getCriteriaList(criteria.getLeftCriteria(), columns);
        getCriteriaList(criteria.getRightCriteria(), columns);
    }

    public Criteria getBaseCriteriaForAllowedValues(Criteria criteria, Entity referringEntity, Field referringField, ArrayList<Join> joins, Object thisEntityData,
            APIRequest apiRequest, Entity entity) {
        joins.add(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        return APIFrameworkUtil.mergeCriteria(criteria, getCriteriaForUserSuggestion());
    }

    /**
     * Users of the current help desk only, when the query is of the organization's users.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, Entity entity, APIRequest apiRequest) {
        if (!isEsmDirectory(entity.getName()) && com.calvodex.mdh.MDHThreadLocal.getHelpdesk() != null) {
            query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), getCriteriaForAssociatedUsers()));
        }
    }

    public Criteria modifyGetQuery(Criteria criteria, SelectQuery query, List<String> tables, Entity entity, EntityOperation operation) {
        if (EntityOperation.GET.equals(operation) && tables.contains("SDUser") && !isEsmDirectory(entity.getName())) {
            return APIFrameworkUtil.mergeCriteria(criteria, in("SDUser", "STATUS", "DELETED", 1));
        }
        return criteria;
    }

    // authorization
    public boolean isAuthorizedForGet(EntityBeanObject user, Entity entity, String operationName) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnician() || "user".equals(entity.getName()) || operationName == null;
    }

    public boolean isAuthorizedForAdd(AuthInfo info) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnician();
    }

    public boolean isAuthorizedForUpdate(EntityBeanObject user, Long userId, AuthInfo info, APIRequest apiRequest) throws Exception {
        return (user != null && userId != null && userId.equals(user.getId())) || ServiceDeskUtil.getInstance().isTechnician();
    }

    public boolean isAuthorizedForDelete(AuthInfo info, Long userId, Entity entity) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnician() && (info.userId == null || !info.userId.equals(userId));
    }

    public boolean validateAllowedValueCall(EntityBeanObject user, Long userId, AuthInfo info, String entityName) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnician() || (user != null && userId != null && userId.equals(user.getId()));
    }

    public void validateRoleForAttachment(EntityBeanObject user, APIRequest apiRequest, Long userId, AuthInfo info, String entityName) throws Exception {
        if (!isAuthorizedForUpdate(user, userId, info, apiRequest)) {
            throw new SDPAPIException(4002);
        }
    }

    // writes
    public void setOperationMode(AddCIForm form, String dataFrom) {
        form.setDataFromCSVFile(dataFrom != null && (dataFrom.equalsIgnoreCase("csv") || dataFrom.equalsIgnoreCase("import")));
    }

    /**
     * The history row of a new user (CIHistory: CIID, OPERATION, DESCRIPTION, OPERATIONTIME, OPERATOR).
     */
    public DataObject handleHistoryForAddOperation(AddCIForm form, Object id, String name) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("CIHistory");
        row.set("CIID", id);
        row.set("OPERATION", 1); // added, as CMDBUtil records it (from a CSV import: source CSV)
        row.set("SOURCE", form.isDataFromCSVFile() ? "CSV" : null);
        row.set("DESCRIPTION", name);
        row.set("OPERATIONTIME", System.currentTimeMillis());
        row.set("OPERATOR", com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId());
        dataObject.addRow(row);
        return dataObject;
    }

    public JSONArray getCIHistoryJSON(APIRequest apiRequest, Entity entity) throws Exception {
        JSONArray history = new JSONArray();
        DataObject dataObject = DataAccess.get("CIHistory", eq("CIHistory", "CIID", apiRequest.entityId));
        if (dataObject.containsTable("CIHistory")) {
            dataObject.getRows("CIHistory").forEachRemaining(row -> history.put(new JSONObject().put("operation", row.get("OPERATION"))
                    .putOpt("description", row.get("DESCRIPTION")).put("time", APIFrameworkUtil.getDateTimeObject(row.get("OPERATIONTIME")))
                    .putOpt("by", row.get("OPERATOR"))));
        }
        return history;
    }

    /**
     * A new user gets the desk's user row in the data object when it has none.
     */
    public void userAddHandler(DataObject dataObject, APIRequest apiRequest, Entity entity) throws Exception {
        if (!dataObject.containsTable("SDUser") && dataObject.containsTable("AaaUser")) {
            Row row = new Row("SDUser");
            row.set("USERID", dataObject.getFirstValue("AaaUser", "USER_ID"));
            row.set("STATUS", "ACTIVE");
            row.set("TYPEID", getSDUserTypeID("technician".equals(entity.getName()) ? "TECHNICIAN" : "REQUESTER"));
            dataObject.addRow(row);
        }
        if (dataObject.containsTable("AaaContactInfo")) { // his contact info, keyed by his id, joins him
            Row row = new Row("AaaUserContactInfo");
            row.set("USER_ID", dataObject.getFirstValue("AaaUser", "USER_ID"));
            row.set("CONTACTINFO_ID", dataObject.getFirstValue("AaaContactInfo", "CONTACTINFO_ID"));
            dataObject.addRow(row);
        }
        if (!dataObject.containsTable("PortalUsers") && MDHThreadLocal.getHelpdesk() != null) { // he is a user of the portal he is added in
            Row row = new Row("PortalUsers");
            row.set("USERID", dataObject.getFirstValue("AaaUser", "USER_ID"));
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            row.set("STATUS", "ACTIVE");
            dataObject.addRow(row);
        }
    }

    public void userUpdateHandler(APIRequest apiRequest, DataObject dataObject, Entity entity) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        if (bean != null && bean.has("status") && dataObject.containsTable("SDUser")) {
            Row row = dataObject.getFirstRow("SDUser");
            row.set("STATUS", bean.optString("status"));
            dataObject.updateRow(row);
        }
    }

    /**
     * A deleted user is marked deleted (he stays referred to by history) and leaves his portals.
     */
    public void deleteUser(DataObject dataObject, APIRequest apiRequest, Entity entity) throws Exception {
        if (dataObject.containsTable("SDUser")) {
            Row row = dataObject.getFirstRow("SDUser");
            row.set("STATUS", "DELETED");
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
            DataAccess.delete(eq("PortalUsers", "USERID", row.get("USERID")));
        }
    }

    private APIResult changeType(APIRequest apiRequest, String type, String name) throws Exception {
        Long typeId = getSDUserTypeID(type);
        if (typeId == null) {
            throw new SDPAPIException(4001, "type");
        }
        UpdateQueryImpl query = new UpdateQueryImpl("SDUser");
        query.setUpdateColumn("TYPEID", typeId);
        query.setCriteria(eq("SDUser", "USERID", apiRequest.entityId));
        EntityMessages messages = new EntityMessages(apiRequest.entityId);
        if (DataAccess.update(query) > 0) {
            messages.addLocalizedSuccessMessage(name);
        } else {
            messages.addFailure(new SDPAPIException(4007));
        }
        return result(name, messages);
    }

    public APIResult changeAsTechnicianHandler(APIRequest apiRequest) throws Exception {
        return changeType(apiRequest, "TECHNICIAN", "change_as_technician");
    }

    public JSONObject changeAsUserHandler(APIRequest apiRequest) throws Exception {
        APIResult result = changeType(apiRequest, "REQUESTER", "change_as_user");
        return status(!result.er.isFailed(), null);
    }

    public JSONObject modifyCIType(APIRequest apiRequest) throws Exception {
        JSONObject ciType = apiRequest.inputData.getInputJSON().optJSONObject("ci_type");
        if (ciType == null || !ciType.has("id")) {
            throw new SDPAPIException(4012, "ci_type");
        }
        UpdateQueryImpl query = new UpdateQueryImpl("CI");
        query.setUpdateColumn("ENTITY_ID", ciType.getLong("id"));
        query.setCriteria(eq("CI", "CIID", apiRequest.entityId));
        return status(DataAccess.update(query) > 0, null);
    }

    private List<Long> ids(APIRequest apiRequest, String key) {
        List<Long> ids = new ArrayList<>();
        JSONArray values = apiRequest.inputData.getInputJSON().optJSONArray(key);
        for (int i = 0; values != null && i < values.length(); i++) {
            Object value = values.get(i);
            ids.add(value instanceof JSONObject ? ((JSONObject) value).getLong("id") : CommonUtil.getLong(value));
        }
        return ids;
    }

    /**
     * Makes the given users owners of the help desk (HelpdeskOwners: HELPDESKID, USERID).
     */
    public JSONObject associateHelpdeskOwners(APIRequest apiRequest) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        for (Long userId : ids(apiRequest, "users")) {
            Row row = new Row("HelpdeskOwners");
            row.set("HELPDESKID", apiRequest.entityId);
            row.set("USERID", userId);
            dataObject.addRow(row);
        }
        DataAccess.add(dataObject);
        return status(true, null);
    }

    private void associate(Long userId, Long helpdeskId) throws Exception {
        if (!values("PortalUsers", "ID", eq("PortalUsers", "USERID", userId).and(eq("PortalUsers", "HELPDESKID", helpdeskId))).isEmpty()) {
            return;
        }
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("PortalUsers");
        row.set("USERID", userId);
        row.set("HELPDESKID", helpdeskId);
        row.set("STATUS", "ACTIVE");
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /**
     * Makes the user a user of the given portals ("instances").
     */
    public JSONObject associatePortalUsers(APIRequest apiRequest) throws Exception {
        for (Long helpdeskId : ids(apiRequest, "instances")) {
            associate(apiRequest.entityId, helpdeskId);
        }
        return status(true, null);
    }

    /**
     * The same for a new portal ({"id": portal, "users": [ids]}), as a status object.
     */
    public Object associatePortalUsers(JSONObject portal) throws Exception {
        JSONArray users = portal.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            associate(users.getJSONObject(i).getLong("id"), portal.getLong("id"));
        }
        return new DTObject(2000, "success", "sdp.common.success");
    }

    public APIResult dissociatePortalusers(APIRequest apiRequest) throws Exception {
        List<Long> portals = ids(apiRequest, "instances");
        if (!portals.isEmpty()) {
            DataAccess.delete(eq("PortalUsers", "USERID", apiRequest.entityId).and(in("PortalUsers", "HELPDESKID", portals.toArray(), 8)));
        }
        EntityMessages messages = new EntityMessages(apiRequest.entityId);
        messages.addLocalizedSuccessMessage("dissociate_from_instance");
        return result("dissociate_from_instance", messages);
    }

    public APIResult acknowledgeUser(APIRequest apiRequest) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("SDUser");
        query.setUpdateColumn("ACKNOWLEDGEDTIME", System.currentTimeMillis());
        query.setCriteria(eq("SDUser", "USERID", apiRequest.entityId));
        EntityMessages messages = new EntityMessages(apiRequest.entityId);
        if (DataAccess.update(query) > 0) {
            messages.addLocalizedSuccessMessage("acknowledge");
        } else {
            messages.addFailure(new SDPAPIException(4007));
        }
        return result("acknowledge", messages);
    }

    public APIResult removeProfilePicture(APIRequest apiRequest) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("AaaUser");
        query.setUpdateColumn("PROFILEPICID", null);
        query.setCriteria(eq("AaaUser", "USER_ID", apiRequest.entityId));
        DataAccess.update(query);
        EntityMessages messages = new EntityMessages(apiRequest.entityId);
        messages.addLocalizedSuccessMessage("profile_images");
        return result("profile_images", messages);
    }

    /**
     * The assets a user owns (ResourceOwner), or those of them that are software licenses.
     */
    public APIResult fetchUserAssociationDetails(String association, APIRequest apiRequest) throws Exception {
        JSONArray rows = new JSONArray();
        for (Object id : values("ResourceOwner", "RESOURCEID", eq("ResourceOwner", "USERID", apiRequest.entityId))) {
            // the resources the user owns: its software licenses, or its other assets
            if ("software_licenses".equals(association) == (firstValue("SoftwareLicenses", "RESOURCEID", eq("SoftwareLicenses", "RESOURCEID", id)) != null)) {
                rows.put(new JSONObject().put("id", id).putOpt("name", firstValue("Resources", "RESOURCENAME", eq("Resources", "RESOURCEID", id))));
            }
        }
        return new APIResult(new ListResponse(association, rows, apiRequest.inputData.getListInfo(), null, rows.length(), false));
    }

    // passwords and keys
    private Long accountOf(Long userId) throws Exception {
        Object loginId = firstValue("AaaLogin", "LOGIN_ID", eq("AaaLogin", "USER_ID", userId));
        return loginId == null ? null : CommonUtil.getLong(firstValue("AaaAccount", "ACCOUNT_ID", eq("AaaAccount", "LOGIN_ID", loginId)));
    }

    private static String hash(String value, String salt) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return Base64.getEncoder().encodeToString(digest.digest((salt + value).getBytes(StandardCharsets.UTF_8)));
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private void storePassword(Long accountId, String password) throws Exception {
        String salt = random(16);
        DataAccess.delete(eq("AaaPassword", "ACCOUNT_ID", accountId));
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("AaaPassword");
        row.set("ACCOUNT_ID", accountId);
        row.set("SALT", salt);
        row.set("PASSWORD", hash(password, salt));
        row.set("CREATEDTIME", System.currentTimeMillis());
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /**
     * {"old_password", "new_password"}: the old one must match the stored one.
     */
    public JSONObject changePassword(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        JSONObject passwords = input.optJSONObject(apiRequest.entity.getName()) != null ? input.optJSONObject(apiRequest.entity.getName()) : input;
        Long userId = apiRequest.entityId != null ? apiRequest.entityId : apiRequest.userId;
        Long accountId = accountOf(userId);
        String newPassword = passwords.optString("new_password", null);
        if (accountId == null || newPassword == null || newPassword.length() < Integer.getInteger("sdp.password.min.length", 8)) {
            return status(false, "Invalid password");
        }
        DataObject stored = DataAccess.get("AaaPassword", eq("AaaPassword", "ACCOUNT_ID", accountId));
        Row row = stored.containsTable("AaaPassword") ? stored.getFirstRow("AaaPassword") : null;
        if (row != null && !hash(passwords.optString("old_password", ""), row.getString("SALT")).equals(row.getString("PASSWORD"))) {
            return status(false, "Old password does not match");
        }
        storePassword(accountId, newPassword);
        return status(true, null);
    }

    /**
     * Makes a one-time reset link (UserPasswordReset: USERID, TOKENHASH, EXPIRYTIME) valid for a day;
     * the link is given when the request asks for it, else it is mailed.
     */
    public JSONObject resetPassword(APIRequest apiRequest) throws Exception {
        String token = random(24);
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("UserPasswordReset");
        row.set("USERID", apiRequest.entityId);
        row.set("TOKENHASH", hash(token, ""));
        row.set("EXPIRYTIME", System.currentTimeMillis() + 24L * 3600 * 1000);
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        JSONObject response = status(true, null);
        if (apiRequest.inputData.getInputJSON().optBoolean("generate_link")) {
            response.put("link", com.calvodex.servicedesk.utils.AuthenticationUtil.getPasswordResetLink(token));
        } else {
            EntityBeanObject user = getUserPartialData(apiRequest.entityId, "user");
            if (user.opt("email_id") != null) {
                // the mail of the link is PasswordResetNotificationTask's (its forgot_password flow)
                JSONObject mail = new JSONObject().put("from", "forgot_password").put("userId", apiRequest.entityId).put("uuid", token)
                        .put("username", ServiceDeskUtil.getInstance().getLoginNameFor(apiRequest.entityId)).put("email", user.get("email_id"))
                        .put("domain", ServiceDeskUtil.getInstance().getDomainNameForUserId(apiRequest.entityId))
                        .put("fullname", user.opt("name")).put("PORTAL_ID", MDHThreadLocal.getHelpdesk());
                ResourcesUtil resUtil = ResourcesUtil.getInstance();
                resUtil.getTaskEngine().forceExecuteTask(resUtil.getTaskClassName("PasswordResetNotificationTask"), 10L, null, null, -1, mail, "PasswordReset");
            }
        }
        return response;
    }

    /**
     * A new API key of the user; only its hash is kept.
     */
    public JSONObject generateAuthtoken(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        long expiry = input.optJSONObject("expiry_time") != null ? input.getJSONObject("expiry_time").optLong("value", -1L) : -1L;
        String token = random(32);
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("UserAPIKey");
        row.set("USERID", apiRequest.entityId != null ? apiRequest.entityId : apiRequest.userId);
        row.set("TOKENHASH", hash(token, ""));
        row.set("EXPIRYTIME", expiry);
        row.set("CREATEDTIME", System.currentTimeMillis());
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        return status(true, null).put("api_key", new JSONObject().put("key", token).put("expiry_time", expiry));
    }

    public void addUserAuditLogs(APIRequest apiRequest, String operation, APIResult result) throws Exception {
        JSONObject audit = new JSONObject().put("action", operation).put("module", apiRequest.entity.getName()).putOpt("module_id", apiRequest.entityId).put("mode", "application");
        UserAuditUtil.getInstance().addUserAuditLogs(audit, null);
    }
}
