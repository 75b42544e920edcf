/*
 * Serves API requests for instances of configurable modules (SDModule entities) by specializing
 * the generic dynamic-entity handler. isAuthorized and applyEntityScope decide who may act on or
 * list records, using the module's draft and active state, its permission settings, the record
 * creator and approver status; handleOperation answers two convenience operations locally and
 * passes all others to the parent handler. On the history side, getOperationNameForHistory builds
 * compound operation names when records are written, and transformHistoryJson,
 * transformHistoryDiffRow and getOperationDisplayName turn them back into localized labels when
 * read. Several steps read the current request from APIContext, so they expect to run inside an
 * API call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.ConversationAPIUtil;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SDOperation;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods read the entity passed to the constructor as an SDModule, so this handler is meant
 * only for entities of that type.
 */
public class InstanceHandler extends DynamicEntityHandler {

    /**
     * Maps operation codes stored in history rows to i18n keys. transformHistoryJson looks up
     * operation names here, and transformHistoryDiffRow looks up diff field or column names here
     * too. Subclasses may add entries because the map is protected.
     */
    protected Map<String, String> historyOperationNames;
    /**
     * Shared logger that the catch blocks in this class use to record failures without stopping
     * the request.
     */
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(InstanceHandler.class.getSimpleName());

    public InstanceHandler(Entity entity) {
        // The parent constructor must run first, because the line below writes into the inherited
        // historyColumns map.
        super(entity);
        // Maps the "description" history attribute to the DESCRIPTION column. The notification
        // history rows written below set that column directly.
        historyColumns.put("description", "DESCRIPTION");
        historyOperationNames = new HashMap<>();
        historyOperationNames.put("add", "sdp.history.added");
        historyOperationNames.put("edit", "sdp.requests.history.updated");
        historyOperationNames.put("move_to_trash", "sdp.tasks.header.requesttrashed");
        historyOperationNames.put("restore_from_trash", "sdp.requests.history.restored");
        historyOperationNames.put("attachment_add", "sdp.solutions.attachments.addedby");
        historyOperationNames.put("attachment_delete", "sdp.solutions.attachments.deletedby");
        historyOperationNames.put("comment_add", "sdp.admin.survey.history.comment.added");
        historyOperationNames.put("comment_delete", "sdp.admin.survey.history.comment.deleted");
        historyOperationNames.put("comment_edit", "sdp.project.executeaction.commentupdated.lvname");
        historyOperationNames.put("outgoing", "common.outgoing");
        historyOperationNames.put("incoming", "common.incoming");
        // An approver reply is labelled with the same "incoming" key as an ordinary incoming
        // notification.
        historyOperationNames.put("approver_reply", "common.incoming");
        historyOperationNames.put("TRIGGER_taskcustomaction", "sdp.task.history.customtrigger0");
        historyOperationNames.put("RESULT_taskcustomaction", "sdp.task.history.customtrigger.result0");
        historyOperationNames.put("checklist_item_edit","sdp.checklist_item.update");
        historyOperationNames.put("checklist_item_delete","sdp.checklist_item.delete");
        historyOperationNames.put("checklist_item_add","sdp.checklist_item.add");

        //Approval – Related operations.
        historyOperationNames.put("approval_sent", "common.approvalmailsent");
        // These approval and verification codes are looked up both as operation names and as diff
        // column names, for example APPROVED_BY_EMAIL in transformHistoryDiffRow.
        historyOperationNames.put("approval_approved", "approval.approved");
        historyOperationNames.put("approval_rejected", "approval.rejected");
        historyOperationNames.put("APPROVAL_MAIL_SENT", "sdp.approval.reminder.request.history.sent");
        historyOperationNames.put("APPROVAL_REMINDER", "sdp.approval.reminder.request.history");
        historyOperationNames.put("USER_VERIFIED_AS", "zia.approval.verifiedas");
        historyOperationNames.put("USER_VERIFIED_ACTION", "zia.approval.verifiedaction");
        historyOperationNames.put("ZIA_PREDICTED_AS", "zia.approval.predictedas");
        historyOperationNames.put("APPROVAL_MAIL_CONTENT", "zia.approval.mailcontent");
        historyOperationNames.put("APPROVAL_VERIFIED", "zia.approval.verifiedby");
        historyOperationNames.put("APPROVED_BY_EMAIL", "approvalemail.action.byemail");
    }

    /**
     * The entity license is checked first. Only when that check fails is the CUSTOM_MODULE global
     * setting read.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        boolean isEnabled = SDPAPIUtil.validateLicenseForEntity("custom_module");
        try {
            if (!isEnabled) {
                // The comparison is case-sensitive, so only the exact text "true" enables the API.
                // Any exception from the lookup is swallowed, which leaves isEnabled false.
                String isCustomModuleEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE");
                isEnabled = isCustomModuleEnabled != null && isCustomModuleEnabled.equals("true");
            }
        } catch (Exception e) {

        }
        return isEnabled;
    }

    /**
     * Builds the default subject and HTML description for a new notification about one record,
     * using the module's plural display name, its delimiters and the record's primary field value.
     */
    public JSONObject getDefaultNotificationContent(APIRequest apiRequest, EntityBeanObject bean) throws Exception {

        JSONObject resultJson = new JSONObject();
        String delimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter(apiRequest.entity.getName());
        String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
        SDModule cm_module_details = SDModuleUtil.getModuleDetails(apiRequest.entity.getName());
        String moduleName = cm_module_details.getDisplayPluralName();
        String primary_field = bean.optString(cm_module_details.getPrimaryField());
        String subject = "";

        // With a module delimiter, for example plural name "Assets", base delimiter "#", delimiter
        // "AST", id 12 and primary value "Laptop", the subject is "Assets ID :#AST-12#: Laptop".
        // Without one it becomes "Assets ID :# 12 #: Laptop".
        if (delimiter != null && !delimiter.equals("")) {
            subject = moduleName + " ID :" + baseDelimiter + delimiter + "-" + bean.getId() + baseDelimiter + ": " + primary_field;
        } else {
            subject = moduleName + " ID :" + baseDelimiter + " " + bean.getId() + " " + baseDelimiter + ": " + primary_field;
        }

        // generateLink is inherited. The description gets an anchor only when the returned link is
        // not blank, and otherwise holds just the module name.
        String link = generateLink(apiRequest.entityId, " ", bean);
        String Description = moduleName;

        if (link != null && !link.trim().isEmpty()) {
            Description += " Link:  <a href='" + link + "'>" + link + "</a>";
        }

        resultJson.put("subject", subject);
        resultJson.put("description", Description);

        return resultJson;
    }

