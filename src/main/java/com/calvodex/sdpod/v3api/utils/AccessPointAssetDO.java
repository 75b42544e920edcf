/*
 * Builds query criteria on the AccessPointAsset table's RESOURCEID column and reads or writes that
 * column through a parser bound to the table. One shared instance comes from getInstance. The
 * getCriteria and getExcludeCriteria overloads funnel into each other. Collections and arbitrary
 * objects are narrowed to a Long, a Long array, a Column or a UniqueValueHolder, and these end in
 * the inherited four-argument getCriteria with the table and column names. Include lookups use
 * comparator 0 for one ID and 8 for several, and exclude lookups use 1 and 9.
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
 * This Class is responsible for handling all the table level operations of AccessPointAsset
 */
public class AccessPointAssetDO extends CommonDO {
    
	private static final Logger LOGGER = Logger.getLogger(AccessPointAssetDO.class.getName());
	private static AccessPointAssetDO util = null;

	/**
	 * Synchronized, so concurrent first calls still create a single instance. If the constructor
	 * throws, the error is logged and null is returned, and the next call tries again.
	 */
	public static synchronized AccessPointAssetDO getInstance() {
		if (util == null) {
			try {
				if (util == null) {
					util = new AccessPointAssetDO();
				}
			} catch (Exception e) /* Catch exception if any */ {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
			}
		}
		return util;
	}

	/**
	 * A non-static inner class, so each parser is tied to the enclosing DO instance handed to
	 * ParserImpl. getTableName names the table that its column reads and writes use.
	 */
	public class AccessPointAsset<T> extends ParserImpl<T> {

		public AccessPointAsset() {
			super(AccessPointAssetDO.this);
		}

		@Override
		public String getTableName() {
			return "AccessPointAsset";
		}

	}

	public Parser getParserInstance() {
		return new AccessPointAsset<>();
	}

	/**
	 * A negative comparator yields null. Any other comparator builds a criterion comparing
	 * RESOURCEID with null.
	 */
	public Criteria getCriteria(int comparator) {

		Criteria criteria = null; 
		if (comparator > -1) {
			criteria = new Criteria(Column.getColumn("AccessPointAsset", "RESOURCEID"), null, comparator);
		}
		return criteria;
	}

    public Criteria getCriteria(int comparator, Long resourceID) {
        return getCriteria(comparator, resourceID, "AccessPointAsset", "RESOURCEID");
    }

    public Criteria getCriteria(int comparator, UniqueValueHolder resourceID) {
        return getCriteria(comparator, resourceID, "AccessPointAsset", "RESOURCEID");
    }

    public Criteria getCriteria(int comparator, Column resourceIDs) {
        return getCriteria(comparator, resourceIDs, "AccessPointAsset", "RESOURCEID");
    }

    public Criteria getCriteria(int comparator, Long[] resourceIDs) {
        return getCriteria(comparator, resourceIDs, "AccessPointAsset", "RESOURCEID");
    }

	/**
	 * Unlike the one-argument collection overload, this keeps the caller's comparator even for a
	 * single ID. It returns null when CommonUtil.isValidCollection rejects the collection or when
	 * the collection holds more than 5000 IDs, and the second case is logged at FINE.
	 */
	public Criteria getCriteria(int comparator, Collection<Long> resourceIDs) {
		if (CommonUtil.isValidCollection(resourceIDs)) {
			if (5000 < resourceIDs.size()) {
				LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
				return null;
			}
			return getCriteria(comparator, resourceIDs.toArray(new Long[resourceIDs.size()]));
		}
		else {
			return null;
		}
	}

    public Criteria getCriteria(Long entityID) {
    	return getCriteria(0, entityID);
    }

    public Criteria getCriteria(UniqueValueHolder entityID) {
    	return getCriteria(0, entityID);
    }

    public Criteria getCriteria(Column entityIDs) {
    		return getCriteria(8, entityIDs);
    }

    public Criteria getCriteria(Long[] entityIDs) {
    		return getCriteria(8, entityIDs);
    }

