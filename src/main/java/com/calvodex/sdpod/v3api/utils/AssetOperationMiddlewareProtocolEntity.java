package com.calvodex.sdpod.v3api.utils;

/**
 * Lookup contract for middleware protocols, converting between NAME, PROTOCOL_ID and DISPLAY_NAME.
 */
public interface AssetOperationMiddlewareProtocolEntity{
	/*
	 * This method will return the operation Middleware Protocol ID for given Middleware Protocol Name
	 * @param operationMiddlewareProtocolName operationMiddlewareProtocolName
	 * @return operationMiddlewareProtocolID
	 */
	public Long getID(String operationMiddlewareProtocolName);
	/*
	 * This method will return the operation Middleware Protocol name for given Middleware Protocol ID
	 * @param operationMiddlewareProtocolId operationMiddlewareProtocolID
	 * @return operationMiddlewareProtocolName
	 */
	public String getName(Long operationMiddlewareProtocolId);

	/**
	 * Returns the display name of the protocol with the given ID.
	 */
	public String getDisplayName(Long operationMiddlewareProtocolId);

}
