/*
 * Lookups between an operation trigger's name, ID and display name.
 */
package com.calvodex.sdpod.v3api.utils;

public interface AssetOperationTriggerEntity
{

    public Long				getID			(String name);
    public String			getName			(Long id);
    public String			getDisplayName	(Long id);
    
}
