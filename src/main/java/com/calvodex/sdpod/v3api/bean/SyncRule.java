/*
 * A typed bean for the "sync_rule" entity on top of EntityBeanObject. Each accessor turns a
 * SyncRuleField constant into an entity Field and reads or writes through the inherited put, opt,
 * has, isNull and remove. Reference fields hold EntityBeanObject values, and their ID variants
 * convert through getRefEntityObjectForID and getIDForRefEntity. The two collection fields,
 * field_mapping and field_relationship, are stored as a JSONArray. Transient caches of those
 * collections are rebuilt from the array on every read, and the id, list and array setters always
 * write a new JSONArray back.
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

public class SyncRule extends EntityBeanObject {

	/**
	 * Used by every factory and by SyncRuleField.getField to find this entity's definition.
	 */
	public static final String ENTITY_NAME = "sync_rule";

	protected static final Logger LOGGER = Logger.getLogger(SyncRule.class.getName());

	/**
	 * Each factory looks up the entity by ENTITY_NAME and casts the inherited factory's result, so
	 * that result must be a SyncRule or a ClassCastException is thrown.
	 */
	public static SyncRule getNewBeanObject() throws Exception {
		return (SyncRule) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static SyncRule getNewBeanObject(NavigationInfo parentInfo) throws Exception {
		return (SyncRule) getNewBeanObject(Entity.getByName(ENTITY_NAME), parentInfo);
	}

	public static SyncRule getNewBeanObject(JSONObject inputData) throws Exception {
		return (SyncRule) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData);
	}

	public static SyncRule getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception {
		return (SyncRule) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData, parentInfo);
	}

	/**
	 * Resolves the Field on each call and returns this, which lets the typed setters chain.
	 */
	public SyncRule set(SyncRuleField fieldEnum, Object value) {
		Field field = fieldEnum.getField();
		put(field, value);
		return this;
	}

	/**
	 * Returns whatever opt yields for the field, which may be null or NULL, so the typed getters
	 * check has and isNull before casting.
	 */
	public Object get(SyncRuleField fieldEnum) {
		Field field = fieldEnum.getField();
		return opt(field);
	}

	public boolean has(SyncRuleField fieldEnum) {
		Field field = fieldEnum.getField();
		return has(field);
	}

	public boolean isNull(SyncRuleField fieldEnum) {
		Field field = fieldEnum.getField();
		return isNull(field);
	}

	public void remove(SyncRuleField fieldEnum) {
		Field field = fieldEnum.getField();
		remove(field);
	}

	@Override
	public Long getId() {
		// The id is kept as a string, so it is parsed: a stored "42" returns 42L. A non-string
		// value throws ClassCastException, and a non-numeric string throws NumberFormatException.
		Object value = get(SyncRuleField.ID);
		if (has(SyncRuleField.ID) && !isNull(SyncRuleField.ID)) {
			return Long.valueOf((String) value);
		}
		// An absent or null id gives null rather than throwing.
		return null;
	}

	/**
	 * setter for Id
	 */
	public SyncRule setId(Long input) {
		set(SyncRuleField.ID, input != null ? String.valueOf(input) : NULL);
		// The id is stored as its decimal string, so 7 becomes "7", the form getId parses back; a
		// null id stores NULL instead.
		return this;
	}

	public EntityBeanObject getDestinationModule() {
		Object value = get(SyncRuleField.DESTINATION_MODULE);
		if (has(SyncRuleField.DESTINATION_MODULE) && !isNull(SyncRuleField.DESTINATION_MODULE)) {
			// The stored value must already be an EntityBeanObject; any other type fails the cast.
			return (EntityBeanObject) value;
		}
		return null;
	}

	public Long getDestinationModuleID() {
		Long id = null;
		EntityBeanObject temp = getDestinationModule();
		// Both a Java null and the NULL marker count as no reference, so getIDForRefEntity only
		// sees a real object.
		if (temp != null && temp != NULL) {
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	/**
	 * setter for DestinationModule
	 */
	public SyncRule setDestinationModule(EntityBeanObject input) {
		set(SyncRuleField.DESTINATION_MODULE, input);
		return this;
	}

	/**
	 * setter for DestinationModule using ID of refer entity
	 */
	public SyncRule setDestinationModule(Long id) {
		Field field = SyncRuleField.DESTINATION_MODULE.getField();
		// The target entity name comes from the field definition, so the id is resolved into a
		// reference object of that entity before it is stored through the object setter.
		EntityBeanObject temp = getRefEntityObjectForID(field.getRefEntityName(), id);
		setDestinationModule(temp);
		return this;
	}

	/**
	 * getter for SourceModule
	 */

	public EntityBeanObject getSourceModule() {
		Object value = get(SyncRuleField.SOURCE_MODULE);
		if (has(SyncRuleField.SOURCE_MODULE) && !isNull(SyncRuleField.SOURCE_MODULE)) {
			return (EntityBeanObject) value;
		}
		return null;
	}

	public Long getSourceModuleID() {
		Long id = null;
		EntityBeanObject temp = getSourceModule();
		if (temp != null && temp != NULL) {
			// Same reference-to-id conversion as getDestinationModuleID, applied to source_module.
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	/**
	 * setter for SourceModule
	 */
	public SyncRule setSourceModule(EntityBeanObject input) {
		set(SyncRuleField.SOURCE_MODULE, input);
		return this;
	}

	/**
	 * setter for SourceModule using ID of refer entity
	 */
	public SyncRule setSourceModule(Long id) {
		Field field = SyncRuleField.SOURCE_MODULE.getField();
		// Mirrors setDestinationModule(Long) for source_module.
		EntityBeanObject temp = getRefEntityObjectForID(field.getRefEntityName(), id);
		setSourceModule(temp);
		return this;
	}


	/**
	 * getter for the ID of "sub_module"
	 */
	public Long getSubModuleId() {
		Long id = null;
		EntityBeanObject temp = getSubModule();
		// sub_module is read-only in this class; its id is derived from the stored reference
		// exactly as for the other modules.
		if (temp != null && temp != NULL) {
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	/**
	 * getter for "sub_module"
	 */
	public EntityBeanObject getSubModule() {
		Object value = get(SyncRuleField.SUB_MODULE);
		if (has(SyncRuleField.SUB_MODULE) && !isNull(SyncRuleField.SUB_MODULE)) {
			return (EntityBeanObject) value;
		}
		return null;
	}

	public Boolean getDeleteLinkedInstance() {
		Object value = get(SyncRuleField.DELETE_LINKED_INSTANCE);
		if (has(SyncRuleField.DELETE_LINKED_INSTANCE) && !isNull(SyncRuleField.DELETE_LINKED_INSTANCE)) {
			// A stored non-Boolean throws ClassCastException; absent or null gives null.
			return (Boolean) value;
		}
		return null;
	}

	/**
	 * setter for DeleteLinkedInstance
	 */
	public SyncRule setDeleteLinkedInstance(Boolean input) {
		set(SyncRuleField.DELETE_LINKED_INSTANCE, input);
		return this;
	}

	public Object getCondition() {
		Object value = get(SyncRuleField.CONDITION);
		if (has(SyncRuleField.CONDITION) && !isNull(SyncRuleField.CONDITION)) {
			// The condition is returned untyped, so callers must know its shape.
			return value;
		}
		return null;
	}

	/**
	 * setter for Condition
	 */
	public SyncRule setCondition(Object input) {
		set(SyncRuleField.CONDITION, input);
		return this;
	}

	public JSONArray getFieldMapping() {
		Object value = get(SyncRuleField.FIELD_MAPPING);
		if (has(SyncRuleField.FIELD_MAPPING) && !isNull(SyncRuleField.FIELD_MAPPING)) {
			// This raw array is the single backing store that all the field_mapping list, array
			// and id helpers read and rewrite.
			return (JSONArray) value;
		}
		return null;
	}

	/**
	 * setter for FieldMapping
	 */
	public SyncRule setFieldMapping(JSONArray input) {
		set(SyncRuleField.FIELD_MAPPING, input);
		return this;
	}

	/**
	 * Cache reused across calls: getFieldMappingIDs always returns this same instance, so an
	 * earlier result changes when the method runs again.
	 */
	private transient List<Long> fieldMappingIds = null;

	public List<Long> getFieldMappingIDs() {
		if (fieldMappingIds == null) {
			fieldMappingIds = new ArrayList<Long>();
		}
		// The list is cleared and then refilled after getFieldMappingList has rebuilt
		// fieldMappingList from the stored array, so the ids follow the array's current order.
		fieldMappingIds.clear();
		getFieldMappingList();

		for (FieldMapping temp : fieldMappingList) {
			// Each element, including null entries from JSON nulls, is passed to
			// getIDForRefEntity.
			fieldMappingIds.add(getIDForRefEntity(temp));
		}
		return fieldMappingIds;
	}

	/**
	 * setter for "field_mapping"
	 */
	public SyncRule setFieldMapping(List<Long> ids) {

		Field field = SyncRuleField.FIELD_MAPPING.getField();
		FieldMapping temp = null;
		// A copy of the caller's list is kept, and a later getFieldMappingIDs clears and refills the
		// copy in place. A null list throws NullPointerException; id order is kept.
		fieldMappingIds = new ArrayList<Long>(ids);
		if (fieldMappingList == null) {
			fieldMappingList = new ArrayList<FieldMapping>();
		}
		fieldMappingList.clear();
		// Each id becomes a reference object carrying that id: ids [3, 5] give two FieldMapping
		// objects with ids 3 and 5, in that order. The resolved object must be a FieldMapping or
		// the cast throws.
		for (Long id : ids) {
			temp = (FieldMapping) getRefEntityObjectForID(field.getRefEntityName(), id);
			temp.setId(id);
			fieldMappingList.add(temp);
		}
		// The shared cache list is written out as a new JSONArray that replaces the stored value;
		// a later getFieldMappingList clears and refills this same list.
		setFieldMappingList(fieldMappingList);
		return this;
	}


	public SyncRule addToFieldMapping(Long id) {
		Field field = SyncRuleField.FIELD_MAPPING.getField();
		// Resolves the id into a FieldMapping and appends it through the object overload.
		FieldMapping temp = (FieldMapping) getRefEntityObjectForID(field.getRefEntityName(), id);
		addToFieldMapping(temp);
		return this;
	}

	/**
	 * Shared cache rebuilt by getFieldMappingList and reused by setFieldMapping(List), so callers
	 * should not hold onto it across calls.
	 */
	private transient List<FieldMapping> fieldMappingList = null;

	/**
	 * getter for "field_mapping" as List
	 */
	public List<FieldMapping> getFieldMappingList() {
		// Rebuilt from "field_mapping" into one shared list on each call; JSON null entries become
		// null, and every other element must already be a FieldMapping or the cast throws.
		if (fieldMappingList == null) {
			fieldMappingList = new ArrayList<FieldMapping>();
		}
		fieldMappingList.clear();
		JSONArray array = getFieldMapping();
		if (array != null) {
			FieldMapping temp;
			for (int i = 0; i < array.length(); i++) {
				// isNull is tested first, so JSONObject.NULL entries become null instead of
				// reaching the cast.
				temp = array.isNull(i) ? null : (FieldMapping) array.get(i);
				fieldMappingList.add(temp);
			}
		}
		return fieldMappingList;
	}

	/**
	 * setter for "field_mapping" using List
	 */
	private SyncRule setFieldMappingList(List<FieldMapping> input) {

		List<FieldMapping> inputTemp = input;
		JSONArray array = new JSONArray();
		// Null elements are written as JSONObject.NULL so positions are kept: [a, null, b] gives
		// an array of length 3. A null input list throws NullPointerException.
		for (FieldMapping temp : inputTemp) {
			if (temp == null) {
				array.put(JSONObject.NULL);
			} else {
				array.put(temp);
			}
		}
		setFieldMapping(array);
		return this;
	}

	/**
	 * getter for "field_mapping" as array
	 */
	public FieldMapping[] getFieldMappingAsArray() {
		List<FieldMapping> inputTemp = getFieldMappingList();
		// Returns a fresh array built from the freshly rebuilt list, so later edits to the cache
		// do not change it.
		return inputTemp.toArray(new FieldMapping[inputTemp.size()]);
	}

	/**
	 * setter for "field_mapping" using array
	 */
	public SyncRule setFieldMappingFromArray(FieldMapping[] input) {
		// Arrays.asList wraps the array without copying, but its elements are copied into a new
		// JSONArray; a null array throws NullPointerException.
		List<FieldMapping> inputTemp = Arrays.asList(input);
		return setFieldMappingList(inputTemp);
	}

	/**
	 * add an FieldMapping to "field_mapping"
	 */
	public SyncRule addToFieldMapping(FieldMapping input) {
		JSONArray array = getFieldMapping();
		// When an array is already stored, the entry is appended to that same array in place
		// before it is set again; duplicates are not checked.
		if (array == null) {
			array = new JSONArray();
		}
		// Both a Java null and the NULL marker are appended as JSONObject.NULL.
		if (input == null || input == NULL) {
			array.put(JSONObject.NULL);
		} else {
			array.put(input);
		}
		setFieldMapping(array);
		return this;
	}

	public JSONArray getFieldRelationship() {
		Object value = get(SyncRuleField.FIELD_RELATIONSHIP);
		if (has(SyncRuleField.FIELD_RELATIONSHIP) && !isNull(SyncRuleField.FIELD_RELATIONSHIP)) {
			return (JSONArray) value;
		}
		return null;
	}

	/**
	 * setter for FieldRelationship
	 */
	public SyncRule setFieldRelationship(JSONArray input) {
		set(SyncRuleField.FIELD_RELATIONSHIP, input);
		return this;
	}

	private transient List<Long> fieldRelationshipIds = null;

	/**
	 * Works like getFieldMappingIDs: the same cached list is cleared and refilled from the rebuilt
	 * relationship list on every call.
	 */
	public List<Long> getFieldRelationshipIDs() {
		if (fieldRelationshipIds == null) {
			fieldRelationshipIds = new ArrayList<Long>();
		}
		fieldRelationshipIds.clear();
		getFieldRelationshipList();

		for (FieldRelationship temp : fieldRelationshipList) {
			fieldRelationshipIds.add(getIDForRefEntity(temp));
		}
		return fieldRelationshipIds;
	}

	/**
	 * setter for "field_relationship"
	 */
	public SyncRule setFieldRelationship(List<Long> ids) {

		Field field = SyncRuleField.FIELD_RELATIONSHIP.getField();
		FieldRelationship temp = null;
		// A copy of the caller's list is kept and later cleared and refilled by getFieldRelationshipIDs.
		fieldRelationshipIds = new ArrayList<Long>(ids);
		if (fieldRelationshipList == null) {
			fieldRelationshipList = new ArrayList<FieldRelationship>();
		}
		fieldRelationshipList.clear();
		for (Long id : ids) {
			// Each id is resolved and stamped with its id in input order; the resolved object must
			// be a FieldRelationship. A null id list throws NullPointerException when it is
			// copied.
			temp = (FieldRelationship) getRefEntityObjectForID(field.getRefEntityName(), id);
			temp.setId(id);
			fieldRelationshipList.add(temp);
		}
		setFieldRelationshipList(fieldRelationshipList);
		return this;
	}


	public SyncRule addToFieldRelationship(Long id) {
		Field field = SyncRuleField.FIELD_RELATIONSHIP.getField();
		// Resolves the id and then appends through the object overload.
		FieldRelationship temp = (FieldRelationship) getRefEntityObjectForID(field.getRefEntityName(), id);
		addToFieldRelationship(temp);
		return this;
	}

	private transient List<FieldRelationship> fieldRelationshipList = null;

	/**
	 * getter for "field_relationship" as List
	 */
	public List<FieldRelationship> getFieldRelationshipList() {
		// Rebuilt on each call into one shared list; JSON null entries become null, and other
		// elements must already be FieldRelationship objects.
		if (fieldRelationshipList == null) {
			fieldRelationshipList = new ArrayList<FieldRelationship>();
		}
		fieldRelationshipList.clear();
		JSONArray array = getFieldRelationship();
		if (array != null) {
			FieldRelationship temp;
			for (int i = 0; i < array.length(); i++) {
				// JSON null entries become null before the cast.
				temp = array.isNull(i) ? null : (FieldRelationship) array.get(i);
				fieldRelationshipList.add(temp);
			}
		}
		return fieldRelationshipList;
	}

	/**
	 * setter for "field_relationship" using List
	 */
	private SyncRule setFieldRelationshipList(List<FieldRelationship> input) {

		List<FieldRelationship> inputTemp = input;
		JSONArray array = new JSONArray();
		for (FieldRelationship temp : inputTemp) {
			// Null elements keep their slot as JSONObject.NULL.
			if (temp == null) {
				array.put(JSONObject.NULL);
			} else {
				array.put(temp);
			}
		}
		setFieldRelationship(array);
		return this;
	}

	/**
	 * getter for "field_relationship" as array
	 */
	public FieldRelationship[] getFieldRelationshipAsArray() {
		List<FieldRelationship> inputTemp = getFieldRelationshipList();
		return inputTemp.toArray(new FieldRelationship[inputTemp.size()]);
	}

	/**
	 * setter for "field_relationship" using array
	 */
	public SyncRule setFieldRelationshipFromArray(FieldRelationship[] input) {
		List<FieldRelationship> inputTemp = Arrays.asList(input);
		return setFieldRelationshipList(inputTemp);
	}

	/**
	 * add an FieldRelationship to "field_relationship"
	 */
	public SyncRule addToFieldRelationship(FieldRelationship input) {
		// Appends in place to any stored array, otherwise starts a new one.
		JSONArray array = getFieldRelationship();
		if (array == null) {
			array = new JSONArray();
		}
		if (input == null || input == NULL) {
			array.put(JSONObject.NULL);
		} else {
			array.put(input);
		}
		setFieldRelationship(array);
		return this;
	}

	public Boolean getIsEnabled() {
		Object value = get(SyncRuleField.IS_ENABLED);
		if (has(SyncRuleField.IS_ENABLED) && !isNull(SyncRuleField.IS_ENABLED)) {
			// A stored non-Boolean throws ClassCastException.
			return (Boolean) value;
		}
		return null;
	}

	/**
	 * setter for IsEnabled
	 */
	public SyncRule setIsEnabled(Boolean input) {
		set(SyncRuleField.IS_ENABLED, input);
		return this;
	}

	public String getDescription() {
		Object value = get(SyncRuleField.DESCRIPTION);
		if (has(SyncRuleField.DESCRIPTION) && !isNull(SyncRuleField.DESCRIPTION)) {
			// The cast requires a String; String.valueOf then returns that same string's text.
			return String.valueOf((String) value);
		}
		return null;
	}

	/**
	 * setter for Description
	 */
	public SyncRule setDescription(String input) {
		set(SyncRuleField.DESCRIPTION, input != null ? String.valueOf(input) : NULL);
		// A null description stores NULL rather than leaving the field absent.
		return this;
	}


	public Boolean getAllowToCreateNewReferEntity() {
		Object value = get(SyncRuleField.ALLOW_TO_CREATE_NEW_REFER_ENTITY);
		if (has(SyncRuleField.ALLOW_TO_CREATE_NEW_REFER_ENTITY)
				&& !isNull(SyncRuleField.ALLOW_TO_CREATE_NEW_REFER_ENTITY)) {
			// A stored non-Boolean throws ClassCastException; absent or null gives null.
			return (Boolean) value;
		}
		return null;
	}

	/**
	 * setter for AllowToCreateNewReferEntity
	 */
	public SyncRule setAllowToCreateNewReferEntity(Boolean input) {
		set(SyncRuleField.ALLOW_TO_CREATE_NEW_REFER_ENTITY, input);
		return this;
	}

	public static enum SyncRuleField {
		/**
		 * Each constant carries the field name used as the JSON key. No constant uses the
		 * two-argument constructor, so groupName stays null and getField always takes the by-name
		 * lookup.
		 */
		ID("id"), DESTINATION_MODULE("destination_module"), SOURCE_MODULE("source_module"), DELETE_LINKED_INSTANCE(
				"delete_linked_instance"), CONDITION("condition"), FIELD_MAPPING("field_mapping"), FIELD_RELATIONSHIP(
						"field_relationship"), IS_ENABLED("is_enabled"), SUB_MODULE("sub_module"), ALLOW_TO_CREATE_NEW_REFER_ENTITY(
								"allow_to_create_new_refer_entity"), DESCRIPTION("description");
		private String fieldName;
		private String groupName = null;

		private SyncRuleField(String groupName, String fieldName) {
			this.groupName = groupName;
			this.fieldName = fieldName;
		}

		private SyncRuleField(String fieldName) {
			this.fieldName = fieldName;
		}

		public Field getField() {
			if (groupName == null) {
				// The entity and field are looked up again on every call; nothing is cached in the
				// constant.
				return EntityFields.getFieldByName(Entity.getByName(ENTITY_NAME), fieldName);
			}
			return EntityFields.getFieldFromGroup(Entity.getByName(ENTITY_NAME), groupName, fieldName);
		}

		public String getName() {
			return fieldName;
		}

		public static SyncRuleField getFieldEnum(Field field) {
			// Linear scan that calls getField for each constant and compares with equals; it
			// returns the first match, or null when the field belongs to no constant.
			for (SyncRuleField fieldEnum : SyncRuleField.values()) {
				if (fieldEnum.getField().equals(field)) {
					return fieldEnum;
				}
			}
			return null;
		}

	}
}
