/*
 * Adds custom-module rules on top of dynamic entity validation. Field validation first runs the
 * inherited checks. If they pass, it resolves the entity's module type and rejects, with error
 * 4007, any sub-entity or sub-form request that has no navigation info. validate turns each
 * Field-to-JSON entry in the "custom_operation_subrequest_datamap" transient value into an ADD
 * sub-request before the inherited validation runs. preProcess passes configuration-type input
 * through translation preprocessing.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class InstanceValidator extends DynamicEntityValidator {
	public InstanceValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);

		if(isValid){
			DynamicEntity dynamicEntity = ((DynamicEntity) entity);
			// The sub-module ID is used when set, so the sub-module's own entity type decides the
			// check below.
			Long moduleId = dynamicEntity.getSubModuleId()!=null? dynamicEntity.getSubModuleId(): dynamicEntity.getModuleId();
			String entityTypeStr = SDModuleUtil.getModuleDetails(moduleId).getModuleEntityType();
			// The stored type string is upper-cased to match the enum constant names; a value with
			// no matching constant makes valueOf throw IllegalArgumentException.
			CustomModuleConstants.CustomEntityType entityType = CustomModuleConstants.CustomEntityType.valueOf(entityTypeStr.toUpperCase());
			if ((entityType == CustomModuleConstants.CustomEntityType.SUB_ENTITY || entityType == CustomModuleConstants.CustomEntityType.SUB_FORM) && apiRequest.navigationInfo == null) {
				throw new SDPAPIException(4007);
			}
		}
		return isValid;
	}

	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// Only CONFIGURATION-type modules have their bean preprocessed for translation under the
		// entity name; other types leave the bean unchanged.
		if (((SDModule) entity).getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION)) {
			TranslationUtil.getInstance().preProcessInputData(currentBean, entity.getName());
		}
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if(apiRequest.getTransientValue("custom_operation_subrequest_datamap")!=null){
			Map<Field, JSONObject> refEntityDataMap = (Map<Field, JSONObject>) apiRequest.getTransientValue("custom_operation_subrequest_datamap");
			if(refEntityDataMap != null && !refEntityDataMap.isEmpty()) {
				Set<Map.Entry<Field, JSONObject>> refEntityDataSet = refEntityDataMap.entrySet();
				Iterator<Map.Entry<Field,JSONObject>> iterator = refEntityDataSet.iterator();
				while (iterator.hasNext()) {
					Map.Entry<Field, JSONObject> entry = iterator.next();
					Field field = entry.getKey();
					JSONObject subEntityObject = entry.getValue();
					// Each payload is wrapped as input for the field's referenced entity with no
					// ID, and the sub-request is forced to ADD, so these nested records are
					// created rather than updated.
					InputData refEntityData = new InputData(subEntityObject, null, field.getRefEntity(), (Long)null, true);
					apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.ADD ;
				}
			}
		}
		return super.validate(diff, currentBean, apiRequest);
	}

}
