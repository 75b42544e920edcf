package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingBean extends EntityBeanObject{
	private static final Logger LOGGER = Logger.getLogger(AssetBookingBean.class.getName());
	/**
	 * Helper method to get ID for site and department type fields.
	 * @param bean
	 * @return ID of site or department. null for no site or department
	 */
	public Long getIDForRefEntity(Object bean) {
		// Only a null argument gives null. A present object without an id key yields 0 from
		// optLong, and a non-JSONObject argument fails the cast.
		if (bean == null) {
			return null;
		}
		JSONObject beanObject = (JSONObject) bean;
		return beanObject.optLong("id");
	}

	public Long getUserID() {
		return getIDForRefEntity(getBookingUser());
	}

	public Long getDeptID() {
		return getIDForRefEntity(this.optJSONObject("department"));
	}

	public JSONObject getBookingUser() {
		return this.optJSONObject("booked_by"); 
	}

	/**
	 * Sets the booking user's department and site, or null where the user has none.
	 */
	public void setDepartmentAndSite() {
		// Both start as null, so a user without a site or department, or a failed lookup, clears
		// the stored values.
		EntityBeanObject siteJSON = null, deptJSON = null;
		try {
			// Both lookups run before either object is built, so an exception in either leaves
			// site and department both null.
			Long siteId = ServiceDeskUtil.getInstance().getUserSite(this.getUserID());

			Long deptId = UserAdminUtil.getInstance().getUserDepartment(getUserID());

			// 0 and -1 are treated like null, meaning no site; the same rule applies to the
			// department below.
			if (siteId != null && siteId != 0 && siteId != -1) {
				EntityBeanObject siteData = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
				siteData.put("id", siteId);
				siteJSON = siteData;
			}
			if (deptId != null && deptId != 0 && deptId != -1) {
				EntityBeanObject deptData = EntityBeanObject.getNewBeanObject(Entity.getByName("department"));
				deptData.put("id", deptId);
				deptJSON = deptData;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting booking user's department and site: ", e);
		}
		
		// These puts sit outside the try, so they run even after a logged failure.
		this.put("site",siteJSON);
		this.put("department",deptJSON);
	}
	
	public Long getStartTime() {
		return (this.optJSONObject("start_time")).optLong("value");
	}
	
	public Long getEndTime() { 
		return (this.optJSONObject("end_time")).optLong("value");
	}

	public Long getCreatedTime() {
		return (this.optJSONObject("created_on")).optLong("value");
	}
	
	public void setDisplayId(Long display_id) {
		this.put("display_id",display_id);
	}

	public Long getDisplayId() {
		return this.optLong("display_id");
	}	
	
	public String getStartTimeDisplay() {
		return this.optJSONObject("start_time").optString("display_value");
	}
	
	public String getEndTimeDisplay() { 
		return this.optJSONObject("end_time").optString("display_value");
	}
	
	public JSONArray getBookedAssets() {
		return this.optJSONArray("booked_assets");
	}
	
	public JSONArray getBookingItems() {
		return this.optJSONArray("booking_items");
	}
	
	public Long getSiteID() {
		return getIDForRefEntity(this.optJSONObject("site"));
	}
	
	public String getStatusName() {
		String statusname = null;
    	JSONObject status = this.optJSONObject("status");
		// Returns null rather than an empty string when status or its name is absent, so callers
		// can tell that case apart.
		if(status != null && status != JSONObject.NULL && status.has("name")) {
			statusname= status.optString("name");
		}
		return statusname;
	}
	
	public String getInternalStatusName() {
		String statusname = null;
    	JSONObject status = this.optJSONObject("status");
		if(status != null && status != JSONObject.NULL && status.has("internal_name")) {
			statusname= status.optString("internal_name");
		}
		return statusname;
	}
	
	/**
	 * Falls back to the empty string when the user lookup throws. Only the user id is logged, not
	 * the exception.
	 */
	public String getUserName() {
		String name = "";
		Long userID = getUserID();
		try {
			name = UserAPIUtil.getInstance().getUserPartialData(userID, "user").optString("name");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting booking user details: {0}", userID);
		}
		
		return name;
	}
	
	public String getComments() {
		return this.optString("comments");
	}
	
	/**
	 * Wraps the time as {"value": ...} to match getStartTime. No display_value is written here.
	 */
	public void setStartTime(Long startTime) {
		JSONObject startTimeJSON = new JSONObject();
		startTimeJSON.put("value", startTime);
		this.put("start_time", startTimeJSON);
	}
	
	public void setEndTime(Long endTime) {
		JSONObject endTimeJSON = new JSONObject();
		endTimeJSON.put("value", endTime);
		this.put("end_time", endTimeJSON);
	}
	
	public void setComments(String comments) {
		this.put("comments", comments);
	}
	
	public void setBookingItems(JSONArray newAssets) {
		this.put("booking_items", newAssets);
	}
	
	public void setDisplayName(JSONArray display) {
		this.put("product_types", display);
	}
	
	/**
	 * null when status or its id is absent.
	 */
	public Long getStatusId() {
		Long statusId = null;
		JSONObject status = this.optJSONObject("status");
		if(status != null && status != JSONObject.NULL && status.has("id")) {
			statusId = status.optLong("id");
		}
		return statusId;
	}
	
	public void setStatus(EntityBeanObject status) {
		this.put("status", status);
	}
}
