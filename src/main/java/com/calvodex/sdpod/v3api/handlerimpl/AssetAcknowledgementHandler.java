package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetAcknowledgementBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AcknowledgementUtil;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler class for AssetAcknowledgement Entity with custom operations.
 *
 * Supports the following convenience operations:
 * - save_acknowledgement - Save form data (for requesters)
 * - remind_acknowledgement - Send reminder (for techs)
 * - metadata - Returns metainfo and available links
 */
public class AssetAcknowledgementHandler extends DefaultEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(AssetAcknowledgementHandler.class.getName());

    public AssetAcknowledgementHandler(Entity e) {
        super(e);
    }

    /**
     * Override to let users without asset view access (e.g., asset owners) access
     * only the asset acknowledgements they own.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A skipped authorization returns before the asset build check and the owner and site
        // checks.
        if(apiRequest.requestPolicy.skipAuthorization){
            return true;
        }
        boolean isAuthorizedAs = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // If asset build, prevent access to asset acknowledgement
        if(isAuthorizedAs && ServiceDeskUtil.getInstance().isAssetBuild()){
            // In an asset build, access is denied even when the parent grants it.
            isAuthorizedAs = false;
        }

        // Check if the user is an acknowledgement user and match the owned by details
        if (isAuthorizedAs && eob instanceof AssetAcknowledgementBean){
            Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
            boolean hasAssetViewAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");

            boolean isExternalUser = !hasAssetViewAccess;
            // The owner check applies only to users without ViewInventoryWS; users with it go
            // straight to the site check.
            if(isExternalUser){
                // Check if the logged-in user is the owner of the acknowledgement
                JSONObject ownedByObj = eob.optJSONObject("owned_by");
                long ownerId = 0;
                if (ownedByObj != null){
                    ownerId = ownedByObj.optLong("id", 0L);
                }
                // Deny access if the acknowledgement is owned by another user
                if (ownerId > 0 && !userId.equals(ownerId)){
                    return false;
                }
            }
            // Check if tech has site restrictions and if so, verify asset access
            boolean isSiteRestricted = hasAssetViewAccess && ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId);
            if(isSiteRestricted){
                long assetId = ((AssetAcknowledgementBean) eob).getAsset();
                // Acknowledgements with no asset id (0 or less) are not checked against the user's
                // site access.
                if(assetId > 0 && !AssetUtil.getInstance().isUserAllowed(userId, assetId)){
                    return false;
                }
            }
        }
        return isAuthorizedAs;
    }

    /**
     * Override getLinks to control which links are shown based on user permissions.
     * Uses role names instead of permission levels:
     * - ModifyInventoryWS role: _remind_acknowledgement link (for techs who can modify)
     * - CreateInventoryWS role: _remind_acknowledgement link
     * - Other users (requesters): _save_acknowledgement link
     */
    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        JSONArray links = new JSONArray();
        JSONArray linksFromEntity = super.getLinks(eid, apiRequest, eob, forListView, includeList);
        int linksFromEntityLength = linksFromEntity.length();

        // Only one link name passes, chosen by role: remind for ModifyInventoryWS or
        // CreateInventoryWS holders, save for everyone else. Every other link from the parent is
        // dropped.
        for (int i = 0; i < linksFromEntityLength; i++) {
            JSONObject link = linksFromEntity.getJSONObject(i);
            // Check user role instead of permission level
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS") ||
               ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")){
                // User has ModifyInventoryWS or CreateInventoryWS role - show remind_acknowledgement link
                if("_remind_acknowledgement".equals(link.getString("name"))){
                    links.put(link);
                }
            }else{
                // User is a requester (no role) - show save_acknowledgement link
                if ("_save_acknowledgement".equals(link.getString("name"))) {
                    links.put(link);
                }
            }
        }
        return links;
    }

    /**
     * Override to include 'name' field of the asset sub-entity in list view.
     */
    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData){
        ArrayList<String> assetsSubFieldsList = new ArrayList<>();
        assetsSubFieldsList.add("name");

        if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")){
            String forParam = inputData.getInputJSON().optString("for");
            // Only the asset's "name" subfield is forced in, and only when "for" is
            // asset_acknowledgement_list_view; all other cases fall through to the parent.
            if("asset_acknowledgement_list_view".equals(forParam) && assetsSubFieldsList.contains(childfield.getName())){
                return true;
            }
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    /*
     * Fields that requester-role users (non-techs) are allowed to receive in list view.
     */
    private static final Set<String> REQUESTER_ALLOWED_FIELDS = new LinkedHashSet<>(Arrays.asList(
            "asset", "created_by", "created_on", "id",
            "module", "owned_by", "product",
            "site", "status", "acknowledged_by", "acknowledged_on",
            "comments", "form_data", "acknowledgement_id", "last_modified_by", "last_modified_on"
    ));

    /**
     * Override to restrict fields for non-tech (requester) users in list view.
     * Tech users have ViewInventoryWS role or are system users and see all fields.
     * Requester users only see fields in REQUESTER_ALLOWED_FIELDS.
     */
    @Override
    protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
        @SuppressWarnings("unchecked")
        ArrayList<String> fieldsToInclude = (ArrayList<String>) listInfo.getRequiredFields();
        // Determine user type: system user is always tech, techs with ViewInventoryWS have access
        boolean hasAssetViewAccess = false;
        boolean isSystemUser = false;
        // If either check throws, both flags stay false and the caller is treated as a requester,
        // so the field list is narrowed rather than widened.
        try {
            isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();
            hasAssetViewAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
        } catch (Exception e) {
            LOGGER.warning("Error checking asset view permission in modifyListInfo: " + e.getMessage());
        }
        // Non-tech users have no ViewInventoryWS role
        if(!isSystemUser && !hasAssetViewAccess){
            if(fieldsToInclude != null && !fieldsToInclude.isEmpty()){
                // Only keep fields that are in the allowed list
                fieldsToInclude.retainAll(REQUESTER_ALLOWED_FIELDS);
            }else{
                // No fields explicitly requested - default to allowed fields only
                fieldsToInclude = new ArrayList<>(REQUESTER_ALLOWED_FIELDS);
            }
            listInfo.setFieldsRequired(fieldsToInclude);
        }
        // Auto-include reminded_on field for techs/system users
        if(fieldsToInclude != null && !fieldsToInclude.contains("reminded_on")){
            if(hasAssetViewAccess || isSystemUser){
                fieldsToInclude.add("reminded_on");
            }
        }

        return super.modifyListInfo(listInfo, apiRequest, module);
    }

    /**
     * Handle custom convenience operations:
     * - remind_acknowledgement - Send reminder to requester
     * - save_acknowledgement - Save form data
     * - metadata - Return metainfo and links
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        EntityOperation operation = apiRequest.operation;

        // Handle remind_acknowledgement operation
        if(operation == EntityOperation.UPDATE && "remind_acknowledgement".equals(operationName)){
            return AcknowledgementUtil.getInstance().processAssetAcknowledgementReminder(entity, apiRequest);
        }
        // Handle save_acknowledgement operation
        if(operation == EntityOperation.UPDATE && "save_acknowledgement".equals(operationName)){
            return AcknowledgementUtil.getInstance().processAssetAcknowledgementSave(entity, apiRequest);
        }
        // Handle metadata operation
        if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("metadata")) {
            APIResult response = null;

            JSONObject metadataJson = new JSONObject();
            JSONObject metaInfoObj = super.getMetaInfoFor(apiRequest);
            metadataJson.put("metainfo", metaInfoObj);

            Long entityID = apiRequest.entityId;
            JSONArray links;
            // Without an entity id, links are built for list view with no bean, so the parent
            // decides them without a record.
            if (entityID == null) {
                links = getLinks(null, apiRequest, null, true, null);
            } else {
                links = getLinks(entityID, apiRequest, EntityBeanUtil.getTempObject(apiRequest.entity, entityID), false, null);
            }

            metadataJson.put("links", links);
            response = new APIResult(new EntityOrRelationshipResponse("metadata"));
            response.er.setData(metadataJson);
            return response;
        }

        // For all other operations, use default handling
        return super.handleOperation(apiRequest);
    }

    /**
     * Applies scoping rules for viewing asset acknowledgements.
     *
     * Users without ViewInventoryWS only see acknowledgements they own;
     * site-restricted ViewInventoryWS users are restricted by the asset's site.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // System users have no scoping rules
        if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            // System users get no owner or site scoping at all.
            return;
        }

        // Check user permissions once upfront
        boolean hasAssetViewAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
        // Site restriction here comes from the "Restrict site access" role, while isAuthorized
        // uses isRestrictedAccess("Assets", userId).
        boolean isSiteRestrictedTech = hasAssetViewAccess && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access");
        if(!hasAssetViewAccess){
            // Non-tech users (requesters): restrict to acknowledgements where they are the owner
            Criteria ownerCriteria = new Criteria(Column.getColumn("AssetAcknowledgement", "OWNEDBY"), MDHThreadLocal.getUserId(), QueryConstants.EQUAL);
            Criteria existingCriteria = query.getCriteria();
            // The owner criterion is ANDed onto any existing criteria, so filters already on the
            // query still apply.
            query.setCriteria(existingCriteria != null ? existingCriteria.and(ownerCriteria) : ownerCriteria);
        }
        // Site restriction (only for technicians with site restriction)
        if (isSiteRestrictedTech) {
            String filterName = CommonAPIRequestUtil.getFilterByName(apiRequest);
            // The pending filter skips the site criteria because getFilterCriteria already limits
            // that filter to acknowledgements owned by the current user.
            if (!"pending_asset_acknowledgements".equals(filterName)) {
                // The Resources join is added only when that table is not already in the query, so
                // the site criteria has the asset columns without a second join.
                if (!query.getTableList().contains(Table.getTable("Resources"))) {
                    query.addJoin(new Join("AssetAcknowledgement", "Resources",
                            new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                }
                ServiceDeskUtil.getInstance().addSiteCriteria(query, null, apiRequest.userId);
            }
        }
    }

    /**
     * Valid filter_by values for asset acknowledgement list view API.
     */
    private static final Set<String> VALID_FILTER_NAMES = new HashSet<>(Arrays.asList(
            "pending_asset_acknowledgements",
            "all_asset_acknowledgements"
    ));

    /**
     * Field path compared against each search_criteria entry's "field" value.
     */
    private static final String ACKNOWLEDGEMENT_ID_FIELD = "acknowledgement_id.id";

    @Override
    protected Criteria getFilterCriteria (SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria criteria = super.getFilterCriteria(sq, input, navigationInfo);
        JSONObject listInfoObj = input.getListInfo();
        JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
        // With no filter_by the name is null; with filter_by but no name it is empty. Both pass
        // validation and then reach the default scope below.
        String filterName = filterBy != null ? filterBy.optString("name", "") : null;
        JSONObject searchCriteriaJO = listInfoObj.optJSONObject("search_criteria");
        JSONArray searchCriteriaJA = listInfoObj.optJSONArray("search_criteria");
        // Validate filter_by value
        if(filterName != null && !filterName.isEmpty() && !VALID_FILTER_NAMES.contains(filterName)){
            throw new SDPAPIException(4001, "filter_by");
        }

        // Determine user type once upfront to avoid repeated permission checks
        boolean isSystemUser = false;
        boolean hasAssetViewAccess = false;
        // If either check throws, both flags stay false and the caller gets the requester rule
        // below, which requires the pending filter.
        try {
            isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();
            hasAssetViewAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
        } catch (Exception e) {
            LOGGER.warning("Error checking asset view permission: " + e.getMessage());
        }

        // System users or users with ViewInventoryWS role are techs - allow filters
        // Non-techs may only list with the pending filter, unless navigating
        if(!isSystemUser && !hasAssetViewAccess){
            // A non-null navigationInfo lets requesters through without the pending filter;
            // without it they get error 4002.
            if(!"pending_asset_acknowledgements".equals(filterName) && navigationInfo == null){
                throw new SDPAPIException(4002);
            }
        }

        // This join is added on every call because both scope branches below filter on
        // AcknowledgementStatus.INTERNALNAME.
        Join statusJoin = new Join("AssetAcknowledgement", "AcknowledgementStatus",
                new String[]{"STATUSID"}, new String[]{"ID"}, Join.INNER_JOIN);
        sq.addJoin(statusJoin);

        // The pending filter also narrows techs to acknowledgements they own, not only requesters.
        if("pending_asset_acknowledgements".equals(filterName)) {
            // Pending filter: Only show pending acknowledgements owned by current user
            Criteria scopeCri = new Criteria(Column.getColumn("AssetAcknowledgement", "OWNEDBY"), MDHThreadLocal.getUserId(), QueryConstants.EQUAL);
            scopeCri = scopeCri.and(new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"), "pending", QueryConstants.EQUAL));
            criteria = SDPAPIUtil.mergeCriteria(criteria, scopeCri);
        } else if(!AcknowledgementUtil.hasStatusFieldInCriteria(searchCriteriaJA, searchCriteriaJO) && !hasAcknowledgementIdInCriteria(searchCriteriaJA, searchCriteriaJO)) {
            // Default scope: hide canceled acknowledgements
            // Only applies when status is not in criteria and no specific acknowledgement_id filter
            Criteria scopeCri = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"), "canceled", QueryConstants.NOT_EQUAL);
            criteria = SDPAPIUtil.mergeCriteria(criteria, scopeCri);
        }
        return criteria;
    }

    /**
     * Check if acknowledgement_id is present in search_criteria (array or object format).
     */
    private static boolean hasAcknowledgementIdInCriteria(JSONArray searchCriteriaJA, JSONObject searchCriteriaJO) {
        // search_criteria arrives as either an array or a single object. Only top-level entries
        // are checked, by an exact match on the field name.
        if (searchCriteriaJA != null && searchCriteriaJA.length() > 0) {
            for (int i = 0; i < searchCriteriaJA.length(); i++) {
                JSONObject criteriaObj = searchCriteriaJA.optJSONObject(i);
                if (criteriaObj != null && ACKNOWLEDGEMENT_ID_FIELD.equals(criteriaObj.optString("field", ""))) {
                    return true;
                }
            }
        }
        if (searchCriteriaJO != null && !searchCriteriaJO.isEmpty() && ACKNOWLEDGEMENT_ID_FIELD.equals(searchCriteriaJO.optString("field", ""))) {
            return true;
        }
        return false;
    }
}
