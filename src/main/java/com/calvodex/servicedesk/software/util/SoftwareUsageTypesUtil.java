package com.calvodex.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.software.constants.SoftwareMeteringConstants;

/**
 * Classifies the metered use of a software against a metering configuration, and maps a usage type to its row in
 * SoftwareUsageTypes.
 */
public class SoftwareUsageTypesUtil {

	public static final String FREQUENTLY_USED = "Frequently Used";
	public static final String OCCASIONALLY_USED = "Occasionally Used";
	public static final String RARELY_USED = "Rarely Used";

	private static final SoftwareUsageTypesUtil INSTANCE = new SoftwareUsageTypesUtil();

	public static SoftwareUsageTypesUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * At or above both maxima (AND) or either maximum (OR) is frequent use, at or below the minima likewise rare use,
	 * anything between occasional use. Returns null when the configuration is incomplete or its operator unknown.
	 */
	public String softwareUsageClassifier(Long runCount, Long minRunCount, Long maxRunCount, Long runTime, Long minRunTime, Long maxRunTime, String operator) {
		if (minRunCount == null || maxRunCount == null || minRunTime == null || maxRunTime == null) {
			return null;
		}
		boolean and = SoftwareMeteringConstants.AND.equalsIgnoreCase(operator);
		if (!and && !SoftwareMeteringConstants.OR.equalsIgnoreCase(operator)) {
			return null;
		}
		boolean countHigh = runCount >= maxRunCount, timeHigh = runTime >= maxRunTime;
		boolean countLow = runCount <= minRunCount, timeLow = runTime <= minRunTime;
		if (and ? countHigh && timeHigh : countHigh || timeHigh) {
			return FREQUENTLY_USED;
		}
		if (and ? countLow && timeLow : countLow || timeLow) {
			return RARELY_USED;
		}
		return OCCASIONALLY_USED;
	}

	public Long getSoftwareUsageTypeId(String usageType) throws Exception {
		Row row = DataAccess.get("SoftwareUsageTypes", new Criteria(Column.getColumn("SoftwareUsageTypes", "USAGETYPE"), usageType, QueryConstants.EQUAL)).getRow("SoftwareUsageTypes");
		return row == null ? null : row.getLong("SOFTWAREUSAGETYPEID");
	}
}
