/*
 * After an update event, sets a shared flag that asks for a full software usage recalculation;
 * other event types leave it unchanged.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.servicedesk.software.util.SoftwareMeteringCalculatorUtil;

public class SoftwareMeteringEntityListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		if (event.getType() == EventType.UPDATE) {
			SoftwareMeteringCalculatorUtil.setIsFullUsageCalcNeeded(Boolean.TRUE);
		}
	}
}
