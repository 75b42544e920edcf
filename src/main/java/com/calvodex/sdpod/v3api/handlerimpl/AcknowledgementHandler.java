/*
 * V3 API handler for acknowledgements that adds site-based restriction, a reminder action, a
 * metadata action and status filtering on top of the default entity handling. Authorization and
 * list scoping both limit a restricted user to acknowledgements linked through
 * AssetAcknowledgement to resources in that user's sites. Listing also joins AcknowledgementStatus
 * and hides canceled acknowledgements unless the search criteria mention status. The reminded_on
 * and interval fields are always requested in list results.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AcknowledgementBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AcknowledgementUtil;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * V3 API Handler for the Acknowledgement.
 */
public class AcknowledgementHandler extends DefaultEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(AcknowledgementHandler.class.getName());

	public AcknowledgementHandler(Entity entity) {
		super(entity);

	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// Requests whose policy skips authorization bypass the role check, the asset-build check
		// and the site check.
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (isAuthorized && ServiceDeskUtil.getInstance().isAssetBuild()) {
			isAuthorized = false;
		}
		// The site check applies only to requests for a single acknowledgement, where entityId is
		// set and the bean is an AcknowledgementBean; list requests are scoped in
		// applyScopingRulesForSelectQuery instead.
		if (isAuthorized && eob instanceof AcknowledgementBean && apiRequest.entityId != null) {
			Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
			if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
				// The query looks for any AssetAcknowledgement row of this acknowledgement whose
				// asset resource passes the user's site criteria.
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
				subQuery.addJoin(new Join("AssetAcknowledgement", "Resources", new String[] { "ASSETID" },
						new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
				subQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
				Criteria ackCriteria = new Criteria(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"),
						apiRequest.entityId, QueryConstants.EQUAL);
				subQuery.setCriteria(ackCriteria);
				ServiceDeskUtil.getInstance().addSiteCriteria(subQuery, null, userId, "Resources");
				DataObject resultDO = DataAccessUtil.getInstance().get(subQuery);
				// If no such row exists, access is denied outright, even though the role check
				// granted it.
				if (!resultDO.containsTable("AssetAcknowledgement")) {
					return false;
				}
			}
		}
		return isAuthorized;
	}

	/**
	 * Handles the remind_acknowledgement convenience operation on update and
	 * the metadata convenience operation.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;

		// Only the UPDATE operation triggers a reminder; the same operation name under another
		// verb falls through to the later branches.
		if (operation == EntityOperation.UPDATE && "remind_acknowledgement".equals(operationName)) {
			return AcknowledgementUtil.getInstance().processAcknowledgementReminder(entity, apiRequest);
		}

		// For metadata, the response carries the entity meta info plus links, and no record data.
		if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("metadata")) {
			APIResult response =null;
			JSONObject metadataJson = new JSONObject();
			JSONObject metaInfoObj = super.getMetaInfoFor(apiRequest);
			metadataJson.put("metainfo", metaInfoObj);
			
			JSONArray links; 
			Long entityID = apiRequest.entityId;
			// Without an id, collection-level links are built; with an id, a temporary bean for
			// that record supplies the record-level links.
			if(entityID==null) {
				links  = super.getLinks(null, apiRequest, null, true, null);
			}else {
				links  = super.getLinks(entityID,apiRequest, EntityBeanUtil.getTempObject(apiRequest.entity, entityID), false,null);
				
			}
			
			metadataJson.put("links", links);
			response = new APIResult(new EntityOrRelationshipResponse("metadata"));

			response.er.setData(metadataJson);
			return response;
		}
		
		return super.handleOperation(apiRequest);
	}

	/**
	 * This method is used to include the list fields
	 * reminded_on and interval in the response.
	 * @param listInfo
	 * @param apiRequest
	 * @param module
	 * @return ListInfo
	 * @throws Exception
	 */
	@Override
	protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
		// The list is changed in place and then handed to the parent. A null list is left alone.
		ArrayList<String> fieldsToInclude = (ArrayList<String>) listInfo.getRequiredFields();
		// The presence of reminded_on is taken to mean both fields are already there, so the pair
		// is added only once.
		if (fieldsToInclude != null && !fieldsToInclude.contains("reminded_on")) {
			fieldsToInclude.add("reminded_on");
			fieldsToInclude.add("interval");
		}
		return super.modifyListInfo(listInfo, apiRequest, module);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// System users in the API get no site scoping.
		if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return;
		}
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
			subQuery.addJoin(new Join("AssetAcknowledgement", "Resources", new String[] { "ASSETID" },
					new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
			subQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"));

			ServiceDeskUtil.getInstance().addSiteCriteria(subQuery, null, apiRequest.userId, "Resources");

			// The subquery yields the IDs of acknowledgements tied to assets in the user's sites.
			// The outer query then keeps only AcknowledgementDirectory rows whose ID is in that
			// set, ANDed with any criteria it already has.
			DerivedColumn dc = new DerivedColumn("ACKNOWLEDGEMENTID", subQuery);
			Criteria siteCriteria = new Criteria(Column.getColumn("AcknowledgementDirectory", "ID"), dc,
					QueryConstants.IN);
			Criteria existing = query.getCriteria();
			query.setCriteria(existing != null ? existing.and(siteCriteria) : siteCriteria);
		}
	}

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo)
            throws SDPAPIException {
        Criteria criteria = super.getFilterCriteria(sq, input,navigationInfo);
        JSONObject listInfoObj = input.getListInfo();
        JSONArray searchCriteriaJA = listInfoObj.optJSONArray("search_criteria");
        JSONObject searchCriteriaJO = listInfoObj.optJSONObject("search_criteria");

        // This inner join is added on every list query; it both lets INTERNALNAME be filtered and
        // drops acknowledgements that have no matching status row.
        Join statusJoin = new Join("AcknowledgementDirectory", "AcknowledgementStatus",
                new String[]{"STATUSID"}, new String[]{"ID"}, Join.INNER_JOIN);
        sq.addJoin(statusJoin);

        // Canceled acknowledgements are hidden unless the search filters on status
        if (!AcknowledgementUtil.hasStatusFieldInCriteria(searchCriteriaJA, searchCriteriaJO)) {
            // The exclusion is merged with the parent's filter, so a list with no status in its
            // search shows every status except canceled.
            Criteria scopeCri = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"), "canceled", QueryConstants.NOT_EQUAL);
            criteria = SDPAPIUtil.mergeCriteria(criteria, scopeCri);
        }
        return criteria;
    }
}
