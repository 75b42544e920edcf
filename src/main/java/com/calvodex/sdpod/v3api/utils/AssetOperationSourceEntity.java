package com.calvodex.sdpod.v3api.utils;

/**
 * Lookup contract for operation sources, converting between NAME and SOURCEID.
 */
public interface AssetOperationSourceEntity{
	/*
	 * This method will return the Operation Source ID for given Operation Source Name
	 * @param operationSourceName operationSourceName
	 * @return operationSourceID
	 */
	public Long getID(String operationSourceName);
	/*
	 * This method will return the operation Source name for given Operation Source ID
	 * @param operationSourceId operationSourceID
	 * @return operationSourceName
	 */
	public String getName(Long operationSourceId);

}
