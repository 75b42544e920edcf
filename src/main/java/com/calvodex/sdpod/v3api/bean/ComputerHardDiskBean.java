/*
 * Adds only a logger to AssetSubFormBean, giving hard-disk sub-form records their own type.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

public class ComputerHardDiskBean extends AssetSubFormBean {

	private static final Logger LOGGER = Logger.getLogger(ComputerHardDiskBean.class.getName());

}
