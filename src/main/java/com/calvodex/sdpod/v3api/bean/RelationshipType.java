/*
 * Wraps a relationship_type record as a typed bean over EntityBeanObject; each accessor resolves
 * its RelationshipTypeField constant to a Field through getField and reads or writes that key.
 * Getters return null for a missing key or JSONObject.NULL. The id and string setters store null
 * as JSONObject.NULL so the key stays present, and setters return this for chaining. Factory
 * methods look up the entity by name and cast what the parent's factory builds.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONObject;

public class RelationshipType extends EntityBeanObject{

	public static final String ENTITY_NAME = "relationship_type";

	protected static final Logger LOGGER = Logger.getLogger(RelationshipType.class.getName());

	public static RelationshipType getNewBeanObject() throws Exception {
		return (RelationshipType) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static RelationshipType getNewBeanObject(NavigationInfo parentInfo) throws Exception {
		return (RelationshipType) getNewBeanObject(Entity.getByName(ENTITY_NAME), parentInfo);
	}

	public static RelationshipType getNewBeanObject(JSONObject inputData) throws Exception {
		return (RelationshipType) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData);
	}

	public static RelationshipType getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception {
		return (RelationshipType) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData, parentInfo);
	}

	/**
	 * The Field is looked up again on every call, then the parent's Field-keyed methods do the
	 * work.
	 */
	public RelationshipType set(RelationshipTypeField fieldEnum, Object value) {
		Field field = fieldEnum.getField();
		this.put(field, value);
		return this;
	}

	public Object get(RelationshipTypeField fieldEnum) {
		Field field = fieldEnum.getField();
		return this.opt(field);
	}

	public boolean has(RelationshipTypeField fieldEnum) {
		Field field = fieldEnum.getField();
		return this.has(field);
	}

	public boolean isNull(RelationshipTypeField fieldEnum) {
		Field field = fieldEnum.getField();
		return this.isNull(field);
	}

	public void remove(RelationshipTypeField fieldEnum) {
		Field field = fieldEnum.getField();
		this.remove(field);
	}

	/**
	 * setId keeps the id as a decimal string, so it is cast and parsed; e.g. "17" returns 17L, and
	 * a non-numeric string throws NumberFormatException.
	 */
	public Long getId() {
		Object value = this.get(RelationshipTypeField.ID);
		if (this.has(RelationshipTypeField.ID) && !this.isNull(RelationshipTypeField.ID)) {
			return Long.valueOf((String)value);
		}
		return null;
	}

	public RelationshipType setId(Long input) {
			// Writing JSONObject.NULL keeps the key, so has stays true while getId returns null.
			this.set(RelationshipTypeField.ID, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public String getName() {
		Object value = this.get(RelationshipTypeField.NAME);
		if (this.has(RelationshipTypeField.NAME) && !this.isNull(RelationshipTypeField.NAME)) {
			// The value is cast to String first, so a non-string value such as a number throws
			// ClassCastException instead of being converted.
			return String.valueOf((String)value);
		}
		return null;
	}

	public RelationshipType setName(String input) {
			this.set(RelationshipTypeField.NAME, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public String getInverseName() {
		Object value = this.get(RelationshipTypeField.INVERSE_NAME);
		if (this.has(RelationshipTypeField.INVERSE_NAME) && !this.isNull(RelationshipTypeField.INVERSE_NAME)) {
			return String.valueOf((String)value);
		}
		return null;
	}

	public RelationshipType setInverseName(String input) {
			this.set(RelationshipTypeField.INVERSE_NAME, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public String getDescription() {
		Object value = this.get(RelationshipTypeField.DESCRIPTION);
		if (this.has(RelationshipTypeField.DESCRIPTION) && !this.isNull(RelationshipTypeField.DESCRIPTION)) {
			return String.valueOf((String)value);
		}
		return null;
	}

	public RelationshipType setDescription(String input) {
			this.set(RelationshipTypeField.DESCRIPTION, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	/**
	 * Returns null, not false, when the flag is unset or JSONObject.NULL.
	 */
	public Boolean getIsDeleted() {
		Object value = this.get(RelationshipTypeField.IS_DELETED);
		if (this.has(RelationshipTypeField.IS_DELETED) && !this.isNull(RelationshipTypeField.IS_DELETED)) {
			return (Boolean)value;
		}
		return null;
	}

	public RelationshipType setIsDeleted(Boolean input) {
		// Unlike the string setters, a null input is passed to set unchanged rather than turned
		// into JSONObject.NULL.
		this.set(RelationshipTypeField.IS_DELETED, input);
		return this;
	}

	public String getCategory() {
		Object value = this.get(RelationshipTypeField.CATEGORY);
		if (this.has(RelationshipTypeField.CATEGORY) && !this.isNull(RelationshipTypeField.CATEGORY)) {
			return String.valueOf((String)value);
		}
		return null;
	}

	public RelationshipType setCategory(String input) {
			this.set(RelationshipTypeField.CATEGORY, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	/**
	 * All constants use the one-argument constructor, so getField resolves each one by name alone;
	 * e.g. INVERSE_NAME maps to the field named inverse_name.
	 */
	public static enum RelationshipTypeField {
		ID("id"),
		NAME("name"),
		INVERSE_NAME("inverse_name"),
		DESCRIPTION("description"),
		IS_DELETED("is_deleted"),
		CATEGORY("category"),
		;
		private String fieldName;
		private String groupName = null;
		private RelationshipTypeField(String groupName, String fieldName) {
			this.groupName = groupName;
			this.fieldName = fieldName;
		}
		private RelationshipTypeField(String fieldName) {
			this.fieldName = fieldName;
		}
		public Field getField() {
			if(groupName == null) {
				return EntityFields.getFieldByName(Entity.getByName(ENTITY_NAME), fieldName);
			}
			else {
				return EntityFields.getFieldFromGroup(Entity.getByName(ENTITY_NAME), groupName, fieldName);
			}
		}
		public String getName() {
			return fieldName;
		}
		/**
		 * Scans every constant and compares the resolved Fields with equals; returns null for a
		 * Field that belongs to no constant.
		 */
		public static RelationshipTypeField getFieldEnum(Field field) {
			for(RelationshipTypeField fieldEnum : RelationshipTypeField.values()) {
				if(fieldEnum.getField().equals(field)) {
					return fieldEnum;
				}
			}
			return null;
		}
	}
}
