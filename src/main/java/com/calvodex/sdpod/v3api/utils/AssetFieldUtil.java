/*
 * Chooses per-template field sets for filter views, list views, sync rules and barcode generation,
 * formats timestamps for display, and builds a cached map of asset-category field definitions.
 * Each of the four chooser methods asks AssetModuleEntityUtil for the entity's closest template
 * API name and switches on it. If the name is not valid, not in the switch, or its lookup throws,
 * the method keeps a common default set. getCMDBAdditionalFieldData fills the cache entry
 * "asset_additional_fields" on a miss, and the three lookup methods at the end read their answers
 * from it, so no setup call is needed first.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetFieldUtil {

	protected static final Logger LOGGER = Logger.getLogger(AssetFieldUtil.class.getName());

	/**
	 * Holds the one shared instance; it stays null until getInstance is first called.
	 */
	private static AssetFieldUtil util = null;

	/**
	 * The method is synchronized on the class, so concurrent first callers cannot each create an
	 * instance. The inner check repeats the outer one under the same lock.
	 */
	public static synchronized AssetFieldUtil getInstance() {
		if (util == null) {
			try {
				if (util == null) {
					util = new AssetFieldUtil();
				}
			} catch (Exception e) {

			}
		}
		return util;
	}


	/**
	 * Returns the AssetConstant set object itself rather than a new set. Access point, IP phone
	 * and room sensor templates are mapped to the common set explicitly, so they match unknown
	 * templates. Any exception from resolving the template is logged and the common set is
	 * returned.
	 */
	public Set<String> getFilterViewFieldList(Entity entity, APIRequest request) {
		Set<String> list = AssetConstant.ASSET_FILTER_VIEW_FIELDS; // Common fields

		try {
			String apiName = entity.getName();

			String templateApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, request);

			// Only names that pass isValidString reach the switch; all others keep the common
			// default.
			if (CommonUtil.isValidString(templateApiName)) {
				switch (templateApiName) {
				case "asset_access_point":
					list = AssetConstant.ASSET_FILTER_VIEW_FIELDS;
					break;
				case "asset_computer":
					list = AssetConstant.COMPUTER_FILTER_VIEW_FIELDS;
					break;
				case "asset_firewall":
					list = AssetConstant.FIREWALL_FILTER_VIEW_FIELDS;
					break;
				case "asset_ip_phone":
					list = AssetConstant.ASSET_FILTER_VIEW_FIELDS;
					break;
				case "asset_cisco_ip_phone":
					list = AssetConstant.CISCO_IP_PHONE_FILTER_VIEW_FIELDS;
					break;
				case "asset_ips":
					list = AssetConstant.IPS_FILTER_VIEW_FIELDS;
					break;
				case "asset_mobile_device":
					list = AssetConstant.MOBILE_DEVICE_FILTER_VIEW_FIELDS;
					break;
				case "asset_ntp":
					list = AssetConstant.NTP_FILTER_VIEW_FIELDS;
					break;
				case "asset_printer":
					list = AssetConstant.PRINTER_FILTER_VIEW_FIELDS;
					break;
				case "asset_rack":
					list = AssetConstant.RACK_FILTER_VIEW_FIELDS;
					break;
				case "asset_room_sensor":
					list = AssetConstant.ASSET_FILTER_VIEW_FIELDS;
					break;
				case "asset_router":
					list = AssetConstant.ROUTER_FILTER_VIEW_FIELDS;
					break;
				case "asset_storage_device":
					list = AssetConstant.STORAGE_DEVICE_FILTER_VIEW_FIELDS;
					break;
				case "asset_switch":
					list = AssetConstant.SWITCH_FILTER_VIEW_FIELDS;
					break;
				case "asset_ups":
					list = AssetConstant.UPS_FILTER_VIEW_FIELDS;
					break;
				case "asset_video_encoder":
					list = AssetConstant.VIDEO_ENCODER_FILTER_VIEW_FIELDS;
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception", ex);
		}
		return list;
	}
	
	/**
	 * Unlike the filter view chooser, every listed template here has its own list view set. The
	 * finally block can still swap the common default for the SNMP set.
	 */
	public Set<String> getListViewFieldList(Entity entity, APIRequest request) {
		Set<String> list = AssetConstant.ASSET_LIST_VIEW_FIELDS; // Common fields

		try {
			String apiName = entity.getName();

			String templateApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, request);

			if (CommonUtil.isValidString(templateApiName)) {
				switch (templateApiName) {
				case "asset_access_point":
					list = AssetConstant.ACCESS_POINT_LIST_VIEW_FIELDS;
					break;
				case "asset_computer":
					list = AssetConstant.COMPUTER_LIST_VIEW_FIELDS;
					break;
				case "asset_firewall":
					list = AssetConstant.FIREWALL_LIST_VIEW_FIELDS;
					break;
				case "asset_ip_phone":
					list = AssetConstant.IP_PHONE_LIST_VIEW_FIELDS;
					break;
				case "asset_cisco_ip_phone":
					list = AssetConstant.CISCO_IP_PHONE_LIST_VIEW_FIELDS;
					break;
				case "asset_ips":
					list = AssetConstant.IPS_LIST_VIEW_FIELDS;
					break;
				case "asset_mobile_device":
					list = AssetConstant.MOBILE_DEVICE_LIST_VIEW_FIELDS;
					break;
				case "asset_ntp":
					list = AssetConstant.NTP_LIST_VIEW_FIELDS;
					break;
				case "asset_printer":
					list = AssetConstant.PRINTER_LIST_VIEW_FIELDS;
					break;
				case "asset_rack":
					list = AssetConstant.RACK_LIST_VIEW_FIELDS;
					break;
				case "asset_room_sensor":
					list = AssetConstant.ROOM_SENSOR_LIST_VIEW_FIELDS;
					break;
				case "asset_router":
					list = AssetConstant.ROUTER_LIST_VIEW_FIELDS;
					break;
				case "asset_storage_device":
					list = AssetConstant.STORAGE_DEVICE_LIST_VIEW_FIELDS;
					break;
				case "asset_switch":
					list = AssetConstant.SWITCH_LIST_VIEW_FIELDS;
					break;
				case "asset_ups":
					list = AssetConstant.UPS_LIST_VIEW_FIELDS;
					break;
				case "asset_video_encoder":
					list = AssetConstant.VIDEO_ENCODER_LIST_VIEW_FIELDS;
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception", ex);
		} finally {
			// The == test asks whether any case replaced the default reference, and the finally
			// block also runs after a logged exception. For example, a template named
			// "asset_custom" falls to default and keeps ASSET_LIST_VIEW_FIELDS; if the entity is
			// dynamic and its sub module is an IT asset, it gets SNMP_LIST_VIEW_FIELDS instead.
			// The cast is reached only after isDynamicEntity returns true, because && stops at the
			// first false test.
			if(list == AssetConstant.ASSET_LIST_VIEW_FIELDS && entity.isDynamicEntity() && AssetModuleEntityUtil.getInstance().isITAsset(((DynamicEntity) entity).getSubModuleId())) {
				// ITAsset List View Specific Fields
				list = AssetConstant.SNMP_LIST_VIEW_FIELDS;
			}
		}
		return list;
	}

	
	/**
	 * Follows the same pattern as the filter view chooser. Access point, IP phone and room sensor
	 * templates share the common sync rule set with unknown templates.
	 */
	public Set<String> getSyncRuleList(Entity entity, APIRequest request) {
		Set<String> list = AssetConstant.ASSET_SYNC_RULE_FIELDS;

		try {
			String apiName = entity.getName();

			String templateApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, request);

			if (CommonUtil.isValidString(templateApiName)) {
				switch (templateApiName) {
				case "asset_access_point":
					list = AssetConstant.ASSET_SYNC_RULE_FIELDS;
					break;
				case "asset_computer":
					list = AssetConstant.COMPUTER_SYNC_RULE_FIELDS;
					break;
				case "asset_firewall":
					list = AssetConstant.FIREWALL_SYNC_RULE_FIELDS;
					break;
				case "asset_ip_phone":
					list = AssetConstant.ASSET_SYNC_RULE_FIELDS;
					break;
				case "asset_cisco_ip_phone":
					list = AssetConstant.CISCO_IP_PHONE_SYNC_RULE_FIELDS;
					break;
				case "asset_ips":
					list = AssetConstant.IPS_SYNC_RULE_FIELDS;
					break;
				case "asset_mobile_device":
					list = AssetConstant.MOBILE_DEVICE_SYNC_RULE_FIELDS;
					break;
				case "asset_ntp":
					list = AssetConstant.NTP_SYNC_RULE_FIELDS;
					break;
				case "asset_printer":
					list = AssetConstant.PRINTER_SYNC_RULE_FIELDS;
					break;
				case "asset_rack":
					list = AssetConstant.RACK_SYNC_RULE_FIELDS;
					break;
				case "asset_room_sensor":
					list = AssetConstant.ASSET_SYNC_RULE_FIELDS;
					break;
				case "asset_router":
					list = AssetConstant.ROUTER_SYNC_RULE_FIELDS;
					break;
				case "asset_storage_device":
					list = AssetConstant.STORAGE_DEVICE_SYNC_RULE_FIELDS;
					break;
				case "asset_switch":
					list = AssetConstant.SWITCH_SYNC_RULE_FIELDS;
					break;
				case "asset_ups":
					list = AssetConstant.UPS_SYNC_RULE_FIELDS;
					break;
				case "asset_video_encoder":
					list = AssetConstant.VIDEO_ENCODER_SYNC_RULE_FIELDS;
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception", ex);
		}
		return list;
	}
	
	/**
	 * Returns an ordered ArrayList constant instead of a Set. Access point, IP phone and room
	 * sensor templates get the SNMP barcode mapping fields, not the common ones; only unknown or
	 * failed lookups keep the common list.
	 */
	public ArrayList<String> getEntityMappingFieldsForBarcodeGen(Entity entity, APIRequest request) {
		ArrayList<String> list = AssetConstant.ASSET_MAPPING_FIELDS_FOR_BARCODE_GEN; // Common fields

		try {
			String apiName = entity.getName();

			String templateApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, request);

			if (CommonUtil.isValidString(templateApiName)) {
				switch (templateApiName) {
				case "asset_access_point":
					list = AssetConstant.SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_computer":
					list = AssetConstant.COMPUTER_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_firewall":
					list = AssetConstant.FIREWALL_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_ip_phone":
					list = AssetConstant.SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_cisco_ip_phone":
					list = AssetConstant.CISCO_IP_PHONE_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_ips":
					list = AssetConstant.IPS_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_mobile_device":
					list = AssetConstant.MOBILE_DEVICE_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_ntp":
					list = AssetConstant.NTP_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_printer":
					list = AssetConstant.PRINTER_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_rack":
					list = AssetConstant.RACK_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_room_sensor":
					list = AssetConstant.SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_router":
					list = AssetConstant.ROUTER_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_storage_device":
					list = AssetConstant.STORAGE_DEVICE_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_switch":
					list = AssetConstant.SWITCH_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_ups":
					list = AssetConstant.UPS_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				case "asset_video_encoder":
					list = AssetConstant.VIDEO_ENCODER_MAPPING_FIELDS_FOR_BARCODE_GEN;
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception", ex);
		}
		return list;
	}
	
	
	/**
	 * Builds a new date-typed Field named temp_date_field on the entity looked up as "dummy" on
	 * each call. This lets FieldType.DATE format a bare timestamp without a real field definition.
	 */
	public static Field getDateField(){
		Field tempDateField = null;
		JSONObject fieldObject = new JSONObject();
		fieldObject.put("name", "temp_date_field");
		fieldObject.put("type", "date");
		tempDateField = new Field(Entity.getByName("dummy"), fieldObject,null);
		return tempDateField;
	}
	
	/**
	 * Returns null when the timestamp fails isValidLong, or when the formatter yields no valid
	 * display_value. If formatting throws, the method falls back to a fixed "MMM dd, yyyy" pattern
	 * in the JVM's default locale and time zone. For example, 86400000 becomes "Jan 02, 1970" in
	 * UTC.
	 */
	public static String getDisplayValueFromTimeStamp(Long timestamp){
		String displayValue = null;
		if ((CommonUtil.isValidLong(timestamp))) {
			try {
				Field tempDateField = getDateField();
				// The formatter's result is turned into a JSONObject, and only its display_value
				// key is used.
				JSONObject dateObject = CommonUtil.getJSONObject(FieldType.DATE.getValueToDisplay(timestamp, tempDateField));
				if (CommonUtil.isValidJSONObject(dateObject)) {
					String dateDisplayValue = dateObject.optString("display_value");
					if (CommonUtil.isValidString(dateDisplayValue)) { 
						displayValue = dateDisplayValue;
					}
				}
				
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting display value from timestamp.", e);
				// The timestamp is read as milliseconds since the epoch.
				Date date = new Date(timestamp);
				if (CommonUtil.isValid(date)) {
					SimpleDateFormat dateformat = new SimpleDateFormat("MMM dd, yyyy");
					String formattedDate = dateformat.format(date);
					if(CommonUtil.isValidString(formattedDate)) {
						displayValue = formattedDate;
					}
				}
			}
			
		}
		return displayValue;
	}
	
	
	/**
	 * Uses a cache-aside pattern: a hit returns the cached object, and a miss queries the database
	 * and stores the result. The method is not synchronized, so concurrent misses may each run the
	 * query and add the entry. The result holds two maps, idMap and nameMap, and both point to the
	 * same per-field JSON objects.
	 */
	public JSONObject getCMDBAdditionalFieldData() throws Exception {
	    JSONObject ciTypeField = (JSONObject) CacheUtil.getFromCache("asset_additional_fields");
	    
	    if (ciTypeField == null) {
	        ciTypeField = new JSONObject();
	        JSONObject idMap = new JSONObject();
	        JSONObject nameMap = new JSONObject();
	        
	        Long cmdbCategoryID = CustomModuleUtil.getCategoryId("asset");
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
	        // A left join keeps fields that have no referenced entity; those rows just get no
	        // refer_field.
	        Join join = new Join("ColumnAliases", "EntityDefinition", new String[]{"REFERENCE_ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
	        // Restricts the query to ColumnAliases rows whose CATEGORY_ID matches the "asset"
	        // custom module category.
	        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), cmdbCategoryID, QueryConstants.EQUAL);
	        
	        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
	        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
	        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
	        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "IS_UDF"));
	        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
	        selectQuery.setCriteria(criteria);
	        selectQuery.addJoin(join);
	        
	        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
	        Iterator<Row> rowIterator = dataObject.getRows("ColumnAliases");
	        
	        while (rowIterator.hasNext()) {
	            Row row = rowIterator.next();
	            Long fieldID = row.getLong("COLUMNALIASESID");
	            String fieldName = row.getString("API_NAME");
	            String fieldType = row.getString("FIELD_TYPE");
	            // In org.json, putting a null value removes the key. So a row with a null
	            // FIELD_TYPE or IS_UDF leaves that key out of fieldObj.
	            Boolean isUDF = row.getBoolean("IS_UDF");
	            
	            JSONObject fieldObj = new JSONObject();
	            fieldObj.put("id", fieldID);
	            fieldObj.put("name", fieldName);
	            fieldObj.put("field_type", fieldType);
	            fieldObj.put("is_udf", isUDF);
	            
	            // Fetches the EntityDefinition row joined to this alias row, or null when the left
	            // join found no match.
	            Row entityRow = dataObject.getRow("EntityDefinition", row);
	            
	            if (entityRow != null) {
	                String entityName = entityRow.getString("API_NAME");
	                fieldObj.put("refer_field", entityName);
	            }
	            
	            // The id key is written as a string because JSON object keys are strings; the id
	            // lookups below use String.valueOf the same way. In nameMap, a later row with a
	            // duplicate API_NAME replaces the earlier one.
	            idMap.put(String.valueOf(fieldID), fieldObj);
	            nameMap.put(fieldName, fieldObj);
	        }
	        
	        ciTypeField.put("idMap", idMap);
	        ciTypeField.put("nameMap", nameMap);
	        // ColumnAliases is passed as the table list tied to this cache entry.
	        CacheUtil.addToCache("asset_additional_fields", ciTypeField, Arrays.asList(new String[]{"ColumnAliases"}));
	    }
	    
	    return ciTypeField;
	}

	
	/**
	 * Returns null when the name has no entry. getLong reads the stored COLUMNALIASESID.
	 */
	public Long getFieldIdByName(String name) throws Exception {
	    JSONObject ciTypeField = getCMDBAdditionalFieldData();
	    JSONObject nameMap = ciTypeField.optJSONObject("nameMap");
	    
	    if (nameMap != null) {
	        JSONObject fieldObj = nameMap.optJSONObject(name);
	        if (fieldObj != null) {
	            return fieldObj.getLong("id");
	        }
	    }
	    
	    return null;
	}

	/**
	 * Returns null for an unknown id; a null fieldId becomes the key "null". getString throws a
	 * JSONException when the field exists but its field_type key was dropped because FIELD_TYPE
	 * was null.
	 */
	public String getFieldTypeById(Long fieldId) throws Exception {
	    JSONObject ciTypeField = getCMDBAdditionalFieldData();
	    JSONObject idMap = ciTypeField.optJSONObject("idMap");
	    
	    if (idMap != null) {
	        JSONObject fieldObj = idMap.optJSONObject(String.valueOf(fieldId));
	        if (fieldObj != null) {
	            return fieldObj.getString("field_type");
	        }
	    }
	    
	    return null;
	}
	
	/**
	 * There are three results: null for an unknown id, false when is_udf is false or was dropped
	 * as null, and true otherwise. Callers that unbox the result to a boolean get a
	 * NullPointerException for unknown ids.
	 */
	public Boolean isUDFByID(Long fieldId) throws Exception {
	    JSONObject ciTypeField = getCMDBAdditionalFieldData();
	    JSONObject idMap = ciTypeField.optJSONObject("idMap");
	    
	    if (idMap != null) {
	        JSONObject fieldObj = idMap.optJSONObject(String.valueOf(fieldId));
	        if (fieldObj != null) {
	            return fieldObj.optBoolean("is_udf");
	        }
	    }
	    
	    return null;
	}


}
