/*
 * After the parent's preprocessing, each listed installation field that is present in a non-empty
 * bean with an empty value is set to "-"; fields that are absent stay absent.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIConstants;

import java.util.Map;

public class ServicePackEntityValidator extends DefaultEntityValidator {
	
	public ServicePackEntityValidator(Entity entity) {
		super(entity);
	}
	public void preProcess( Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		//empty values of not nullable installation fields are replaced with "-"
		if(!currentBean.isEmpty()) {
			for(String field: SoftwareAPIConstants.SERVICE_PACK_INSTALLATION_NOT_NULLABLE_FIELDS) {
				if(currentBean.has(field)) {
					String value = currentBean.optString(field);
					if(value == null || value.equals("")) {
						currentBean.put(field, "-");
					}
				}
			}
		}
	}
}
