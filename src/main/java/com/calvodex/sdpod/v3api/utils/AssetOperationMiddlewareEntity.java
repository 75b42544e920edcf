/*
 * Middleware lookups: ID from name, and name or display name from ID.
 */
package com.calvodex.sdpod.v3api.utils;

public interface AssetOperationMiddlewareEntity {

	Long getID(String name);

	String getName(Long id);
	
	String getDisplayName(Long id);
}