    /**
     * Handles the "conversations" and "get_default_notification_content" convenience operations
     * here and sends every other request to the parent handler.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;

        if ("conversations".equals(convenienceOperationName) || "get_default_notification_content".equals(convenienceOperationName)) {

            // The record is loaded before the permission check so that isAuthorized can judge it,
            // for example for creator-based permissions or approver access.
            EntityBeanObject bean = get(apiRequest.entityId);

            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);

            // Denied access ends the call with error code 4002 before any conversation or
            // notification data is read.
            if (!isAuthorized(authInfo, null, bean, apiRequest)) {
                throw new SDPAPIException(4002);
            }

            switch (convenienceOperationName) {
                case "conversations":
                    return ConversationAPIUtil.getInstance().getAllConversationDetailsAsListResponse(apiRequest);

                case "get_default_notification_content":
                    JSONObject resultJson = getDefaultNotificationContent(apiRequest, bean);
                    // The generated subject and description are returned as a
                    // notification_templates entity with an empty message set.
                    EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse("notification_templates");
                    entityResponse.setData(resultJson);
                    EntityMessages em = new EntityMessages();
                    entityResponse.addMessages(em);
                    return new APIResult(entityResponse);

                default:
                    break;
            }
        }
        APIResult apiResult = super.handleOperation(apiRequest);
        return apiResult;
    }

    /**
     * Builds the cache key from the module id, the upper-cased entity name and a fixed suffix. For
     * example, id 5 and name "assets" give "5_ASSETS_SIGNAL_CACHE".
     */
    public String getSignalSubscriptionCacheKey(String entityName) {
        return SDModuleUtil.getEntityID(entityName) + "_" + entityName.toUpperCase() + "_" + "SIGNAL_CACHE";
    }


