/*
 * Specializes the generic entity handler for user, technician and orguser records. It decides who
 * may read or change a user, shapes list and single-record queries, and maps filter and search
 * values onto the user tables. It also runs user-only actions such as password reset, token
 * generation, history and instance association. Most of the work is handed to UserAPIUtil, and
 * this class picks the case by entity name, operation and the calling user's roles. Methods share
 * request-scoped state through APIRequest transient values (INCLUDE_AI_AGENTS, forGroupQuery,
 * default_field_required, userDO) and MDHThreadLocal flags: one method sets a value that another
 * reads or clears. The AI-agent flag is usually raised around a single inherited call and restored
 * in a finally block, and directory reads clear the thread's helpdesk and user in the same way.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every override works on the entity passed to the constructor through the inherited entity field,
 * so one instance serves one entity name. The name checks against "user", "technician" and
 * "orguser" below choose the behavior for that entity.
 */
public class UserHandler extends DefaultEntityHandler {

    public UserHandler(Entity entity) throws Exception {
        super(entity);
    }

    /**
     * Resolves a referenced user to its id. In one case the inherited allowed-value check is
     * skipped and the supplied id is returned as is. That case needs isMDHSetup() to hold, the
     * caller to lack SDOrgAdmin but have CreateRequester, the field to be reporting_to on user,
     * and an id in the JSON. Otherwise the thread-local AI-agent flag is raised when UserUtil says
     * agents belong in this field's values. The old flag value is put back in finally, so it does
     * not outlast this call even when the inherited check throws.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if ((MDHSettings.getInstance().isMDHSetup()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester") && "user".equals(referringEntity.getName()) && "reporting_to".equals(referringField.getName()) && (thisEntityJSON.has("id"))) {
            return thisEntityJSON.getLong("id");
        } else {
            boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
            try {
                if (UserUtil.includeAIAgentsInAllowedValues(referringEntity, referringField)) {
                    MDHThreadLocal.setAIAgentEnabled(true); // enabling for currect apirequest lifecyle, Only in UserHandler
                }
                return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
            } finally {
                MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
            }
        }
    }

    /**
     * Same flag handling as the single-value variant, wrapped around the inherited check of a
     * whole array of references. There is no reporting_to shortcut here, so every element goes
     * through the inherited allowed-value check.
     */
    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
        try {
            if (UserUtil.includeAIAgentsInAllowedValues(referringEntity, referringField)) {
                MDHThreadLocal.setAIAgentEnabled(true); // enabling for currect apirequest lifecyle, Only in UserHandler
            }
            return super.checkAllowedValuesAndGetIDs(referringEntity, referringField, referringEntityId, thisEntityJSONArray, currentValuesInDB);
        } finally {
            MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
        }
    }

    /**
     * Allowed-value base criteria come wholly from UserAPIUtil. It receives this handler's own
     * entity as well as the referring one, and the join list it may extend.
     */
    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return UserAPIUtil.getInstance().getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, joins, thisEntityData, apiRequest, entity);

    }

    /**
     * Partial data is the UserAPIUtil lookup keyed by the id and this entity's name, the same call
     * the array variant makes per id.
     */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        return UserAPIUtil.getInstance().getUserPartialData(id, entity.getName());
    }

    /**
     * Returning false means this handler never asks to skip field-diff validation on update.
     */
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
        return false;
    }

    /**
     * Looks up each id in array order and puts the results in the same order, one UserAPIUtil
     * lookup per id. An empty array gives an empty JSONArray.
     */
    public JSONArray getPartialData(Long[] ids) throws Exception {
        JSONArray toReturn = new JSONArray();
        for (Long id : ids) {
            toReturn.put(UserAPIUtil.getInstance().getUserPartialData(id, entity.getName()));
        }
        return toReturn;
    }

    /**
     * Authorization runs as a chain of early exits. The order is a policy skip, two orguser
     * refusals, the profile image rules and the inherited role check. Last comes scoping by
     * UserAPIUtil, chosen by how the call reached the user (parent entity, referring field) and by
     * the original operation.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
        // A request policy with skipAuthorization set bypasses every check below, including the
        // inherited role check.
        if (apiRequest.requestPolicy.skipAuthorization == true) {
            return true;
        }
        // When isMDHSetup() is false, orguser is reachable only through a named operation. A plain
        // call with a null operationName is refused with 4002.
        if (!MDHSettings.getInstance().isMDHSetup() && "orguser".equals(entity.getName()) && info.operationName == null) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        // With a null operationName and a non-GET operation, orguser requires organization-admin
        // status, the SDOrgAdmin role or the Requester user type. When all three are missing the
        // call gets 4002.
        if ("orguser".equals(entity.getName()) && info.operationName == null && !(MDHSettings.getInstance().isOrganizationAdmin()) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) && (info.originalEntityOperation != EntityOperation.GET)&& !("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        if (info.referringField != null && "images".equals(info.referringField.getName())) {
            //Get is allowed if the profile pic field is not restricted or the profile pic is of the user in session
            //update is allowed only if the userID and the id of the user in session is same
            if (!EntityOperation.GET.equals(info.originalEntityOperation)) {
                // Ownership is compared with the session user id. A null bean passes this test,
                // and only UPDATE on another user's images is refused here.
                if (beanObj != null && !apiRequest.userId.equals(beanObj.getId())) {
                    if (EntityOperation.UPDATE.equals(info.originalEntityOperation)) {
                        throw new SDPAPIException("sdp.common.noprivilege", 4002);
                    }
                }
                // On a demo build any UPDATE of images is refused with its own message key, even
                // for the caller's own picture.
                if (EntityOperation.UPDATE.equals(info.originalEntityOperation) && ((SDDataManager.getInstance()).isDemoBuild() == true)) {
                    throw new SDPAPIException("sdp.setup.orgdef.demoonline.jserror", 4002);
                }
                // The marker is removed again by mediaPostDBOperation. Returning true here skips
                // the inherited role check, so ADD or DELETE on images reaches this point without
                // any ownership test.
                MDHThreadLocal.setAdditionalInfo("user_profile_pic_add", "true");
                return true;
            } else if (!UserAPIUtil.getInstance().isFieldAllowedBasedOnRestriction("profile_pic") && beanObj != null && !apiRequest.userId.equals(beanObj.getId())) {
                throw new SDPAPIException("sdp.common.noprivilege", 4002);
            }
        }
        // Everything after this point requires the inherited role check to pass first; a false
        // result ends the chain.
        boolean isAuthorized = super.isAuthorized(info, definedRoles, beanObj, apiRequest);
        if (!isAuthorized) {
            return false;
        }
        // Under a parent other than user, technician or orguser, the inherited result is final and
        // no user scoping is applied.
        if (info.parentInfo != null && !("orguser".equals(info.parentInfo.getParentEntity().getName())) && !("user".equals(info.parentInfo.getParentEntity().getName())) && !("technician".equals(info.parentInfo.getParentEntity().getName()))) {
            return isAuthorized;
        }
        // A referring field other than attachments or images means a lookup of allowed values from
        // a user-type entity, and validateAllowedValueCall decides it alone. Referring fields of
        // other entities fall through to the checks below.
        if (info.referringField != null && !"attachments".equals(info.referringField.getName()) && !"images".equals(info.referringField.getName())) {
            String entityName = info.referringField.getEntity().getName();
            // allowed values call is allowed for all scoped roles for user, tech, orguser
            if ("user".equals(entityName) || "technician".equals(entityName) || "orguser".equals(entityName)) {
                //as this is an allowed value call => allow it. Allowed value call will be based on entity scoping.
                return UserAPIUtil.getInstance().validateAllowedValueCall(beanObj, apiRequest.userId, info, entityName);
            }
        }
        // Attachment changes, reached through the attachments field or the upload operation, get
        // an extra role validation on UPDATE. The call runs as a statement, so it can only stop
        // the request by throwing.
        if ((info.referringField != null && "attachments".equals(info.referringField.getName())) || "upload".equals(apiRequest.convenienceOperationName)) {
            if (info.originalEntityOperation == EntityOperation.UPDATE) {
                UserAPIUtil.getInstance().validateRoleForAttachment(beanObj, apiRequest, apiRequest.userId, info, entity.getName());
            }
        }
        // Operations other than GET, DELETE, UPDATE and ADD keep the inherited result. The DELETE
        // branch reads beanObj.getId(), so a bean must be present there.
        if ("allowed_values".equals(info.operationName) || "metainfo".equals(info.operationName) || ((info.originalEntityOperation == EntityOperation.UPDATE) && "images".equals(info.operationName))) {
            //For allowed values, metainfo and add_images in general, all are allowed.
            return isAuthorized;
        } else if (info.originalEntityOperation == EntityOperation.GET) {
            // apply scoping get()
            return UserAPIUtil.getInstance().isAuthorizedForGet(beanObj, entity, info.operationName);
        } else if (info.originalEntityOperation == EntityOperation.DELETE) {
            // apply scoping delete()
            return UserAPIUtil.getInstance().isAuthorizedForDelete(info, beanObj.getId(), entity);
        } else if (info.originalEntityOperation == EntityOperation.UPDATE) {
            // apply scoping update()
            return UserAPIUtil.getInstance().isAuthorizedForUpdate(beanObj, apiRequest.userId, info, apiRequest);
        } else if (info.originalEntityOperation == EntityOperation.ADD) {
            // apply scoping add()
            return UserAPIUtil.getInstance().isAuthorizedForAdd(info);
        }
        return isAuthorized;
    }

    /**
     * List scoping for the user entities is applied entirely by UserAPIUtil on the given query.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        UserAPIUtil.getInstance().applyScopingRulesForSelectQuery(query, entity, apiRequest);
    }

    /**
     * Turns one filter value into criteria, trying special cases in order: a group-query override,
     * the type pseudo-field, operation_type, technician sites, secondary emails, roles, five
     * boolean flags and a department case. Anything else goes to the inherited builder.
     */
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // When the forGroupQuery transient value is the string true, UserAPIUtil may supply the
        // whole criterion, and a null from it falls through to the cases below. For department
        // with a nested Criteria under comparator 8, a null-department match is ORed on when
        // UserAPIUtil asks for it.
        if (("true".equals(APIContext.getAPIRequest().getTransientValue("forGroupQuery")))) {
            Criteria criteria = UserAPIUtil.getInstance().getCriteriaForUserGroupFilter(field, val, comparator);
            if (criteria != null) {
                if ("department".equals(field.getName()) && (val instanceof Criteria) && 8 == comparator && UserAPIUtil.getInstance().isNullCriteriaNeededForDepartment((Criteria) val)) {
                    criteria = criteria.or(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, QueryConstants.EQUAL));
                }
                return criteria;
            }
        }
        List<String> booleanFields = Arrays.asList("enable_telephony", "is_org_admin", "service_request_approver", "is_technician", "purchase_approver");
        // type on the user entity becomes null checks on the portal tables. The test is whether
        // the literal contains the lower-cased value. 'Tech' matches technician
        // (PortalTechnicians.ID not null), 'User' matches user (PortalTechnicians.ID null), and
        // any other value tests PortalUsers.ID for null.
        if ("type".equals(field.getName()) && "user".equals(entity.getName())) {
            Criteria cri = null;
            if ("user".contains(val.toString().toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL);
            } else if ("technician".contains(val.toString().toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL);
            } else {
                cri = new Criteria(Column.getColumn("PortalUsers", "ID"), null, QueryConstants.EQUAL);
            }
            return cri;
        } else if ("operation_type".equals(field.getName())) {
            if ("user_list_for_acknowledge".contains(val.toString().toLowerCase())) {
                return UserAPIUtil.getInstance().getCriteriaForAssociatedUsers();
            } else if ("user_suggestions".contains(val.toString().toLowerCase())) {
                return UserAPIUtil.getInstance().getCriteriaForUserSuggestion();
            }

        } else if ("associated_sites".equals(field.getName()) && "technician".equals(entity.getName()) && (val != null)) {
            // Each site id in the array is replaced by its parent site id, and -1 or 0 are stored
            // as null. The HashSet drops duplicates: ["5","7","0"], where 5 and 7 share parent 2,
            // becomes {"2", null}.
            if (val instanceof java.lang.Object[]) {
                HashSet<String> uniqueValues = new HashSet<>();
                Object[] valArray = (Object[]) val;
                for (Object valObj : valArray) {
                    String currentVal = valObj.toString();
                    if ("-1".equals(currentVal) || "0".equals(currentVal)) {
                        uniqueValues.add(null);
                        continue;
                    }
                    try {
                        Object siteID = TechSiteMappingUtil.getInstance().getParentSiteID(Long.valueOf(currentVal));
                        uniqueValues.add(siteID == null ? null : siteID.toString());
                    } catch (Exception e) {
                        // Only a lookup failure whose message carries this text keeps the original
                        // id; any other failure is rethrown unchanged.
                        if (e.getMessage().contains("Invalid site id passed to getParentSiteID() Site")) {//No I18N
                            // passing actual id if parent site is not found
                            uniqueValues.add(currentVal);
                        } else {
                            throw e;
                        }
                    }
                }
                // The set, possibly holding a null entry, becomes a String array and is passed on
                // to the inherited builder below.
                val = uniqueValues.toArray(new String[0]);
            } else {
                // A single value is replaced by its parent site id, or left as it was when the
                // lookup fails with the same known message.
                try {
                    val = TechSiteMappingUtil.getInstance().getParentSiteID(Long.valueOf(val.toString()));
                } catch (Exception e) {
                    if (!e.getMessage().contains("Invalid site id passed to getParentSiteID() Site")) {//No I18N
                        throw e;
                    }
                }
                // With no usable site, TechSiteMappingUtil's site filter for this comparator
                // replaces the inherited builder. The AI-agent flag is raised for that call only
                // when INCLUDE_AI_AGENTS is set on the request.
                if (val == null || "-1".equals(val.toString()) || "0".equals(val.toString())) {
                    //Site is null
                    boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
                    try {
                        if (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().getTransientValue("INCLUDE_AI_AGENTS") != null) {
                            MDHThreadLocal.setAIAgentEnabled(true); // enabling for currect apirequest lifecyle, Only in UserHandler
                        }
                        return TechSiteMappingUtil.getInstance().getCriteriaForUserSiteFilter(comparator);
                    } finally {
                        MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
                    }
                }
            }
            // The resolved site values go to the inherited builder under the same flag rule, and
            // the flag's earlier value is restored in finally.
            boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
            try {
                if (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().getTransientValue("INCLUDE_AI_AGENTS") != null) {
                    MDHThreadLocal.setAIAgentEnabled(true); // enabling for currect apirequest lifecyle, Only in UserHandler
                }
                return super.getCriteriaForField(field, val, comparator);
            } finally {
                MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
            }
        } else if ("secondary_emailids".equals(field.getName())) {
            // Secondary email ids, and role associations below, are built by UserAPIUtil rather
            // than by the inherited column lookup.
            return UserAPIUtil.getInstance().getCriteriaForSecondaryEmailIDs(val, comparator, entity);

        } else if ("associated_roles".equals(field.getName())) {
            return UserAPIUtil.getInstance().getCriteriaForAssociatedRoles(val, comparator, field);

        } else if (booleanFields.contains(field.getName())) {
            // is_org_admin ignores the incoming comparator. Boolean true gives comparator 1
            // against null, while false, a string or any other value gives 0.
            if ("is_org_admin".equals(field.getName())) {
                int queryComparator = (val instanceof Boolean && (Boolean) val) ? 1 : 0;
                return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, queryComparator);
            } else {
                // The other flags compare the value with the given comparator. For comparator 0
                // with Boolean false, or comparator 1 with anything other than Boolean false, a
                // criterion matching a null column is merged in.
                Column criCol = getCriteriaColumnForField(field);
                Criteria cri = new Criteria(criCol, val, comparator, false);
                Boolean isFalseValue = (val instanceof Boolean) && !((Boolean) val);
                if (((comparator == 0) && isFalseValue) || ((comparator == 1) && !(isFalseValue))) { //Need to consider null value too
                    cri = SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, QueryConstants.EQUAL), false);
                }
                return cri;
            }
        } else if ("department".equals(field.getName()) && (val instanceof Criteria) && 8 == comparator && UserAPIUtil.getInstance().isNullCriteriaNeededForDepartment((Criteria) val)) {
            Criteria criteria = super.getCriteriaForField(field, val, comparator);
            criteria = criteria.or(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, QueryConstants.EQUAL));
            return criteria;
        }
        return super.getCriteriaForField(field, val, comparator);
    }

    /**
     * Builds search criteria after checking the request against restricted fields. The type
     * pseudo-field is handled here because it has no column.
     */
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        ListInfo temp = null;
        String searchText = null;
        JSONObject jObj = input.getListInfo();
        APIRequest apiRequest = APIContext.getAPIRequest();
        Boolean isDefaultFieldsRequired = (Boolean) apiRequest.getTransientValue("default_field_required");
        // When UserAPIUtil reports that restriction applies, every required field, search field
        // and search_criteria field must be in the allowed key set. Otherwise a 4001 error names
        // the part that failed.
        Boolean needToRestrictSearchAndFieldRequired = UserAPIUtil.getInstance().applyRestrictionFieldProcess(apiRequest, false);
        Set<String> allowedAPIKeys = null;
        if (needToRestrictSearchAndFieldRequired) {
            allowedAPIKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
            // To provide support group and associated sites of release, request and change APIs to other entities to get the allowed values.
            if (input.getAllowedValuesInfo() != null && input.getAllowedValuesInfo().getReferringEntity() != null && (input.getAllowedValuesInfo().getReferringEntity().getName().equals("release") || input.getAllowedValuesInfo().getReferringEntity().getName().equals("request") || input.getAllowedValuesInfo().getReferringEntity().getName().equals("change"))) {
                // The two keys are added to the set returned by getAllowedAPIKeys before any check
                // below uses it.
                allowedAPIKeys.add("associated_sites");
                allowedAPIKeys.add("support_group");
            }
            List<String> fieldsRequired = input.getRequiredFields();
            // The fields_required check is skipped when default_field_required is true.
            // getFieldsForAllowedValues sets that value when it supplies its own default field
            // list.
            if (!(isDefaultFieldsRequired != null && isDefaultFieldsRequired) && fieldsRequired != null) {
                for (String fieldName : fieldsRequired) {
                    if (allowedAPIKeys.contains(fieldName) == false) {
                        throw new SDPAPIException(4001, "fields_required");
                    }
                }
            }
        }
        if (jObj.has("search_fields") && !jObj.isNull("search_fields")) {
            JSONObject searchJSON = jObj.getJSONObject("search_fields");
            // type is taken out of search_fields, and since searchJSON belongs to jObj, removing
            // it changes jObj. A new ListInfo is built from jObj so the inherited search never
            // sees type. Because the removal comes first, type is not checked against the allowed
            // keys below.
            if (searchJSON.has("type")) {
                searchText = searchJSON.getString("type");
                searchJSON.remove("type");
                temp = new ListInfo(null, jObj);
            }
            if (needToRestrictSearchAndFieldRequired) {
                for (Object searchFieldKey : searchJSON.keySet()) {
                    Boolean isValidSearchField = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys, (String) searchFieldKey);
                    if (isValidSearchField == false) {
                        throw new SDPAPIException(4001, "search_fields");
                    }
                }
            }
        }
