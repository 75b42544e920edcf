/*
 * String keys naming entities associated with an asset, written in lowercase with underscores.
 */
package com.calvodex.sdpod.v3api.utils;

public class AssetAssociatedEntityConstant {
	public static final String ASSET_DEPRECIATION_DETAIL= "asset_depreciation_detail";
	public static final String SITE = "site";
	public static final String DEPARTMENT = "department";
	public static final String REGION = "region";
	public static final String USER = "user";
	public static final String VENDOR = "vendor";
	public static final String PURCHASE_ORDER = "purchase_order";
	
}
