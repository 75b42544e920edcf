/*
 * Customizes the generic partial-data handler for the site entity. List and allowed-value queries
 * are narrowed by the deleted flag, technician site restriction and joins to per-site settings.
 * Convenience operations such as the referring-site lookup are routed here, and bulk deletion runs
 * through batch validation, per-site pre, handle and post processing, and audit logging. Add and
 * edit copy the organization id onto the site definition row, merge per-site setting rows and
 * reject fields a helpdesk-scoped setup may not change. Setting changes are recorded as history
 * diffs, which transformHistoryJson later turns into localized labels. Request and helpdesk
 * context are read through APIContext and MDHThreadLocal, so most overrides expect to run inside
 * an API call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method here overrides or backs a hook the superclass framework calls. Each override calls
 * super first and then adjusts the returned query, criteria, bean or metadata, so the base
 * behaviour is always kept and only narrowed or extended.
 */
public class SiteEntityHandler extends PartialDataHandler {

    public SiteEntityHandler(Entity entity)
    {
        super(entity);
    }

    // Pre-compiled pattern: matches (name = something) with optional spaces around '='
    private static final Pattern SITE_NAME_PATTERN = Pattern.compile("\\(name\\s*=\\s*([^\\)]*)\\)");

    /**
     * Starts from the superclass criteria. During an instance-level backup restore it drops the
     * deleted-flag half of a two-part criteria so deleted sites stay selectable. Only the direct
     * left and right children are inspected, so a deleted-flag clause nested deeper is kept. Under
     * an operational_hour parent it adds the inactive-field clause unless inactive values were
     * asked for.
     */
    @Override
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
        // The early returns inside this block also skip the operational_hour handling below. A
        // restore therefore never gets an inactive filter added back.
        if (criteria != null && MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null) {
            if (criteria.getLeftCriteria() != null && "ISDELETED".equalsIgnoreCase(criteria.getLeftCriteria().getColumn().getColumnName()))
            {
                return criteria.getRightCriteria();
            }
            else if(criteria.getRightCriteria() != null && "ISDELETED".equalsIgnoreCase(criteria.getRightCriteria().getColumn().getColumnName()))
            {
                return criteria.getLeftCriteria();
            }
        }
        // getParentEntity() is dereferenced whenever navigationInfo is set, so a navigation info
        // without a parent entity would fail here.
        if (apiRequest != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity().getName().equalsIgnoreCase("operational_hour")) {
            if (!apiRequest.inputData.isIncludeInactiveValueEnabled()) {
                Field deleted = APIFrameworkUtil.getInactiveField(entity);
                // The criteria text is searched for the inactive column name so the clause is not
                // added twice. If criteria is null, mergeCriteria receives null and the inactive
                // clause becomes the whole filter.
                if (deleted != null && (criteria == null || !criteria.toString().contains(deleted.getColumnName()))) {
                    criteria = SDPAPIUtil.mergeCriteria(criteria, getInActiveFieldCriteria(deleted), true);
                }
            }

        }
        return criteria;
    }

    /**
     * Builds the list filter in two independent stages. First a deleted-flag clause on
     * SiteDefinition.ISDELETED, then, for allowed-values lookups only, the technician site
     * restriction from TechSiteMappingUtil. Any exception in either stage is printed and rethrown
     * as error 4004.
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
        // While a restore is running, neither the deleted filter nor the site restriction is
        // applied, so every site row is visible.
        if (MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null) {
            return cri;
        }
        try {
            boolean hasDeletedFieldInSearch = hasDeletedFieldInSearch(input);
            // All three guards must pass before a deleted clause is added. The search must not
            // mention the deleted field, the referring field must not allow inactive values, and
            // the query must not already contain ISDELETED. For example, list_info
            // {"filter":"inactive"} gives ISDELETED = true AND base; any other filter value, or
            // none, gives ISDELETED = false.
            if(!hasDeletedFieldInSearch && (input.getAllowedValuesInfo() == null || input.getAllowedValuesInfo().getReferringField() == null || !input.getAllowedValuesInfo().getReferringField().allowInactiveValue()) && (sq.getCriteria() == null || !sq.getCriteria().toString().contains("ISDELETED"))) {
                if (input.getListInfo().has("filter") && input.getListInfo().getString("filter").equals("inactive")) {
                    cri = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), true, QueryConstants.EQUAL).and(cri);
                } else {
                    cri = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL).and(cri);
                }
            }
            // The site restriction below is considered only when the list is being built as
            // allowed values for some referring field. Plain site listings skip it.
            if (input.getAllowedValuesInfo() != null) {
                boolean allowCriteriaAppend = true;
                try {
                    if (navigationInfo != null) {
                        String parentEntity = navigationInfo.getParentEntity().getName();
                        if ("request".equalsIgnoreCase(parentEntity)) {
                            APIRequest apiReq = APIContext.getAPIRequest();
                            InputData inputData = apiReq.inputData;
                            // A technician with restricted request access who issues a GET with a
                            // template in the input skips the restriction. Because optLong returns
                            // a primitive that is boxed, templateId is never null here, so only
                            // the presence of the "template" key decides.
                            if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiReq.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiReq.operation == EntityOperation.GET && inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("template")) {
                                Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
                                if (templateId != null) {
                                    allowCriteriaAppend = false;
                                }
                            } else if (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", apiReq.userId)) {
                                allowCriteriaAppend = false;
                            }
                        }
                        // Site restriction is not applied for CMDB, asset and purchase order modules
                        SDModule moduleDetail = SDModuleUtil.getModuleDetails(parentEntity);
                        // If getModuleDetails returns null, the flag keeps whatever the request
                        // branch above set.
                        if (moduleDetail != null && ("cmdb".equals(moduleDetail.getCategoryName()) || "asset".equals(moduleDetail.getCategoryName()) || "purchase_order".equals(moduleDetail.getCategoryName()))) {
                            allowCriteriaAppend = false;
                        }
                    }
                } catch (Exception e) {
                    // An exception while deciding is only printed. allowCriteriaAppend then keeps
                    // its last value, which is true unless a bypass was already reached, so a
                    // failure here still applies the restriction.
                    e.printStackTrace();
                }
                if (allowCriteriaAppend) {
                    // The restriction criteria is passed first and the filter built so far second,
                    // so both must hold for a site to appear.
                    cri = SDPAPIUtil.mergeCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SiteDefinition", "SITEID"), cri);
                }
            }
        }  catch(Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }
        return cri;
    }

    /**
     * Detects whether the caller already filters on the deleted field, either in the flat search
     * inputs or anywhere in the nested search_criteria JSON. getFilterCriteria uses this to avoid
     * adding its own, possibly conflicting, deleted clause. A null input reports false.
     */
    private boolean hasDeletedFieldInSearch(ListInfo input) {
        if (input == null) {
            return false;
        }

        List<ListInfo.SearchInput> searchInputs = input.getSearchInput();
        if (searchInputs != null) {
            for (ListInfo.SearchInput si : searchInputs) {
                if ("deleted".equals(si.getFieldName())) {
                    return true;
                }
            }
        }

        JSONObject listInfoJSON = input.getListInfo();
        if (listInfoJSON != null && listInfoJSON.has("search_criteria")) {
            return containsFieldInCriteria(listInfoJSON.opt("search_criteria"), "deleted");
        }
        return false;
    }

    /**
     * Walks a search_criteria tree. An object matches when its "field" equals fieldName; otherwise
     * its "children" are searched and that result is returned directly. An array matches if any
     * element does. For example, {"field":"name","children":[{"field":"deleted"}]} returns true,
     * while values that are neither objects nor arrays return false.
     */
    private boolean containsFieldInCriteria(Object criteria, String fieldName) {
        if (criteria instanceof JSONObject obj) {
            if (fieldName.equals(obj.optString("field"))) {
                return true;
            }
            if (obj.has("children")) {
                return containsFieldInCriteria(obj.opt("children"), fieldName);
            }
        } else if (criteria instanceof JSONArray arr) {
            for (int i = 0; i < arr.length(); i++) {
                if (containsFieldInCriteria(arr.opt(i), fieldName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a left join from SiteDefinition to SiteConfigSettings when sites are offered as values
     * for a technician field. The left join keeps sites that have no settings rows. Calls marked
     * "for":"user_group" keep the superclass query unchanged.
     */
    @Override
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity,Field referringField,Long referringEntityId,JSONObject params,APIRequest apiRequest) throws Exception
    {
        SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity,referringField,referringEntityId,params,apiRequest);
        // apiRequest.inputData is dereferenced without a check, so this override expects an input
        // data object on every allowed-values call.
        boolean isUserGroupCall = apiRequest.inputData.getInputJSON() != null && "user_group".equals(apiRequest.inputData.getInputJSON().optString("for"));
        if("technician".equals(referringEntity.getName()) && !isUserGroupCall){
            sql.addJoin(new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
        }
        return sql;
    }

    /**
     * Serves the get_referring_sites convenience operation. When an entity id is present, it fills
     * in a default list window (100 rows from index 1) and the id, name and deleted fields if none
     * were requested, then delegates to getList. applyScopingRulesForSelectQuery narrows that
     * query to sites referring to this one. Any exception is turned into a failure message on the
     * returned response.
     */
    private APIResult getReferringSitesBasedOnSetting(APIRequest apiRequest) throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_referring_sites");
        try {
            Long siteId = apiRequest != null ? apiRequest.entityId : null;
            if (siteId != null) {
                JSONObject inputJSON = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
                // In org.json, JSONObject.NULL.equals is true for a Java null as well, so a
                // request without input JSON is rejected with 4001. That exception is caught below
                // and reported as a failure.
                if (JSONObject.NULL.equals(inputJSON)) {
                    throw new SDPAPIException(4001);
                }
                ListInfo listInfo = apiRequest.inputData.getListInfo();
                if (listInfo == null) {
                    listInfo = new ListInfo();
                    listInfo.setRowCount(100);
                    listInfo.setStartIndex(1);
                }
                List<String> fieldRequired = listInfo.getRequiredFields();
                if (fieldRequired == null || fieldRequired.size() == 0) {
                    fieldRequired = new ArrayList<>();
                    fieldRequired.add("id");
                    fieldRequired.add("name");
                    fieldRequired.add("deleted");
                    listInfo.setFieldsRequired(fieldRequired);
                }
                // The list info is written back before getList so the defaults filled in above are
                // the ones the list query and the scoping hook read.
                apiRequest.inputData.setListInfo(listInfo);
                return new APIResult(getList(apiRequest.inputData.getListInfo(), apiRequest));
            } else {
                // Without an entity id nothing is listed, and the response carries only the
                // messages added in the finally block.
                er.removeInternalFields(apiRequest.entity);
            }
        }catch(Exception e) {
            em.addFailure(e);
        }finally{
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * Supplies the criteria that limits a referring field's allowed values by a site given in the
     * input. A null input (JSON null or Java null) means the default site id. An input with "name"
     * is resolved to a site bean whose id becomes the equality value. Any other shape falls back
     * to the superclass.
     */
    @Override
    protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field field,Field dependantField) throws Exception
    {
        if(JSONObject.NULL.equals(input)) {
            return new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()),ServiceDeskUtil.getInstance().getDefaultSiteId(),QueryConstants.EQUAL);
        }
        if(input.has("name"))
        {
            // The site is looked up by name only; siteBean is used without a null check, so an
            // unknown name fails at getId.
            EntityBeanObject siteBean = getPartialData(input.getString("name"), "name");
            return new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()),siteBean.getId(),QueryConstants.EQUAL);
        }
        return super.getRefEntityCriteriaForAllowedValues(input,field,dependantField);
    }

    /**
     * For the get_referring_sites operation, restricts the query to sites whose setting refers to
     * the requested site. The setting is chosen by the "for" value in the input. For example,
     * entity id 5 with a "for" value that getConfigIdForName maps to config id c keeps only rows
     * with SETTINGDETAIL refer, REFER_TO_SITE_ID 5 and CONFIGID c. Every other request keeps the
     * superclass scoping.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception
    {
        super.applyScopingRulesForSelectQuery(query,apiRequest);
        if (apiRequest != null && apiRequest.convenienceOperationName != null && "get_referring_sites".equals(apiRequest.convenienceOperationName)) {
            List<Join> queryJoins = query.getJoins();
            Join siteConfigSettingsJoin = new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN);
            // contains relies on Join equality, so the join is skipped when an equal one was
            // already added earlier, for example by getSelectQueryForAllowedValues.
            if(!queryJoins.contains(siteConfigSettingsJoin)){
                query.addJoin(siteConfigSettingsJoin);
            }
            JSONObject inputJSON = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
            // inputJSON is dereferenced directly here. getReferringSitesBasedOnSetting rejects a
            // missing input JSON before the list query reaches this point.
            String forAttribute = inputJSON.optString("for");
            int configId = SiteUtil.getInstance().getConfigIdForName(forAttribute);
            Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), apiRequest.entityId, QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL));
            // The new clauses are placed ahead of the existing criteria and joined with AND, so
            // the referral filter never widens what earlier scoping allowed.
            query.setCriteria(cri.and(query.getCriteria()));
        }
    }

    /**
     * Deletes one site, or a bulk batch, and collects per-site messages in apiRequest.er. The
     * whole batch is validated first. Each id then runs an optional MSP eligibility check,
     * pre-processing with the shared entity-movement map, the delete itself, post-processing and,
     * on success, an audit entry. A failure on one site is recorded in its messages and the loop
     * moves on to the next id.
     */
    public APIResult delete(APIRequest apiRequest)
    {
        LOGGER.info("Site delete operation started");
        try
        {
            // A bulk request takes its ids from the input data; otherwise the single path id is
            // wrapped in a one-element array.
            Long ids[] = apiRequest.isBulkOperation()? apiRequest.inputData.getEntityIDs():new Long[] {apiRequest.entityId};
            LOGGER.log(Level.INFO, "Site delete requested for {0} site(s). isBulkOperation: {1}", new Object[]{ids.length, apiRequest.isBulkOperation()});
            // Validation covers all ids before anything is deleted. If it throws, control jumps to
            // the outer catch and no site in the batch is touched.
            isValidEntityForDelete(ids);
            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            // The movement map is built once from the input and the full id list, and the same map
            // is handed to preprocessing for every site.
            HashMap<String, Object> entityMovementHashMap = SiteUtil.getInstance().validateAndModifyInputToEntityMovementHashMap(inputJSON, ids);
            for(Long id : ids)
            {
                LOGGER.info("Deleting site with id: " + id);
                // Setting the current id lets the SiteUtil calls that take only apiRequest act on
                // the site being processed in this iteration.
                apiRequest.inputData.setCurrentEntityID(id);
                EntityMessages messages = new EntityMessages(id);
                // The name is read before deletion so the audit entry written after a successful
                // delete can still carry it.
                String siteName = ServiceDeskUtil.getInstance().getSiteName(id);
                boolean deleteSucceeded = false;
                try
                {
                    boolean isSiteDeletable = true;
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        LOGGER.log(Level.INFO, "MSP license detected, checking MSP deletion eligibility for site id: {0}", id);
                        // Under an MSP license the eligibility check can veto the delete and add
                        // its own messages. A false result skips the delete without raising a
                        // failure here.
                        isSiteDeletable = SiteUtil.getInstance().checkDeletionForMSP(apiRequest, messages);
                        LOGGER.log(Level.INFO, "MSP deletion check result for site id {0}: {1}", new Object[]{id, isSiteDeletable});
                    }
                    if(isSiteDeletable){
                        // Preprocessing must come before handleSiteDelete. deleteSucceeded is set
                        // only after both return without throwing.
                        SiteUtil.getInstance().preprocessSiteDelete(apiRequest, entityMovementHashMap);
                        SiteUtil.getInstance().handleSiteDelete(apiRequest, messages);
                        deleteSucceeded = true;
                        LOGGER.log(Level.INFO, "Site delete flow completed successfully for site id: {0}", id);
                    } else {
                        LOGGER.log(Level.INFO, "Site id {0} is not deletable, skipping delete", id);
                    }
                }
                catch(Exception e){
                    // API exceptions are logged with a stack trace, except code 4012 (logged as
                    // value-not-provided), and added as failures. Any other exception becomes a
                    // 4005 failure whose payload carries the exception message and the site name.
                    if(e instanceof SDPAPIException) {
                        if (((SDPAPIException) e).getErrorCode() == 4012) {
                            LOGGER.log(Level.SEVERE, "SDPAPIException during site delete (VALUE_NOT_PROVIDED): " + e.getMessage());
                        } else {
                            LOGGER.log(Level.SEVERE, "SDPAPIException during site delete: " + e.getMessage(), e);
                        }
                        messages.addFailure(e);
                    } else {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        JSONObject returnJSON = new JSONObject();
                        returnJSON.put("message", e.getMessage());
                        returnJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(id));
                        messages.addMessageObject(MessageType.FAILED, 4005, returnJSON);
                    }
                }
                finally
                {
                    // Post-processing runs for every id, including skipped and failed ones. Its
                    // own errors are only logged, so the site's messages are still added and the
                    // loop continues.
                    try{
                        SiteUtil.getInstance().postprocessSiteDelete(apiRequest);
                    }catch(Exception e){
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    }
                    apiRequest.er.addMessages(messages);
                }
                // The audit entry is written only after a successful delete on a request that is
                // not internal. Failures while writing it are swallowed in
                // populateAuditForSiteDelete and never affect the result.
                if (deleteSucceeded && !apiRequest.isInternalCall()) {
                    populateAuditForSiteDelete(id, siteName);
                }
            }
        }
        catch(Exception e)
        {
            // Reached for batch-level failures such as validation or building the movement map.
            // One failure message without an entity id is added.
            LOGGER.log(Level.SEVERE, "Unknown Error in v3 api", e.getMessage());
            EntityMessages messages = new EntityMessages();
            messages.addFailure(e);
            apiRequest.er.addMessages(messages);
        }

        LOGGER.info("Site delete operation completed");
        // The response always holds whatever messages accumulated, so a bulk call can report
        // success for some sites and failure for others.
        return new APIResult(apiRequest.er);
    }

    /**
     * Records a user audit entry with action delete, module site, the site id and the name
     * captured before deletion, marked as a non-admin entity. Errors are logged as warnings and
     * not rethrown.
     */
    private void populateAuditForSiteDelete(Long siteId, String siteName) {
        try {
            JSONObject userAudit = new JSONObject();
            userAudit.put("action", "delete");
            userAudit.put("name", siteName);
            userAudit.put("module", "site");
            userAudit.put("module_id", siteId);
            userAudit.put("isAdminEntity", false);
            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to populate user audit log for site delete", e);
        }
    }

    /**
     * Dispatches site-specific convenience operations by name. valid_sites_for_modify_association
     * fills apiRequest.er through getValidSiteForDelete. get_referring_sites lists sites through
     * the normal list path. associated_with_portal_user_criteria reports inactive sites used in
     * portal user criteria. Any other name goes to the superclass.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
        String operation = apiRequest.convenienceOperationName;
        if ("valid_sites_for_modify_association".equals(operation)) {
            getValidSiteForDelete(apiRequest);
            return new APIResult(apiRequest.er);
        }else if("get_referring_sites".equals(operation)) {
            return getReferringSitesBasedOnSetting(apiRequest);
        }
        else if ("associated_with_portal_user_criteria".equals(operation)) {
            LOGGER.info("associated_with_portal_user_criteria operation called for site entity");
            AeSdpBridgeInterface aeSdpBridgeInterface = null;
            JSONObject portalUserCriteria = null;
            // The bridge class is loaded reflectively only outside an asset build, and it is
            // consulted only in an MDH setup. In every other case portalUserCriteria stays null.
            if(! ServiceDeskUtil.getInstance().isAssetBuild())
            {
                aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
            if (aeSdpBridgeInterface != null) {
                if (MDHSettings.getInstance().isMDHSetup()) {
                    portalUserCriteria = aeSdpBridgeInterface.inActiveEntityUsedInPortalCriteria();
                }
            }
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("associated_with_portal_user_criteria");
            // org.json's put with a null value removes the key, so when no criteria was found the
            // data is an empty object rather than an inactive_site entry holding null.
            er.setData(new JSONObject().put("inactive_site",portalUserCriteria != null ? portalUserCriteria.optJSONObject("inactive_site") : null));
            LOGGER.info("associated_with_portal_user_criteria operation completed for site entity");
            return new APIResult(er);
        } else {
            return super.handleOperation(apiRequest);
        }
    }

    /**
     * Requests from the web client always get "deleted" appended, so the UI receives the inactive
     * state of each site. The superclass list is copied first so the caller's list is not
     * modified; a null list is returned as is.
     */
    @Override
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        List<String> requiredFields = super.getModifiedFieldsRequired(fieldsRequired);
        if (requiredFields != null && APIContext.getAPIRequest().isFromWebClient()) {
            List<String> modifiedRequiredFields = new ArrayList<>(requiredFields);
            modifiedRequiredFields.add("deleted");
            return modifiedRequiredFields;
        } else {
            return requiredFields;
        }
    }

    /**
     * Tells the client which sites can receive the entities and configurations of the sites being
     * deleted. The MSP variant of the site data object replaces the base one under an MSP license.
     * Empty results are left out of the payload, but a 4101 success message is always added, even
     * when both parts are empty.
     */
    private void getValidSiteForDelete(APIRequest apiRequest) throws Exception{
        LOGGER.info("getValidSiteForDelete started");
        InputData inputData = apiRequest.inputData;
        Long ids[] = inputData.getEntityIDs();
        JSONObject inputJSON = inputData.getInputJSON();
        DataObject siteDO = SiteUtil.getInstance().getBaseSiteDOForDelete(ids, null);
        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
            siteDO = SiteUtil.getInstance().getSiteDOForDeleteForMSP(ids, null);
        }
        JSONObject validSiteList = new JSONObject();
        EntityMessages message = new EntityMessages();
        JSONArray validSiteForAssociatedEntity = new JSONArray();
        JSONObject validSiteForConfigEntity = new JSONObject();
        // input_needed_for is matched by substring. "AssociatedEntities,ReferringEntities"
        // computes both parts, "ReferringEntities" only the configuration part, and an absent key
        // also computes both.
        if (inputJSON != null && inputJSON.has("input_needed_for")) {
            String inputString = inputJSON.getString("input_needed_for");
            if (inputString.contains("AssociatedEntities")) {
                validSiteForAssociatedEntity = SiteUtil.getInstance().getValidSiteForAssociatedEntity(siteDO);
            }
            if (inputString.contains("ReferringEntities")) {
                validSiteForConfigEntity = SiteUtil.getInstance().getValidSiteForConfigEntity(siteDO);
            }
        }
        else{
            validSiteForAssociatedEntity = SiteUtil.getInstance().getValidSiteForAssociatedEntity(siteDO);
            validSiteForConfigEntity = SiteUtil.getInstance().getValidSiteForConfigEntity(siteDO);
        }
        if (validSiteForAssociatedEntity.length() != 0) {
            validSiteList.put("input_for_assocaited_entity", validSiteForAssociatedEntity);
        }
        if (validSiteForConfigEntity.length() != 0) {
            validSiteList.put("input_for_configuration_entity", validSiteForConfigEntity);
        }
        message.addMessageObject(MessageType.SUCCESS, 4101, validSiteList);
        apiRequest.er.addMessages(message);
        LOGGER.info("getValidSiteForDelete completed");
    }

    /**
     * Checks that every id names an existing site in the expected deleted state and that none is
     * the default site; otherwise it throws. A COUNT over the id column is compared with the
     * number of ids. For example, ids [3,7] where site 7 does not match the state give a count of
     * 1 against 2 and throw 4002. A repeated id such as [3,3] also fails, because IN counts the
     * row once.
     */
    private void isValidEntityForDelete(Long ids[]) throws Exception
    {
        LOGGER.log(Level.INFO, "isValidEntityForDelete started for {0} site(s), ids: {1}", new Object[]{ids.length, Arrays.toString(ids)});
        try
        {
            Field idField = EntityFields.getIdentifierField(entity);
            String table = idField.getTableName();
            String columnName = idField.getColumnName();
            SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
            // The count column is renamed back to the id column name and aliased to the table, so
            // getFirstValue(table, columnName) below can read the count.
            Column column = Column.getColumn(table, columnName).count();
            column.setColumnName(columnName);
            column.setTableAlias(table);
            sq.addSelectColumn(column);
            Criteria crit = new Criteria(Column.getColumn(table, columnName), ids, QueryConstants.IN);
            boolean isDeleted = false;
            // Normally only non-deleted sites count as valid. In an MDH setup a user with the
            // SDAdmin role is checked against sites already flagged deleted instead.
            if (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                isDeleted = true;
            }
            crit = crit.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), isDeleted, QueryConstants.EQUAL));
            sq.setCriteria(crit);
            int validCount = (Integer) DataAccessUtil.getInstance().get(sq).getFirstValue(table, columnName);
            if(validCount != ids.length) {
                LOGGER.log(Level.SEVERE, "isValidEntityForDelete failed: expected {0} valid sites but found {1}. Requested ids: {2}, isDeleted criteria: {3}", new Object[]{ids.length, validCount, Arrays.toString(ids), isDeleted});
                throw new SDPAPIException(4002, EntityFields.getIdentifierField(entity).getName());
            }
            // The default-site check runs after the count check, and one default site anywhere in
            // the batch rejects the whole batch with 4001.
            for(Long id : ids){
                if(ServiceDeskUtil.getInstance().getDefaultSiteId().equals(id)){
                    LOGGER.log(Level.SEVERE, "Attempt to delete base site with id: {0}", id);
                    throw new SDPAPIException("Base Site cannot be deleted", 4001, EntityFields.getIdentifierField(entity).getName());
                }
            }
            LOGGER.info("isValidEntityForDelete completed, all sites are valid for deletion");
        } catch (Exception e) {
            // Exceptions are logged and rethrown unchanged, so delete reports them through its
            // batch-level catch.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Adds the SiteConfigSettings columns and a left join to the single-site query, but only
     * outside an asset build and when a positive helpdesk id is set. convertToJSON reads these
     * rows under the same condition, so the two checks must stay identical or the settings rows
     * will be missing when read.
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = super.getSelectQueryForEntityGet(id);
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() > 0) {
            query.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
            query.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
            query.addSelectColumn(Column.getColumn("SiteConfigSettings", "CONFIGID"));
            query.addSelectColumn(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"));
            query.addSelectColumn(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"));
            query.addSelectColumn(Column.getColumn("SiteConfigSettings", "HELPDESKID"));
            Join siteConfigSettingsJoin = new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN);
            query.addJoin(siteConfigSettingsJoin);

        }
        return query;
    }

    /**
     * Builds the "settings" object from the joined SiteConfigSettings rows. Each row is keyed by
     * SiteUtil.SETTINGSMAP's name for its CONFIGID, and its value comes from
     * constructConfigurationModeJSON(mode, referred site id). For example, a row with CONFIGID c,
     * SETTINGDETAIL refer and REFER_TO_SITE_ID 5 becomes settings[name of c] built from ("refer",
     * 5). Two rows with the same CONFIGID leave the later one.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject siteBeanObject = super.convertToJSON(apiRequest, dobj);
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() > 0) {
            JSONObject siteConfigJSON = new JSONObject();
            Iterator r = dobj.getRows("SiteConfigSettings");
            while (r.hasNext()) {
                Row tempRow = (Row) r.next();
                Integer configId = (Integer) tempRow.get("CONFIGID");
                String mode = (String) tempRow.get("SETTINGDETAIL");
                Long referringSiteId = (Long) tempRow.get("REFER_TO_SITE_ID");
                String configuration_name = SiteUtil.SETTINGSMAP.get(configId);
                siteConfigJSON.put(configuration_name, SiteUtil.getInstance().constructConfigurationModeJSON(mode, referringSiteId));
            }
            siteBeanObject.put("settings", siteConfigJSON);
        }
        return siteBeanObject;
    }

    /**
     * Builds partial site beans from names or ids. For "name", the id is looked up from each name.
     * For "id", values must be Long, and ids with no site name are skipped, so the result can be
     * shorter than the input. Any other fieldName yields beans with neither field set.
     */
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        JSONArray returnJSON = new JSONArray();
        for (int i = 0; i < valArr.length; i++) {
            EntityBeanObject siteJSONObject = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
            if (fieldName.equalsIgnoreCase("name")) {
                siteJSONObject.put("id", ServiceDeskUtil.getInstance().getSiteId(valArr[i].toString()));
                siteJSONObject.put("name", valArr[i].toString());
            }
            else if (fieldName.equalsIgnoreCase("id")){
                siteJSONObject.put("id", ((Long)valArr[i]).toString());
                String siteName = ServiceDeskUtil.getInstance().getSiteName((Long)valArr[i]);
                if(siteName == null){
                    continue;
                }
                siteJSONObject.put("name", siteName);
            }
            // Translation handling
            APIRequest apiRequest = APIContext.getAPIRequest();
            // The translated name is looked up while the for_translation transient flag is set,
            // and the flag is cleared afterwards so later lookups in the same request see the
            // untranslated form.
            if(apiRequest != null) {
                apiRequest.setTransientValue("for_translation", true);
                if(TranslationUtil.getInstance().canPerformTranslation(APIFrameworkUtil.getBaseEntityForTranslation(), entity.getName())) {
                    siteJSONObject.put("translated_name", ServiceDeskUtil.getInstance().getSiteName(siteJSONObject.getId()));
                }
                apiRequest.setTransientValue("for_translation", null);
            }
            siteJSONObject.setPartialObject(true);
            returnJSON.put(siteJSONObject);
        }
        return returnJSON;
    }

    /**
     * Keeps the superclass decision and adds field checks only for add and update on the site
     * entity itself, excluding convenience operations. An asset build rejects any settings or
     * timezone in the bean with 4001. Other builds are checked by the setup-specific rules below.
     * A failed check throws instead of returning false.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isPostOrPutOperation = EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation);
        boolean isConvenienceOperation = apiRequest.convenienceOperationName != null;
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (isAuthorized && (apiRequest.entity.getName().equals("site")) && !isConvenienceOperation && isPostOrPutOperation) {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                if (eob.has("settings")) {
                    throw new SDPAPIException(4001, "settings");
                }
                if (eob.has("timezone")) {
                    throw new SDPAPIException(4001, "timezone");
                }
            } else {
                authorizeAddEditBasedON_ESM_OR_NONESM_Setup(eob, apiRequest);

            }
        }
        return isAuthorized;
    }

    /**
     * Only an MDH setup is checked. With a positive helpdesk id, adding a site throws 4007, and an
     * edit may carry only settings, id and translated_values. For example,
     * {"id":1,"name":"X","settings":{}} leaves [name] and throws 4014 listing it. Without a
     * helpdesk id, any settings object is rejected with 4001.
     */
    private void authorizeAddEditBasedON_ESM_OR_NONESM_Setup(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if (MDHSettings.getInstance().isMDHSetup()) {
            if (MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() > 0) {
                if (EntityOperation.ADD.equals(apiRequest.operation)) {
                    throw new SDPAPIException(4007);
                }
                List<String> keys = new ArrayList<>(currentBean.keySet());
                keys.remove("settings");
                keys.remove("id");
                keys.removeIf(key -> {
                    return "translated_values".equals(key);
                });
                if (keys.size() != 0) {
                    LOGGER.severe("Trying to edit read only fields in ESM instance");
                    throw new SDPAPIException(4014, keys);
                }
            } else if (currentBean.has("settings")) {
                LOGGER.severe("Settings are not expected in operation is from ESM directory");
                throw new SDPAPIException(4001, "settings");
            }
        }
    }

    /**
     * Builds the add data object from the superclass result. It copies the generated
     * SDOrganization.ORG_ID into SiteDefinition.SITEID so both rows share one id, then updates the
     * contact and postal mapping rows with that id. Settings from the input are merged only
     * outside an MDH setup.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        LOGGER.info("Converting APIRequest to DataObject");
        DataObject dataObject = super.convertToDO(apiRequest);
        Object siteID =dataObject.getFirstValue("SDOrganization", "ORG_ID");
        Row siteDefinitionRow = dataObject.getRow("SiteDefinition");
        siteDefinitionRow.set("SITEID", siteID);
        SiteUtil.getInstance().updateDOForContactAndPostalMappingTable(dataObject, siteID);
        if (!MDHSettings.getInstance().isMDHSetup()) {
            JSONObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
            if (inputJSON.has("settings")) {
                JSONObject settingsObj = apiRequest.inputData.getCurrentBeanObject().getJSONObject("settings");
                dataObject.merge(SiteUtil.getInstance().getSiteRelatedSettingsDOForAddOperation(settingsObj, siteID));
            }
        }
        LOGGER.info("Converting APIRequest to DataObject completed");
        return dataObject;
    }

    /**
     * Adjusts field metadata by the "for" value. For filter contexts it sets region's
     * partial_field to true only when that key already exists, and replaces name's display name
     * with the localized common name label for the current user. For udf_refer_entity_fields it
     * keeps only the seven address and description fields and drops every other field.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    {
        JSONObject metaInfoObj = super.getMetaInfoFor(apiRequest);
        InputData inputData = apiRequest.inputData;
        JSONObject inputJson = inputData.getInputJSON();
        if (inputJson != null) {
            String forStr = inputJson.optString("for");
            if(forStr != null && "advanced_search_filter".equals(forStr) || "list_view_filter".equals(forStr)){
                if(metaInfoObj.has("fields") && metaInfoObj.getJSONObject("fields").has("region") && metaInfoObj.getJSONObject("fields").getJSONObject("region").has("partial_field"))
                {
                    metaInfoObj.getJSONObject("fields").getJSONObject("region").put("partial_field",true);
                }
                if(metaInfoObj.has("fields") && metaInfoObj.getJSONObject("fields").has("name") && metaInfoObj.getJSONObject("fields").getJSONObject("name").has("display_name"))
                {
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
                    metaInfoObj.getJSONObject("fields").getJSONObject("name").put("display_name", bnd.getString("sdp.common.name"));
                }
            }
            if( "udf_refer_entity_fields".equals(forStr)){
                // This list must match the field names in includeFieldInMetainfo; a field added to
                // only one of them is filtered inconsistently between the two metadata paths.
                ArrayList allowedValuesCriteria = new ArrayList();
                allowedValuesCriteria.add("description");
                allowedValuesCriteria.add("region");
                allowedValuesCriteria.add("timezone");
                allowedValuesCriteria.add("city");
                allowedValuesCriteria.add("postal_code");
                allowedValuesCriteria.add("state");
                allowedValuesCriteria.add("country");
                JSONObject fields = metaInfoObj.getJSONObject("fields");
                Iterator<String> it = fields.keySet().iterator();
                JSONObject returnFields = new JSONObject();
                while (it.hasNext()) {
                    String fieldName = it.next();
                    if (allowedValuesCriteria.contains(fieldName)) {
                        returnFields.put(fieldName, fields.get(fieldName));
                    }
                }
                metaInfoObj.put("fields",returnFields);
            }
        }
        return metaInfoObj;
    }

    /**
     * When the context parameter is udf_refer_entity_fields, exactly the seven listed fields are
     * included and every other field is excluded. Any other context uses the superclass rule.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        if (inputData != null && inputData.getContextParam() != null && inputData.getContextParam().equals("udf_refer_entity_fields")) {
            if ("country".equals(field.getName()) || "description".equals(field.getName()) || "region".equals(field.getName()) || "timezone".equals(field.getName()) || "city".equals(field.getName()) || "postal_code".equals(field.getName()) || "state".equals(field.getName())) {
                return true;
            }
            return false;
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    /**
     * Updates the edit data object after the superclass, using the SDOrganization id as the site
     * id for the mapping rows and settings. Making a site the default clears ISDEFAULTSITE on
     * every other site. Settings are merged only with a positive helpdesk id. Switching technician
     * association to refer mode resets this site's user mapping.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dataObject) throws Exception {
        LOGGER.info("Updating DO for Edit operation");

        super.updateDOForEdit(apiRequest, dataObject);

        Object siteID = dataObject.getFirstValue("SDOrganization", "ORG_ID");
        SiteUtil.getInstance().updateDOForContactAndPostalMappingTable(dataObject, siteID);

        if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
            // The default-site flag is read from the raw input's "site" object, not from the
            // current bean. The clearing UpdateQuery is executed immediately through ResourcesUtil
            // rather than added to dataObject.
            if (apiRequest.entityId != null && apiRequest.inputData.getInputJSON().optJSONObject("site") != null && apiRequest.inputData.getInputJSON().optJSONObject("site").optBoolean("is_default_site") == true) {
                UpdateQuery updQuery = new UpdateQueryImpl("SiteDefinition");
                updQuery.setUpdateColumn("ISDEFAULTSITE", false);
                Criteria criteria = new Criteria(new Column("SiteDefinition", "SITEID"), siteID, QueryConstants.NOT_EQUAL);
                criteria = criteria.and(new Criteria(new Column("SiteDefinition", "ISDEFAULTSITE"), true, QueryConstants.EQUAL));
                updQuery.setCriteria(criteria);
                ResourcesUtil.getInstance().update(updQuery);
            }
        }


        if(MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() > 0) {
            JSONObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
            if (inputJSON.has("settings")) {
                JSONObject settingsObj = inputJSON.getJSONObject("settings");
                dataObject.merge(SiteUtil.getInstance().getSiteRelatedSettingsDOForEditOperation(settingsObj, siteID));
            }
        }
        // Reset the user site mapping of this site when technician association is in refer mode
        String mode = null;
        // The technician mode is read from site.settings.technicians.mode in the raw input. A
        // missing object at any level leaves mode null and skips the reset.
        JSONObject siteObj = (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) ? apiRequest.inputData.getInputJSON().optJSONObject("site") : null;
        if (siteObj != null) {
            JSONObject settingsObj = siteObj.optJSONObject("settings");
            if (settingsObj != null) {
                JSONObject techniciansObj = settingsObj.optJSONObject("technicians");
                if (techniciansObj != null) {
                    mode = techniciansObj.optString("mode", null);
                }
            }
        }
        // The UserSiteMapping rows for this site are deleted immediately, outside dataObject,
        // before addRowToUserSiteMapping is called, so the delete must stay first.
        if ("refer".equals(mode)) {
            Criteria c = new Criteria(new Column("UserSiteMapping", "SITEID"), siteID, QueryConstants.EQUAL);
            com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(c);
            SiteUtil.getInstance().addRowToUserSiteMapping();
        }
        LOGGER.info("Updating DO for Edit operation completed");
    }

    /**
     * Rewrites stored history entries into display form using a map from history field names and
     * option values to resource keys. Entity id -1 gets a site placeholder with id -1.
     * site_role_association operations have user ids replaced by user names and the field named
     * after the org role, then are shown as edits. Edit operations get setting field names, and
     * for mode fields their values, localized.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        super.transformHistoryJson(historyJson, historyRowData);
        HashMap<String,String> i18NHashmap = new HashMap<>();
        i18NHashmap.put("settings.holidays.mode", "sdp.admin.leftpanel.helpdesk.holidays");
        i18NHashmap.put("settings.departments.mode", "sdp.admin.leftpanel.helpdesk.department");
        i18NHashmap.put("settings.technicians.mode", "sdp.admin.site.relatedsettings.techniciansiteassociation");
        i18NHashmap.put("settings.groups.mode", "admin.change.changerole.usertype.supportgroup");
        i18NHashmap.put("settings.business_rules.mode", "sdp.admin.rule.addrule.rules");
        i18NHashmap.put("settings.sla.mode", "sdp.admin.leftpanel.helpdesk.sla");
        i18NHashmap.put("refer", "sdp.admin.settings.site.options.refer");
        i18NHashmap.put("copy", "sdp.admin.settings.site.options.copy");
        i18NHashmap.put("custom", "sdp.admin.settings.site.options.custom");
        i18NHashmap.put("settings.holidays.refer", "sdp.admin.leftpanel.helpdesk.holidays");
        i18NHashmap.put("settings.technicians.refer", "sdp.admin.site.relatedsettings.techniciansiteassociation");
        i18NHashmap.put("settings.groups.refer", "admin.change.changerole.usertype.supportgroup");
        i18NHashmap.put("settings.sla.refer", "sdp.admin.rule.addrule.rules");

        long entityID = historyRowData.getLong("ENTITYID");

        if(entityID == -1)
        {
            JSONObject siteJSONObject = new JSONObject();
            siteJSONObject.put("name", SDPAPIUtil.getI18NString(i18NHashmap.get("nosite")));
            siteJSONObject.put("id", -1L);
            historyJson.put("site",siteJSONObject);
        }

        // The operation name ends in the org role id after the last underscore. For example,
        // "site_role_association_12" gives role 12, whose name replaces the field name; if the
        // role cannot be found, the number itself is shown.
        if(historyRowData.getString("OPERATION").startsWith("site_role_association"))
        {
            JSONArray diffJSONArray = historyJson.getJSONArray("diff");
            for(int i=0;i<diffJSONArray.length();i++) {
                JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
                JSONObject field = unitJSONObject.getJSONObject("field");
                String previous_value = unitJSONObject.optString("previous_value");
                String current_value = unitJSONObject.optString("current_value");
                if(!previous_value.equals("")) {
                    JSONObject previousUser = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(previous_value));
                    // If a user id no longer resolves, the raw id string is kept as the displayed
                    // value.
                    String previous_name = (previousUser == null || previousUser.length() == 0) ? previous_value : previousUser.optString("name", previous_value);
                    unitJSONObject.put("previous_value", previous_name);
                }
                if(!current_value.equals("")) {
                    JSONObject currentUser = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(current_value));
                    String current_name = (currentUser == null || currentUser.length() == 0) ? current_value : currentUser.optString("name", current_value);
                    unitJSONObject.put("current_value", current_name);
                }
                String operationName = historyRowData.getString("OPERATION");
                String orgRoleIDString = operationName.substring( operationName.lastIndexOf("_")+1 );
                operationName = operationName.substring(0, operationName.lastIndexOf("_"));
                Long orgRoleID = Long.parseLong(orgRoleIDString);
                JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), orgRoleID);
                if(partialData == null || partialData.length() == 0) {
                    try {
                        // A role that no longer resolves is looked up among deleted records.
                        // Errors there are ignored, so the role id is shown instead.
                        partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"), orgRoleID);
                    } catch (Exception e) {}
                }
                if(partialData == null || partialData.length() == 0) {
                    field.put("name", orgRoleID);
                }
                else{
                    Object orgRoleName = partialData.get("name");
                    field.put("name", orgRoleName);
                }
                historyJson.put("operation", "edit");
            }
        }
        else if(historyRowData.getString("OPERATION").startsWith("edit"))
        {
            JSONArray diffJSONArray = historyJson.getJSONArray("diff");
            for(int i=0;i<diffJSONArray.length();i++) {
                JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
                JSONObject field = unitJSONObject.getJSONObject("field");
                String fieldName = field.optString("name");
                // Each .refer field is relabelled with its setting's name only, and its values are
                // left untouched. Every other mapped field also has its previous and current
                // values localized. For example, settings.sla.mode changing to "copy" becomes the
                // SLA label with the localized copy option. Fields not in the map are left as
                // recorded.
                if(!fieldName.equals("") && i18NHashmap.containsKey(fieldName)){
                    if(fieldName.equalsIgnoreCase("settings.holidays.refer")){
                        field.put("name", SDPAPIUtil.getI18NString(i18NHashmap.get("settings.holidays.mode")));
                    }
                    else if(fieldName.equalsIgnoreCase("settings.groups.refer")){
                        field.put("name", SDPAPIUtil.getI18NString(i18NHashmap.get("settings.groups.mode")));
                    }
                    else if(fieldName.equalsIgnoreCase("settings.technicians.refer")){
                        field.put("name", SDPAPIUtil.getI18NString(i18NHashmap.get("settings.technicians.mode")));
                    }
                    else if(fieldName.equalsIgnoreCase("settings.sla.refer")){
                        field.put("name", SDPAPIUtil.getI18NString(i18NHashmap.get("settings.business_rules.mode")));
                    }
                    else{
                        field.put("name", SDPAPIUtil.getI18NString(i18NHashmap.get(fieldName)));
                        String previous_value = unitJSONObject.optString("previous_value");
                        String current_value = unitJSONObject.optString("current_value");
                        if(!previous_value.equals("")) {
                            unitJSONObject.put("previous_value", SDPAPIUtil.getI18NString(i18NHashmap.get(previous_value)));
                        }
                        if(!current_value.equals("")) {
                            unitJSONObject.put("current_value", SDPAPIUtil.getI18NString(i18NHashmap.get(current_value)));
                        }
                    }
                }
            }
        }
        return historyJson;
    }

    /**
     * Adds setting diffs on top of the superclass result by comparing SiteConfigSettings rows
     * column by column. Old and new rows are paired by position, so both data objects must list
     * the same settings in the same order. Changes to the referred site are skipped when the new
     * mode is custom; in refer mode the ids are shown as site names. No setting diffs are produced
     * when there is no old object.
     */
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception
    {
        List<FieldDiff> fieldDiffs = super.getDiff(olddo,newdo);
        String tableName = "SiteConfigSettings";
        String columnNames[] = {"REFER_TO_SITE_ID","SETTINGDETAIL"};
        String historyFieldName[] = {"refer", "mode"};

        if(olddo != null) {
            for (int i = 0; i < columnNames.length; i++) {
                Iterator oldIterator = olddo.getRows(tableName);
                Iterator newIterator = newdo.getRows(tableName);
                while (oldIterator.hasNext()) {
                    Row oldRow = (Row) oldIterator.next();
                    Row newRow = (Row) newIterator.next();
                    Object oldVal = oldRow.get(columnNames[i]);
                    Object newVal = newRow.get(columnNames[i]);
                    if (SDPAPIUtil.valueDiffers(oldVal, newVal) && !(columnNames[i].equalsIgnoreCase("REFER_TO_SITE_ID") && newRow.getString("SETTINGDETAIL").equalsIgnoreCase("custom"))) {
                        if ((columnNames[i].equalsIgnoreCase("REFER_TO_SITE_ID"))) {
                            if (newRow.getString("SETTINGDETAIL").equalsIgnoreCase("refer")) {
                                newVal = ServiceDeskUtil.getInstance().getSiteName((Long) newVal);
                                oldVal = ServiceDeskUtil.getInstance().getSiteName((Long) oldVal);
                            }
                        }
                        // The history field name is built from the config name and the column
                        // label. For example, a holidays row whose referred site changes from 3 to
                        // 5 yields a diff named settings.<name>.refer holding the two site names.
                        String fieldOrColName = "settings." + SiteUtil.SETTINGSMAP.get(newRow.get("CONFIGID")) + "." + historyFieldName[i];
                        fieldDiffs.add(new FieldDiff(fieldOrColName, oldVal, newVal));
                    }
                }
            }
        }
        return fieldDiffs;
    }

    /**
     * For the customSitesForForm context, puts a localized "custom" option with id "-2" at the top
     * of the allowed values. Without a search rule it is always added. With a name search it is
     * added only if the localized word contains the typed text. With any other search it is added
     * unless the criteria filter on id with condition is; any error there leaves it out.
     */
    @Override
    public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList, ListInfo info) {
        super.appendAllowedValues(referringEntity, referringField, allowedValuesList, info);
        if (APIContext.getAPIRequest().inputData.getContextParam() != null && "customSitesForForm".equals(APIContext.getAPIRequest().inputData.getContextParam())) {
            boolean addCustomOption = true;
            Rule searchRule = info.getSearchRule();
            if (searchRule != null) {
                Matcher nameMatcher = SITE_NAME_PATTERN.matcher(searchRule.toString());
                if (nameMatcher.find()) {
                    // Leading and trailing % wildcards are stripped before the case-insensitive
                    // check. For example, "%cus%" becomes "cus", which is contained in "custom",
                    // so the option is added.
                    String searchValue = RegExUtils.replaceAll(nameMatcher.group(1).trim(), "^%|%$", "");
                    addCustomOption = com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg("common.custom").toLowerCase().contains(searchValue.toLowerCase());
                } else {
                    addCustomOption = false;
                    try {
                        JSONObject inputJSON = APIContext.getAPIRequest().inputData.getInputJSON();
                        if (inputJSON != null) {
                            JSONObject listInfoJSON = inputJSON.optJSONObject("list_info");
                            if (listInfoJSON != null) {
                                Object searchCriteria = listInfoJSON.opt("search_criteria");
                                addCustomOption = !containsIdIsCriteria(searchCriteria);
                            }
                        }
                    } catch (Exception e) {
                        addCustomOption = false;
                    }
                }
            }
            if (addCustomOption) {
                HashMap hMap = new HashMap();
                hMap.put("id", "-2");
                hMap.put("name", com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg("common.custom"));
                allowedValuesList.addFirst(hMap);
            }
        }
    }

    /**
     * Works like containsFieldInCriteria but also requires condition "is" on the matching object.
     * Children are read with optJSONArray, so a "children" value that is not an array is ignored.
     */
    private boolean containsIdIsCriteria(Object criteria) {
        if (criteria instanceof JSONObject obj) {
            if ("id".equals(obj.optString("field")) &&
                    "is".equals(obj.optString("condition"))) {
                return true;
            }
            JSONArray children = obj.optJSONArray("children");
            if (children != null) {
                return containsIdIsCriteria(children);
            }
        } else if (criteria instanceof JSONArray arr) {
            for (int i = 0; i < arr.length(); i++) {
                if (containsIdIsCriteria(arr.opt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The ISDEFAULTSITE sort column is inserted at index 0, so it comes before every sort the
     * superclass added. The false flag is passed for its direction, and the user's sort only
     * orders sites within each value of that column.
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        query.addSortColumn(new SortColumn(Column.getColumn("SiteDefinition", "ISDEFAULTSITE"), false), 0);
    }
}