//			search_criteria check  RestrictedModuleFields
        if (needToRestrictSearchAndFieldRequired) {
            Object searchCriteriaObj = jObj.opt("search_criteria");
            // search_criteria may be a single object, whose field and children fields are checked,
            // or an array of objects whose field is checked. The first disallowed field stops the
            // scan and raises 4001.
            if (jObj.has("search_criteria") && !jObj.isNull("search_criteria")) { // No I18N
                Boolean isValidSearchCriteria = true;
                if (searchCriteriaObj instanceof JSONObject) {
                    JSONObject searchCriteriaJsonObj = (JSONObject) searchCriteriaObj;
                    String fieldName = searchCriteriaJsonObj.optString("field"); // No I18N
                    if (fieldName != null) {
                        isValidSearchCriteria = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys, fieldName);
                    }
                    JSONArray childrenArray = searchCriteriaJsonObj.optJSONArray("children"); // No I18N
                    if (childrenArray != null && childrenArray.length() > 0 && isValidSearchCriteria) {
                        for (int i = 0; i < childrenArray.length(); i++) {
                            JSONObject childJson = childrenArray.optJSONObject(i);
                            if (childJson != null && childJson.optString("field") != null) { // No I18N
                                fieldName = childJson.getString("field"); // No I18N
                                isValidSearchCriteria = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys, fieldName);
                                if (isValidSearchCriteria == false) {
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Any non-object value is cast to JSONArray.
                    JSONArray searchCriteriaJsonArray = (JSONArray) searchCriteriaObj;
                    if (searchCriteriaJsonArray != null && searchCriteriaJsonArray.length() > 0) {
                        for (int i = 0; i < searchCriteriaJsonArray.length(); i++) {
                            JSONObject subCriteriaJson = searchCriteriaJsonArray.optJSONObject(i);
                            if (subCriteriaJson != null && subCriteriaJson.optString("field") != null) { // No I18N
                                String fieldName = subCriteriaJson.getString("field"); // No I18N
                                isValidSearchCriteria = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys, fieldName);
                                if (isValidSearchCriteria == false) {
                                    break;
                                }
                            }
                        }
                    }
                }
                if (isValidSearchCriteria == false) {
                    throw new SDPAPIException(4001, "search_criteria");
                }

            }
        }
        //restrict end
        if (temp == null) {
            // Without a type entry the caller's ListInfo is used unchanged.
            temp = input;
        }
        // The type value is mapped by the same contains test as getCriteriaForField. It is ANDed
        // with the inherited criteria, or used alone when that result is null. Example:
        // {"type":"tech","name":"a"} gives the name criterion AND PortalTechnicians.ID not null.
        Criteria toReturn = super.getSearchCriteria(temp, sq);
        if (searchText != null) {
            Criteria cri = null;
            if ("user".contains(searchText.toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL);
            } else if ("technician".contains(searchText.toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL);
            } else {
                cri = new Criteria(Column.getColumn("PortalUsers", "ID"), null, QueryConstants.EQUAL);
            }
            if ((toReturn != null) && (cri != null)) {
                toReturn = toReturn.and(cri);
            } else if (cri != null) {
                toReturn = cri;
            }
        }
        return toReturn;
    }


    /**
     * List queries start from the entity's list-view tables minus EntityInstanceAssociation, which
     * applyEntityScope adds back only when the input names linked entities. Asset builds and group
     * queries drop further tables through UserAPIUtil.
     */
    @Override
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        List listViewTables = new ArrayList<>(); //copied into a new list so that the entity's table list is not modified
        listViewTables.addAll(entity.getAllTablesForListView());
        listViewTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
        if ((ServiceDeskUtil.getInstance().isAssetBuild()) && listViewTables.size() > 0) {
            UserAPIUtil.getInstance().removeTablesForAEbuild(listViewTables);
        }
        if (APIContext.getAPIRequest() != null && "true".equals(APIContext.getAPIRequest().getTransientValue("forGroupQuery"))) {
            UserAPIUtil.getInstance().removeTablesForUserGroupQuery(listViewTables);
        }
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
        return query;
    }

    /**
     * Before the inherited column selection, CI attribute names are removed from fields_required
     * and written back into the ListInfo, so the parent sees only the remaining names.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        List<String> neededFields = input.getRequiredFields();
        if (neededFields != null && neededFields.size() > 0) {
            neededFields = UserAPIUtil.getInstance().removeCIAttFromFieldsRequired(neededFields);
            input.setFieldsRequired(neededFields);
        }
        super.addSelectColumnsToSelectQuery(query, input);
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            UserAPIUtil.getInstance().removeColumnsForAEBuild(query);
        }
        // getTableNameForTableAlias is used as a probe, and when it throws the department alias is
        // treated as absent. A left join from UserDepartment to DepartmentDefinition on DEPTID is
        // then added under that alias. This happens only when UserDepartment is already a query
        // table, because the join starts from it.
        try {
            query.getTableNameForTableAlias("department_DepartmentDefinition");
        } catch (Exception e) {
            if (query.getTableList().contains(Table.getTable("UserDepartment"))) {
                query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, "UserDepartment", "department_DepartmentDefinition", Join.LEFT_JOIN));
            }
        }
        // Group queries also left-join UserAdditionalFields, matching AaaUser.USER_ID to its
        // INSTANCE_ID.
        if (("true".equals(APIContext.getAPIRequest().getTransientValue("forGroupQuery")))) {
            query.addJoin(new Join("AaaUser", "UserAdditionalFields", new String[]{"USER_ID"}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN));
        }

    }

    /**
     * Builds the single-record query from all get-operation tables, left-joined and filtered on
     * the identifier column equal to id, plus UDF tables. UserAPIUtil.modifyGetQuery then reshapes
     * the criteria.
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        Field field = EntityFields.getIdentifierField(entity);
        String tableName = field.getTableName();
        String colName = field.getColumnName();

        Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
        SelectQuery query = null;
        List<String> allTables = new ArrayList<>();
        allTables.addAll(entity.getAllTablesForGetOperation()); //copied into a new list so that the entity's table list is not modified
        allTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
        if ((ServiceDeskUtil.getInstance().isAssetBuild()) && allTables.size() > 0) {
            UserAPIUtil.getInstance().removeTablesForAEbuild(allTables);
        }

        APIRequest apiRequest = APIContext.getAPIRequest();
        // The join-flag array is sized after the removals, so its length matches the table list
        // passed to QueryConstructor.get, and every table is left-joined.
        boolean[] isLeftJoins = new boolean[allTables.size()];
        Arrays.fill(isLeftJoins, true);
        query = QueryConstructor.get(allTables, isLeftJoins, crit);
        List<Field> fields = EntityFields.getUDFHolderFields(entity);
        for (Field udfField : fields) {
            UDFValueHandler.appendTableToQuery(query, udfField, true);
        }
        Criteria cr = query.getCriteria();
        cr = UserAPIUtil.getInstance().modifyGetQuery(cr, query, allTables, entity, apiRequest.operation);
        query.setCriteria(cr);
        // When isEsmDirectory is false, the instance association is joined on SDUser.USERID and
        // its three columns are selected, the same columns applyEntityScope adds for lists.
        if (!UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
            CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, "user", "SDUser", "USERID"); //No I18N
            query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID")); //No I18N
            query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID")); //No I18N
            query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID")); //No I18N
        }
        if (UserAPIUtil.getInstance().isAIAgentTech(id)) {
            MDHThreadLocal.setAIAgentEnabled(true); //enabling AI agents when the requested technician is an AI agent
        }
        return query;
    }


    /**
     * Deletion is done entirely by UserAPIUtil.deleteUser with the loaded DataObject; entityJSON
     * is not passed on.
     */
    @Override
    public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        UserAPIUtil.getInstance().deleteUser(entityDO, apiRequest, entity);
    }

    /**
     * The inherited conversion builds the DataObject, userAddHandler adjusts it, and it is stored
     * under the userDO transient value.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dObj = super.convertToDO(apiRequest);
        UserAPIUtil.getInstance().userAddHandler(dObj, apiRequest, entity);
        apiRequest.setTransientValue("userDO", dObj);
        return dObj;
    }


    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
        EntityBeanObject toReturn = super.convertToJSON(apiRequest, dObj);
        UserAPIUtil.getInstance().convertTOJSON(toReturn, apiRequest, dObj, entity);
        return toReturn;
    }

    /**
     * Edits also store the adjusted DataObject as userDO and set isUpdateCall, which the add path
     * in convertToDO does not set.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
        super.updateDOForEdit(apiRequest, dObj);
        UserAPIUtil.getInstance().userUpdateHandler(apiRequest, dObj, entity);
        apiRequest.setTransientValue("userDO", dObj);
        apiRequest.setTransientValue("isUpdateCall", true);
    }

    /**
     * Writes user history through the CMDB history utilities for edit and add only, and always
     * returns null. Any other operation name records nothing here.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();//No i18N
        Boolean isImport = false;
        if (apiRequest != null && apiRequest.requestPolicy != null) {
            if (apiRequest.requestPolicy.isImport) {
                isImport = true;
            }
        }

        if ("edit".equals(operation)) {
            AddCIForm form = new AddCIForm();

            // Imports, recognized by the request policy's isImport flag, are marked on the form
            // through setDataFromCSVFile.
            if (isImport) {
                form.setDataFromCSVFile(true);
            }
            // A dataFrom value in the new bean sets the form's operation mode through UserAPIUtil.
            if (!newBean.isNull("dataFrom")) {//No I18N
                UserAPIUtil.getInstance().setOperationMode(form, (newBean.getString("dataFrom")));//No I18N
            }
            Boolean isInfoUpdatedInThreadLocal = false;
            // For a Requester editing an orguser while isMDHSetup() holds and org-admin operation
            // mode is off, isUserAddHistoryInfo is set around the history insert and removed right
            // after it.
            if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && "orguser".equals(entity.getName()) && !(MDHThreadLocal.isOrgAdminOperationEnabled()) && MDHSettings.getInstance().isMDHSetup()) {
                isInfoUpdatedInThreadLocal = true;
                MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
            }
            // A clone of olddo is passed, not olddo itself.
            CMDBUtil.getInstance().insertCIHistoryInfo(newdo, form, (DataObject) olddo.clone(), true);
            if (isInfoUpdatedInThreadLocal) {
                MDHThreadLocal.removeAdditionalInfo("isUserAddHistoryInfo");
            }
        } else if ("add".equals(operation)) {
            AddCIForm form = new AddCIForm();
            if (isImport) {
                form.setDataFromCSVFile(true);
            }
            if (!newBean.isNull("dataFrom")) {//No I18N
                UserAPIUtil.getInstance().setOperationMode(form, (newBean.getString("dataFrom")));//No I18N
            }
            // For add, UserAPIUtil returns a DataObject with the history for this id and the new
            // name, which is merged into newdo. newBean must carry a name value.
            DataObject dObj = UserAPIUtil.getInstance().handleHistoryForAddOperation(form, id, newBean.get("name").toString());
            newdo.merge(dObj);
            if ("user".equals(entity.getName()) && MDHSettings.getInstance().isMDHSetup()) {
                MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
            }
        }
        return null;
    }


    /**
     * Dispatches user-only convenience operations by name, and unknown names go to the inherited
     * handler. Most branches fill either apiResult directly or response together with apiName, and
     * the shared tail wraps and audits them. history, acknowledge and profile_images return early
     * and skip that tail.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String apiName = null;
        JSONObject response = null;
        APIResult apiResult = null;

        if ("associated_assets".equals(apiRequest.convenienceOperationName)) {
            apiResult = UserAPIUtil.getInstance().fetchUserAssociationDetails("associated_assets", apiRequest);
        } else if ("software_licenses".equals(apiRequest.convenienceOperationName)) {
            apiResult = UserAPIUtil.getInstance().fetchUserAssociationDetails("software_licenses", apiRequest);
        } else if (apiRequest.convenienceOperationName.equals("history")) {
            // History for one user requires a bean the caller may GET under the history operation.
            // History without an entity id requires the SDAdmin role.
            Long entityId = apiRequest.inputData.getEntityId();
            if (entityId != null) {
                EntityBeanObject beanObj = get(entityId);
                if (!UserAPIUtil.getInstance().isAuthorizedForGet(beanObj, entity, "history")) {
                    throw new SDPAPIException("sdp.common.noprivilege", 4002);
                }
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history", false);
                er.setData(UserAPIUtil.getInstance().getCIHistoryJSON(apiRequest,entity));
                return new APIResult(er);
            }
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history", false);
                er.setData(UserAPIUtil.getInstance().getCIHistoryJSON(apiRequest,entity));
                return new APIResult(er);
            } else {
                throw new SDPAPIException("sdp.common.noprivilege", 4002);
            }
        } else if (apiRequest.convenienceOperationName.equals("change_as_technician")) {
            apiName = "change_as_technician";
            apiResult = UserAPIUtil.getInstance().changeAsTechnicianHandler(apiRequest);

        } else if (apiRequest.convenienceOperationName.equals("change_as_user")) {
            apiName = "changes_as_user";
            response = UserAPIUtil.getInstance().changeAsUserHandler(apiRequest);
        } else if ("modify_ci_type".equals(apiRequest.convenienceOperationName)) {
            apiName = "modify_ci_type";
            response = UserAPIUtil.getInstance().modifyCIType(apiRequest);
        } else if ("associate_owners".equals(apiRequest.convenienceOperationName)) {
            apiName = "associate_owners";
            response = UserAPIUtil.getInstance().associateHelpdeskOwners(apiRequest);
        } else if ("associate_to_instance".equals(apiRequest.convenienceOperationName)) {
            apiName = "associate_to_instance";
            response = UserAPIUtil.getInstance().associatePortalUsers(apiRequest);
        } else if ("dissociate_from_instance".equals(apiRequest.convenienceOperationName)) {
            apiResult = UserAPIUtil.getInstance().dissociatePortalusers(apiRequest);
        } else if ("acknowledge".equals(apiRequest.convenienceOperationName)) {
            return UserAPIUtil.getInstance().acknowledgeUser(apiRequest);
        } else if ("profile_images".equals(apiRequest.convenienceOperationName)) {
            return UserAPIUtil.getInstance().removeProfilePicture(apiRequest);
        } else if ("reset_password".equals(apiRequest.convenienceOperationName)) {
            // After a password reset, a manual history entry is recorded against the target entity
            // id. Its text depends on whether the response carries a link.
            response = UserAPIUtil.getInstance().resetPassword(apiRequest);
            //History for update operation handling
            ArrayList arrayList = new ArrayList();
            arrayList.add(response.has("link") ? "Password reset link generated" : "Password reset link sent successfully");
            arrayList.add("sdp.history.manual");
            CMDBUtil.getInstance().handleAddDeleteCIhistory (null, null, apiRequest.entityId, "AaaPassword", 2, System.currentTimeMillis(), arrayList, null);
            apiName = "reset_password";
        } else if ("generate_authtoken".equals(apiRequest.convenienceOperationName)) {
            response = UserAPIUtil.getInstance().generateAuthtoken(apiRequest);
            apiName = "generate_authtoken";
            // On success, history records the input's expiry_time value, or the string -1 when
            // absent, against the calling user's id. isUserAddHistoryInfo is set just before the
            // entry is written.
            if ("success".equals(response.getJSONObject("response_status").getString("status"))) {
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                String apiExpiryTime = (inputJSON != null && inputJSON.has("expiry_time") && inputJSON.getJSONObject("expiry_time").has("value") && !("".equals(inputJSON.getJSONObject("expiry_time").getLong("value"))) ? String.valueOf(inputJSON.getJSONObject("expiry_time").getLong("value")) : "-1");
                ArrayList arrayList = new ArrayList(Arrays.asList("sdp.history.manual", apiExpiryTime));
                MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
                CMDBUtil.getInstance().handleAddDeleteCIhistory ( null, null, apiRequest.userId, "TechnicianKeyDefinition", 1, System.currentTimeMillis(), arrayList, null );
            }
        } else if ("change_password".equals(apiRequest.convenienceOperationName)) {
            response = UserAPIUtil.getInstance().changePassword(apiRequest);
            apiName = "change_password";
            // A successful password change adds a manual history entry against the caller's own
            // id, with the same thread-local marker set first.
            if ("success".equals(response.getJSONObject("response_status").getString("status"))) {
                ArrayList arrayList = new ArrayList<>();
                arrayList.add("Password Changed");
                arrayList.add("sdp.history.manual");
                MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
                CMDBUtil.getInstance().handleAddDeleteCIhistory (null, null, apiRequest.userId, "AaaPassword", 2, System.currentTimeMillis(), arrayList, null);
            }
        } else {
            return super.handleOperation(apiRequest);
        }
        // Branches that produced only a JSON response get it wrapped under apiName.
        if (apiResult == null) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiName, false);
            er.setData(response);
            apiResult = new APIResult(er);
        }
        // The convenience name is matched case-insensitively against this list, and matches get an
        // audit log with the final result. Example: reset_password is logged, modify_ci_type is
        // not.
        String[] userAuditLogOperations = {"change_as_user", "change_as_technician", "reset_password", "change_password", "generate_authtoken", "associate_to_instance", "dissociate_from_instance", "associated_assets", "software_licenses"};
        if (Arrays.stream(userAuditLogOperations).anyMatch((apiRequest.convenienceOperationName)::equalsIgnoreCase)) {
            UserAPIUtil.getInstance().addUserAuditLogs(apiRequest, apiRequest.convenienceOperationName, apiResult);
        }
        return apiResult;
    }

    /**
     * Converts a list query into JSON rows, then adds CI attributes and strips restricted fields
     * from each row.
     */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray toReturn = null;
        boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
        try {
            // INCLUDE_AI_AGENTS, set by getFilterCriteria, raises the thread flag for the
            // inherited conversion only; the finally below restores the previous value.
            if (apiRequest != null && apiRequest.getTransientValue("INCLUDE_AI_AGENTS") != null) {
                MDHThreadLocal.setAIAgentEnabled(true); // enabling for currect apirequest lifecyle, Only in UserHandler
            }
            // For the directory entity, the thread's helpdesk and user are cleared during the
            // inherited conversion. They are put back in finally, even after a failure.
            if (UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
                Long helpdeskID = MDHThreadLocal.getHelpdesk();
                Long userID = MDHThreadLocal.getUserId();
                try {
                    MDHThreadLocal.removeHelpdesk();
                    MDHThreadLocal.removeUser();
                    toReturn = super.converToJSONArray(apiRequest, query, listInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    MDHThreadLocal.setHelpdeskId(helpdeskID);
                    MDHThreadLocal.setUserId(userID);
                }
            } else {
                toReturn = super.converToJSONArray(apiRequest, query, listInfo);
            }
        } finally {
            MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
        }
        String convenienceOperationName = apiRequest.convenienceOperationName;
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        // CI attributes are added to each row only when all of these hold: the list is not of
        // resigned status and the entity is not the directory. UserAPIUtil must also allow them
        // for this request, the call must not be allowed_values, and the caller must not be a
        // Requester unless the isSchedule info is true.
        if (!UserAPIUtil.getInstance().isResignedStatusListView(listInfo) && (!UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) && (UserAPIUtil.getInstance().isCIAttributeTobeShownInUserAPI(apiRequest)) && (!("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) || (isSchedule != null && isSchedule.equals(true))) && (convenienceOperationName == null || !"allowed_values".equals(convenienceOperationName))) {
            for (int itr = 0; itr < toReturn.length(); itr++) {
                UserAPIUtil.getInstance().getCIAttributesData((EntityBeanObject) toReturn.getJSONObject(itr));
            }
        }
        //restricted module fields
        Set<String> restrictedFields = UserAPIUtil.getInstance().getAllowedAPIKeys();
        // When restriction applies, each row loses fields outside the allowed key set. The
        // applicability check is repeated for every row with the same arguments.
        for (int i = 0; i < toReturn.length(); i++) {
                if (UserAPIUtil.getInstance().applyRestrictionFieldProcess(apiRequest, false)) {
                    UserAPIUtil.getInstance().removeRestrictedFieldsFromResponse(toReturn.getJSONObject(i), false, restrictedFields, apiRequest);
                }
        }
        return toReturn;
    }

    /**
     * The inherited metainfo is extended in place by UserAPIUtil.getMetaData for this entity.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject toReturn = super.getMetaInfoFor(apiRequest);
        UserAPIUtil.getInstance().getMetaData(apiRequest, toReturn, entity);
        return toReturn;
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        // Directory records are read with the thread's helpdesk and user cleared, using this
        // handler's own get query, and both are restored in finally. Other entities use the
        // inherited lookup.
        if(UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
            DataObject dobj = null;
            Long helpdeskID = MDHThreadLocal.getHelpdesk();
            Long userID = MDHThreadLocal.getUserId();
            try {
                MDHThreadLocal.removeHelpdesk();
                MDHThreadLocal.removeUser();
                SelectQuery query = getSelectQueryForEntityGet(id);
                dobj = DataAccessUtil.getInstance().get(query);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                MDHThreadLocal.setUserId(userID);
            }
            return dobj;
        } else {
            return super.getEntityDO(id);
        }
    }

    @Override
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        SelectQuery sql = null;
        // associated_roles is read from a join of SDAuthorizedRole, AaaAccount, AaaLogin and
        // AaaUser built by QueryConstructor and filtered on AaaUser.USER_ID. Other collection
        // fields use the inherited query.
        if ("associated_roles".equals(field.getName())) {
            List<String> tables = Arrays.asList("SDAuthorizedRole", "AaaAccount", "AaaLogin", "AaaUser");

            Criteria condition = new Criteria(Column.getColumn("AaaUser", "USER_ID"), id, QueryConstants.EQUAL);
            sql = QueryConstructor.get(tables, condition);
        } else {
            sql = super.getSelectQueryForCollectionField(field, id);
        }
        return sql;
    }

    /**
     * With an inactive field, allowed values return id, name and that field. Otherwise the seven
     * default fields are used and default_field_required is set, which makes getSearchCriteria
     * skip its fields_required check.
     */
    @Override
    protected String[] getFieldsForAllowedValues() {
        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        if (deletedField != null) {
            return new String[]{"id", "name", deletedField.getName()};
        }
        APIContext.getAPIRequest().setTransientValue("default_field_required", true);
        return new String[]{"id", "name", "email_id", "department", "employee_id", "profile_pic", "site"};
    }


    /**
     * For associated_sites and site_sys_attribute, allowed values are narrowed by site settings.
     * On a service desk build SiteConfigSettings.CONFIGID must equal 7, and associated_sites also
     * needs a SETTINGDETAIL other than refer. For the SDSiteAdmin role or restricted access,
     * TechSiteMappingUtil's criteria for the logged-in user are merged in.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        if ("associated_sites".equals(referringField.getName()) || "site_sys_attribute".equals(referringField.getName())) {
            Boolean isSDPBuild = ServiceDeskUtil.getInstance().isServiceDeskBuild();
            Criteria commonCri = null;
            if (isSDPBuild) {
                commonCri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(7), QueryConstants.EQUAL);

            }
            if ("associated_sites".equals(referringField.getName())) {
                if (isSDPBuild) {
                    Criteria cri1 = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.NOT_EQUAL);
                    commonCri = commonCri.and(cri1);
                }
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    commonCri = SDPAPIUtil.mergeCriteria(commonCri, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(APIContext.getLoggedInUserId(), "SiteDefinition", "SITEID"));
                }
            }
            // The site criteria are ANDed onto the base, or become the base when there was none.
            if (baseCrit != null) {
                baseCrit = baseCrit.and(commonCri);
            } else {
                baseCrit = commonCri;
            }
        }
        return baseCrit;
    }

    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        Field referringField = navigationInfo.getRefField();
        // For the attachments field, the referring table's row links the parent user id (USERID)
        // to the new sub-entity id. A row is added when the table is absent from the DataObject;
        // otherwise its first row is overwritten and updated.
        if (referringField != null && "attachments".equals(referringField.getName())) {
            Entity parentEntity = navigationInfo.getParentEntity();
            Long parentEntityId = navigationInfo.getParentId();
            EntityFields.getIdentifierField(parentEntity).getTableName();

            String tableName = referringField.getTableName();
            Row row = null;
            if (!entityDO.containsTable(tableName)) {
                row = new Row(tableName);
                row.set("USERID", parentEntityId);
                row.set(referringField.getColumnName(), idValue);
                entityDO.addRow(row);
            } else {
                row = entityDO.getFirstRow(tableName);
                row.set("USERID", parentEntityId);
                row.set(referringField.getColumnName(), idValue);
                entityDO.updateRow(row);
            }
        } else {
            super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
        }
    }

    @Override
    public String getReferringColumnName(Field refField) throws Exception {
        // attachments and images fall back to USERID when no referring column is defined
        String toReturn = super.getReferringColumnName(refField);
        if (toReturn == null && ("attachments".equals(refField.getName()) || "images".equals(refField.getName()))) {
            toReturn = "USERID";
        }
        return toReturn;
    }

    @Override
    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        // UserAttachments and SDUserProfile both link to their parent through USERID; other child
        // tables use the inherited column name.
        if ("UserAttachments".equals(childTable)) {
            return "USERID";
        } else if ("SDUserProfile".equals(childTable)) {
            return "USERID";
        }
        return super.getParentColumnName(identifierField, parentTable, childTable);
    }

    protected boolean isNewUDFFlow() {
        return true;
    }

    /**
     * Converts an old-format criterion in three ways. It strips markup openers from string values,
     * turns leading or trailing asterisks into comparator changes, and sends department and
     * organization names through the department filter.
     */
    protected Criteria handleOldFormat(Criteria c) throws Exception {
        Object value = c.getValue();
        int comp = c.getComparator();
        Column col = c.getColumn();

        String columnName = col.getColumnName();
        String tableName = col.getTableAlias();

        // A non-array value that is not Boolean is cleaned as a string, so numbers become strings
        // too. A non-Boolean array is cast to String[] and cleaned in place, which changes the
        // criterion's own array.
        if (value != null) {
            Boolean isArray = value.getClass().isArray();
            if (!isArray) {
                if (!(value instanceof Boolean)) {
                   value = convertToODSDPSafeString(value.toString());
                }
            } else {
                if (!(value instanceof java.lang.Boolean[])) {
                    String[] strArray = (String[]) value;
                    for(int index=0; index < strArray.length; index++) {
                        strArray[index] = convertToODSDPSafeString(strArray[index]);
                    }
                    value = strArray;
                }
            }

            // leading and trailing '*' act as wildcards
            String val = value.toString();
            // Example: *abc* under comparator 2 becomes abc under 12 (3 becomes 13, and other
            // comparators stay as they are). *abc becomes abc under 11, and abc* becomes abc under
            // 10. Array values never take these branches.
            if (!isArray && (val.endsWith("*")) && val.startsWith("*")) {
                if (comp == 2) {
                    comp = 12;
                } else if (comp == 3) {
                    comp = 13;
                }
                val = val.substring(0, val.lastIndexOf("*"));
                value = val.substring(1, val.length());
            } else if (!isArray && (val.startsWith("*")) && !(val.endsWith("*"))) {
                comp = 11;
                value = val.substring(1, val.length());
            } else if (!isArray && !(val.startsWith("*")) && (val.endsWith("*"))) {
                comp = 10;
                value = val.substring(0, val.lastIndexOf("*"));
            }
        }
		// A department name is wrapped as a nested Criteria under comparator 8.
		// getCriteriaForField's department branch turns it into a department filter, possibly ORed
		// with a null department.
		if ("DEPTNAME".equals(columnName))//user department field
		{
			return getCriteriaForField(EntityFields.getFieldByName(entity, "department"), new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), value, comp), 8);
		} else if ("SDOrganization".equals(tableName)) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
			sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			sql.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"), value, comp));
			DerivedColumn dc = new DerivedColumn("ORG_ID", sql);
			return getCriteriaForField(EntityFields.getFieldByName(entity, "department"), new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), dc, QueryConstants.IN), 8);

		}
		// Any other column keeps its table alias and gets the adjusted value and comparator.
		return new Criteria(Column.getColumn(tableName, columnName), value, comp);
	}


    /**
     * Removes the < from every occurrence of <!, <-, </ and < followed by a letter, pattern by
     * pattern, rescanning after each removal. Example: <b>x</b> becomes <b>x/b> after the </ pass
     * and b>x/b> after the letter pass. <<b needs two matches of the last pattern and ends as b. A
     * < before a digit or space is kept.
     */
    public String convertToODSDPSafeString(String str){
    	ArrayList<String> patternList = new ArrayList<>();
        patternList.add("<!");
        patternList.add("<-");
        patternList.add("</");
        patternList.add("<[a-zA-Z]");
        for (String p : patternList) {
            Matcher matcher = Pattern.compile(p).matcher(str);
            while (matcher.find()) {
                int index = matcher.start();
                str = str.substring(0, index) + str.substring(index + 1);
                matcher = Pattern.compile(p).matcher(str);
            }
        }
    	return str;
    }

    /**
     * Removes the user_profile_pic_add marker that isAuthorized sets for image changes.
     */
    @Override
    public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception {
        MDHThreadLocal.removeAdditionalInfo("user_profile_pic_add");
    }

    /**
     * appendUserId is forced to true whatever the caller passes.
     */
    @Override
    public String generateImageToken(String entityName, Long entityId, APIRequest apiRequest, boolean appendUserId) {
        return super.generateImageToken(entityName, entityId, apiRequest, true);
    }

    /**
     * For user lists under a parent entity, rebuilds the query on AaaUser. Only joins whose
     * referenced table is needed by the criteria, select, group-by or sort columns, or is one of
     * three fixed tables, are kept.
     */
    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        SelectQuery sql = super.modifyListQuery(input, query, apiRequest);
        Entity entity = apiRequest.entity;
        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null && entity != null && (entity.getName().equals("user"))) {
            ArrayList<Join> joins = (ArrayList<Join>) sql.getJoins();
            // Aliases are mapped to real table names because columns carry aliases. An alias found
            // in no join maps to null, which adds null to the set and matches no join.
            HashMap<String, String> tableAliasToTable = new HashMap<>();
            for(Join join : joins) {
                tableAliasToTable.put(join.getBaseTableAlias(), join.getBaseTableName());
                tableAliasToTable.put(join.getReferencedTableAlias(), join.getReferencedTableName());
            }
            HashSet<String> requiredTables = new HashSet<>();

            Criteria criteria = sql.getCriteria();
            ArrayList<Column> criteriaColumns = new ArrayList<>();

            UserAPIUtil.getInstance().getCriteriaList(criteria, criteriaColumns);

            for(Column critCol : criteriaColumns) {
                requiredTables.add(tableAliasToTable.get(critCol.getTableAlias()));
            }

            List<Column> selectColumns = sql.getSelectColumns();
            for(Column selectCol : selectColumns) {
                requiredTables.add(tableAliasToTable.get(selectCol.getTableAlias()));
            }

            List<Column> groupByColumns = sql.getGroupByColumns();
            for(Column gbCol : groupByColumns) {
                requiredTables.add(tableAliasToTable.get(gbCol.getTableAlias()));
            }

            List<SortColumn> orderByColumns = sql.getSortColumns();
            for(SortColumn sortCol : orderByColumns) {
                requiredTables.add(tableAliasToTable.get(sortCol.getTableAlias()));
            }

            requiredTables.add("SDUser");
            requiredTables.add("PortalUsers");
            requiredTables.add("AaaUser");

            // Each pair of tables is kept together: needing either one pulls in the other, so a
            // join through one to reach the other is not dropped.
            if(requiredTables.contains("UserDepartment")) {
                requiredTables.add("DepartmentDefinition");
            } else if(requiredTables.contains("DepartmentDefinition")) {
                requiredTables.add("UserDepartment");
            }
            if(requiredTables.contains("AaaContactInfo")) {
                requiredTables.add("AaaUserContactInfo");
            } else if(requiredTables.contains("AaaUserContactInfo")) {
                requiredTables.add("AaaContactInfo");
            }

            if(requiredTables.contains("SDOrganization")) {
                requiredTables.add("SiteDefinition");
            } else if(requiredTables.contains("SiteDefinition")) {
                    requiredTables.add("SDOrganization");
            }
            if(requiredTables.contains("MediaDetails")) {
                requiredTables.add("SDUserProfile");
            } else if(requiredTables.contains("SDUserProfile")) {
                requiredTables.add("MediaDetails");
            }
            SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("AaaUser"));

            // Joins keep their original order and are added unchanged. A join is kept by its
            // referenced table alone.
            for(Join join : joins) {
                String refTable = join.getReferencedTableName();
                if(requiredTables.contains(refTable)) {
                    modifiedSql.addJoin(join);
                }
            }
            modifiedSql.setCriteria(criteria);
            modifiedSql.addSelectColumns(selectColumns);
            modifiedSql.addGroupByColumns(groupByColumns);
            modifiedSql.addSortColumns(orderByColumns);
            return modifiedSql;
        }
        return sql;
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        // When the list-view tables include EntityInstanceAssociation and the input names linked
        // entities, the association join on the identifier column and its three columns are added
        // to the list query. The directory entity never gets them.
        super.applyEntityScope(query);
        if(entity.getAllTablesForListView().contains("EntityInstanceAssociation")) {
            Field idField = entity.getIdentifierField();
            try {
                APIRequest apiRequest = APIContext.getAPIRequest();
                ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
                if (CMDBApiUtil.getInstance().isLinkedEntityInInput(input) && !UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
                    CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, "user", idField.getTableName(), idField.getColumnName()); //No I18N
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID")); //No I18N
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID")); //No I18N
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID")); //No I18N
                }
            } catch (Exception ex) {
                // failures while adding the instance association join are ignored
            }
        }
    }

    /**
     * UDFs of orguser are loaded in addition to this entity's own.
     */
    protected String getAdditionalEntitiesForUDFLoading() {
        return "orguser";
    }

    @Override
    public Field getFieldForJSONRuleConstruction(Entity entityFromURIParseResult, String param) throws Exception {
        // technician_udf_fields is resolved on the technician entity even when the URI named
        // another entity.
        if("technician_udf_fields".equals(param)) {
            return EntityFields.getFieldByName(Entity.getByName("technician"), param);
        }
        return super.getFieldForJSONRuleConstruction(entityFromURIParseResult, param);
    }

    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        //Allowed values for user API list all users
        // like for eg  /api/v3/users?filter_by=INCLUDE_AI_AGENTS&input_data={"list_info":{"allowed_values_info":{}}}
        boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
        // Unlike the other methods here, the flag is raised unconditionally for the inherited
        // check, then restored in finally.
        try {
            MDHThreadLocal.setAIAgentEnabled(true); // enabling for currect apirequest lifecyle, Only in UserHandler
            return super.isValidEntity(ids);
        } finally {
            MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
        }
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        // The bridge class is loaded by reflection only on a service desk build, so elsewhere
        // sdpBridge is null and both agent filters are ignored. With either filter and agents
        // enabled, INCLUDE_AI_AGENTS is set on the request. The narrower filter also limits
        // SDUser.TYPEID to the AIAGENT type id.
        Criteria criteria = super.getFilterCriteria(sq, input, navigationInfo);
        try {
            AeSdpBridgeInterface sdpBridge = !ServiceDeskUtil.getInstance().isServiceDeskBuild() ? null : (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
            if (("INCLUDE_ZIA_AGENTS".equalsIgnoreCase(input.getFilterName()) || "ZIA_AGENTS".equalsIgnoreCase(input.getFilterName())) && sdpBridge != null && sdpBridge.isZiaAgentEnabled()) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                if (apiRequest != null) {
                    apiRequest.setTransientValue("INCLUDE_AI_AGENTS", true);
                }
                if ("ZIA_AGENTS".equalsIgnoreCase(input.getFilterName())) {
                    criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("SDUser","TYPEID"), UserAPIUtil.getInstance().getSDUserTypeID("AIAGENT"), QueryConstants.EQUAL)); //No I18N
                }
            }
            return criteria;
        } catch (Exception e) {
            // Any exception from this block, including an SDPAPIException, is rethrown wrapped in
            // a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        // When the input JSON has for set to user_group, the department's name child field is
        // always included.
        if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
            String forValue = inputData.getInputJSON().getString("for");
            if ("user_group".equals(forValue) && "department".equals(f.getName()) && "name".equals(childfield.getName())) {
                return true;
            }
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        List<SortColumn> sortColList = new LinkedList<SortColumn>();
        // Allowed-values lists without any sort field are sorted by the name field, and a null
        // input also takes this path. Every other list uses the inherited sorting.
        if (input != null && (input.getAllowedValuesInfo() == null || input.getSortField() != null || (input.getSortFields() != null && !input.getSortFields().isEmpty()))) {
            super.handleSortField(input, query);
        } else {
            //sort by name by default
            sortColList.add(getSortColumn(EntityFields.getFieldByName(entity, "name").getName(), true, query));
            query.addSortColumns(sortColList);
        }
    }
}
