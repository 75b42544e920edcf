/*
 * Represents a department record, created either as a placeholder by id through
 * EntityBeanUtil.getTempObject or loaded through the entity's API handler. The site is kept as a
 * nested bean under site, and its id is derived with getIDForRefEntity. The site setters store a
 * value, remove the key or do nothing depending on the input. Linked module and ci references are
 * stored as placeholder objects built from ids.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.HashMap;
import java.util.logging.Logger;

public class DepartmentBean extends EntityBeanObject {

	private static final Logger LOGGER = Logger.getLogger(DepartmentBean.class.getName());

	public static DepartmentBean getTempObject(Long departmentID) throws Exception {
		return (DepartmentBean)EntityBeanUtil.getTempObject("deparment", departmentID);
	}

	/**
	 * Returns null whenever the handler located for the entity is not a DefaultEntityHandler;
	 * otherwise the loaded record is cast to DepartmentBean.
	 */
	public static DepartmentBean getDepartmentBean(Long departmentID) throws Exception {
		Entity entity = Entity.getByName("deparment");
		APIHandler handler = EntityLocator.getEntityHandler(entity);
		if (handler instanceof DefaultEntityHandler) {
			return (DepartmentBean) ((DefaultEntityHandler) handler).get(departmentID);
		}
		else {
			return null;
		}
	}

	public Long fetchID(Long alt) {
		if(has("id")) {
			return optLongObject("id", alt);
		}
		return alt;
	}

	public String getName() {
		return optString("name");
	}

	public String fetchName(String alt) {
		if(has("name")) {
			return optString("name", alt);
		}
		return alt;
	}

	/**
	 * A null or empty name leaves any existing name unchanged.
	 */
	public void setName(String name) {
		if(name != null && !name.isEmpty()) {
			put("name", name);
		}
	}

	public EntityBeanObject getSite() {
		return (EntityBeanObject)optJSONObject("site");
	}

	public EntityBeanObject fetchSite(EntityBeanObject optSiteBeanObject) {
		if(has("site")) {
			return (EntityBeanObject)optJSONObject("site", optSiteBeanObject);
		}
		return optSiteBeanObject;
	}

	public Long getSiteID(EntityBeanObject siteBeanObject) {
		return getIDForRefEntity(siteBeanObject);
	}

	public Long getSiteID() {
		EntityBeanObject siteBeanObject = getSite();
		return getSiteID(siteBeanObject);
	}

	/**
	 * fetchSite(null) gives null for a missing site key. optSiteID is returned whenever the id
	 * derived from the site reference fails CommonUtil.isValidLong.
	 */
	public Long fetchSiteID(Long optSiteID) {
		EntityBeanObject siteBeanObject = fetchSite(null);
		Long siteID = getSiteID(siteBeanObject);
		if(CommonUtil.isValidLong(siteID)) {
			return siteID;
		}
		return optSiteID;
	}

	public void removeSite() {
		remove("site");
	}

	/**
	 * An invalid bean removes the site key rather than storing it, so the record never keeps an
	 * unusable reference.
	 */
	public void setSite(EntityBeanObject siteBeanObject) throws Exception {
		if(!CommonUtil.isValidEntityBeanObject(siteBeanObject)) {
			removeSite();
			return;
		}
		put("site", siteBeanObject);
	}
	/**
	 * The comparison with the current site id means an unchanged id keeps the existing site
	 * object. A changed but invalid id removes the site, and any other id is stored as a
	 * placeholder site object built from it.
	 */
	public void setSite(Long siteID) throws Exception {
		Long tempSiteID = getSiteID();
		if(!CommonUtil.isEqual(siteID, tempSiteID)) {
			if(!CommonUtil.isValidLong(siteID)) {
				removeSite();
				return;
			}
			put("site", EntityBeanUtil.getTempObject("site", siteID));
		}
	}

	/**
	 * The map must be non-null. Each key is applied independently: linked_entity becomes a
	 * placeholder module object and linked_instance a placeholder ci object, and absent keys leave
	 * those fields unchanged.
	 */
	public void setLinkedInstanceData(HashMap<String,Long> linkedEntity) throws Exception {
		if(linkedEntity.containsKey("linked_entity")) {
			put("linked_entity", EntityBeanUtil.getTempObject("module", linkedEntity.get("linked_entity")));
		}
		if(linkedEntity.containsKey("linked_instance")) {
			put("linked_instance", EntityBeanUtil.getTempObject("ci", linkedEntity.get("linked_instance")));
		}
	}

}
