/*
 * Typed bean for the "integration_sync_rule" entity, storing each value in the inherited field
 * store under the Field that a nested enum resolves from entity metadata. The static factories
 * look up the entity by name, call the generic creators in EntityBeanObject and cast the result.
 * Every typed accessor goes through set, get, has and isNull, which turn an enum constant into its
 * Field before calling the inherited store methods. Reference fields hold EntityBeanObject values
 * and have ID helpers. The field mapping is kept as a JSONArray, and two transient lists are
 * rebuilt from it on each read.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationSyncRule extends EntityBeanObject{

	public static final String ENTITY_NAME = "integration_sync_rule";

	protected static final Logger LOGGER = Logger.getLogger(IntegrationSyncRule.class.getName());

	/**
	 * Each factory casts the generic bean to this type, so a creator that returned another bean
	 * class would throw ClassCastException here.
	 */
	public static IntegrationSyncRule getNewBeanObject() throws Exception {
		return (IntegrationSyncRule) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static IntegrationSyncRule getNewBeanObject(NavigationInfo parentInfo) throws Exception {
		return (IntegrationSyncRule) getNewBeanObject(Entity.getByName(ENTITY_NAME), parentInfo);
	}

	public static IntegrationSyncRule getNewBeanObject(JSONObject inputData) throws Exception {
		return (IntegrationSyncRule) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData);
	}

	public static IntegrationSyncRule getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception {
		return (IntegrationSyncRule) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData, parentInfo);
	}

	/**
	 * Returns this so setters can be chained. The value is stored as given, and the Field is
	 * looked up from entity metadata on every call.
	 */
	public IntegrationSyncRule set(IntegrationSyncRuleField fieldEnum, Object value) {
		Field field = fieldEnum.getField();
		this.put(field, value);
		return this;
	}

	public Object get(IntegrationSyncRuleField fieldEnum) {
		Field field = fieldEnum.getField();
		return this.opt(field);
	}

	public boolean has(IntegrationSyncRuleField fieldEnum) {
		Field field = fieldEnum.getField();
		return this.has(field);
	}

	public boolean isNull(IntegrationSyncRuleField fieldEnum) {
		Field field = fieldEnum.getField();
		return this.isNull(field);
	}

	public void remove(IntegrationSyncRuleField fieldEnum) {
		Field field = fieldEnum.getField();
		this.remove(field);
	}

	/**
	 * The ID is held as a String and parsed here, so a stored "42" returns 42L. Non-numeric text
	 * throws NumberFormatException, and a value that is not a String fails the cast.
	 */
	public Long getId() {
		Object value = this.get(IntegrationSyncRuleField.ID);
		if (this.has(IntegrationSyncRuleField.ID) && !this.isNull(IntegrationSyncRuleField.ID)) {
			return Long.valueOf((String)value);
		}
		return null;
	}

	/**
	 * A null input stores JSONObject.NULL rather than removing the key, so the field stays present
	 * with a null marker. Any other value is stored as its decimal string, the form getId parses
	 * back.
	 */
	public IntegrationSyncRule setId(Long input) {
			this.set(IntegrationSyncRuleField.ID, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public EntityBeanObject getDestinationModule() {
		Object value = this.get(IntegrationSyncRuleField.DESTINATION_MODULE);
		if (this.has(IntegrationSyncRuleField.DESTINATION_MODULE) && !this.isNull(IntegrationSyncRuleField.DESTINATION_MODULE)) {
			return (EntityBeanObject)value;
		}
		return null;
	}

	/**
	 * Returns null when no module is set; otherwise the ID comes from the inherited
	 * getIDForRefEntity.
	 */
	public Long getDestinationModuleID() {
		Long id = null;
		EntityBeanObject temp = getDestinationModule();
		if(temp == null || temp == JSONObject.NULL) {
			// do nothing
		}
		else {
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	
	public IntegrationSyncRule setDestinationModule(EntityBeanObject input) {
		this.set(IntegrationSyncRuleField.DESTINATION_MODULE, input);
		return this;
	}

	/**
	 * Builds a reference object for the field's referenced entity from the bare id via
	 * getRefEntityObjectForID, then stores it through the object setter.
	 */
	public IntegrationSyncRule setDestinationModule(Long id) {
		Field field = IntegrationSyncRuleField.DESTINATION_MODULE.getField();
		EntityBeanObject temp = this.getRefEntityObjectForID(field.getRefEntityName(), id);
		this.setDestinationModule(temp);
		return this;
	}

	public EntityBeanObject getSourceModule() {
		Object value = this.get(IntegrationSyncRuleField.SOURCE_MODULE);
		if (this.has(IntegrationSyncRuleField.SOURCE_MODULE) && !this.isNull(IntegrationSyncRuleField.SOURCE_MODULE)) {
			return (EntityBeanObject)value;
		}
		return null;
	}

	public Long getSourceModuleID() {
		Long id = null;
		EntityBeanObject temp = getSourceModule();
		if(temp == null || temp == JSONObject.NULL) {
			// do nothing
		}
		else {
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	
	public IntegrationSyncRule setSourceModule(EntityBeanObject input) {
		this.set(IntegrationSyncRuleField.SOURCE_MODULE, input);
		return this;
	}

	/**
	 * Same path as setDestinationModule(Long), using the source module field's referenced entity
	 * name.
	 */
	public IntegrationSyncRule setSourceModule(Long id) {
		Field field = IntegrationSyncRuleField.SOURCE_MODULE.getField();
		EntityBeanObject temp = this.getRefEntityObjectForID(field.getRefEntityName(), id);
		this.setSourceModule(temp);
		return this;
	}

	/**
	 * Condition is untyped and returned as stored, with no cast.
	 */
	public Object getCondition() {
		Object value = this.get(IntegrationSyncRuleField.CONDITION);
		if (this.has(IntegrationSyncRuleField.CONDITION) && !this.isNull(IntegrationSyncRuleField.CONDITION)) {
			return value;
		}
		return null;
	}

	public IntegrationSyncRule setCondition(Object input) {
		this.set(IntegrationSyncRuleField.CONDITION, input);
		return this;
	}

	public Object getIdentifierRule() {
		Object value = this.get(IntegrationSyncRuleField.IDENTIFIER_RULE);
		if (this.has(IntegrationSyncRuleField.IDENTIFIER_RULE) && !this.isNull(IntegrationSyncRuleField.IDENTIFIER_RULE)) {
			return value;
		}
		return null;
	}

	public IntegrationSyncRule setIdentifierRule(Object input) {
		this.set(IntegrationSyncRuleField.IDENTIFIER_RULE, input);
		return this;
	}

	/**
	 * The stored value must be a JSONArray or the cast throws.
	 */
	public JSONArray getFieldMapping() {
		Object value = this.get(IntegrationSyncRuleField.FIELD_MAPPING);
		if (this.has(IntegrationSyncRuleField.FIELD_MAPPING) && !this.isNull(IntegrationSyncRuleField.FIELD_MAPPING)) {
			return (JSONArray)value;
		}
		return null;
	}

	public IntegrationSyncRule setFieldMapping(JSONArray input) {
		this.set(IntegrationSyncRuleField.FIELD_MAPPING, input);
		return this;
	}

	/**
	 * Cached list reused across calls; transient, so it is not kept when the bean is serialized.
	 */
	private transient List<Long> fieldMappingIds = null;
	/**
	 * Refills from getFieldMappingList, which also rebuilds the shared fieldMappingList, and
	 * returns the same list instance each time. A caller holding an earlier result sees it change.
	 * For example, an array of [m1, null] yields [id of m1, null].
	 */
	public List<Long> getFieldMappingIDs() {
		if(fieldMappingIds == null) {
			fieldMappingIds = new ArrayList<Long>();
		}
		fieldMappingIds.clear();
		getFieldMappingList();
		for(IntegrationFieldMapping temp : fieldMappingList){
			fieldMappingIds.add(temp == null ? null : getIDForRefEntity(temp));
		}
		return fieldMappingIds;
	}

	/**
	 * A null ids list throws at the copy. Each id becomes a reference object with setId applied,
	 * and the cached list is cleared and refilled before being written back as a fresh JSONArray.
	 */
	public IntegrationSyncRule setFieldMapping(List<Long> ids) {
		Field field = IntegrationSyncRuleField.FIELD_MAPPING.getField();
		this.fieldMappingIds = new ArrayList<Long>(ids);
		if(fieldMappingList == null) {
			fieldMappingList = new ArrayList<IntegrationFieldMapping>();
		}
		fieldMappingList.clear();
		for(Long id: ids) {
			IntegrationFieldMapping temp = (IntegrationFieldMapping) this.getRefEntityObjectForID(field.getRefEntityName(), id);
			temp.setId(id);
			fieldMappingList.add(temp);
		}
		setFieldMappingList(fieldMappingList);
		return this;
	}

	/**
	 * Unlike the bulk setter above, this does not call setId on the built object before appending
	 * it.
	 */
	public IntegrationSyncRule addToFieldMapping(Long id) {
		Field field = IntegrationSyncRuleField.FIELD_MAPPING.getField();
		this.addToFieldMapping((IntegrationFieldMapping) this.getRefEntityObjectForID(field.getRefEntityName(), id));
		return this;
	}

	/**
	 * Shared by getFieldMappingList and setFieldMapping(List), so either call overwrites the
	 * other's contents.
	 */
	private transient List<IntegrationFieldMapping> fieldMappingList = null;

	/**
	 * Reuses one list instance, cleared and refilled on each call. It returns an empty list, not
	 * null, when the field is absent. JSON null entries become null; every other element must be an
	 * IntegrationFieldMapping or the cast throws.
	 */
	public List<IntegrationFieldMapping> getFieldMappingList() {
		if(fieldMappingList == null) {
			fieldMappingList = new ArrayList<IntegrationFieldMapping>();
		}
		fieldMappingList.clear();
		JSONArray array = getFieldMapping();
		if(array != null) {
			for(int i=0; i<array.length(); i++) {
				IntegrationFieldMapping temp = array.isNull(i) ? null : (IntegrationFieldMapping) array.get(i);
				fieldMappingList.add(temp);
			}
		}
		return fieldMappingList;
	}
	/**
	 * Null elements become JSONObject.NULL so every position is kept. The stored array is always
	 * replaced, never appended to.
	 */
	private IntegrationSyncRule setFieldMappingList(List<IntegrationFieldMapping> input) {
		List<IntegrationFieldMapping> inputTemp = input;
		JSONArray array = new JSONArray();
		for(IntegrationFieldMapping temp : inputTemp) {
			if(temp == null) {
				array.put(JSONObject.NULL);
			}
			else {
				array.put(temp);
			}
		}
		this.setFieldMapping(array);
		return this;
	}

	/**
	 * The returned array is a snapshot that later calls do not change, unlike the cached list.
	 */
	public IntegrationFieldMapping[] getFieldMappingAsArray() {
		List<IntegrationFieldMapping> inputTemp = getFieldMappingList();
		return inputTemp.toArray(new IntegrationFieldMapping[inputTemp.size()]);
	}

	/**
	 * A null array throws in Arrays.asList.
	 */
	public IntegrationSyncRule setFieldMappingFromArray(IntegrationFieldMapping[] input) {
		List<IntegrationFieldMapping> inputTemp = Arrays.asList(input);
		return this.setFieldMappingList(inputTemp);
	}

	/**
	 * Appends to the stored array, or to a new one when none is set, then stores it again. A null
	 * input is stored as JSONObject.NULL and reads back as a null list element.
	 */
	public IntegrationSyncRule addToFieldMapping(IntegrationFieldMapping input) {
		JSONArray array = getFieldMapping();
		if(array == null) {
			array = new JSONArray();
		}
		if(input == null || input == JSONObject.NULL) {
			array.put(JSONObject.NULL);
		}
		else {
			array.put(input);
		}
		this.setFieldMapping(array);
		return this;
	}

	/**
	 * The stored value must be a Boolean; absent or null gives null, not false.
	 */
	public Boolean getIsEnabled() {
		Object value = this.get(IntegrationSyncRuleField.IS_ENABLED);
		if (this.has(IntegrationSyncRuleField.IS_ENABLED) && !this.isNull(IntegrationSyncRuleField.IS_ENABLED)) {
			return (Boolean)value;
		}
		return null;
	}

	public IntegrationSyncRule setIsEnabled(Boolean input) {
		this.set(IntegrationSyncRuleField.IS_ENABLED, input);
		return this;
	}

	/**
	 * The cast requires a String, and String.valueOf returns the same text.
	 */
	public String getDescription() {
		Object value = this.get(IntegrationSyncRuleField.DESCRIPTION);
		if (this.has(IntegrationSyncRuleField.DESCRIPTION) && !this.isNull(IntegrationSyncRuleField.DESCRIPTION)) {
			return String.valueOf((String)value);
		}
		return null;
	}

	public IntegrationSyncRule setDescription(String input) {
			this.set(IntegrationSyncRuleField.DESCRIPTION, input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	/**
	 * Three results: TRUE, FALSE, or null when absent or null, which callers must handle before
	 * unboxing.
	 */
	public Boolean canAddReferEntity() {
        Object value = this.get(IntegrationSyncRuleField.CAN_ADD_REFER_ENTITY);
        if (this.has(IntegrationSyncRuleField.CAN_ADD_REFER_ENTITY) && !this.isNull(IntegrationSyncRuleField.CAN_ADD_REFER_ENTITY)) {
            return (Boolean)value;
        }
        return null;
    }
	
	public IntegrationSyncRule setCanAddReferEntity(Boolean input) {
		this.set(IntegrationSyncRuleField.CAN_ADD_REFER_ENTITY, input);
		return this;
	}

	/**
	 * Maps each constant to its JSON field name. Every listed constant uses the one-argument
	 * constructor, so groupName stays null and getField resolves by name alone.
	 */
	public static enum IntegrationSyncRuleField {
		ID("id"),
		DESTINATION_MODULE("destination_module"),
		SOURCE_MODULE("source_module"),
		CONDITION("condition"),
		FIELD_MAPPING("field_mapping"),
		IS_ENABLED("is_enabled"),
		CAN_ADD_REFER_ENTITY("can_add_refer_entity"),
		IDENTIFIER_RULE("identifier_rule"),
		DESCRIPTION("description"),
		;
		private String fieldName;
		private String groupName = null;
		private IntegrationSyncRuleField(String groupName, String fieldName) {
			this.groupName = groupName;
			this.fieldName = fieldName;
		}
		private IntegrationSyncRuleField(String fieldName) {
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
		 * Linear scan that resolves the Field for every constant in turn; returns null when none
		 * equals the argument.
		 */
		public static IntegrationSyncRuleField getFieldEnum(Field field) {
			for(IntegrationSyncRuleField fieldEnum : IntegrationSyncRuleField.values()) {
				if(fieldEnum.getField().equals(field)) {
					return fieldEnum;
				}
			}
			return null;
		}
	}
}
