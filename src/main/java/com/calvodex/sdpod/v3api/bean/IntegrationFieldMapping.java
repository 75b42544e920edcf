/*
 * Typed bean for the "field_mapping" entity, holding a sync rule reference plus source and
 * destination field names. Each accessor converts an IntegrationFieldMappingField constant into
 * metadata and goes through the inherited put, opt, has, isNull and remove. The sync rule can be
 * set either as a bean or by id; the id path builds the referenced object with
 * getRefEntityObjectForID. Static factories resolve the entity by ENTITY_NAME and delegate
 * creation.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegrationFieldMapping extends EntityBeanObject
{
	public static final String ENTITY_NAME = "field_mapping";
	protected static final Logger LOGGER = Logger.getLogger(IntegrationFieldMapping.class.getName());

	/**
	 * The cast requires the inherited factory to return an IntegrationFieldMapping; the other
	 * overloads add a parent NavigationInfo and/or initial JSON.
	 */
	public static IntegrationFieldMapping getNewBeanObject() throws Exception
	{
		return (IntegrationFieldMapping) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static IntegrationFieldMapping getNewBeanObject(NavigationInfo parentInfo) throws Exception
	{
		return (IntegrationFieldMapping) getNewBeanObject(Entity.getByName(ENTITY_NAME),parentInfo);
	}

	public static IntegrationFieldMapping getNewBeanObject(JSONObject inputData) throws Exception
	{
		return (IntegrationFieldMapping) getNewBeanObject(Entity.getByName(ENTITY_NAME),inputData);
	}

	public static IntegrationFieldMapping getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception
	{
		return (IntegrationFieldMapping) getNewBeanObject(Entity.getByName(ENTITY_NAME),inputData,parentInfo);
	}
	
	public IntegrationFieldMapping set(IntegrationFieldMappingField fieldEnum,Object value)
	{
		Field field = fieldEnum.getField();
		put(field,value);
		return this;
	}

	public Object get(IntegrationFieldMappingField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return opt(field);
	}

	public boolean has(IntegrationFieldMappingField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return has(field);
	}

	public boolean isNull(IntegrationFieldMappingField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return isNull(field);
	}

	public void remove(IntegrationFieldMappingField fieldEnum)
	{
		Field field = fieldEnum.getField();
		remove(field);
	}

	/**
	 * The id is stored as a String, so "3" reads back as 3L, while an absent or null-marked id
	 * gives null.
	 */
	public Long getId()
	{
		Object value = get(IntegrationFieldMappingField.ID);
		if(has(IntegrationFieldMappingField.ID) && !isNull(IntegrationFieldMappingField.ID))
		{
			return Long.valueOf((String) value);
		}
		return null;
	}

	/**
	 * A null input stores JSONObject.NULL, so the key stays present with an explicit null.
	 */
	public IntegrationFieldMapping setId(Long input)
	{
		set(IntegrationFieldMappingField.ID,input!=null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public SyncRule getIntegrationSyncRule()
	{
		Object value = get(IntegrationFieldMappingField.INTEGRATION_SYNC_RULE);
		if(has(IntegrationFieldMappingField.INTEGRATION_SYNC_RULE) && !isNull(IntegrationFieldMappingField.INTEGRATION_SYNC_RULE))
		{
			return (SyncRule) value;
		}
		return null;
	}

	public IntegrationFieldMapping setIntegrationSyncRule(SyncRule input)
	{
		set(IntegrationFieldMappingField.INTEGRATION_SYNC_RULE,input);
		return this;
	}

	/**
	 * Gives null when no sync rule is set; otherwise the id comes from getIDForRefEntity.
	 */
	public Long getIntegrationSyncRuleID() {
		Long id = null;
		SyncRule temp = getIntegrationSyncRule();
		if (temp != null && temp != JSONObject.NULL) { 
			id = getIDForRefEntity(temp); 
		}
		return id;
	}

	/**
	 * The referenced entity name comes from the sync_rule field's metadata, and the built object
	 * must be a SyncRule for the cast to succeed.
	 */
	public IntegrationFieldMapping setIntegrationSyncRule(Long id) {
		Field field = IntegrationFieldMappingField.INTEGRATION_SYNC_RULE.getField();
		SyncRule temp = (SyncRule) getRefEntityObjectForID(field.getRefEntityName(), id); 
		setIntegrationSyncRule(temp);
		return this;
	}

	/**
	 * Only a JSONObject value yields a result, namely its "name" member read with getString, which
	 * throws if that member is missing; any other stored type gives null.
	 */
	public String getSourceField()
	{
		Object value = get(IntegrationFieldMappingField.SOURCE_FIELD);
		if(has(IntegrationFieldMappingField.SOURCE_FIELD) && !isNull(IntegrationFieldMappingField.SOURCE_FIELD))
		{
			if (value instanceof JSONObject) {
				JSONObject temp_json = (JSONObject)value;
				String name_val = temp_json.getString("name");
				return name_val;
			}
		}
		return null;
	}

	/**
	 * Stores a plain string, or the JSONObject.NULL marker for null.
	 */
	public IntegrationFieldMapping setSourceField(String input)
	{
		set(IntegrationFieldMappingField.SOURCE_FIELD,input!=null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	/**
	 * Follows the same rule as getSourceField: only a JSONObject value yields its "name" member.
	 */
	public String getDestinationField()
	{
		Object value = get(IntegrationFieldMappingField.DESTINATION_FIELD);
		if(has(IntegrationFieldMappingField.DESTINATION_FIELD) && !isNull(IntegrationFieldMappingField.DESTINATION_FIELD))
		{
			if (value instanceof JSONObject) {
				JSONObject temp_json = (JSONObject)value;
				String name_val = temp_json.getString("name");
				return name_val;
			}
		}
		return null;
	}

	public IntegrationFieldMapping setDestinationField(String input)
	{
		set(IntegrationFieldMappingField.DESTINATION_FIELD,input!=null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	/**
	 * INTEGRATION_SYNC_RULE maps to the wire name "sync_rule", so the constant names and field
	 * names do not always match.
	 */
	public enum IntegrationFieldMappingField
	{
		ID ("id"),
		INTEGRATION_SYNC_RULE ("sync_rule"),
		SOURCE_FIELD ("source_field"),
		DESTINATION_FIELD ("destination_field"),
		;

		private String fieldName;

		private String groupName = null;

		IntegrationFieldMappingField(String groupName,String fieldName)
		{
			this.groupName = groupName;
			this.fieldName = fieldName;
		}

		IntegrationFieldMappingField(String fieldName)
		{
			this.fieldName = fieldName;
		}

		/**
		 * Looks the metadata up on every call; all constants use the one-argument constructor, so
		 * the by-name branch is the one taken.
		 */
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
		 * Linear scan that calls getField per constant; returns null when none matches.
		 */
		public static IntegrationFieldMappingField getFieldEnum(Field field)
		{
			for(IntegrationFieldMappingField  fieldEnum : values())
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
