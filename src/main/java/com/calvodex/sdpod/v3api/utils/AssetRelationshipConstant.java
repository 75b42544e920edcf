/*
 * Holds the string names of three asset relationship kinds and of their parent and child sides,
 * which all share the keys "parent_asset" and "child_asset".
 */
package com.calvodex.sdpod.v3api.utils;

public class AssetRelationshipConstant {
	
	//Attachment Relationship
	public static final String ASSET_ATTACHMENT = "asset_attachment";
	/**
	 * Same value as the "from" transient value that AssetProcessUtil.preProcess compares against.
	 */
	public static final String ASSET_ATTACHMENT_PARENT_ASSET = "parent_asset";
	public static final String ASSET_ATTACHMENT_CHILD_ASSET = "child_asset";
	
	public static final String COMPONENT_ATTACHMENT = "component_attachment";
	public static final String COMPONENT_ATTACHMENT_PARENT_ASSET = "parent_asset";
	public static final String COMPONENT_ATTACHMENT_CHILD_ASSET = "child_asset";
	
	public static final String ASSET_CONNECTION = "asset_connection";
	public static final String ASSET_CONNECTION_PARENT_ASSET = "parent_asset";
	public static final String ASSET_CONNECTION_CHILD_ASSET = "child_asset";
}
