/*
 * Task-engine entry point that runs the software metering calculation through
 * SoftwareMeteringCalculatorUtil. It runs only when AssetUtil reports the server is not remote and
 * the Assets module is enabled; otherwise it only logs.
 */
package com.calvodex.servicedesk.software.metering;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.software.util.SoftwareMeteringCalculatorUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareMeteringCalculationTask implements Task {
	private static final Logger LOGGER = Logger.getLogger(SoftwareMeteringCalculationTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) {
		LOGGER.log(Level.INFO, "SoftwareMeteringCalculationTask Task Started");
		try {
			if (!AssetUtil.getIsRemote() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				SoftwareMeteringCalculatorUtil.getInstance().calculateSoftwareMetering();
			}
			else {
				LOGGER.log(Level.INFO, "AE server is a Remote server");
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured during SoftwareMetering calculation");
			e.printStackTrace();
		}
	}

	@Override
	public void stopTask() {

	}

}