    @Override
    public void applyEntityScope(SelectQuery query) {
        // The inherited scope is applied first, and the creator filter below is merged into
        // whatever criteria it leaves on the query.
        super.applyEntityScope(query);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Queries run outside an API call have no request in context and get only the inherited
        // scope.
        if (apiRequest == null) {
            return;
        }
        SDModule module = (SDModule) entity;
        CustomPermission perm = module.getModulePermission();
        Long systemUserId = null;
        try {
            // If the system user can't be found, systemUserId stays null. The equality check below
            // is then false, so the creator restriction can still apply.
            systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
        } catch (Exception e) {
            WF_LOGGER.logSevere("system user not found", true);

        }
        // Public API calls and the system user are not restricted. For other users, when the
        // module's allowed users are "Associated" and the caller is not the module's creator, only
        // rows whose CREATED_BY equals the caller are returned.
        if (apiRequest.getTransientValue("fromPublicApi") == null && !apiRequest.userId.equals(systemUserId)) {
            if (perm != null && perm.getAllowedUsers().equals("Associated") && !module.getCreatedBy().equals(apiRequest.userId)) {
                Criteria assocCriteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), "CREATED_BY"), apiRequest.userId, QueryConstants.EQUAL);
                query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), assocCriteria));
            }
        }
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // Values of fields on association-type entities are returned as stored, without resolving
        // a display name.
        SDModule fieldEntity = field.getEntity() instanceof SDModule ? (SDModule) field.getEntity() : null;
        if (fieldEntity != null && CustomModuleConstants.CustomEntityType.ASSOCIATION.equals(fieldEntity.getCustomEntityType())) {
            return value;
        }
        // Only attachment references that are not standalone CRUD fields are resolved through the
        // parent handler. Every other reference keeps its raw value.
        if (field.getRefEntity().equals(Entity.getByName("attachment")) && !field.isStandaloneCRUD()) {
            return super.getNameForReferEntity(value, field);
        }
        return value;
    }

    /**
     * Checks whether the current user may perform the requested operation on this module,
     * based on module state, module permissions, creator and approver status.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject ebo, APIRequest apiRequest) throws Exception {
        // Internal calls made as the system user bypass every check below.
        if (apiRequest.isInternalCall() && apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
            return true;
        }
        SDModule module = (SDModule) entity;
        CustomModuleConstants.CustomEntityType entityType = module.getCustomEntityType();

        // Requests that reach this module through a parent record are judged entirely by the
        // parent handler, and the module state and permission rules below are skipped. For a
        // sub-form ADD, parentOpertionToCheck is set so that the parent's add permission is what
        // gets checked.
        if (info.parentInfo != null && info.parentInfo.getParentEntity() != null) {
            if (entityType == CustomModuleConstants.CustomEntityType.SUB_FORM) {
                if (apiRequest.operation.equals(EntityOperation.ADD)) {
                    info.parentOpertionToCheck = apiRequest.operation;
                }
            }

            return super.isAuthorized(info, definedRoles, ebo, apiRequest);
        } else if (info.isFromLinks() && !module.isActive()) {
            return apiRequest.operation == EntityOperation.GET;
        } else if (!apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK) && (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation)) {
            return true;
        }

        // The parent result is computed first. It works as a gate: further down it can only be
        // narrowed or, when true, recomputed from module permissions.
        boolean isAuthorized = super.isAuthorized(info, definedRoles, ebo, apiRequest);
        // Metainfo requests by an SDAdmin user are allowed whatever the module's state.
        if ("metainfo".equals(info.operationName) && apiRequest.isUserInRole("SDAdmin")) {
            return true;
        }
        // allowed_values calls are permitted for SDAdmin
        boolean allowedValuesCall = "allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.isUserInRole("SDAdmin");
        // A draft module can be used only by its creator, or by an SDAdmin fetching allowed
        // values. For an inactive published module, GET is limited to the creator. Other
        // operations on an inactive module are refused unless checkSubEntityPermission has flagged
        // the request with fromSubEntity.
        if (module.isDraft()) {
            isAuthorized &= module.getCreatedBy().equals(apiRequest.userId) || allowedValuesCall;
        } else if (!module.isDraft() && !module.isActive() && info.originalEntityOperation == EntityOperation.GET){
            isAuthorized &= module.getCreatedBy().equals(apiRequest.userId);
        } else if (!module.isActive()  && apiRequest.getTransientValue("fromSubEntity") == null){
            return false;
        }
        // When the earlier checks pass, the result is rebuilt from scratch. The module creator is
        // allowed if a permission object exists, and so is anyone CustomPermissionUtil allows for
        // the record's creator, a standalone custom-module reference, or an SDAdmin allowed-values
        // call.
        if (isAuthorized) {

            CustomPermission customPermission = module.getModulePermission();
            isAuthorized = (module.getCreatedBy().equals(apiRequest.userId) && customPermission != null);
            Long createdBy = null;

            // The record's creator is taken from the current bean, or from the old bean on
            // updates. It stays null when neither bean has one.
            if (ebo != null && !ebo.isNull("created_by")) {
                createdBy = ebo.getEntityBeanObject("created_by").getId();
            } else if (info.oldBean != null && !info.oldBean.isNull("created_by")) {
                createdBy = info.oldBean.getEntityBeanObject("created_by").getId();
            }

            if (info.referringField != null && info.referringField.isStandaloneCRUD() && ((SDModule) info.referringField.getRefEntity()).isCustomModule()) {
                isAuthorized = true;
            }
            isAuthorized = isAuthorized || CustomPermissionUtil.isUserAllowed(entity.getName(), info.originalEntityOperation, createdBy, apiRequest.userId);
            isAuthorized = isAuthorized || allowedValuesCall;
        }

        // Export and import are allowed only at collection level, never on a single record bean.
        if ("export".equals(info.operationName) || "import".equals(info.operationName)) {
            isAuthorized = isAuthorized && ebo == null;
        }
        // A denied single-record GET, a GET with a loaded bean, or a metainfo request is retried
        // as an approver check. A multi-level approver can therefore read a record even when every
        // earlier rule refused it.
        if (!isAuthorized && ((apiRequest.operation.equals(EntityOperation.GET) && apiRequest.entityId != null) || (info.originalEntityOperation.equals(EntityOperation.GET) && ebo != null) || "metainfo".equals(apiRequest.convenienceOperationName))) {
            isAuthorized = MultiLevelApprovalUtil.getInstance().isApprover(entity.getName(), ebo != null ? ebo.getId() : apiRequest.entityId, apiRequest.userId);
        }
        return isAuthorized;
    }

    /**
     * Checks the permissions configured for a sub-entity field. The permission JSON is keyed by
     * the request's lower-case HTTP method, and each entry names another method whose operation
     * must be authorized on the owning entity.
     */
    protected boolean checkSubEntityPermission(Field subField, APIRequest apiRequest, EntityBeanObject parentBean) throws Exception {
        // Only references to SUB_ENTITY modules are checked. Any other field passes.
        if ((subField.getRefEntity() instanceof SDModule && ((SDModule) subField.getRefEntity()).getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_ENTITY))) {
            Map<String, SubEntity> subEntityMap = ((SDModule) entity).getSubEntities();

            // A sub-entity that is not listed in this module's sub-entity map has no configured
            // permissions and passes.
            if (subEntityMap.get(subField.getName()) == null) {
                return true;
            }
            if (subField.getRefEntity() instanceof SDModule  && ((SDModule) subField.getRefEntity()).isCustomModule()) {
                JSONArray permissionToCheckForOperation = subEntityMap.get(subField.getName()).getPermission().getJSONArray(apiRequest.operation.getHttpMethod().toLowerCase());

                boolean isAuthorized = true;
                // An empty permission array leaves the result true. Once one check fails, the &&
                // short-circuit stops further isAuthorized calls.
                for (int i = 0; i < permissionToCheckForOperation.length(); i++) {

                    AuthInfo info = new AuthInfo(subField.getEntity(), EntityOperation.getOperationForMethod(permissionToCheckForOperation.getString(i)), null);
                    info.checkParent = false;
                    // The fromSubEntity flag stops isAuthorized from refusing outright because the
                    // module is inactive. It stays set on the request after this method returns.
                    apiRequest.setTransientValue("fromSubEntity", true);
                    info.childOperation = true;
                    isAuthorized = isAuthorized && isAuthorized(info, null, parentBean, apiRequest);
                }
                return isAuthorized;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Resolves template placeholders. "module.display_name" must match exactly, while "delimiter"
     * and "primary_field" ignore case, and any other name goes to the parent handler.
     */
    @Override
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        SDModule module = (SDModule) entity;
        if (colName.equals("module.display_name")) {
            return module.getDisplayPluralName();
        } else if (colName.equalsIgnoreCase("delimiter")) {
            return DelimiterUtil.getInstance().getModuleBasedDelimiter(module.getName());
        } else if (colName.equalsIgnoreCase("primary_field")) {
            String primary_field = module.getPrimaryField();
            // Reads the record's value for the module's configured primary field from the bean.
            return entityObj.getString(primary_field);
        } else {
            return super.getValueToReplace(colName, entityObj, encode);
        }
    }

    /**
     * Adds a criteria on the deleted_time field to include or exclude trashed instances.
     */
    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        // The inherited trash criteria are kept and merged with a deleted_time condition.
        Criteria superCriteria = super.getCriteriaForTrashEntities(excludeTrashCriteria);
        Criteria currentCriteria = null;

        // The flag picks the comparator used against a null deleted_time, so the condition either
        // excludes or includes trashed rows.
        int comparator = excludeTrashCriteria ? 0 : 1;
        Field deletedTimeField = entity.getFieldByName("deleted_time");
        // Entities without a deleted_time field leave currentCriteria null, and only the inherited
        // criteria take effect.
        if (deletedTimeField != null) {
            currentCriteria = new Criteria(Column.getColumn(deletedTimeField.getTableName(), deletedTimeField.getColumnName()), null, comparator);
        }

        return SDPAPIUtil.mergeCriteria(superCriteria, currentCriteria);
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception{
        // The parent builds the base history entry, and this method then replaces the operation
        // string with a localized name and display_name object.
        JSONObject toRet = super.transformHistoryJson(historyJson, rowData);

        // An operation that is already an object has been resolved, so the entry is returned
        // unchanged.
        if(toRet.get("operation") instanceof JSONObject)
        {
            return toRet;
        }
        String operation = toRet.getString("operation");
        String displayName = null;
        // Lookup order: the fixed code map, then any "sentiment" prefix, then "<entity>_<action>"
        // names split at the last underscore, then this module's own operation map.
        if(historyOperationNames.containsKey(operation))
            displayName = SDPAPIUtil.getI18NString(historyOperationNames.get(operation));
        else if (operation.startsWith("sentiment")){
            displayName = SDPAPIUtil.getI18NString("zia.sentiment.analysis.name");
        }
        else if (operation.contains("_"))
        {
            // For "task_add", entityName is "task" and operationName is "add". The same prefix is
            // also looked up as a custom operation of this module.
            SDOperation sdOperation = ((SDModule)entity).getOperationMap().get(operation.substring(0,operation.lastIndexOf("_")));
            String entityName = operation.substring(0,operation.lastIndexOf("_"));
            String operationName = operation.substring(operation.lastIndexOf("_")+1);
            SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
            boolean isAssociationEntity = false;

            displayName = (moduleDetail!= null)? moduleDetail.getDisplayValue(): entityName;
            // A non-default custom operation blanks the module label, so getOperationDisplayName
            // falls back to the generic added or updated text. For example, "approve_add" from
            // getOperationNameForHistory reads as a plain "added".
            if(sdOperation != null) {
                if (!sdOperation.isDefault())
                    displayName = "";
            }
            displayName = SDPAPIUtil.getI18NString(displayName);
            // For association modules, the label is taken from the side of the relationship this
            // entity sits on. A self-association shows both sides, as in "Parent/Child".
            if(moduleDetail != null && "Association".equals(moduleDetail.getModuleEntityType())){
                ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleDetail.getId());
                isAssociationEntity = true;

                if(entity.getName().equals(moduleRelationshipBean.getSourceModule().getString("name"))){
                    displayName = moduleRelationshipBean.getSourceDisplayName();
                }else{
                    displayName = moduleRelationshipBean.getDestinationDisplayName();
                }

                if(AssociationUtil.getInstance().isSelfAssociation(moduleRelationshipBean)){
                    displayName = displayName + "/" + moduleRelationshipBean.getDestinationDisplayName();
                }
            }
            // Approval level history always uses the fixed approval level label in place of the
            // module name.
            if("approval_level".equals(entityName)){
                displayName = SDPAPIUtil.getI18NString("common.approvallevel");
                JSONObject oper = new JSONObject();
                oper.put("name",toRet.getString("operation"));
            }
            displayName = getOperationDisplayName(displayName, operationName, isAssociationEntity);
        }
        else if (((SDModule)entity).getOperationMap().containsKey(operation)){
            displayName = ((SDModule)entity).getOperationMap().get(operation).getDisplayName();

        }
        // When no display name was found, the operation stays a plain string.
        if(displayName != null)
        {
            toRet.put("operation", new JSONObject().put("name", operation).put("display_name", displayName));
        }
        // Only the first diff entry is inspected. The entry must have a "diff" array, because
        // getJSONArray throws when the key is missing.
        JSONObject diffobj = toRet.getJSONArray("diff").optJSONObject(0);
        if(diffobj != null){
            String fieldName = diffobj.optJSONObject("field").optString("name");
            // Sentiment changes are relabelled only in ServiceDesk builds. The bridge class is
            // loaded by name at run time.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && fieldName.equalsIgnoreCase("sentiment")) {
                JSONObject fieldObj = diffobj.optJSONObject("field");
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                // For conversation-level sentiment entries, the description holds the notification
                // id written by addHistoryForChildUpdate. That id and the vendor name go into the
                // field label, and the description is then cleared.
                if(operation.contains("sentiment")) {
                    String sentimentMode = sdpBridge.getVendorForHistory(operation);
                    long convId = toRet.getLong("description");
                    diffobj.put("current_value", SDPAPIUtil.getI18NString(diffobj.optJSONObject("current_value").getString("display_name")));
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString("zia.sentiment.conversation.history", new Object[]{sentimentMode,convId}));
                    toRet.put("description", JSONObject.NULL);
                }
                else {
                    // Entity-level sentiment changes are labelled with the module's display value,
                    // and their current and previous values are localized. The previous value is
                    // localized only when present and not JSON null.
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString("zia.sentiment.entity.history", new Object[]{entity.getDisplayValue()}));
                    diffobj.put("current_value", SDPAPIUtil.getI18NString(diffobj.optJSONObject("current_value").getString("display_name")));
                    if(diffobj.has("previous_value") && !diffobj.get("previous_value").equals(JSONObject.NULL))
                        diffobj.put("previous_value", SDPAPIUtil.getI18NString(diffobj.optJSONObject("previous_value").getString("display_name")));
                }
            }
        }
        return toRet;

    }

    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {

        // Email approval values are replaced by the bridge's vendor text before the column name is
        // translated.
        if (fieldOrColumnName.equals("APPROVED_BY_EMAIL") && currentValue != null)
        {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            currentValue = sdpBridge.getVendorForHistory(currentValue.toString());
        }
        // Known codes are shown by their localized label. Otherwise, for approval operations with
        // a non-empty value, approver and org_role ids are resolved to names.
        if (historyOperationNames.containsKey(fieldOrColumnName)) {
            fieldOrColumnName = SDPAPIUtil.getI18NString(historyOperationNames.get(fieldOrColumnName));
        } else if (operationName.contains("approval") && currentValue != null && !"".equals(currentValue.toString())) {
            if ("approver".equals(fieldOrColumnName) || "org_role".equals(fieldOrColumnName)) {
                // An approver id is resolved as a user, and an org_role id as an organization
                // role.
                String entityName = "approver".equals(fieldOrColumnName) ? "user" : "org_role";
                Long refEntityID = Long.valueOf(currentValue.toString());
                currentValue = MultiLevelApprovalUtil.getInstance().getReferEntityValue(entityName, refEntityID);
                /* If currentValue is null, fetch the value from the deleted records */
                if (currentValue == null) {
                    try {
                        JSONObject partialData = getPartialDataForDeletedRecords(Entity.getByName(entityName), refEntityID);
                        if (partialData == null || partialData.length() == 0) {
                            currentValue = refEntityID;
                        } else {
                            currentValue = partialData.getString("name");
                        }
                    } catch (Exception ex) {
                        currentValue = refEntityID;
                    }
                }
            }
            // The diff column is relabelled for every approval operation with a non-empty value,
            // not only approver and org_role.
            fieldOrColumnName = MultiLevelApprovalUtil.getInstance().getDisplayNameForDiffColumn(operationName, fieldOrColumnName);
        }
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    /**
     * Combines an entity label with the action. add and edit fall back to generic keys when the
     * label is empty. Association entities use association keys and other entities use custom
     * keys. Actions other than add, edit and delete return the label unchanged.
     */
    private String getOperationDisplayName(String displayName, String operationName, boolean isAssociationEntity) {
        switch (operationName)
        {
            case "add" :
                if(displayName.isEmpty())
                {
                    return SDPAPIUtil.getI18NString("sdp.itil.propview.added");
                }
                else if(isAssociationEntity){
                    return SDPAPIUtil.getI18NString("association.history.added", new String[]{displayName});
                }
                else
                {
                    return SDPAPIUtil.getI18NString("custom.history.added", new String[]{displayName});
                }
            case "edit" :
                if(displayName.isEmpty())
                {
                    return SDPAPIUtil.getI18NString("sdp.requests.history.updated");
                }
                else if(isAssociationEntity){
                    return SDPAPIUtil.getI18NString("association.history.updated", new String[]{displayName});
                }
                else
                {
                    return SDPAPIUtil.getI18NString("custom.history.updated", new String[]{displayName});
                }
            // delete has no empty-label fallback, so a blank label is passed into the deleted
            // message as it is.
            case "delete" :
                if(isAssociationEntity){
                    return SDPAPIUtil.getI18NString("association.history.deleted", new String[]{displayName});
                }
                else
                {
                    return SDPAPIUtil.getI18NString("custom.history.deleted", new String[]{displayName});
                }
        }
        return displayName;
    }


    /**
     * Builds the operation name stored in history. Operations on another entity are prefixed with
     * that entity's name unless already prefixed, so "add" on "task" becomes "task_add", which
     * transformHistoryJson later splits at the last underscore.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        SDModule module = (SDModule) entity;
        if (!entityObj.equals(entity) && !operation.startsWith(entityObj.getName())) {
            return entityObj.getName() + "_" + operation;
        }
        // Non-default custom operations get an action suffix from their HTTP method: "_edit" for
        // put and "_add" for post. For example, a post operation "approve" is stored as
        // "approve_add". Other methods keep the bare name.
        if(module.getOperationMap().get(operation)!= null && !module.getOperationMap().get(operation).isDefault()){
            SDOperation sdOperation = module.getOperationMap().get(operation);
           if(sdOperation.getMethod().equals("put"))
           {
               return operation+"_"+"edit";
           }
           else if(sdOperation.getMethod().equals("post"))
           {
               return operation+"_"+"add";
           }
       }
        return operation;
    }

    @Override
    protected String getColumnNameForHistoryDiff(Field field) {
        // History diffs of comment records are always stored under the "comments" column.
        if ("comment".equals(field.getEntity().getName())) {
            return "comments";
        }
        return super.getColumnNameForHistoryDiff(field);
    }

    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        // Each comment diff becomes one row under the "comments" field with its old and new
        // values, linked to the history row's id. A null diff list goes to the parent handler
        // instead.
        if ("comment".equals(entityObj.getName()) && historyDiffValues != null) {
            for (FieldDiff fieldDiff : historyDiffValues) {
                Row diffRow = new Row(hisDiff);
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                diffRow.set(historyDiffColumns.get("old_value"), oldVal);
                diffRow.set(historyDiffColumns.get("new_value"), newVal);
                diffRow.set(historyDiffColumns.get("field"), "comments");
                diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
                newDO.addRow(diffRow);
            }
        } else {
            super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
        }
    }

    /**
     * Names the entity that module definitions belong to. It is used with SDModule-level lookups
     * such as the custom_module license check.
     */
    public Entity getModuleEntity() {
        return Entity.getByName("custom_module");
    }

    @Override
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Handles only sentiment updates on module notifications in ServiceDesk builds. The
        // history row is written here and the method returns, so the parent handler adds nothing
        // for that change.
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && "cm_notification".equals(childEntity.getName())) {
            try {
                APIRequest apiRequest = APIContext.getAPIRequest();
                SDModule module_details = SDModuleUtil.getModuleDetails(entity.getName());
                NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);

                if (EntityOperation.UPDATE.equals(apiRequest.operation) && notifyTrans.getSentimentAnalysisMode() != null) {
                    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                    Row historyRow = new Row(module_details.getHistoryTable());
                    historyRow.set("INSTANCE_ID", parentId);
                    historyRow.set("OPERATIONOWNERID", apiRequest.userId);
                    historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                    Row conversationRow = newdo.getFirstRow("CustomModuleNotification");
                    // The notification id is stored as the description. transformHistoryJson reads
                    // it back with getLong to build the conversation label.
                    historyRow.set("DESCRIPTION", conversationRow.getLong("NOTIFICATIONID"));
                    // Mode "zia" gives "sentiment_edit_by_zia". Other modes take the vendor key
                    // from the bridge, producing the "sentiment" prefix that transformHistoryJson
                    // matches.
                    if (notifyTrans.getSentimentAnalysisMode().equals("zia")) {
                        historyRow.set("OPERATION","sentiment_edit_by_zia");
                    } else {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        String vendorkey = sdpBridge.getModeNameForHistory("sentimentanalysis",false);
                        historyRow.set("OPERATION", "sentiment_edit_by_" + vendorkey);
                    }
                    historyDO.addRow(historyRow);

                    String diffTable = entity.getHistoryDiffTable();
                    if (diffTable != null) {
                        // Only the first differing value is recorded. Its new value is cast to a
                        // long sentiment id, and a value that is not a Long throws and is logged.
                        FieldDiff diff = differingValues.get(0);
                        long sentimentID = (long)diff.getNewValue();
                        Row diffRow = new Row(diffTable);
                        diffRow.set(historyDiffColumns.get("new_value"), sentimentID);
                        diffRow.set(historyDiffColumns.get("field"), diff.getFieldOrColName());
                        diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
                        historyDO.addRow(diffRow);
                    }
                    com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(historyDO);
                    return;
                }
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception while adding history for sentiment analysis of notifications.", e, true);
            }
        }
        super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // Notification children get a history row only when the request is an ADD. That row's
        // operation is the notification type, and other notification operations are not recorded
        // at all.
        if("cm_notification".equals(childEntity.getName())) {
            try {
                NotificationBean notificationBean = (NotificationBean) childObj;
                APIRequest apiRequest = APIContext.getAPIRequest();
                SDModule module_details = SDModuleUtil.getModuleDetails(entity.getName());
                NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
                String notificationType = notificationBean.getNotificationType();

                if (EntityOperation.ADD.equals(apiRequest.operation)) {
                    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                    Row historyRow = new Row(module_details.getHistoryTable());
                    historyRow.set("INSTANCE_ID", parentId);
                    historyRow.set("OPERATIONOWNERID", apiRequest.userId);
                    historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                    historyRow.set("OPERATION", notificationType);

                    // For inbound mail, the threaded reason text becomes the description only when
                    // it is not empty.
                    if (notifyTrans.getIsInBoundedMail()) {
                        String moduleName = module_details.getDisplayValue();
                        String threadedReason = NotificationV3APIUtil.getInstance().getThreadedReasonDescription(notifyTrans.getThreaded_reason(), moduleName, apiRequest.userId);
                        if (threadedReason != null && !threadedReason.equals("")) {
                            historyRow.set("DESCRIPTION", threadedReason);
                        }
                    }
                    historyDO.addRow(historyRow);
                    com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(historyDO);
                }
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception while adding history for custom module notifications.", e, true);
            }
        }
        else {
            super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData, NavigationInfo parentInfo) {

        // A null or missing context leaves contextParam null. None of the context branches below
        // then match.
        String contextParam = (inputData != null && inputData.getContextParam() != null) ? inputData.getContextParam() : null;
        boolean isWorkflowContext = false;
        Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(f.getEntity().getName());
        // Modules without workflow rule support are treated as not being in a workflow context. In
        // a workflow context, the filtering below is skipped and the parent handler decides.
        if (ruleUtil.isPresent()) {
            isWorkflowContext =  ruleUtil.get().isWorkflowContext(contextParam);
        }
        if(!isWorkflowContext) {
            // In the operation context, only the content and title of task and comment children
            // are included.
            if ("operation".equals(contextParam)) {
                //operation context only allows the content and title of tasks and comments.
                if((childfield.getEntity().getName().equals("base_task")) && (childfield.getName().equals("content") ||
                        childfield.getName().equals("title"))){
                    return true;
                }

                else if((childfield.getEntity().getName().equals("comment")) && (childfield.getName().equals("content") ||
                        childfield.getName().equals("title"))){
                    return true;
                }
                return false;
            }
            // User references on dynamic fields and non-standalone collections expose only partial
            // fields that have a display key.
            if (f.isDynamicField() && f.getRefEntityName().equals("user")) {
                return childfield.isPartialField() && childfield.getDisplayKey() != null;
            } else if (f.isCollection() && !f.isStandaloneCRUD()) {
                return childfield.isPartialField() && childfield.getDisplayKey() != null;
            }
        }

        return super.includeChildFields(f, childfield, inputData, parentInfo);
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        field.getFieldType();
        // is_trashed and references to association modules are never listed in metainfo.
        if (field.getName().equals("is_trashed")) {
            return false;
        }
        else if (field.getRefEntity() != null && field.getRefEntity() instanceof SDModule && ((SDModule)field.getRefEntity()).getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.ASSOCIATION)) {
            return false;
        } else {
            String contextParam = null;
            if (inputData != null && inputData.getContextParam() != null) {
                contextParam = inputData.getContextParam();
            }
            // The sentiment field appears only outside rebranded builds, and only with no context
            // or in list view, trigger criteria and filter contexts.
            if ("sentiment".equals(field.getName())) {
                return (!RebrandUtil.getInstance().isRebrand() && (contextParam == null ||
                        "list_view".equals(contextParam) ||
                        "custom_trigger.criteria".equals(contextParam) ||
                        "advanced_search_filter".equals(contextParam) ||
                        "list_view_filter".equals(contextParam)));
            }
            // The operation context lists editable form fields, plus standalone task references,
            // except the id field.
            if ("operation".equals(contextParam)) {
                if (!field.getName().equals("id") && !field.isReadOnly() && (field.isFormField() || ((field.isStandaloneCRUD()) && field.getRefEntityName().equals("base_task")))) {
                    return true;
                }
                return false;
            }
            // The fafr context lists only dynamic fields and approval_status.
            if ("fafr".equals(contextParam)) {
               if ((field.isDynamicField() || field.getName().equals("approval_status"))) {
                   return true;
               }
               return false;
            }
            if ("custom_widget".equals(contextParam)) {
                // Widgets list dynamic fields except the module's primary field. The field's
                // entity is cast to SDModule here.
                return field.isDynamicField() && !field.getName().equals(((SDModule) field.getEntity()).getPrimaryField());
            }

            // Import and association contexts hide fields whose referenced record is added after
            // the parent.
            if (("import".equalsIgnoreCase(contextParam)) || "associations".equals(contextParam)) {
                if (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")) {
                    return false;
                }
            }
            return super.includeFieldInMetainfo(field, inputData, parentInfo);
        }
    }



    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        // Entities that are not dynamic are not SDModules, so they go straight to the parent
        // handler.
        SDModule childModule = (childEntity.isDynamicEntity()) ? (SDModule) childEntity : null;
        if (childModule != null && childModule.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) {
            // Sub-form children produce no diff rows.
            return new ArrayList<>();
        }
        else if (childModule != null && childModule.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY) {
            List<FieldDiff> historyDiffValues = new ArrayList<>();
            // Sub-entity diffs are built against an empty DataObject, so every key in the partial
            // bean is recorded as newly set.
            DataObject olddo =  com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
            Iterator<?> iterator = partialObj.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Field field=EntityFields.getFieldByName(childEntity, key);
                addDiffForField(olddo, childDO, field, null, historyDiffValues);
            }
            return historyDiffValues;
        }
        return super.getHistoryDiffValuesForChildOperation(childEntity,partialObj,childDO);
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Runs only when the parent records sub-entity history. It copies the child's history to
        // the parent when the reference is added after the parent, or for add and delete on a
        // dynamic parent. In every other case, including a null info, nothing is propagated.
        if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            Field refField = info.getRefField();
            if ((refField != null && refField.isAddRefEntityEnabled() && refField.getAddRefEntity().equals("after")) || ((operation.equals("add") || operation.equals("delete")) && info.getParentEntity().isDynamicEntity())) {
                super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
            }
        }
    }
    

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Works as the counterpart of propagateHistoryToParent. For children of a history-enabled
        // parent, add and delete are recorded on the parent, "after" references record nothing,
        // and other operations on a dynamic parent are recorded on the child.
        if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            Field refField = info.getRefField();
            if (refField != null && refField.isAddRefEntityEnabled() && refField.getAddRefEntity().equals("after")) {
                return new ArrayList<>();
            } else if (!operation.equals("add") && !operation.equals("delete") && info.getParentEntity().isDynamicEntity()) {
                return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
            } else {
                return new ArrayList<>();
            }
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        // For a top-level ADD made through a convenience operation, that operation's name replaces
        // the generic one in history.
        if(apiRequest.operation.equals(EntityOperation.ADD) && apiRequest.convenienceOperationName != null){
            operation = apiRequest.convenienceOperationName;
        }
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }
    

    @Override
    protected boolean diffEntryNeeded(Entity childEntity) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The child is cast to SDModule, so only module entities are expected here.
        SDModule childModule = (SDModule) childEntity;
        if(childModule.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM)){
            // Sub-form updates get a diff entry only when the old bean and the incoming bean
            // differ. A diff error means no entry, and other sub-form operations always get one.
            if(apiRequest.operation.equals(EntityOperation.UPDATE)){
                try{
                    Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(apiRequest.authInfo.oldBean, apiRequest.inputData.getCurrentBeanObject());
                    return !fieldDiff.isEmpty();
                }catch (Exception e){
                    return false;
                }
            }
            return true;
        }
        return super.diffEntryNeeded(childEntity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // Under an MSP license, allowed values for created_by are limited to requesters mapped to
        // the caller's MSP organization.
        if(ServiceDeskUtil.isMSPLicense() && "created_by".equals(referringField.getName())) {
            cri = cri.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL));
        }
        return cri;
    }

    /*
    Removes all associations of the instance before deleting it.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        // Associations are removed before the record is deleted. If dissociation throws, the
        // delete does not run and the exception is rethrown unchanged.
        try {
            AssociationUtil.getInstance().dissociateAllAssociations(entity, entityJSON.getId());
            super.handleDelete(entityDO, apiRequest, entityJSON);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Removes the workflow related links that the current user is not allowed to use.
     * forListView is true when actions are applied in the list view, false for the detail view (instance object).
     */
    public void removeUnauthorizedLinksForWorkflow(EntityBeanObject entityBeanObject, boolean forListView, JSONArray links) {
        // Collects the link names to strip from the links array. Workflow link names are kept only
        // when allowed for the view and the user.
        List<String> linksToBeRemoved = new ArrayList<>();
        List<String> allowedLinks = new ArrayList<>();
        String entityName = entity.getName();
        try {
            // When the workflow feature is off, every workflow convenience link is removed.
            boolean isWorkFlowEnabled = (entity instanceof SDModule && ((SDModule) entity).isFeatureEnabled(SDFeatureEnum.WORKFLOW.name().toLowerCase()));
            boolean isPostHookEnabled = (entity instanceof SDModule && ((SDModule) entity).isFeatureEnabled(SDFeatureEnum.POST_HOOK.name().toLowerCase()));
            List<String> wfConvOperations = getWorkFlowConvenienceOperations();
            if (isWorkFlowEnabled) {
                boolean isTechnician = ServiceDeskUtil.getInstance().isTechnician();
                // Permission is checked against the module's creator, not the record's creator.
                boolean userAllowedToEdit = CustomPermissionUtil.isUserAllowed(entityName, EntityOperation.UPDATE, ((SDModule) entity).getCreatedBy(), APIContext.getAPIRequest().userId);
                boolean userAllowedToAdd = CustomPermissionUtil.isUserAllowed(entityName, EntityOperation.ADD, ((SDModule) entity).getCreatedBy(), APIContext.getAPIRequest().userId);
                Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(entityName);
                boolean isDefaultWFPresent = flowBuilderUtil.isPresent() && flowBuilderUtil.get().getDefaultWorkFlow(((SDModule) entity).getModuleId()) != null;
                // In list view, only technicians get batch links: dissociate and resume, plus
                // associate when a default workflow exists.
                if (forListView) { //Batch Associate / Dissociate / Resume
                    if (isTechnician) {
                        allowedLinks.addAll(Arrays.asList("dissociate_workflow", "resume_workflow"));
                        if (isDefaultWFPresent) {
                            allowedLinks.add("associate_workflow");
                        }
                    }
                } else { //Detail View
                    boolean hasWorkflow = !entityBeanObject.isNull("workflow");
                    boolean isTrashed = isTrashedInstance(entityBeanObject);
                    // In the detail view, trashed records offer technicians only execution info.
                    // Records without a workflow offer associate when a default workflow exists.
                    // Records with a workflow get links according to the user's add and edit
                    // rights.
                    if (isTechnician) {
                        if (isTrashed) {
                            allowedLinks.add("workflow_execution_info");
                        } else if (!hasWorkflow) {
                            if (isDefaultWFPresent) {
                                allowedLinks.add("associate_workflow");
                            }
                        } else {
                            if (userAllowedToAdd && userAllowedToEdit) {
                                allowedLinks.addAll(wfConvOperations);
                            } else if (userAllowedToAdd) {
                                allowedLinks.addAll(Arrays.asList("get_connected_nodes", "get_mandatory_fields", "workflow_execution_info"));
                            } else if (userAllowedToEdit) {
                                allowedLinks.addAll(Arrays.asList("dissociate_workflow", "resume_workflow", "get_transitions", "get_mandatory_fields", "workflow_execution_info"));
                            } else {
                                allowedLinks.add("workflow_execution_info");
                            }
                            // A record that already has a workflow never offers associate, and
                            // resume is dropped when the record's state is not part of its
                            // workflow.
                            allowedLinks.remove("associate_workflow");

                            //Remove the unwanted links if constraints not satisfied
                            if (flowBuilderUtil.isPresent() && !flowBuilderUtil.get().isStateValuePresentInWorkflow(entityBeanObject)) {
                                allowedLinks.remove("resume_workflow");
                            }
                        }
                    } else if (!isTrashed) {
                        if (userAllowedToAdd) {
                            allowedLinks.addAll(Arrays.asList("get_connected_nodes", "get_mandatory_fields"));
                        }
                        if (userAllowedToEdit) {
                            allowedLinks.add("get_mandatory_fields");
                        }
                    }
                }
                // Whatever is not in allowedLinks among the workflow operations becomes the
                // removal list.
                wfConvOperations.removeAll(allowedLinks);
                linksToBeRemoved = wfConvOperations;
            } else {
                linksToBeRemoved.addAll(wfConvOperations);
            }

            // Non-technicians lose the action instance details link whenever post hooks or
            // workflow are enabled.
            if (isPostHookEnabled || isWorkFlowEnabled) {
                boolean isTechnician = ServiceDeskUtil.getInstance().isTechnician();
                if (!isTechnician) {
                    linksToBeRemoved.add("sdp_action_instance_details");
                }
            }

            // Links are removed from the array in place by name.
            Iterator iterator = links.iterator();
            while (iterator.hasNext()) {
                JSONObject link = (JSONObject) iterator.next();
                if (linksToBeRemoved.contains(link.getString("name"))) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while removing unauthorized links.", e);
        }
    }
}
