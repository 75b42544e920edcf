/*
 * Builds query criteria for the RackAsset table's RESOURCEID column and reads or writes that
 * column through a table-bound parser. A lazily created shared instance comes from getInstance.
 * The getCriteria overloads return an EQUAL or IN criteria, or null when the input is rejected.
 * Each accessor makes a new RackAsset parser and delegates to its getValue, setValue or getValues.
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

public class RackAssetDO extends CommonDO {

	/**
	 * Sole logger for the whole class which is used to log the informations.
	 */
	private static final Logger LOGGER = Logger.getLogger(RackAssetDO.class.getName());

	/**
	 * Singleton instance of the RackAssetDO.
	 */
	private static RackAssetDO util = null;

	/**
	 * This method is used fetch the instance of the DO.
	 *
	 * @return RackAssetDO that has the single instance.
	 */
	public static RackAssetDO getInstance() {
		// If the constructor throws, the error is logged at SEVERE and null is returned. A later
		// call then tries to create the instance again.
		if (util == null) {
			try {
				if (util == null) {
					util = new RackAssetDO();
				}

			} catch (final Exception e) {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);

			}
		}
		return util;
	}


	/**
	 * As an inner class, each parser is tied to its enclosing instance, which is handed to
	 * ParserImpl through RackAssetDO.this. getTableName fixes the table to "RackAsset".
	 */
	public class RackAsset<T> extends ParserImpl<T> {

		public RackAsset() {
			super(RackAssetDO.this);
		}

		@Override
		public String getTableName() {
			return "RackAsset";
		}
	}

	@Override
	public Parser getParserInstance() {
		// A new parser is returned on every call, as a raw type.
		return new RackAsset();
	}
	public Criteria getCriteria(final Long resourceID) {
		Criteria crit = null;
		// When the id fails CommonUtil.isValidLong, the criteria stays null, so callers must
		// null-check the result.
		if (CommonUtil.isValidLong(resourceID)) {
			crit = new Criteria(Column.getColumn("RackAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
		}
		return crit;
	}

	public Criteria getCriteria(final UniqueValueHolder resourceID) {
		Criteria crit = null;
		if (resourceID != null) {
			crit = new Criteria(Column.getColumn("RackAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
		}
		return crit;
	}

	public Criteria getCriteria(final Object resourceID) {
		// A UniqueValueHolder goes to its own overload. Any other object is first turned into a
		// Long by CommonUtil.getLong and then checked like a plain id.
		if (resourceID instanceof UniqueValueHolder) {
			return this.getCriteria((UniqueValueHolder) resourceID);
		}
		return this.getCriteria(CommonUtil.getLong(resourceID));
	}

	public Criteria getCriteria(final Collection<Long> resourceIDs) {
		Criteria crit = null;
		if (CommonUtil.isValidCollection(resourceIDs)) {
			// The limit is checked after the empty case: 5000 ids still build an IN criteria,
			// while 5001 return null. This matches the empty result, so a caller cannot tell the
			// two apart.
			if (5000 < resourceIDs.size()) {
				LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
				return null;
			}
			crit = new Criteria(Column.getColumn("RackAsset", "RESOURCEID"), resourceIDs.toArray(new Long[resourceIDs.size()]), QueryConstants.IN);
		}
		return crit;
	}

	public Criteria getNullCriteria() {
		// This criteria compares RESOURCEID with EQUAL against a null value.
		return new Criteria(Column.getColumn("RackAsset", "RESOURCEID"), null, QueryConstants.EQUAL);
	}



	public <T> T getResourceID(final Row row) throws DataAccessException {
		// The cast to T is unchecked, so the caller's target type decides the result, and a
		// mismatch fails only at the caller's use of the value.
		return (T) new RackAsset().getValue("RESOURCEID", row);
	}

	public <T> T getResourceID(final DataObject dataObject) throws DataAccessException {
		return (T) new RackAsset().getValue("RESOURCEID", dataObject);
	}


	public void setResourceID(final Object RESOURCEID, final Row row) throws DataAccessException {
		new RackAsset().setValue("RESOURCEID", RESOURCEID, row);
	}

	public Collection<Long> getResourceIDs(final DataObject dataObject) throws DataAccessException {
		return new RackAsset().getValues("RESOURCEID", dataObject);
	}
}
