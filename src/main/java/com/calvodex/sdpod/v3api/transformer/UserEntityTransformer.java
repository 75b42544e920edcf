/*
 * Shapes user and org-user records for API responses on top of the default transformer.
 * transformEntityJSON runs the base transform first. Only for non-scheduled GET or update calls
 * does it then enrich the JSON: site partial data inside support groups and the department,
 * technician and CI type data, partial data for reporting_to, and the anonymization flag.
 * appendUserType then sets the type and AI-agent flag on every call. Field hooks drop the password
 * and render negative datetime values through a display helper, and the query hook builds a role
 * lookup for associated_roles.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserEntityTransformer extends DefaultEntityTransformer {
    public UserEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        // The password field is never written to the response.
        if ("password".equals(field.getName())) {
            return;
        }
        super.putInJSONObject(entityJSON, field, value, listInfo);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The schedule flag is read from the thread-local before the base transform runs. Only the
        // exact string "true" suppresses the enrichment below, so a Boolean true or any other
        // value lets it run.
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        final APIRequest req = APIContext.getAPIRequest();
        // Asset-build pruning sits outside the GET check, so it also applies to scheduled and
        // non-GET calls.
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            UserAPIUtil.getInstance().removeUnwantedFieldForAEBuild(entityJSON, entity.getName(), req);
        }
        // Enrichment needs a GET operation or any non-null isUpdateCall transient value. For
        // example, a POST without that marker goes straight to appendUserType.
        if ((isSchedule == null || (!"true".equals(isSchedule))) && (req.operation == EntityOperation.GET || req.getTransientValue("isUpdateCall")!=null)) {
            UserAPIUtil.getInstance().transformEntityJSONForGet(req, entityJSON, entity, listInfo);
            appendSiteNameInSupportGroup(entityJSON);
            appendSiteNameInDepartment(entityJSON);
            addUserTypeInResponse(req, entityJSON, listInfo, additionalInfo);
            // reporting_to is replaced only for org users and only when it is present and
            // non-null. The nested object must carry a numeric id, or getLong throws.
            if ("orguser".equals(entity.getName()) && !entityJSON.isNull("reporting_to")) {
                appendPartialDataForReportingTo(entityJSON);
            }
            // In the resigned-status list view the field becomes a plain boolean: any non-null
            // stored value gives true, and a missing or null one gives false. In every other view
            // the field is removed.
            if (UserAPIUtil.getInstance().isResignedStatusListView(listInfo)) {
                if (entityJSON.has("is_user_anonymized") && !entityJSON.isNull("is_user_anonymized")) {//NOSONAR
                    entityJSON.put("is_user_anonymized", true);
                } else {
                    entityJSON.put("is_user_anonymized", false);
                }
            } else {
                entityJSON.remove("is_user_anonymized");
            }
        }
        // This call sits outside the GET condition, so type and the AI-agent flag are written on
        // every transform, scheduled ones included.
        appendUserType(entityJSON);
    }

    /**
     * Does nothing in the resigned-status list view; otherwise it may add is_technician and
     * citype.
     */
    private void addUserTypeInResponse(APIRequest req, EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo) throws Exception {
        String convenienceOperationName = req.convenienceOperationName;
        if (!UserAPIUtil.getInstance().isResignedStatusListView(listInfo)) {
            if ("user".equals(entity.getName())) {
                // The full technician table is fetched on each call. is_technician is set only for
                // the user entity with a non-null id, and it is true when that id is a key of the
                // table.
                Hashtable<Long, String> techTable = ServiceDeskUtil.getInstance().getAllTechnician(-1L);
                Long userId = entityJSON.getId();
                if (userId != null && techTable.containsKey(entityJSON.getId())) {
                    entityJSON.put("is_technician", true);
                } else if (userId != null) {
                    entityJSON.put("is_technician", false);
                }
            }
            // citype takes TYPEID and TYPENAME from additionalInfo. With org.json, putting a null
            // value drops the key, so missing entries leave citype as an empty object.
            if (additionalInfo != null) {
                JSONObject jObj = new JSONObject();
                jObj.put("id", additionalInfo.get("TYPEID"));
                jObj.put("name", additionalInfo.get("TYPENAME"));
                entityJSON.put("citype", jObj);
            }
        }
    }

    /**
     * Each support group whose site object has an id gets that site replaced by site partial data
     * looked up by the id. Groups without a site object are left as they are.
     */
    private void appendSiteNameInSupportGroup(EntityBeanObject entityJSON) throws Exception {
        if (entityJSON.has("support_group")) {//NOSONAR
            JSONArray jArray = entityJSON.getJSONArray("support_group");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                final JSONObject site = jObj.optJSONObject("site");
                if (site != null && site.has("id")) {
                    JSONObject json = getRefEntityPartialData(Entity.getByName("site"), site.optLong("id"));
                    jObj.put("site", json);
                }
            }
        }
    }

    /**
     * Same replacement for the department's single site. A department that is null or not an
     * object is skipped, because optJSONObject returns null.
     */
    private void appendSiteNameInDepartment(EntityBeanObject entityJSON) throws Exception {
        if (entityJSON.has("department")) {//NOSONAR
            final JSONObject department = entityJSON.optJSONObject("department");
            if (department != null && department.has("site")) {
                final JSONObject site = department.optJSONObject("site");
                if (site != null && site.has("id")) {
                    JSONObject json = getRefEntityPartialData(Entity.getByName("site"), site.optLong("id"));
                    department.put("site", json);
                }
            }
        }
    }

    private void appendPartialDataForReportingTo(EntityBeanObject entityJSON) throws Exception {
        // The entity name is passed along, so the partial data is built for the same user entity
        // as the record.
        EntityBeanObject userBean = UserAPIUtil.getInstance().getUserPartialData(entityJSON.getJSONObject("reporting_to").getLong("id"), entity.getName());
        entityJSON.put("reporting_to", userBean);
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        // Only negative datetime values take this path, and the cast assumes a Long. For example,
        // -1 is formatted for the logged-in user. A null display string yields JSON null;
        // otherwise getResultObject pairs the value with its text. Null or non-negative values go
        // to the base conversion.
        if (field.getFieldType().equals(FieldType.DATETIME) && value != null && ((Long) value < 0)) {
            String displayValue = UserAPIUtil.getInstance().getTimeAsString(APIContext.getLoggedInUserId(), (Long) value, "-", null);
            if (displayValue == null) {
                return JSONObject.NULL;
            }
            return UserAPIUtil.getInstance().getResultObject(value, displayValue);
        }
        return super.getTransformedValue(field, value, listInfo);
    }

    /**
     * Portal technicians get type Technician and lose requester_allowed_to_view; all others get
     * User. The AI-agent key is the lowercased constant, is_ai_agent.
     */
    public void appendUserType(EntityBeanObject entityJson) throws Exception {
        Long entityId = entityJson.getId();
        if (MDHUsers.getInstance().isPortalTechnician(entityId)) {
            entityJson.put("type", "Technician");
            entityJson.remove("requester_allowed_to_view");
        } else {
            entityJson.put("type", "User");
        }
        entityJson.put("IS_AI_AGENT".toLowerCase(), UserAPIUtil.getInstance().isAIAgentTech(entityId));
    }

    @Override
    protected String constructQueryAndReturnReferringColumn(SelectQuery sql, String tableName, List<Field> fields, List<Long> ids) throws Exception {
        // The special path is chosen only when the first requested field is associated_roles. It
        // links roles to users through account and login, then leaves out the three named roles.
        // The ids list must be non-null.
        if (fields != null && !fields.isEmpty() && "associated_roles".equals(fields.get(0).getName())) {
            // The select holds the user id and the role id aliased as associated_roles. USERID is
            // returned as the referring column name.
            sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID", "associated_roles"));
            // Left joins chain role to account, account to login and login to user. The last join
            // links the role to AaaRole, whose NAME column the role filter uses.
            sql.addJoin(new Join("SDAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
            // An empty ids list gives an empty IN set.
            Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), ids.toArray(), QueryConstants.IN);
            criteria = criteria.and(Column.getColumn("AaaRole", "NAME"), new String[]{"ViewRequester", "DCAdmin", "MDMPAdmin"}, 9);
            sql.setCriteria(criteria);
            return "USERID";
        }
        return super.constructQueryAndReturnReferringColumn(sql, tableName, fields, ids);
    }

    @Override
    protected JSONArray getPartialDataForCollectionFieldsForReports(Entity refEntity, List<Long> ids) throws Exception {
        // When the base returns null, partial data is fetched directly for all ids as a Long
        // array; otherwise the base result is returned unchanged.
        JSONArray array = super.getPartialDataForCollectionFieldsForReports(refEntity, ids);
        return array == null ? APIFrameworkUtil.getRefEntityPartialData(refEntity, ids.toArray(new Long[0])) : array;
    }
}
