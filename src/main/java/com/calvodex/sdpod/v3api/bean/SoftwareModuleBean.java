package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a module of the same hierarchy as the asset modules.
 */
public class SoftwareModuleBean extends AssetModuleBean {
}
