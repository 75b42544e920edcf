/*
 * Adds depreciation checks on top of the default entity validation, for add and update requests
 * only and only when the base validation has passed. It reads the depreciation type name, useful
 * life and depreciation percent from the bean and requires exactly one of useful life or percent.
 * The two named accelerated methods also need a useful life. Every rejection is thrown as an
 * SDPAPIException with code 4001, so the returned flag only ever carries the base result.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.Arrays;
import java.util.Map;

public class AssetDepreciationValidator extends DefaultEntityValidator {
	
	public AssetDepreciationValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		boolean valid = super.validate(diff, currentBean, apiRequest);
		// The operation comes from the request held in APIContext, not from the apiRequest
		// parameter.
		EntityOperation op = APIContext.getAPIRequest().operation;
		AssetDepreciationBean bean = (AssetDepreciationBean) currentBean;
		// When the base validation reports false, these checks are skipped and that false is
		// returned unchanged.
		if (valid && (EntityOperation.ADD.equals(op) || EntityOperation.UPDATE.equals(op))) {
			// In the PATCH operation, the values of some fields may not be provided,
			// hence they should not be treated as NULL.
			// The fetch method will return the NULL value assigned for the field
			String depreciationType = bean.fetchDepreciationTypeName(null);
			Long usefulLife = bean.fetchUsefulLife(null);
			Double depreciationPercent = bean.fetchDepreciationPercent(null);
			// Validate depreciation_percent and useful_life
			if (!CommonUtil.isValidLong(usefulLife) && !CommonUtil.isValidDouble(depreciationPercent)) {
				// Neither value is usable, for example both are null, so the request names both
				// fields as missing.
				throw new SDPAPIException("asset.depreciation.percent.usefullife.missing", 4001,
						Arrays.asList("depreciation_percent","useful_life"));
			}
			else if (CommonUtil.isValidLong(usefulLife) && CommonUtil.isValidDouble(depreciationPercent)) {
				// Both values are usable, for example useful life 5 and percent 20.0, so supplying
				// both is rejected; together with the check above, exactly one must be set.
				throw new SDPAPIException("asset.depreciation.percent.usefullife.invalid", 4001,
						Arrays.asList("depreciation_percent", "useful_life"));
			}
			//Validate declining_balance_percent
			if(("Sum Of The Years Digit".equals(depreciationType) || "Double Declining Balance".equals(depreciationType)) && !CommonUtil.isValid(usefulLife)) {
				// "Sum Of The Years Digit" and "Double Declining Balance" derive their rate from
				// the useful life, so a percent alone is not accepted for them.
				throw new SDPAPIException("asset.depreciation.declinepercent.error", 4001);
			}
			
		}
		return valid;
	}

}
