/*
 * Cached V3 API handler for acknowledgement statuses. Its lists can be narrowed to the status set
 * used by acknowledgements or the one used by asset acknowledgements. A filter_by name picks the
 * set for plain list requests. For allowed values, the set is picked by the referring module's
 * plural API name when no acknowledgement_id transient value is present. Access is denied on asset
 * builds unless the request policy skips authorization.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcknowledgementStatusHandler extends CachedEntityHandler {

	/**
	 * Internal names of the statuses shown for acknowledgements.
	 */
	private static final String[] ACKNOWLEDGEMENT_STATUSES = { "acknowledged", "canceled", "partially_acknowledged",
			"pending" };
	/**
	 * Internal names of the statuses shown for asset acknowledgements; pending and canceled appear
	 * in both sets.
	 */
	private static final String[] ASSET_ACKNOWLEDGEMENT_STATUSES = { "pending", "canceled", "received",
			"not_received" };

	public AcknowledgementStatusHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (isAuthorized && ServiceDeskUtil.getInstance().isAssetBuild()) {
			isAuthorized = false;
		}
		return isAuthorized;
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo)
			throws SDPAPIException {
		// The parent's filter is not used here, so the result is either one of the two IN criteria
		// or null.
		Criteria c = null;
		JSONObject listInfoObj = input.getListInfo();

		// Both the filter_by object and its name must be present. An unrecognised name leaves the
		// criteria null.
		if(!listInfoObj.isNull("filter_by")) {
			if(!listInfoObj.optJSONObject("filter_by").isNull("name")) {
			JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
				if ("acknowledgements_filter".equals(filterBy.optString("name"))) {
					c = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"),
							ACKNOWLEDGEMENT_STATUSES, QueryConstants.IN);
				}else if("asset_acknowledgement_filter".equals(filterBy.optString("name"))) {
					c = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"),
							ASSET_ACKNOWLEDGEMENT_STATUSES, QueryConstants.IN);
				}
			}
		}
		return c;
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField,
			Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception 
	{
		// The parent criteria are computed from the incoming toReturn before it may be replaced
		// below.
		Criteria cri = super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		String entityAPIPluralName = SDModuleUtil.getModuleDetails(referringEntity.getName()).getApiPluralName();
		
		// When an acknowledgement_id transient value is set, the incoming criteria are kept
		// instead of being swapped for a status set.
		if(apiRequest.getTransientValue("acknowledgement_id") == null)
		{
			// For example, a referring module whose plural name is asset_acknowledgements gets
			// INTERNALNAME IN (pending, canceled, received, not_received).
			if(entityAPIPluralName != null && "asset_acknowledgements".equals(entityAPIPluralName))
			{
				toReturn = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"),
						ASSET_ACKNOWLEDGEMENT_STATUSES, QueryConstants.IN);
			}
			else if(entityAPIPluralName != null && "acknowledgements".equals(entityAPIPluralName))
			{
				toReturn = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"),
						ACKNOWLEDGEMENT_STATUSES, QueryConstants.IN);
			}
		}
		
		// The chosen criteria are merged with the parent's result, so the parent's restrictions
		// still apply.
		toReturn = SDPAPIUtil.mergeCriteria(toReturn, cri);
		return toReturn;
	}

}
