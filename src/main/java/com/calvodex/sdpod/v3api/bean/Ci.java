/*
 * Typed accessor layer for the ci entity. Static factories build instances through the generic
 * EntityBeanObject factory, with the entity found by ENTITY_NAME and optionally seeded from input
 * data and/or parent navigation info. Every accessor goes through the CiField enum, which resolves
 * its constant to an entity Field at call time, and put, opt, has, isNull and remove then act on
 * that Field. Getters return null when a field is absent or explicitly null and otherwise cast the
 * stored value. The id, name and description setters store strings or JSONObject.NULL, and the
 * time fields go through the date-time helpers.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ci extends EntityBeanObject {

	protected final static Logger LOGGER = Logger.getLogger(Ci.class.getName());
	/**
	 * Used by every factory and by CiField to look up the entity definition, so changing it
	 * retargets all field lookups.
	 */
	public static final String ENTITY_NAME = "ci";

	public static Ci getNewBeanObject() throws Exception {

		// The cast to Ci throws ClassCastException if the generic factory returns some other type.
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static Ci getNewBeanObject(NavigationInfo parentInfo) throws Exception {
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME), parentInfo);
	}

	public static Ci getNewBeanObject(JSONObject inputData) throws Exception {

		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData);
	}

	public static Ci getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception {
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData, parentInfo);
	}

	/**
	 * Returns this so setters chain, as in setName(n).setDescription(d).
	 */
	public Ci set(CiField fieldEnum, Object value) {
		Field field = fieldEnum.getField();
		put(field, value);
		return this;
	}

	public Object get(CiField fieldEnum) {
		Field field = fieldEnum.getField();
		return opt(field);
	}

	public boolean has(CiField fieldEnum) {
		Field field = fieldEnum.getField();
		return has(field);
	}

	public boolean isNull(CiField fieldEnum) {
		Field field = fieldEnum.getField();
		return isNull(field);
	}

	public void remove(CiField fieldEnum) {
		Field field = fieldEnum.getField();
		remove(field);
	}

	public Ci setDynamicField(DynamicField dynamicField, Object value) {

		put(dynamicField, value);
		return this;
	}

	public Object getDynamicField(DynamicField dynamicField) {
		return opt(dynamicField);
	}

	/**
	 * Each constant uses the single-name constructor, so groupName stays null and getField always
	 * goes through getFieldByName.
	 */
	public static enum CiField {

		ID("id"), NAME("name"), MODULE("module"), DESCRIPTION("description"), CREATED_BY("created_by"), CREATED_TIME("created_time"), UPDATED_BY("updated_by"), UPDATED_TIME("updated_time"), LAST_UPDATED_BY("last_updated_by"), LAST_UPDATED_TIME("last_updated_time"), SITE("site"), LINKED_ENTITY("linked_entity"), LINKED_INSTANCE("linked_instance"), ATTACHMENTS("attachments"), UDF_FIELDS("udf_fields");

		private String fieldName;
		private String groupName = null;

		/**
		 * Looks the field up inside a named group; none of the constants above use this
		 * constructor.
		 */
		CiField(String groupName, String fieldName) {
			this.groupName = groupName;
			this.fieldName = fieldName;
		}

		CiField(String fieldName) {
			this.fieldName = fieldName;
		}

		/**
		 * Resolves on each call, so the entity and field definitions are looked up every time
		 * rather than cached in the enum.
		 */
		public Field getField() {
			if (groupName == null) {
				return EntityFields.getFieldByName(Entity.getByName(ENTITY_NAME), fieldName);
			} else {
				return EntityFields.getFieldFromGroup(Entity.getByName(ENTITY_NAME), groupName, fieldName);
			}
		}

		public String getName() {
			return fieldName;
		}

		/**
		 * Resolves the same field name against another entity, ignoring any group name.
		 */
		public Field getField(String entityName) {
			return EntityFields.getFieldByName(Entity.getByName(entityName), fieldName);
		}

		/**
		 * Linear scan that calls getField on each constant and compares with equals; returns null
		 * when no constant matches.
		 */
		public static CiField getFieldEnum(Field field) {
			for (CiField fieldEnum : values()) {
				if (fieldEnum.getField().equals(field)) {
					return fieldEnum;
				}
			}
			return null;
		}
	}

	@Override
	public Long getId() {
		Object value = get(CiField.ID);
		if (has(CiField.ID) && !isNull(CiField.ID)) {
			// Accepts an id stored either as a String, as setId writes it, or as a Long; for
			// example "42" becomes 42L. A non-numeric string throws NumberFormatException, and any
			// other type throws ClassCastException.
			return value instanceof String ? Long.valueOf((String) value) : (Long) value;
		}
		return null;
	}

	/**
	 * Stores the id as a string, for example 42L as "42", and writes JSONObject.NULL for a null
	 * input rather than skipping the key.
	 */
	public Ci setId(Long input) {
		set(CiField.ID, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public String getName() {
		Object value = get(CiField.NAME);
		if (has(CiField.NAME) && !isNull(CiField.NAME)) {
			// The cast means a non-string name throws ClassCastException instead of being
			// converted.
			return String.valueOf((String) value);
		}
		return null;
	}

	public JSONObject getLinkedEntity() {
		Object value = get(CiField.LINKED_ENTITY);
		if (has(CiField.LINKED_ENTITY) && !isNull(CiField.LINKED_ENTITY)) {
			return (JSONObject) value;
		}
		return null;
	}

	public JSONObject getLinkedInstance() {
		Object value = get(CiField.LINKED_INSTANCE);
		if (has(CiField.LINKED_INSTANCE) && !isNull(CiField.LINKED_INSTANCE)) {
			// A bare scalar linked_instance such as 7 is wrapped as {"id":7}, so callers always
			// receive an object.
			return value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value);
		}
		return null;
	}

	public String getLastUpdatedBy() {
		Object value = get(CiField.LAST_UPDATED_BY);
		if (has(CiField.LAST_UPDATED_BY) && !isNull(CiField.LAST_UPDATED_BY)) {
			return String.valueOf((String) value);
		}
		return null;
	}

	public String getLastUpdatedTime() {
		Object value = get(CiField.LAST_UPDATED_TIME);
		if (has(CiField.LAST_UPDATED_TIME) && !isNull(CiField.LAST_UPDATED_TIME)) {
			return String.valueOf((String) value);
		}
		return null;
	}

	public Ci setName(String input) {
		set(CiField.NAME, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public JSONObject getModule() {
		Object value = get(CiField.MODULE);
		if (has(CiField.MODULE) && !isNull(CiField.MODULE)) {
			return (JSONObject) value;
		}
		return null;
	}

	public Long getModuleID() {
		Long id = null;
		JSONObject temp = getModule();
		if (temp != null && temp != JSONObject.NULL) {
			// The cast requires the stored module to be an EntityBeanObject, not a plain
			// JSONObject.
			id = getIDForRefEntity((EntityBeanObject) temp);
		}
		return id;
	}

	public String getDescription() {
		Object value = get(CiField.DESCRIPTION);
		if (has(CiField.DESCRIPTION) && !isNull(CiField.DESCRIPTION)) {
			return String.valueOf((String) value);
		}
		return null;
	}

	public Ci setDescription(String input) {
		set(CiField.DESCRIPTION, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public UserBean getCreatedBy() {
		Object value = get(CiField.CREATED_BY);
		if (has(CiField.CREATED_BY) && !isNull(CiField.CREATED_BY)) {
			return (UserBean) value;
		}
		return null;
	}

	/**
	 * Passes the bean as given, so a null input reaches set unchanged, unlike the string setters
	 * that substitute JSONObject.NULL.
	 */
	public Ci setCreatedBy(UserBean input) {
		set(CiField.CREATED_BY, input);
		return this;
	}
	
	public Long getCreatedByID() {
		Long id = null;
		UserBean temp = getCreatedBy();
		if (temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	public Long getCreatedTime() {
		Object value = get(CiField.CREATED_TIME);
		if (has(CiField.CREATED_TIME) && !isNull(CiField.CREATED_TIME)) {
			CiField.CREATED_TIME.getField();
			// The stored value must be a JSONObject; getDateTimeValue derives the Long from it.
			return getDateTimeValue((JSONObject) value);
		}
		return null;
	}

	public Ci setCreatedTime(Long input) {
		// Writes through setDateTimeValue with the resolved Field rather than set, mirroring how
		// getCreatedTime reads through getDateTimeValue.
		Field field = CiField.CREATED_TIME.getField();
		setDateTimeValue(field, input);
		return this;
	}

	public UserBean getUpdatedBy() {
		Object value = get(CiField.UPDATED_BY);
		if (has(CiField.UPDATED_BY) && !isNull(CiField.UPDATED_BY)) {
			return (UserBean) value;
		}
		return null;
	}
	
	public Long getUpdatedByID() {
		Long id = null;
		UserBean temp = getUpdatedBy();
		if (temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity(temp);
		}
		return id;
	}
	

	public Long getUpdatedTime() {
		Object value = get(CiField.UPDATED_TIME);
		if (has(CiField.UPDATED_TIME) && !isNull(CiField.UPDATED_TIME)) {
			CiField.UPDATED_TIME.getField();
			return getDateTimeValue((JSONObject) value);
		}
		return null;
	}

	public Ci setUpdatedTime(Long input) {
		Field field = CiField.UPDATED_TIME.getField();
		setDateTimeValue(field, input);
		return this;
	}
	
	
	

	//Reference Entity site
	
	public JSONObject getSite() {
		Object value = get(CiField.SITE);
		if (has(CiField.SITE) && !isNull(CiField.SITE)) {
			return (JSONObject) value;
		}
		return null;
	}
	
	public Long getSiteID() {
		Long id = null;
		JSONObject temp = getSite();
		if (temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity((EntityBeanObject) temp);
		}
		return id;
	}

	/**
	 * Despite the name, this stores the whole entity object under site, which getSiteID later
	 * casts back to read its id.
	 */
	public Ci setSiteID(EntityBeanObject input) {
		set(CiField.SITE, input);
		return this;
	}
	
	//Multi-select Reference
	
	public JSONArray getAttachments() {
		Object value = get(CiField.ATTACHMENTS);
		if (has(CiField.ATTACHMENTS) && !isNull(CiField.ATTACHMENTS)) {
			// Multi-valued reference: the stored value must be a JSONArray or the cast throws.
			return (JSONArray) value;
		}
		return null;
	}

	public Ci setAttachments(JSONArray input) {
		set(CiField.ATTACHMENTS, input);
		return this;
	}

	//UDF Field
	
	public JSONObject getUdfFields() {
		Object value = get(CiField.UDF_FIELDS);
		if (has(CiField.UDF_FIELDS) && !isNull(CiField.UDF_FIELDS)) {
			// Custom fields are kept together as one JSONObject under udf_fields.
			return (JSONObject) value;
		}
		return null;
	}

	public Ci setUdfFields(JSONObject input) {
		set(CiField.UDF_FIELDS, input);
		return this;
	}
}
