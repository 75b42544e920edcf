/*
 * Typed wrapper for the "field_relationship" entity. It sits on top of the generic key/value
 * storage it inherits from EntityBeanObject. Each accessor turns a FieldRelationshipField constant
 * into the entity's Field metadata, then reads or writes it through put, opt, has and isNull.
 * Getters return null when a key is absent or holds JSON null, and setters return this so calls
 * can be chained. Reference fields can be set either with a bean or with a numeric id; the id is
 * turned into a reference object by getRefEntityObjectForID, using the referenced entity name from
 * the field metadata.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONObject;

public class FieldRelationship extends EntityBeanObject
{
	public static final String ENTITY_NAME = "field_relationship";
	protected static final Logger LOGGER = Logger.getLogger(FieldRelationship.class.getName());

	/**
	 * Each factory looks up the entity metadata by ENTITY_NAME and casts what the generic factory
	 * returns. A ClassCastException follows if that result is not a FieldRelationship.
	 */
	public static FieldRelationship getNewBeanObject() throws Exception
	{
		return (FieldRelationship) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static FieldRelationship getNewBeanObject(NavigationInfo parentInfo) throws Exception
	{
		return (FieldRelationship) getNewBeanObject(Entity.getByName(ENTITY_NAME),parentInfo);
	}

	public static FieldRelationship getNewBeanObject(JSONObject inputData) throws Exception
	{
		return (FieldRelationship) getNewBeanObject(Entity.getByName(ENTITY_NAME),inputData);
	}

	public static FieldRelationship getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception
	{
		return (FieldRelationship) getNewBeanObject(Entity.getByName(ENTITY_NAME),inputData,parentInfo);
	}
	
	public FieldRelationship set(FieldRelationshipField fieldEnum,Object value)
	{
		// The Field is looked up in the entity metadata on every call rather than cached in the
		// enum.
		Field field = fieldEnum.getField();
		put(field,value);
		return this;
	}

	public Object get(FieldRelationshipField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return opt(field);
	}

	public boolean has(FieldRelationshipField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return has(field);
	}

	public boolean isNull(FieldRelationshipField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return isNull(field);
	}

	public void remove(FieldRelationshipField fieldEnum)
	{
		Field field = fieldEnum.getField();
		remove(field);
	}

	/**
	 * Expects the stored id to be a numeric string, because setId writes String.valueOf. For
	 * example, setId(42L) stores "42" and getId parses it back to 42L.
	 */
	public Long getId()
	{
		Object value = get(FieldRelationshipField.ID);
		if(has(FieldRelationshipField.ID) && !isNull(FieldRelationshipField.ID))
		{
			return Long.valueOf((String) value);
		}
		return null;
	}

	public FieldRelationship setId(Long input)
	{
		set(FieldRelationshipField.ID,input!=null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public SyncRule getSyncRule()
	{
		Object value = get(FieldRelationshipField.SYNC_RULE);
		if(has(FieldRelationshipField.SYNC_RULE) && !isNull(FieldRelationshipField.SYNC_RULE))
		{
			return (SyncRule) value;
		}
		return null;
	}

	public FieldRelationship setSyncRule(SyncRule input)
	{
		set(FieldRelationshipField.SYNC_RULE,input);
		return this;
	}

	/**
	 * Returns null when no sync rule is stored; otherwise the id comes from getIDForRefEntity on
	 * the stored bean.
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
	 * The referenced entity name comes from the SYNC_RULE field metadata, so the id is wrapped as
	 * that entity's reference object before it is stored.
	 */
	public FieldRelationship setSyncRule(Long id) {
		Field field = FieldRelationshipField.SYNC_RULE.getField();
		SyncRule temp = (SyncRule) getRefEntityObjectForID(field.getRefEntityName(), id); 
		setSyncRule(temp);
		return this;
	}

	/**
	 * Reads only the directly stored destination_module value, unlike getDestinationModule, which
	 * also falls back to the relationship.
	 */
	public EntityBeanObject getFieldMappingDestinationModule()
	{
		Object value = get(FieldRelationshipField.DESTINATION_MODULE);
		if(has(FieldRelationshipField.DESTINATION_MODULE) && !isNull(FieldRelationshipField.DESTINATION_MODULE))
		{
			return (EntityBeanObject) value;
		}
		return null;
	}

	public Long getFieldMappingDestinationModuleID() {
		Long id = null;
		EntityBeanObject temp = getFieldMappingDestinationModule();
		if (temp != null && temp != JSONObject.NULL) { 
			id = getIDForRefEntity(temp); 
		}
		return id;
	}

	public EntityBeanObject getDestinationModule()
	{
		Object value = get(FieldRelationshipField.DESTINATION_MODULE);
		if(has(FieldRelationshipField.DESTINATION_MODULE) && !isNull(FieldRelationshipField.DESTINATION_MODULE))
		{
			return (EntityBeanObject) value;
		}
		// With no direct destination module, it falls back to the stored ModuleRelationship's
		// destination module. This check tests only for Java null and JSON null, not has().
		Object modRelValue = get(FieldRelationshipField.RELATIONSHIP);
		if(modRelValue!=null && modRelValue!=JSONObject.NULL)
		{
			return (EntityBeanObject) ((ModuleRelationship) modRelValue).getDestinationModule();
		}
		return null;
	}

	public Long getDestinationModuleID() {
		Long id = null;
		EntityBeanObject temp = getDestinationModule();
		if (temp != null && temp != JSONObject.NULL) { 
			id = getIDForRefEntity(temp); 
		}
		return id;
	}

	/**
	 * Stores a reference object built from the id and the entity name taken from the
	 * DESTINATION_MODULE metadata, then goes through the bean setter.
	 */
	public FieldRelationship setDestinationModule(Long id) {
		Field field = FieldRelationshipField.DESTINATION_MODULE.getField();
		EntityBeanObject temp = getRefEntityObjectForID(field.getRefEntityName(), id); 
		setDestinationModule(temp);
		return this;
	}

	public FieldRelationship setDestinationModule(EntityBeanObject input)
	{
		set(FieldRelationshipField.DESTINATION_MODULE,input);
		return this;
	}

	public String getSourceField()
	{
		Object value = get(FieldRelationshipField.SOURCE_FIELD);
		if(has(FieldRelationshipField.SOURCE_FIELD) && !isNull(FieldRelationshipField.SOURCE_FIELD))
		{
			// Only a JSON object value yields a result, and its "name" entry is returned. After
			// setSourceField("subject") the stored value is a plain string, so this returns null.
			// getString throws a JSONException when the object has no "name" key.
			if (value instanceof JSONObject) {
				JSONObject temp_json = (JSONObject)value;
				String name_val = temp_json.getString("name");
				return name_val;
			}
		}
		return null;
	}

	public FieldRelationship setSourceField(String input)
	{
		set(FieldRelationshipField.SOURCE_FIELD,input!=null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public ModuleRelationship getRelationship()
	{
		Object value = get(FieldRelationshipField.RELATIONSHIP);
		if(has(FieldRelationshipField.RELATIONSHIP) && !isNull(FieldRelationshipField.RELATIONSHIP))
		{
			return (ModuleRelationship) value;
		}
		return null;
	}

	public FieldRelationship setRelationship(ModuleRelationship input)
	{
		set(FieldRelationshipField.RELATIONSHIP,input);
		return this;
	}

	public Long getRelationshipID() {
		Long id = null;
		ModuleRelationship temp = getRelationship();
		if (temp != null && temp != JSONObject.NULL) { 
			id = getIDForRefEntity(temp); 
		}
		return id;
	}

	/**
	 * Same id-to-reference conversion as setSyncRule(Long), using the RELATIONSHIP field's
	 * referenced entity name.
	 */
	public FieldRelationship setRelationship(Long id) {
		Field field = FieldRelationshipField.RELATIONSHIP.getField();
		ModuleRelationship temp = (ModuleRelationship) getRefEntityObjectForID(field.getRefEntityName(), id); 
		setRelationship(temp);
		return this;
	}

	public Boolean getIsInverse()
	{
		Object value = get(FieldRelationshipField.IS_INVERSE);
		if(has(FieldRelationshipField.IS_INVERSE) && !isNull(FieldRelationshipField.IS_INVERSE))
		{
			return (Boolean) value;
		}
		return null;
	}

	public FieldRelationship setIsInverse(Boolean input)
	{
		set(FieldRelationshipField.IS_INVERSE,input);
		return this;
	}

	/**
	 * The "relationship type" accessors are backed by the association_type key, not by
	 * relationship.
	 */
	public AssociationTypeBean getRelationshipType()
	{
		Object value = get(FieldRelationshipField.ASSOCIATION_TYPE);
		if(has(FieldRelationshipField.ASSOCIATION_TYPE) && !isNull(FieldRelationshipField.ASSOCIATION_TYPE))
		{
			return (AssociationTypeBean) value;
		}
		return null;
	}

	public FieldRelationship setRelationshipType(AssociationTypeBean input)
	{
		set(FieldRelationshipField.ASSOCIATION_TYPE,input);
		return this;
	}

	public Long getRelationshipTypeID() {
		Long id = null;
		AssociationTypeBean temp = getRelationshipType();
		if (temp != null && temp != JSONObject.NULL) { 
			id = getIDForRefEntity(temp); 
		}
		return id;
	}

	public FieldRelationship setRelationshipType(Long id) {
		Field field = FieldRelationshipField.ASSOCIATION_TYPE.getField();
		AssociationTypeBean temp = (AssociationTypeBean) getRefEntityObjectForID(field.getRefEntityName(), id); 
		setRelationshipType(temp);
		return this;
	}

	/**
	 * Maps each constant to its field name in the entity metadata. The two-argument constructor
	 * covers fields inside a group, but every constant here uses the one-argument form. groupName
	 * therefore stays null and getField resolves through getFieldByName.
	 */
	public enum FieldRelationshipField
	{
		ID ("id"),
		SYNC_RULE ("sync_rule"),
		DESTINATION_MODULE ("destination_module"),
		SOURCE_FIELD ("source_field"),
		RELATIONSHIP ("relationship"),
		IS_INVERSE ("is_inverse"),
		ASSOCIATION_TYPE ("association_type"),
		;

		private String fieldName;

		private String groupName = null;

		FieldRelationshipField(String groupName,String fieldName)
		{
			this.groupName = groupName;
			this.fieldName = fieldName;
		}

		FieldRelationshipField(String fieldName)
		{
			this.fieldName = fieldName;
		}

		public Field getField()
		{
			if(groupName == null)
			{
				return EntityFields.getFieldByName(Entity.getByName(ENTITY_NAME),fieldName);
			}
			else
			{
				return EntityFields.getFieldFromGroup(Entity.getByName(ENTITY_NAME),groupName,fieldName);
			}
		}

		public String getName()
		{
			return fieldName;
		}

		/**
		 * Linear scan that resolves each constant's Field and compares it with equals. It returns
		 * null when no constant matches, for example for a Field of another entity.
		 */
		public static FieldRelationshipField getFieldEnum(Field field)
		{
			for(FieldRelationshipField  fieldEnum : values())
			{
				if(fieldEnum.getField().equals(field))
				{
					return  fieldEnum;
				}
			}
			return null;
		}
	}
}
