/*
 * Serves the acknowledgement configuration entity through the cached entity handler, changing only
 * authorization, metadata, the referred entity and history text. Authorization is skipped when the
 * request policy says so. Otherwise it takes the parent result but refuses access in an asset
 * build. The applies_to field and its child fields are always kept in metadata, the referred
 * entity is fixed, and the primary value for history is read from the AcknowledgementConfigProps
 * row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * V3 API Handler for the Acknowledgement configuration.
 */
public class AcknowledgementConfigHandler extends CachedEntityHandler {

	public AcknowledgementConfigHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// A request policy that skips authorization short-circuits every check below, including
		// the asset-build refusal.
		if(apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// Even a user the parent handler admits is refused in an asset build; a refusal from the
		// parent is never turned into an approval.
		if (isAuthorized && ServiceDeskUtil.getInstance().isAssetBuild()) {
			isAuthorized = false;
		}
		return isAuthorized;
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// applies_to is listed in meta info whatever the parent would decide; every other field
		// follows the parent rule.
		if ("applies_to".equals(field.getName())) {
			return true;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		// Keyed on the parent field, so every child of applies_to is included, while children of
		// other fields follow the parent rule.
		if ("applies_to".equals(f.getName())) {
			return true;
		}
		return super.includeChildFields(f, childfield, inputData);
	}

	/**
	 * Returns the asset_asset entity for any bean, including null, since the argument is not read.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		return Entity.getByName("asset_asset");
	}

	/**
	 * Builds the label used as the primary value in history from the AcknowledgementConfigProps
	 * row; for ACKNOWLEDGEMENTCONFIGID 5 and ENTITY_ID 7 the result is "ConfigId: 5 EntityId: 7",
	 * and a null column prints as null through string concatenation. Returns null when the table
	 * or the row is absent; entityObj and historyDiffValues are not read.
	 */
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		String currentValue = null;
		if (dataObject.containsTable("AcknowledgementConfigProps")) {
			Row row = dataObject.getRow("AcknowledgementConfigProps");
			if (row != null) {
				Long configEntityId = (Long) row.get("ENTITY_ID");
				Long configId = (Long) row.get("ACKNOWLEDGEMENTCONFIGID");
				currentValue = "ConfigId: "+configId + " EntityId: "+configEntityId;
			}
		}
		return currentValue;
	}

	@Override
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff) {
		super.populateSystemLog(resultJSON, operation, fieldDiff);
	}
}
