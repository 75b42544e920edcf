/*
 * Lookups from an operation status name to its ID, and from an ID to its name, display name,
 * success flag or failure flag.
 */
package com.calvodex.sdpod.v3api.utils;

public interface AssetOperationStatusEntity
{

    public Long				getID			(String name);
    public String			getName			(Long id);
    public String			getDisplayName	(Long id);
    public Boolean			getIsSuccess    (Long id);
    public Boolean			getIsFailure    (Long id);
    
}
