/*
 * Validates custom widget location records. On add, and on update when the name changes, it checks
 * the part of the name before the first dot. It then checks whether show_to_requester may be
 * turned on for that location. On top-level updates that leave is_enabled false, it stops the
 * custom app's only enabled location from being disabled. The DefaultEntityValidator checks run
 * last.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field Validator for the Custom widget of Location type
 *
 */
public class CWLocationValidator extends DefaultEntityValidator{

	public CWLocationValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Method to validate the location. A custom module location must exist, and the space location
	 * needs the Space module and a facility portal.
	 */
	public void ValidateLocation(String loc) throws Exception{
		// A value with the cm_ prefix must name an existing module in SDModuleUtil. Apart from
		// space_campus, any other location passes without a check.
		if(loc.startsWith("cm_")){
			SDModule module = SDModuleUtil.getModuleDetails(loc);
			if(module == null){
				throw new SDPAPIException("customwidget.loc.error", new Object[]{"location",""}, 4001, "location");
			}
		}
		else if(loc.equals("space_campus") && !(ServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()))){
			throw new SDPAPIException("customwidget.loc.error", new Object[]{"location",""}, 4001, "location");
		}
	}

	/**
	 * Prefers the new name from the diff, falls back to the stored name on the bean, and returns
	 * null when neither has one.
	 */
	private String getLocationName(Map<String, FieldDiff> fieldDiff, EntityBeanObject currentBean) throws Exception {
		String location = null;
		if(fieldDiff.containsKey("name")) {
			location = fieldDiff.get("name").getNewValue().toString();
		}
		else if(currentBean.has("name")) {
			location = currentBean.getString("name");
		}
		return location;
	}

	public void ValidateRequesterVisibility(Map<String, FieldDiff> fieldDiff, EntityBeanObject currentBean, APIRequest request) throws Exception {
		boolean showToRequester;
		if(request.operation.equals(EntityOperation.ADD)) {
			if(!currentBean.has("show_to_requester")) {
				return;
			}
			showToRequester = currentBean.getBoolean("show_to_requester");
		}
		else if(request.operation.equals(EntityOperation.UPDATE)) {
			if(!fieldDiff.containsKey("show_to_requester")) {
				return;
			}
			// Parsing the string form means only a value reading "true" (any case) turns
			// visibility on; null or any other text counts as false and skips the check.
			showToRequester = Boolean.parseBoolean(String.valueOf(fieldDiff.get("show_to_requester").getNewValue()));
		}
		else {
			return;
		}

		if(!showToRequester) {
			return;
		}

		String location = getLocationName(fieldDiff, currentBean);
		// Only a request that turns visibility on is checked, against the location resolved by
		// getLocationName.
		if(CustomWidgetUtil.getInstance().isRequesterVisibilityUnsupported(location)) {
			throw new SDPAPIException("api.invalid.input", 4001, "show_to_requester");
		}
	}

	@Override
	public boolean validate(Map<String, FieldDiff> fieldDiff, EntityBeanObject currentBean, APIRequest request) throws Exception {
		/*Operation = POST*/
		if(request.operation.equals(EntityOperation.ADD)){
			// The dot is escaped because split takes a regex. A name with no dot is passed whole,
			// so "cm_x.details" checks "cm_x" and "cm_x" checks "cm_x".
			String[] locs = currentBean.getString("name").split("\\.");
			ValidateLocation(locs[0]);
		}
		/*Operation = PUT*/
		else if(request.operation.equals(EntityOperation.UPDATE) && fieldDiff.containsKey("name")){
			String[] locs = fieldDiff.get("name").getNewValue().toString().split("\\.");
			ValidateLocation(locs[0]);
		}

		ValidateRequesterVisibility(fieldDiff, currentBean, request);

		/*Restricting user from disabling last enabled location*/
		if(request.operation.equals(EntityOperation.UPDATE) && !request.isSubRequest() && !currentBean.getBoolean("is_enabled")){
			// locationMapping is keyed by custom app id, and each entry lists that app's enabled
			// locations.
			String app_id = currentBean.getJSONObject("custom_app").getString("id");
			JSONObject loc_mapping = CustomWidgetUtil.getInstance().getCustomAppDetails().getJSONObject("locationMapping");
			JSONArray enabledLocations = loc_mapping.optJSONArray(app_id);

			String location = getLocationName(fieldDiff, currentBean);
			// The location counts as the last one when the app has exactly one enabled entry and
			// either no name could be resolved or the name matches that entry. With two enabled
			// entries the update is allowed.
			boolean isLastEnabledLocation = enabledLocations !=null && enabledLocations.length()==1 && (location==null || location.equals(enabledLocations.getJSONObject(0).optString("name")));

			if(isLastEnabledLocation){
				throw new SDPAPIException("customwidget.loc.error", new Object[]{"location",""}, 4001, "location");
			}
		}
		// The parent validation runs only after every location-specific check has passed.
		boolean valid = super.validate(fieldDiff, currentBean, request);
		return valid;
	}
}
