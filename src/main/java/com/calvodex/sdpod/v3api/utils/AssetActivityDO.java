/*
 * Builds query criteria on the AssetActivityField table, keyed by RESOURCEID and also by scan
 * status and last successful scan time. It reads and writes that table's columns through a parser
 * bound to the table, and getInstance hands out one shared instance. The criteria overloads narrow
 * collections and arbitrary objects to a Long, an array, a Column or a UniqueValueHolder before
 * reaching the comparator-taking getCriteria. The getDataObject methods turn an ID or a collection
 * of IDs into such a criterion and pass it to the inherited getDataObject.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Class is responsible for handling all the table level operations of AssetActivity
 */
public class AssetActivityDO extends CommonDO {
    
	private static final Logger LOGGER = Logger.getLogger(AssetActivityDO.class.getName());
	private static AssetActivityDO util = null;

	public static synchronized AssetActivityDO getInstance() {
		if (util == null) {
			try {
				if (util == null) {
					util = new AssetActivityDO();
				}
			} catch (Exception e) /* Catch exception if any */ {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
			}
		}
		return util;
	}

	/**
	 * The parser's table name is AssetActivityField, the same table the criteria below query.
	 */
	public class AssetActivity<T> extends ParserImpl<T> {

		public AssetActivity() {
			super(AssetActivityDO.this);
		}

		@Override
		public String getTableName() {
			return "AssetActivityField";
		}

	}

	public Parser getParserInstance() {
		return new AssetActivity<>();
	}

	/**
	 * Returns null when CommonUtil.isValid rejects the value, so an invalid ID never becomes a
	 * condition. Otherwise it compares RESOURCEID with the value under the given comparator.
	 */
	public Criteria getCriteria(int comparator, Object id) {

		Criteria criteria = null; 
		if (CommonUtil.isValid(id)) {
			criteria = new Criteria(Column.getColumn("AssetActivityField", "RESOURCEID"), id, comparator);
		}
		return criteria;
	}

    public Criteria getCriteria(Long id) {
    	return getCriteria(0, id);
    }

    public Criteria getCriteria(Column ids) {
    		return getCriteria(8, ids);
    }

    public Criteria getCriteria(UniqueValueHolder id) {
    	return getCriteria(0, id);
    }

	/**
	 * Unlike getCriteria(int, Object), this always builds a criterion, comparing RESOURCEID with
	 * null without checking the comparator.
	 */
	public Criteria getNullCriteria(int comparator) {
		return new Criteria(Column.getColumn("AssetActivityField", "RESOURCEID"), null, comparator);
	}

	/**
	 * Returns null when either the comparator or the status ID fails CommonUtil validation.
	 */
	public Criteria getLastScanStatusCriteria(int comparator, Long statusID) {
		return (CommonUtil.isValidComparator(comparator) && CommonUtil.isValidLong(statusID)) ? new Criteria(Column.getColumn("AssetActivityField", "SCAN_STATUS_ID"), statusID, comparator) : null;
	}

	public Criteria getLastScanSuccessTimeCriteria(int comparator, Long time) {
		return (CommonUtil.isValidComparator(comparator) && CommonUtil.isValidLong(time)) ? new Criteria(Column.getColumn("AssetActivityField", "LAST_SCAN_SUCCESS_TIME"), time, comparator) : null;
	}

	public Criteria getLastScanSuccessTimeNullCriteria(int comparator) {
		return (CommonUtil.isValidComparator(comparator)) ? new Criteria(Column.getColumn("AssetActivityField", "LAST_SCAN_SUCCESS_TIME"), null, comparator) : null;
	}

    /**
     * There is no Long branch, so a Long falls through to CommonUtil.getLong and then to
     * getCriteria(Long). Input that converts to null returns null.
     */
    public Criteria getCriteria(Object idObj) {
    	if (idObj instanceof Column) {
            return getCriteria((Column) idObj);
        }
        else if (idObj instanceof UniqueValueHolder) {
            return getCriteria((UniqueValueHolder) idObj);
        }
    	else {
    		Long id = CommonUtil.getLong(idObj);
            if (id == null) {
                if (CommonUtil.isValid(idObj)) {
                    return null;
                }
                else {
                    return null;
                }
            }
			return getCriteria(id);
    	}
    }