    /**
     * Chooses the comparator by size. One element becomes a single-ID criterion with comparator 0,
     * and 2 to 5000 elements become an array criterion with comparator 8. Null, empty or oversized
     * collections yield null, so a set of 3 IDs becomes getCriteria(8, Long[3]) while a set of
     * 5001 returns null.
     */
    public Criteria getCriteria(Collection<Long> entityIDCollection) {
    	Criteria criteria = null;
        if (entityIDCollection != null ) {
            int size = entityIDCollection.size();
            if (size == 1) {
                Long entityID = entityIDCollection.iterator().next();
                criteria = getCriteria(entityID);
            }
            else if (size > 1) {
                if (5000 < size) {
                    LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                    return null;
                }
                else {
                    Long[] entityIDs = entityIDCollection.toArray(new Long[size]);
                    criteria = getCriteria(entityIDs);
                }
            }
        }
        return criteria;
    }

	/**
	 * Dispatches on the runtime type. Any other value is converted with CommonUtil.getLong, and if
	 * the result fails CommonUtil.isValid the method returns null, so callers must handle a null
	 * criterion.
	 */
	public Criteria getCriteria(Object entityIDObj) {
        if (entityIDObj instanceof Long) {
           return getCriteria((Long) entityIDObj);
        }
        else if (entityIDObj instanceof Column) {
            return getCriteria((Column) entityIDObj);
        }
        else if (entityIDObj instanceof UniqueValueHolder) {
            return getCriteria((UniqueValueHolder) entityIDObj);
        }
        else {
            Long entityID = CommonUtil.getLong(entityIDObj);
            if(CommonUtil.isValid(entityID)) {
                return getCriteria(entityID);
            }
            else if (CommonUtil.isValid(entityIDObj)) {
                return null;
            }
            else {
                return null;
            }
        }
    }

    public Criteria getExcludeCriteria(Long entityID) {
    	return getCriteria(1, entityID);
    }

    public Criteria getExcludeCriteria(UniqueValueHolder entityID) {
    	return getCriteria(1, entityID);
    }

    public Criteria getExcludeCriteria(Column entityIDs) {
    		return getCriteria(9, entityIDs);
    }

    public Criteria getExcludeCriteria(Long[] entityIDs) {
    		return getCriteria(9, entityIDs);
    }

    /**
     * Mirrors the include version with comparators 1 and 9. One ID gives an exclusion of that ID,
     * 2 to 5000 IDs give an exclusion of the array, and anything else gives null.
     */
    public Criteria getExcludeCriteria(Collection<Long> entityIDCollection) {
    	Criteria criteria = null;
        if (entityIDCollection != null ) {
            int size = entityIDCollection.size();
            if (size == 1) {
                Long entityID = entityIDCollection.iterator().next();
                criteria = getExcludeCriteria(entityID);
            }
            else if (size > 1) {
                if (5000 < size) {
                    LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                    return null;
                }
                else {
                    Long[] entityIDs = entityIDCollection.toArray(new Long[size]);
                    criteria = getExcludeCriteria(entityIDs);
                }
            }
        }
        return criteria;
    }

	/**
	 * Same type dispatch as getCriteria(Object), but routed to the exclude overloads. Input that
	 * does not convert returns null.
	 */
	public Criteria getExcludeCriteria(Object entityIDObj) {
        if (entityIDObj instanceof Long) {
            return getExcludeCriteria((Long) entityIDObj);
        }
        else if (entityIDObj instanceof Column) {
            return getExcludeCriteria((Column) entityIDObj);
        }
        else if (entityIDObj instanceof UniqueValueHolder) {
            return getExcludeCriteria((UniqueValueHolder) entityIDObj);
        }
        else {
            Long entityID = CommonUtil.getLong(entityIDObj);
            if(CommonUtil.isValid(entityID)) {
                return getExcludeCriteria(entityID);
            }
            else if (CommonUtil.isValid(entityIDObj)) {
                return null;
            }
            else {
                return null;
            }
        }
    }

	/**
	 * The cast to T is unchecked, so a caller who picks the wrong type gets a ClassCastException
	 * where the result is assigned, not here.
	 */
	public <T> T getResourceID(Row row) throws DataAccessException {
		return (T) new AccessPointAsset<>().getValue("RESOURCEID", row);
    }

	public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
		return (T) new AccessPointAsset<>().getValue("RESOURCEID", dataObject);
	}

	public void setResourceID(Object resourceID, Row row) throws DataAccessException {
		new AccessPointAsset<>().setValue("RESOURCEID", resourceID, row);
	}

	public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
		return new AccessPointAsset<>().getValues("RESOURCEID", dataObject);
	}
}
