/*
 * Lookups of an operation code's id from its code, and of its name, display name and link from its
 * id.
 */
package com.calvodex.sdpod.v3api.utils;

public interface AssetOperationCodeEntity {
    
    Long getID(String operationCode);
    String getName(Long operationCodeId);
    String getDisplayName(Long operationCodeId);
    String getLink(Long operationCodeId);   
}