    public Criteria getCriteria(Long[] ids) {
    		return getCriteria(8, ids);
    }

    /**
     * Size rules: one ID gives a comparator 0 criterion, 2 to 5000 IDs give an array criterion
     * with comparator 8, and null, empty or over-5000 collections give null.
     */
    public Criteria getCriteria(Collection<Long> idCollection) {
    	Criteria criteria = null;
        if (idCollection != null ) {
            int size = idCollection.size();
            if (size == 1) {
                Long id = idCollection.iterator().next();
                criteria = getCriteria(id);
            }
            else if (size > 1) {
            	if (5000 < size) {
                    LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
            		return null;
            	}
            	else {
            		Long[] ids = idCollection.toArray(new Long[size]);
            		criteria = getCriteria(ids);
            	}
            }
        }
        return criteria;
    }

	/**
	 * Keeps the caller's comparator for any size. An invalid collection, or one with more than
	 * 5000 IDs, returns null.
	 */
	public Criteria getCriteria(int comparator, Collection<Long> ids) {
		if (CommonUtil.isValidCollection(ids)) {
			if (5000 < ids.size()) {
				LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
				return null;
			}
			return getCriteria(comparator, ids.toArray(new Long[ids.size()]));
		}
		else {
			return null;
		}
	}

	public DataObject getDataObjectWithAllRecords() {
		return null;
	}

	/**
	 * The criterion comes from getCriteria(Object), so an ID that cannot be converted passes a
	 * null criterion to the inherited getDataObject.
	 */
	public DataObject getDataObject(Object id) throws DataAccessException {
        Criteria criteria = getCriteria(id);
        return getDataObject(criteria);
    }

	/**
	 * Follows the collection size rules of getCriteria(Collection), including a null criterion for
	 * more than 5000 IDs.
	 */
	public DataObject getDataObject(Collection<Long> ids) throws DataAccessException {
		Criteria criteria = getCriteria(ids);
		return getDataObject(criteria);
	}

	public <T> T getAssetActivityID(Row row) throws DataAccessException {
		return (T) new AssetActivity<>().getValue("RESOURCEID", row);
    }

    public void setAssetActivityID(Object id, Row row) throws DataAccessException {
		new AssetActivity<>().setValue("RESOURCEID", id, row);
    }

	public <T> T getAssetActivityID(DataObject dataObject) throws DataAccessException {
		return (T) new AssetActivity<>().getValue("RESOURCEID", dataObject);
	}

    /**
     * Passes the criterion along with the value to the parser's setValue on the given DataObject.
     */
    public void setAssetActivityID(Object id, Criteria criteria, DataObject dataObject) throws DataAccessException {
		new AssetActivity<>().setValue("RESOURCEID", id, criteria, dataObject);
	}

    public Collection<Long> getAssetActivityIDs(DataObject dataObject) throws DataAccessException {
		return new AssetActivity<>().getValues("RESOURCEID", dataObject);
	}

    /**
     * The cast assumes the column holds a Long, and any other type raises ClassCastException.
     */
    public Long getLastScanSuccessTime(Row row) throws DataAccessException {
		return (Long) new AssetActivity<>().getValue("LAST_SCAN_SUCCESS_TIME", row);
    }

	public Long getLastScanSuccessTime(DataObject dataObject) throws DataAccessException {
		return (Long) new AssetActivity<>().getValue("LAST_SCAN_SUCCESS_TIME", dataObject);
	}

	public void setModifiedBy(Long modifiedBy,Row row) throws DataAccessException {
		new AssetActivity<>().setValue("MODIFIEDBY",modifiedBy,row);
		return;
	}

	public void setModifiedTime(Long modifiedTime,Row row) throws DataAccessException {
		new AssetActivity<>().setValue("MODIFIEDTIME",modifiedTime,row);
		return;
	}
	
}
