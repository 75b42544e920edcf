/*
 * Typed accessors over a JSON-backed user record. Each getter reads one key with the lenient opt*
 * calls, so a missing key yields a default such as an empty string, null or false rather than an
 * exception. Each setter writes its key back with put. The domain and the department are nested
 * JSON objects. Department lookups check validity with CommonUtil and then hand site queries to
 * the nested DepartmentBean. The only state kept outside the JSON is the isDepartmentChanged flag,
 * which callers set and read themselves.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserBean extends EntityBeanObject {

	private static final Logger LOGGER = Logger.getLogger(UserBean.class.getName());

	/**
	 * Returns the nested domain object, or null when the key is absent or does not hold an object;
	 * getDomainName passes this value on unchanged.
	 */
	public Object getDomain() {
		return optJSONObject("domain");
	}

	public void setDomain(JSONObject jObj) {
		put("domain", jObj);
	}

	public String getEmail() {
		return optString("email_id");
	}

	public String getLoginName() {
		return optString("login_name");
	}

	public String getPassword() {
		return optString("password");
	}

	public String getDomainName() {
		return getDomainNameForRefEntity(getDomain());
	}

	/**
	 * Works on any reference-entity object, not only the domain. The argument must be a JSONObject
	 * or the cast fails, and a missing id comes back as 0 from optLong rather than null.
	 */
	public Long getIDForRefEntity(Object bean) {
		if (bean == null) {
			return null;
		}
		JSONObject obj = (JSONObject) bean;
		return obj.optLong("id");
	}

	/**
	 * Same contract as getIDForRefEntity but reads the name key: a missing name yields an empty
	 * string, while a null reference yields null.
	 */
	public String getDomainNameForRefEntity(Object bean) {
		if (bean == null) {
			return null;
		}
		JSONObject obj = (JSONObject) bean;
		return obj.optString("name");
	}

	public String getName() {
		return optString("name");
	}

	public String getDataFrom() {
		return optString("from");
	}

	public void setName(String name) {
		put("name", name);
	}

	public Double getCostPerHour() {
		return optDouble("cost_per_hour");
	}

	public void setCostPerHout(Double val) {
		put("cost_per_hour", val);
	}

	/**
	 * Returns null when the key is absent, and also when it holds something other than an array.
	 */
	public JSONArray getAssociatedSites() {
		JSONArray toReturn = null;
		if (has("associated_sites")) {
			toReturn = optJSONArray("associated_sites");
		}
		return toReturn;
	}

	public void setAssociatedSites(JSONArray siteList) {
		put("associated_sites", siteList);
	}

	public JSONArray getAssociatedRoles() {
		JSONArray toReturn = null;
		if (has("associated_roles")) {
			toReturn = optJSONArray("associated_roles");
		}
		return toReturn;
	}

	public void setAssociatedRoles(JSONArray roleList) {
		put("associated_roles", roleList);
	}

	/**
	 * Login counts as enabled once login_name exists and is not JSON null, so even an empty login
	 * name gives true.
	 */
	public Boolean isLoginEnabled() {
		Boolean toReturn = false;
		if (has("login_name") && !isNull("login_name")) {
			toReturn = true;
		}
		return toReturn;
	}

	public Boolean isPOApprover() {
		Boolean toReturn = false;
		if (has("purchase_approver")) {
			toReturn = optBoolean("purchase_approver");
		}
		return toReturn;

	}

	public void setEnableDCLogin(Boolean isDCLogin) {
		put("enableDCLogin", isDCLogin);
	}

	public Boolean getEnableDCLogin() {
		Boolean toReturn = false;
		if (has("enableDCLogin")) {
			toReturn = optBoolean("enableDCLogin");
		}

		return toReturn;
	}

	public void setDCRole(String dcRole) {
		put("dc_role", dcRole);
	}

	public String getDCRole() {
		String toReturn = null;
		if (has("dc_role")) {
			toReturn = optString("dc_role");
		}

		return toReturn;
	}

	public Boolean isServiceApprover() {
		Boolean toReturn = false;
		if (has("service_request_approver")) {
			toReturn = optBoolean("service_request_approver");
		}
		return toReturn;
	}

	/**
	 * Lenient parse: any non-empty value other than the exact text false counts as admin. So true,
	 * yes or 1 give true, while false, an empty string or a missing key give false.
	 */
	public Boolean isOrgAdmin() {

		Boolean toReturn = false;

		if (has("is_org_admin")) {

			String text = optString("is_org_admin");

			if (text != null && text != JSONObject.NULL && !text.isEmpty()) {

				if ("true".equals(text)) {

					toReturn = true;

				} else if (!"false".equals(text)) {

					toReturn = true;

				}
			}
		}

		return toReturn;
	}
	
	/**
	 * getBoolean accepts a boolean or the strings true and false in any case, and throws
	 * JSONException for anything else, so a malformed value fails here instead of defaulting to
	 * false.
	 */
	public Boolean isVipUser() {
		Boolean toReturn = false;
		if (has("is_vipuser") && !isNull("is_vipuser")) {
			Boolean val = getBoolean("is_vipuser");
			toReturn = val ? true : false;
		}
		return toReturn;
	}

	/**
	 * Lives outside the JSON, so it is not part of the bean's content and starts as false for
	 * every new instance.
	 */
	Boolean isDepartmentChanged = false;

	public void setIsDepartmentChanged(Boolean param) {
		isDepartmentChanged = param;
	}

	public Boolean getIsDepartmentChanged() {
		return isDepartmentChanged;
	}

	/**
	 * The stored object must already be a DepartmentBean for the cast to succeed; an absent key
	 * yields null.
	 */
	public DepartmentBean getDepartment() {
		return (DepartmentBean) optJSONObject("department");
	}

	/**
	 * Returns the fallback both when the key is absent and, through optJSONObject's default, when
	 * the key holds a non-object value.
	 */
	public DepartmentBean fetchDepartment(DepartmentBean optDepartmentBean) {
		if (has("department")) {
			return (DepartmentBean) optJSONObject("department", optDepartmentBean);
		}
		return optDepartmentBean;
	}

	/**
	 * Passes null as the fallback, so a missing department returns the given site unchanged;
	 * otherwise the department decides, with the same site as its fallback.
	 */
	public EntityBeanObject fetchDepartmentSite(EntityBeanObject siteBeanObject) {
		DepartmentBean departmentBean = fetchDepartment(null);
		if (CommonUtil.isValidEntityBeanObject(departmentBean)) {
			return departmentBean.fetchSite(siteBeanObject);
		}
		return siteBeanObject;
	}

	public Long getDepartmentSiteID() {
		Long returnval = null;
		DepartmentBean departmentBean = fetchDepartment(null);
		if (CommonUtil.isValidEntityBeanObject(departmentBean)) {
			returnval = departmentBean.getSiteID();
		}
		return returnval;
	}
	/**
	 * Unlike getDepartmentSiteID, which returns null without a valid department, this returns
	 * optSiteID and lets the department fall back to it as well.
	 */
	public Long fetchDepartmentSiteID(Long optSiteID) {
		DepartmentBean departmentBean = fetchDepartment(null);
		if (CommonUtil.isValidEntityBeanObject(departmentBean)) {
			return departmentBean.fetchSiteID(optSiteID);
		}
		return optSiteID;
	}
}
