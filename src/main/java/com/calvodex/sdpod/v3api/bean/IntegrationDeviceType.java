/*
 * Typed bean for the "integration_device_type" entity, mapping IntegrationDeviceTypeField
 * constants to entity metadata and reading or writing values through the inherited put, opt, has,
 * isNull and remove. The scalar fields are stored as strings, and a null input is written as
 * JSONObject.NULL. Service is kept as a JSON object whose name and id members are read by their
 * own getters. Static factories resolve the entity by ENTITY_NAME before delegating creation.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegrationDeviceType extends EntityBeanObject
{
	public static final String ENTITY_NAME = "integration_device_type";
	protected static final Logger LOGGER = Logger.getLogger(IntegrationDeviceType.class.getName());

	/**
	 * The cast requires the inherited factory to return an IntegrationDeviceType; the other
	 * overloads add a parent NavigationInfo and/or initial JSON.
	 */
	public static IntegrationDeviceType getNewBeanObject() throws Exception
	{
		return (IntegrationDeviceType) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static IntegrationDeviceType getNewBeanObject(NavigationInfo parentInfo) throws Exception
	{
		return (IntegrationDeviceType) getNewBeanObject(Entity.getByName(ENTITY_NAME),parentInfo);
	}

	public static IntegrationDeviceType getNewBeanObject(JSONObject inputData) throws Exception
	{
		return (IntegrationDeviceType) getNewBeanObject(Entity.getByName(ENTITY_NAME),inputData);
	}

	public static IntegrationDeviceType getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception
	{
		return (IntegrationDeviceType) getNewBeanObject(Entity.getByName(ENTITY_NAME),inputData,parentInfo);
	}
	
	public IntegrationDeviceType set(IntegrationDeviceTypeField fieldEnum,Object value)
	{
		Field field = fieldEnum.getField();
		put(field,value);
		return this;
	}

	public Object get(IntegrationDeviceTypeField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return opt(field);
	}

	public boolean has(IntegrationDeviceTypeField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return has(field);
	}

	public boolean isNull(IntegrationDeviceTypeField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return isNull(field);
	}

	public void remove(IntegrationDeviceTypeField fieldEnum)
	{
		Field field = fieldEnum.getField();
		remove(field);
	}

	/**
	 * Ids are stored as strings: "15" reads back as 15L, while an absent or null-marked id gives
	 * null.
	 */
	public Long getId()
	{
		Object value = get(IntegrationDeviceTypeField.ID);
		if(has(IntegrationDeviceTypeField.ID) && !isNull(IntegrationDeviceTypeField.ID))
		{
			return Long.valueOf((String) value);
		}
		return null;
	}

	public IntegrationDeviceType setId(Long input)
	{
		set(IntegrationDeviceTypeField.ID,input!=null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	/**
	 * The stored value must be a String; any other type fails the cast.
	 */
	public String getDeviceType()
	{
		Object value = get(IntegrationDeviceTypeField.DEVICE_TYPE);
		if(has(IntegrationDeviceTypeField.DEVICE_TYPE) && !isNull(IntegrationDeviceTypeField.DEVICE_TYPE))
		{
			return String.valueOf((String) value);
		}
		return null;
	}

	/**
	 * Returns the raw service object, whose members getServiceName and getServiceId read.
	 */
	public JSONObject getService()
	{
		Object value = get(IntegrationDeviceTypeField.SERVICE);
		if(has(IntegrationDeviceTypeField.SERVICE) && !isNull(IntegrationDeviceTypeField.SERVICE))
		{
			return (JSONObject) value;
		}
		return null;
	}

	/**
	 * Reads "name" with JSONObject.getString, which throws JSONException when that member is
	 * missing; the result is null only when no service is set.
	 */
	public String getServiceName()
	{
		JSONObject service = getService();
		if(service!=null)
		{
			return service.getString("name");
		}
		return null;
	}

	/**
	 * JSONObject.getLong also parses numeric text, so "id":"9" and "id":9 both give 9L; a missing
	 * member throws JSONException.
	 */
	public Long getServiceId()
	{
		JSONObject service = getService();
		if(service!=null)
		{
			return service.getLong("id");
		}
		return null;
	}


	/**
	 * Null becomes JSONObject.NULL, which keeps the key present with an explicit null.
	 */
	public IntegrationDeviceType setService(JSONObject input)
	{
		set(IntegrationDeviceTypeField.SERVICE,input!=null ? input : JSONObject.NULL);
		return this;
	}



	public IntegrationDeviceType setDeviceType(String input)
	{
		set(IntegrationDeviceTypeField.DEVICE_TYPE,input!=null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public String getName()
	{
		Object value = get(IntegrationDeviceTypeField.NAME);
		if(has(IntegrationDeviceTypeField.NAME) && !isNull(IntegrationDeviceTypeField.NAME))
		{
			return String.valueOf((String) value);
		}
		return null;
	}

	public IntegrationDeviceType setName(String input)
	{
		set(IntegrationDeviceTypeField.NAME,input!=null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	/**
	 * A JSONObject is serialized to JSON text, e.g. an object with member a set to 1 gives
	 * {"a":1}; any other value goes through String.valueOf.
	 */
	public String getMetaInfo()
	{
		Object value = get(IntegrationDeviceTypeField.META_INFO);
		if(has(IntegrationDeviceTypeField.META_INFO) && !isNull(IntegrationDeviceTypeField.META_INFO))
		{
			if(value instanceof JSONObject)
			{
				return ((JSONObject)value).toString();
			}
			return String.valueOf(value);
		}
		return null;
	}

	/**
	 * Stores the text as given, without parsing it into a JSONObject.
	 */
	public IntegrationDeviceType setMetaInfo(String input)
	{
		set(IntegrationDeviceTypeField.META_INFO,input!=null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public enum IntegrationDeviceTypeField
	{
		ID ("id"),
		DEVICE_TYPE ("device_type"),
		SERVICE ("service"),
		NAME ("name"),
		META_INFO ("meta_info"),
		;

		private String fieldName;

		private String groupName = null;

		IntegrationDeviceTypeField(String groupName,String fieldName)
		{
			this.groupName = groupName;
			this.fieldName = fieldName;
		}

		IntegrationDeviceTypeField(String fieldName)
		{
			this.fieldName = fieldName;
		}

		/**
		 * Looks the metadata up on every call; every constant uses the one-argument constructor,
		 * so the by-name branch is the one taken.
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
		public static IntegrationDeviceTypeField getFieldEnum(Field field)
		{
			for(IntegrationDeviceTypeField  fieldEnum : values())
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
