/*
 * Builds query criteria for the RESOURCEID column of the MobileDevices table and reads or writes
 * that column, using the CommonDO base. A lazily created singleton supplies the instance. Each
 * accessor builds a fresh inner MobileDevice parser tied to that instance, and the parser's
 * getTableName names the table.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MobileDeviceDO extends CommonDO {
	private static final Logger LOGGER = Logger.getLogger(MobileDeviceDO.class.getName());
	/**
	 * Remains null if construction throws. getInstance then logs and returns null, and a later
	 * call retries.
	 */
	private static MobileDeviceDO util = null;

	/**
	 * Synchronized, so racing first calls still yield a single instance.
	 */
	public static synchronized MobileDeviceDO getInstance() {
		if (util == null) {
			try {
				if (util == null) {
					util = new MobileDeviceDO();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
			}
		}
		return util;
	}

	/**
	 * An inner class needing an outer MobileDeviceDO, which its constructor hands to ParserImpl.
	 */
	public class MobileDevice<T> extends ParserImpl<T> {
		public MobileDevice() {
			super(MobileDeviceDO.this);
		}

		public String getTableName() {
			return "MobileDevices";
		}
	}

	@Override
	public Parser getParserInstance() {
		// A new parser is created on each call.
		return new MobileDevice();
	}

	@Override
	public Criteria getCriteria(Long resourceID) {
		Criteria criteria = null;
		// An id failing isValidLong yields null, not a criteria.
		if (CommonUtil.isValidLong(resourceID)) {
			// comparator 0: equal
			criteria = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
		}
		return criteria;
	}

	@Override
	public Criteria getCriteria(UniqueValueHolder resourceID) {
		Criteria criteria = null;
		// The holder itself is compared against RESOURCEID; a null holder yields null.
		if (resourceID != null) {
			criteria = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
		}
		return criteria;
	}

	@Override
	public Criteria getCriteria(Object resourceID) {
		// Non-holder values go through CommonUtil.getLong and then face the same isValidLong
		// check.
		if (resourceID instanceof UniqueValueHolder) {
			return this.getCriteria((UniqueValueHolder) resourceID);
		}
		return this.getCriteria(CommonUtil.getLong(resourceID));
	}

	@Override
	public Criteria getCriteria(Collection<Long> resourceIDs) {
		Criteria criteria = null;
		if (CommonUtil.isValidCollection(resourceIDs)) {
			// Up to 5000 ids build an IN criteria; 5001 or more give null with only a FINE log. An
			// empty or invalid collection also gives null.
			if (5000 < resourceIDs.size()) {
				LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
				return null;
			}
			// comparator 8: in
			criteria = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"),
					resourceIDs.toArray(new Long[resourceIDs.size()]), QueryConstants.IN);
		}
		return criteria;
	}

	@Override
	public Criteria getNullCriteria() {
		// Independent of any id, this returns a new criteria comparing RESOURCEID with null under
		// EQUAL.
		return new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), null, QueryConstants.EQUAL);
	}

	public <T> T getResourceID(Row row) throws DataAccessException {
		// The unchecked cast to the call-site T means a wrong expected type surfaces as
		// ClassCastException in the caller.
		return (T) this.new MobileDevice().getValue("RESOURCEID", row);
	}

	public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
		return (T) this.new MobileDevice().getValue("RESOURCEID", dataObject);
	}

	public void setResourceID(Object resourceID, Row row) throws DataAccessException {
		this.new MobileDevice().setValue("RESOURCEID", resourceID, row);
	}

	public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
		return this.new MobileDevice().getValues("RESOURCEID", dataObject);
	}
}
