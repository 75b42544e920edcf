/*
 * Static predicates over Field metadata that decide how an asset field is treated: whether it
 * carries a display key, whether it holds SCHAR data, whether it appears in a given view, and
 * whether it takes part in sync rules or history diffs. Most of them combine the field's own flags
 * with a caller-supplied set of field names.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.Set;

import org.json.JSONObject;

public class AssetField {

	public static JSONObject getFieldObject(Field field) {
		return field.getFieldJSON();
	}

	public static Boolean isDisplayKey(Field field) {
		JSONObject fieldJSON = getFieldObject(field);
		if (CommonUtil.isValidJSONObject(fieldJSON) && fieldJSON.has("display_key")) {
			return true;
		}
		return false;
	}

	/**
	 * Encrypted fields count as SCHAR without any lookup. Otherwise the column's data type is read
	 * from the table metadata, and a field with no column name is never SCHAR. A null field gives
	 * false.
	 */
	public static boolean isSCHARField(Field field) {
		boolean isSCHARField = false;
		if (field != null) {
	        if (field.isEncrypted()) {
				isSCHARField = true;
			}
			else if (field.getColumnName() != null) {
				Column column = Column.getColumn(field.getTableName(), field.getColumnName());
				if("SCHAR".equals(column.getDataType())) {
					isSCHARField = true;
				}
			}
		}
		return isSCHARField;
	}

	/**
	 * viewName must be non-null. In the list view, UDF holders and dynamic fields with a UDF
	 * holder are always included, and other fields only when listed. The filter view uses the list
	 * alone, and any other view also admits form fields.
	 */
	public static Boolean includedForView(Field field, String viewName, Set<String> list) {
		if(viewName.equals("for_list_view")) {
			if( field.isUDFFieldHolder() == false && !(field.isDynamicField() && (((DynamicField)field).getUdfHolder()!=null))) {
				return list.contains(field.getName());
			}
			return true;
		}
		else if (viewName.equals("for_filter_view")) {
			return list.contains(field.getName());
		}
		else {
			return (field.isFormField() || list.contains(field.getName()));
		}
	}

	public static Boolean isSyncRuleField(String fieldName, Set<String> list) {
		return list.contains(fieldName);
	}

	/**
	 * Dynamic fields backed by a UDF holder always need a history diff, whatever the set contains.
	 */
	public static Boolean isHistoryDiffNeeded(Field field, Set<String> list) {
		if(field.isDynamicField() && ((DynamicField)field).getUdfHolder()!=null) {
			return true;
		}
		return list.contains(field.getName());
	}
}
