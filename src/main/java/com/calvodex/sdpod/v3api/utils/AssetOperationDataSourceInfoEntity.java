/*
 * Looks up a data source info ID from middleware, protocol and delta.
 */
package com.calvodex.sdpod.v3api.utils;

public interface AssetOperationDataSourceInfoEntity {

	Long getID(Long middlewareID, Long protocolID, Boolean isDelta);

}
