/*
 * An AssetSubBean subtype that adds no members and inherits every accessor unchanged.
 */
package com.calvodex.sdpod.v3api.bean;

public class AssetSubFormBean extends AssetSubBean {
}
