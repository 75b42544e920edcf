/*
 * Builds persistence criteria on the RESOURCEID column of the RouterAsset table, and gets or sets
 * that column through a parser bound to this object. getInstance creates one shared instance on
 * first use. The criteria builders return null for invalid input or more than 5000 IDs, so callers
 * must handle a null criterion.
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

public class RouterAssetDO extends CommonDO {

	private static final Logger LOGGER = Logger.getLogger(RouterAssetDO.class.getName());

	private static RouterAssetDO util = null;

	/**
	 * Synchronized, so only one instance is created; a failed construction is logged and leaves
	 * null to be returned.
	 */
	public static synchronized RouterAssetDO getInstance() {
		if (util == null) {

			try {
				if (util == null) {
					util = new RouterAssetDO();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
			}
		}

		return util;
	}

	/**
	 * Being an inner class, each parser passes its enclosing instance to the super constructor and
	 * adds only the table name.
	 */
	public class RouterAsset<T> extends ParserImpl<T> {

		public RouterAsset() {
			super(RouterAssetDO.this);
		}

		@Override
		public String getTableName() {
			return "RouterAsset";
		}

	}

	public Parser getParserInstance() {
		return new RouterAsset();
	}
	
	public Criteria getCriteria(Long resourceID) {
		Criteria criteria = null;
		if (CommonUtil.isValidLong(resourceID)) {
			criteria = new Criteria(Column.getColumn("RouterAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
		}

		return criteria;
	}

	public Criteria getCriteria(UniqueValueHolder resourceID) {
		Criteria criteria = null;
		if (resourceID != null) {
			criteria = new Criteria(Column.getColumn("RouterAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
		}

		return criteria;
	}

	/**
	 * A UniqueValueHolder is kept as is, and any other value is converted with CommonUtil.getLong
	 * and then checked by the Long overload.
	 */
	public Criteria getCriteria(Object resourceID) {

		if (resourceID instanceof UniqueValueHolder) {
			return getCriteria((UniqueValueHolder) resourceID);
		}
		return getCriteria(CommonUtil.getLong(resourceID));
	}

	public Criteria getCriteria(Collection<Long> resourceIDs) {
		Criteria criteria = null;
		if (CommonUtil.isValidCollection(resourceIDs)) {
			// A collection above 5000 IDs is logged at FINE and gives null, as does an invalid
			// collection.
			if (5000 < resourceIDs.size()) {
				LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
				return null;
			}
			criteria = new Criteria(Column.getColumn("RouterAsset", "RESOURCEID"),
					resourceIDs.toArray(new Long[resourceIDs.size()]), QueryConstants.IN);
		}

		return criteria;
	}

	public Criteria getNullCriteria() {

		return new Criteria(Column.getColumn("RouterAsset", "RESOURCEID"), null, QueryConstants.EQUAL);
	}

	/**
	 * A new parser is made for every accessor call, so nothing is shared between calls.
	 */
	public <T> T getResourceID(Row row) throws DataAccessException {
		return (T) new RouterAsset().getValue("RESOURCEID", row);
	}

	public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
		return (T) new RouterAsset().getValue("RESOURCEID", dataObject);
	}

	public void setResourceID(Object resourceID, Row row) throws DataAccessException {
		new RouterAsset().setValue("RESOURCEID", resourceID, row);
	}

	public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
		return new RouterAsset().getValues("RESOURCEID", dataObject);
	}
	
}
