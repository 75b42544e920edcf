/*
 * Admin handler for app actions that changes how their audit history is shown. When a value
 * changes, any side that is encrypted, judged by the IS_ENCRYPTED flag of ServiceActionConfig in
 * the old and new data, is masked as xxxx. A key entry carrying the current PARAM_KEY is appended
 * when the diff does not already include one. When history is shown, a change to the type field
 * has its new value replaced by a localised label before the parent's transform runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppActionHandler extends AdminEntityHandler {

	public AppActionHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo)

			throws Exception {

		// The parent's diff is rewritten into a new list, so the parent's list is never returned
		// directly.
		List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
		boolean new_is_encryted = ((Boolean) newdo.getRow("ServiceActionConfig").getBoolean("IS_ENCRYPTED").booleanValue());
		// With no old data, as when a record is created, the old value counts as unencrypted.
		boolean old_is_encryted = olddo == null ? false
				: ((Boolean) olddo.getRow("ServiceActionConfig").getBoolean("IS_ENCRYPTED").booleanValue());
		List<FieldDiff> fieldDiff_Updated = new ArrayList<>();
		// An empty diff yields an empty list, and no key entry is added to it.
		if (!fieldDiffs.isEmpty()) {
			String actionKey = "";
			boolean diffHasKey=false;
			for (int i = 0; i < fieldDiffs.size(); i++) {
				FieldDiff fieldDiff = fieldDiffs.get(i);
				actionKey = newdo.getRow("ServiceActionConfig").getString("PARAM_KEY");
				if (fieldDiff.getFieldOrColName().equals("value") || fieldDiff.getFieldOrColName().equals("PARAM_VALUE")) {
					// Only the encrypted side is masked. For example, a change from encrypted to
					// plain records xxxx as the old value and the real new value, while encrypted
					// on both sides masks both values.
					if(old_is_encryted && !new_is_encryted) {
						fieldDiff_Updated.add(new FieldDiff("value", "xxxx", fieldDiff.getNewValue()));
					}
					else if(!old_is_encryted && new_is_encryted) {
						fieldDiff_Updated.add(new FieldDiff("value", fieldDiff.getOldValue(),"xxxx"));
					}
					else if(new_is_encryted && old_is_encryted){
						fieldDiff_Updated.add(new FieldDiff("value", "xxxx", "xxxx"));
					}else {
						fieldDiff_Updated.add(fieldDiff);
					}
				}else {
					fieldDiff_Updated.add(fieldDiff);
					// Note whether the key already changed, so it is not added twice below.
					if(fieldDiff.getFieldOrColName().equals("key")) {
						diffHasKey = true;
					}
				}
				}
				// The key entry has no old value and the new row's PARAM_KEY as its new value; it
				// is skipped when PARAM_KEY is empty.
				if(!actionKey.isEmpty() && !diffHasKey) {
					fieldDiff_Updated.add(new FieldDiff("key",null,actionKey));
				}
			}
		
		return fieldDiff_Updated;
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		// Only entries for the type field are rewritten; all others go straight to the parent.
		if (histDiff.has("field") && histDiff.getString("field").equals("type")) {
			String current_value=histDiff.getString("current_value");
			// Maps known type values to message keys; for example, url_params is shown as the
			// message for admin.sms_conf.custom.urlparams.
			JSONObject transobj = new JSONObject().put("type", "sdp.request.externalaction.executor.type")
			.put("request_headers", "admin.sms_conf.custom.reqheaders")
			.put("url_params", "admin.sms_conf.custom.urlparams")
			.put("payload_params", "admin.sms_conf.custom.reqpayload")
			.put("auth_details", "common.authdetails");
			if(transobj.has(current_value)) {
				histDiff.put("current_value", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(transobj.getString(current_value)));
			}
			else {
				// Any other value v is looked up under admin.action.v.
				histDiff.put("current_value", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("admin.action."+current_value));
			}
			
		}
		return super.transformHistoryDiffJson(histDiff);
	}

}
