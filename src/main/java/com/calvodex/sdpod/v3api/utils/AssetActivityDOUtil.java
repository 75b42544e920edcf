/*
 * Builds scan-related lookups and criteria on top of the shared AssetActivityDO. It reports when a
 * resource last scanned successfully, selects assets whose last scan status is the one named
 * ERROR, and selects assets not scanned successfully within a given number of days.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Class is responsible for handling all the complex Data object.
 */
public class AssetActivityDOUtil extends CommonDOUtil{
	
	private static final Logger LOGGER = Logger.getLogger(AssetActivityDOUtil.class.getName());
	private static AssetActivityDOUtil util = null;
	
	public static synchronized AssetActivityDOUtil getInstance() {
		if (util == null) {
			try {
				if (util == null) {
					util = new AssetActivityDOUtil();
				}
			} catch (Exception e) /* Catch exception if any */ {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
			}
		}
		return util;
	}

	/**
	 * Loads the activity DataObject for the resource and reads LAST_SCAN_SUCCESS_TIME from it. A
	 * DataAccessException is logged and becomes a null result.
	 */
	public Long getLastScanSuccessTime(Long resourceID) {
		try {
			AssetActivityDO assetActivityDO = AssetActivityDO.getInstance();
			DataObject dataObject = assetActivityDO.getDataObject(resourceID);
			return assetActivityDO.getLastScanSuccessTime(dataObject);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}

	/**
	 * If the ID looked up for ERROR fails validation, getLastScanStatusCriteria returns null.
	 */
	public Criteria getComputerFailedScanCriteria() {
		Long failedStatusId = AssetOperationStatusEntityUtil.getInstance().getID("ERROR");
		AssetActivityDO doUtil = AssetActivityDO.getInstance();
		return doUtil.getLastScanStatusCriteria(0, failedStatusId);
	}

	/**
	 * The time criterion is null when the comparator or time fails CommonUtil checks, and it is
	 * still passed to the merge with the null check on LAST_SCAN_SUCCESS_TIME.
	 */
	public Criteria getComputerUnscannedCriteria(int comparator, Long time) {
		AssetActivityDO assetActivityDO = AssetActivityDO.getInstance();
		Criteria criteria = assetActivityDO.getLastScanSuccessTimeCriteria(comparator, time);
		return SDPAPIUtil.mergeCriteria(criteria, assetActivityDO.getLastScanSuccessTimeNullCriteria(0), false);
	}

	/**
	 * Moves the current date back by the given number of days and keeps the current time of day.
	 * The lenient Calendar lets the date roll over, so "10" on the 3rd sets DATE to -7 and lands
	 * in the previous month. A non-numeric days string throws NumberFormatException.
	 */
	public Criteria getComputerUnscannedCriteria(String days) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, cal.get(Calendar.DATE)-Integer.parseInt(days));
		Long time = cal.getTimeInMillis();
		return getComputerUnscannedCriteria(7, time);
	}
}
