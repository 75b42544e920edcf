/*
 * Adds barcode label checks after the default validation succeeds. The label name from the raw
 * input must avoid a set of special characters. On add or update, any design is checked by the
 * canvas validator. Failures are reported as 4001 errors.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CanvasUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BarcodeLabelPropertiesValidator extends DefaultEntityValidator{

	public BarcodeLabelPropertiesValidator(Entity entity) {
		super(entity);
	}
	
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req)throws Exception {
		
		EntityOperation operation = req.operation;
		boolean is_valid = super.validate(diff, currentBean, req);
		if(is_valid) {
			// The raw request JSON is read rather than the bean, so only fields the caller
			// actually sent are checked.
			JSONObject raw_json = new JSONObject(req.inputData.getInputJSON().optString("barcode_label_property"));
			if(raw_json.has("name")) {
				String name = raw_json.optString("name");
				// Non-empty name without any of the listed special characters
				String nameRegex = "^[^~`#%^&*()+={}\\[\\]\\\\|;\"<>]+$";
				// The pattern needs at least one character and none of the listed ones, so Asset
				// Tag-1 passes while Tag#1 or an empty name fails.
				if(!Pattern.matches(nameRegex, name)) {
					throw new SDPAPIException("apicodes.4001", "name", 4001, (String) null);
				}
			}
			if(raw_json.has("design") && (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation))) {
				JSONObject canvasJson = new JSONObject(raw_json.optString("design"));
				try {
					CanvasUtil.validateCanvasDesign(canvasJson);
				}catch(Exception ex) {
					ex.printStackTrace();
					throw new SDPAPIException("sdp.admin.common.save.failure.defaulterror",
							SDPAPIUtil.getI18NString("barcode.qrcode.label"),4001, (String) null);
				}
			}
		}
		
		return is_valid;
	}
}
