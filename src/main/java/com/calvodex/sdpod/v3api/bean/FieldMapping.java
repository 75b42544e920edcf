/*
 * Represents a field_mapping record, with FieldMappingField constants resolved to Field metadata
 * through EntityFields. The enum-based set, get, has, isNull and remove methods resolve the
 * constant's Field and delegate to the field-based versions. The id is stored as a string and the
 * sync rule as a nested SyncRule reference. The source and destination setters store plain
 * strings, while their getters return the name only when the stored value is a JSONObject.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONObject;

public class FieldMapping extends EntityBeanObject {

	/**
	 * Used by every factory below and by each enum constant when looking up its Field.
	 */
	public static final String ENTITY_NAME = "field_mapping";

	protected static final Logger LOGGER = Logger.getLogger(FieldMapping.class.getName());

	/**
	 * The four factories differ only in the optional input data and parent navigation info passed
	 * through to the inherited getNewBeanObject; each casts the result to FieldMapping.
	 */
	public static FieldMapping getNewBeanObject() throws Exception {
		return (FieldMapping) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static FieldMapping getNewBeanObject(NavigationInfo parentInfo) throws Exception {
		return (FieldMapping) getNewBeanObject(Entity.getByName(ENTITY_NAME), parentInfo);
	}

	public static FieldMapping getNewBeanObject(JSONObject inputData) throws Exception {
		return (FieldMapping) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData);
	}

	public static FieldMapping getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception {
		return (FieldMapping) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData, parentInfo);
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public FieldMapping set(FieldMapping.FieldMappingField fieldEnum, Object value) {
		Field field = fieldEnum.getField();
		put(field, value);
		return this;
	}

	public Object get(FieldMapping.FieldMappingField fieldEnum) {
		Field field = fieldEnum.getField();
		return opt(field);
	}

	public boolean has(FieldMapping.FieldMappingField fieldEnum) {
		Field field = fieldEnum.getField();
		return has(field);
	}

	public boolean isNull(FieldMapping.FieldMappingField fieldEnum) {
		Field field = fieldEnum.getField();
		return isNull(field);
	}

	public void remove(FieldMapping.FieldMappingField fieldEnum) {
		Field field = fieldEnum.getField();
		remove(field);
	}

	/**
	 * The id is stored as a String; a stored "42" gives 42L. A JSONObject.NULL value counts as
	 * absent through isNull, and a non-numeric string would make Long.valueOf throw
	 * NumberFormatException.
	 */
	@Override
	public Long getId() {
		Object value = get(FieldMapping.FieldMappingField.ID);
		if (has(FieldMapping.FieldMappingField.ID) && !isNull(FieldMapping.FieldMappingField.ID)) {
			return Long.valueOf((String) value);
		}
		return null;
	}

	/**
	 * A null input writes JSONObject.NULL instead of removing the key, so has stays true while
	 * getId returns null.
	 */
	public FieldMapping setId(Long input) {
		set(FieldMapping.FieldMappingField.ID, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public SyncRule getSyncRule() {
		Object value = get(FieldMapping.FieldMappingField.SYNC_RULE);
		if (has(FieldMapping.FieldMappingField.SYNC_RULE) && !isNull(FieldMapping.FieldMappingField.SYNC_RULE)) {
			return (SyncRule) value;
		}
		return null;
	}

	public FieldMapping setSyncRule(SyncRule input) {
		set(FieldMapping.FieldMappingField.SYNC_RULE, input);
		return this;
	}

	/**
	 * Returns null when no sync rule is set; otherwise the id is derived from the nested reference
	 * by getIDForRefEntity.
	 */
	public Long getSyncRuleID() {
		Long id = null;
		SyncRule temp = getSyncRule();
		if (temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	/**
	 * Builds the reference object from the field's referenced entity name and the id, then stores
	 * it through setSyncRule(SyncRule).
	 */
	public FieldMapping setSyncRule(Long id) {
		Field field = FieldMapping.FieldMappingField.SYNC_RULE.getField();
		SyncRule temp = (SyncRule) getRefEntityObjectForID(field.getRefEntityName(), id);
		setSyncRule(temp);
		return this;
	}

	/**
	 * Returns null unless the stored value is a JSONObject, in which case its name entry is read
	 * with getString.
	 */
	public String getSourceField() {
		Object value = get(FieldMapping.FieldMappingField.SOURCE_FIELD);
		if (has(FieldMapping.FieldMappingField.SOURCE_FIELD) && !isNull(FieldMapping.FieldMappingField.SOURCE_FIELD) && value instanceof JSONObject) {
			return ((JSONObject) value).getString("name");
		}
		return null;
	}

	/**
	 * String.valueOf leaves a String unchanged; null is stored as JSONObject.NULL.
	 */
	public FieldMapping setSourceField(String input) {
		set(FieldMapping.FieldMappingField.SOURCE_FIELD, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public String getDestinationField() {
		Object value = get(FieldMapping.FieldMappingField.DESTINATION_FIELD);
		if (has(FieldMapping.FieldMappingField.DESTINATION_FIELD) && !isNull(FieldMapping.FieldMappingField.DESTINATION_FIELD) && value instanceof JSONObject) {
			return ((JSONObject) value).getString("name");
		}
		return null;
	}

	public FieldMapping setDestinationField(String input) {
		set(FieldMapping.FieldMappingField.DESTINATION_FIELD, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	/**
	 * Each constant uses the one-argument constructor, so groupName stays null and getField looks
	 * fields up by name only.
	 */
	public enum FieldMappingField {

		ID("id"), SYNC_RULE("sync_rule"), SOURCE_FIELD("source_field"), DESTINATION_FIELD("destination_field");

		private String fieldName;
		private String groupName = null;

		FieldMappingField(String groupName, String fieldName) {
			this.groupName = groupName;
			this.fieldName = fieldName;
		}

		FieldMappingField(String fieldName) {
			this.fieldName = fieldName;
		}

		/**
		 * The lookup runs on every call; nothing is cached in the constant.
		 */
		public Field getField() {
			if (groupName == null) {
				return EntityFields.getFieldByName(Entity.getByName(ENTITY_NAME), fieldName);
			}
			return EntityFields.getFieldFromGroup(Entity.getByName(ENTITY_NAME), groupName, fieldName);
		}

		public String getName() {
			return fieldName;
		}

		/**
		 * Scans the constants in declaration order, comparing with Field.equals, and returns null
		 * when none matches.
		 */
		public static FieldMapping.FieldMappingField getFieldEnum(Field field) {
			for (FieldMapping.FieldMappingField fieldEnum : FieldMapping.FieldMappingField.values()) {
				if (fieldEnum.getField().equals(field)) {
					return fieldEnum;
				}
			}
			return null;
		}
	}
}
