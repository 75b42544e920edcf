/*
 * Checks one source-to-destination field mapping inside a sync rule request. The request must be a
 * sub-request whose parent carries the IntegrationSyncRule bean, which supplies the source device
 * type id and the destination module id. The source field must exist in that device type's
 * meta_info fields, and the destination field must exist on the entity for the destination module.
 * Their display types must match unless the destination references product or ci_status or is the
 * description field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class IntegrationFieldMappingValidator extends DefaultEntityValidator {

	public IntegrationFieldMappingValidator(Entity entity) {
		super(entity);
	}
	
	@Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		IntegrationFieldMapping fieldMapping = (IntegrationFieldMapping)currentBean;
		// The cast requires this validator to run for a sub-request; a top-level request throws
		// ClassCastException here.
		APIRequest parentRequest = ((APIRequest.SubApiRequest) req).getParentRequest();
		IntegrationSyncRule syncRule= ((IntegrationSyncRule)parentRequest.inputData.getCurrentBeanObject());
		String srcKey = fieldMapping.getSourceField();
		Long sourceDeviceTypeID =syncRule.getSourceModuleID();
		// The meta_info is looked up by the source device type id taken from the parent sync rule.
		JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(sourceDeviceTypeID);
		// An unknown source key, an unknown destination field and a display-type mismatch all
		// raise the same error on field_mapping.
		if(!metaInfo.getJSONObject("fields").has(srcKey)) {
			throw new SDPAPIException("sdp.cmdb.datasync.fieldmapping.error", 4001, "field_mapping");
		}
		JSONObject fieldMeta = metaInfo.getJSONObject("fields").getJSONObject(srcKey);
		String desKey = fieldMapping.getDestinationField();
		
		Long destinationModuleID = syncRule.getDestinationModuleID();
		String entityName = SDModuleUtil.getEntityName(destinationModuleID);
		Entity desEntity = Entity.getByName(entityName);
		Field desField= EntityFields.getFieldByName(desEntity, desKey);
		if(desField == null) {
			throw new SDPAPIException("sdp.cmdb.datasync.fieldmapping.error", 4001, "field_mapping");
		}
		// A destination field with no reference entity gets null, which matches neither exempt
		// name.
		String desRefEntity = desField.getRefEntity() !=null ?desField.getRefEntity().getName():null ;
		// Example: a source field mapped onto a destination field with a different display_type
		// fails, while a mapping onto a field that references product passes whatever the source
		// type.
		if(!("product".equals(desRefEntity) || "ci_status".equals(desRefEntity) || "description".equals(desField.getName())) && !desField.getDisplayType().equals(fieldMeta.getString("display_type"))) {
			throw new SDPAPIException("sdp.cmdb.datasync.fieldmapping.error", 4001, "field_mapping");
		}
		return super.validate(diff, currentBean, req);
    }
}
