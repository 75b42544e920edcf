/*
 * Serializable holder pairing a configuration id with the epoch-millisecond time of its
 * construction; neither value can change afterwards.
 */
package com.calvodex.servicedesk.asset.util;

import java.io.Serializable;

public class SCCMValidationWrapper implements Serializable {

	private Long sccmId;
	private Long generatedTime;
	
	public SCCMValidationWrapper(Long sccmConfigId) {
		this.sccmId = sccmConfigId;
		this.generatedTime = System.currentTimeMillis();
	}
	public Long getSCCMId() {
		return sccmId;
	}
	public Long getGeneratedTime() {
		return generatedTime;
	}
}
