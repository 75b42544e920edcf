/*
 * Customises history and lookups for the auto-upgrade entity: audit diffs of the two flags get
 * readable labels, the primary field is name with a fallback to id, deletes leave no history, and
 * referable users are limited to admins with an email address.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AUHistoryHandler extends CachedEntityHandler {
	public AUHistoryHandler(Entity entity) {
		super(entity);
	}

	/**
	 * For every diff except field "users", the two flag names become localized labels and
	 * "true"/"false" become enabled/disabled labels; other values are left as they are. Example:
	 * {name:isAUEnabled, previous_value:"false", current_value:"true"} becomes the au.au label
	 * with disabled → enabled. optString gives "" for a missing value, which matches neither case.
	 */
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		super.transformHistoryJson(historyJson, historyRowData);
		JSONArray diffJSONArray = historyJson.getJSONArray("diff");
		int jsonArrLen = diffJSONArray.length();
		for (int i = 0; i < jsonArrLen; i++) {
			JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
			JSONObject field = unitJSONObject.getJSONObject("field");
			String fieldName = field.optString("name");
			String previous_value = unitJSONObject.optString("previous_value");
			String current_value = unitJSONObject.optString("current_value");


			if (!fieldName.equals("users")) {
				if (fieldName.equals("isHotswapEnabled")) {
					field.put("name", SDPAPIUtil.getI18NString("au.hotswap"));
				} else if (fieldName.equals("isAUEnabled")) {
					field.put("name", SDPAPIUtil.getI18NString("au.au"));
				}


				if (previous_value.equals("true")) {
					unitJSONObject.put("previous_value", SDPAPIUtil.getI18NString("common.enabled"));
				} else if (previous_value.equals("false")) {
					unitJSONObject.put("previous_value", SDPAPIUtil.getI18NString("common.disabled"));
				}
				if (current_value.equals("true")) {
					unitJSONObject.put("current_value", SDPAPIUtil.getI18NString("common.enabled"));
				} else if (current_value.equals("false")) {
					unitJSONObject.put("current_value", SDPAPIUtil.getI18NString("common.disabled"));
				}
			}
		}
		return historyJson;
	}

	/**
	 * Returns null if the entity has neither a name nor an id field.
	 */
	public Field getPrimaryField(Entity entity) {
		Field field = EntityFields.getFieldByName(entity, "name");
		if (field == null) {
			field = EntityFields.getFieldByName(entity, "id");
		}
		return field;
	}

	/**
	 * Deleting records of this entity writes no history entry.
	 */
	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}

	/**
	 * Adds a left join from AaaAuthorizedRole to AaaRole on ROLE_ID to the shared joins list
	 * before the parent builds its criteria. The parent's criteria are then narrowed to role names
	 * SDOrgAdmin or SDAdmin and a non-null email id.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		List<String> role = new ArrayList<String>();
		role.add("SDOrgAdmin");
		role.add("SDAdmin");

		Join join = new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN);
		joins.add(join);
		Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		cri = cri.and(new Criteria(Column.getColumn("AaaRole", "NAME"), role.toArray(), QueryConstants.IN));
		cri = cri.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, QueryConstants.NOT_EQUAL));
		return cri;
	}
}
