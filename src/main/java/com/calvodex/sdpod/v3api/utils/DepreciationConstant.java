/*
 * Holds the JSON field names used for asset depreciation details as shared string constants.
 */
package com.calvodex.sdpod.v3api.utils;

public class DepreciationConstant {
	
	public static final String ASSET_DEPRECIATION_DETAIL = "asset_depreciation_detail";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DEPRECIATION_TYPE = "depreciation_type";
	public static final String SALVAGE_VALUE = "salvage_value";
	public static final String USEFUL_LIFE = "useful_life";
	public static final String DEPRECIATION_PERCENT = "depreciation_percent";
	/**
	 * Holds the same string as DEPRECIATION_PERCENT, so both constants name the same field.
	 */
	public static final String DECLINE_PERCENT = "depreciation_percent";
	public static final String DEPRECIATION_TYPE_ID = "depreciation_type_id";

}
