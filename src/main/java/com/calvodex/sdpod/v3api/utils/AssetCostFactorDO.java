/*
 * Builds query Criteria on the ResourceCostFactor table, matching RESOURCECOSTFACTORID or
 * COSTFACTORDESC, and reads rows through the inherited getDataObject methods. The Object overloads
 * dispatch by runtime type to the Column, holder, Long or String forms, and all of them end in the
 * two-argument comparator method, which returns null for a null value. A collection of one element
 * becomes an equality match, two to 5000 elements become an array with comparator 8, and larger
 * ones are logged at FINE and give null. The inner AssetCostFactor parser binds the table name
 * used when reading column values back out.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetCostFactorDO extends CommonDO {
    private static final Logger LOGGER = Logger.getLogger(AssetCostFactorDO.class.getName());

    /**
     * Created lazily; if construction throws, the error is logged and getInstance returns null.
     */
    private static AssetCostFactorDO util = null;

    public static AssetCostFactorDO getInstance() {
        if (util == null) {
            try {
                util = new AssetCostFactorDO();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * Inner parser whose only job is to name the table for the inherited getValue and getValues
     * calls; it is created raw and new on each use.
     */
    public class AssetCostFactor<T> extends ParserImpl<T> {
        @Override
        public String getTableName() {
            return "ResourceCostFactor";
        }
    }

    public Parser getParserInstance() {
        return new AssetCostFactor();
    }

    /**
     * Every other id overload ends here; a Long, an array, a Column or a holder is passed as the
     * value with the given comparator.
     */
    public Criteria getCriteria(int comparator, Object costFactorID) {
        Criteria criteria = null;
        if (costFactorID != null) {
            criteria = new Criteria(Column.getColumn("ResourceCostFactor", "RESOURCECOSTFACTORID"), costFactorID, comparator);
        }
        return criteria;
    }

    // comparator 0 = equal, 8 = in
    public Criteria getCriteria(Long costFactorID) {
        return getCriteria(0, costFactorID);
    }

    public Criteria getCriteria(Column costFactorIDs) {
        return getCriteria(8, costFactorIDs);
    }

    public Criteria getCriteria(UniqueValueHolder costFactorID) {
        return getCriteria(0, costFactorID);
    }

    /**
     * Column and UniqueValueHolder are tested first and keep their own forms; any other value that
     * CommonUtil.getLong cannot turn into a Long gives null.
     */
    public Criteria getCriteria(Object costFactorIDObj) {
        if (costFactorIDObj instanceof Column) {
            return getCriteria((Column) costFactorIDObj);
        }
        if (costFactorIDObj instanceof UniqueValueHolder) {
            return getCriteria((UniqueValueHolder) costFactorIDObj);
        }
        Long costFactorID = CommonUtil.getLong(costFactorIDObj);
        if (costFactorID != null) {
            return getCriteria(costFactorID);
        }
        if (CommonUtil.isValid(costFactorIDObj)) {
            return null;
        }
        return null;
    }

    public Criteria getCriteria(Long[] costFactorIDs) {
        return getCriteria(8, costFactorIDs);
    }

    /**
     * Empty collections give null; one element uses equality instead of comparator 8, e.g. {7}
     * matches id 7 and {7, 9} becomes a Long[2] set match; above 5000 elements the result is null.
     */
    public Criteria getCriteria(Collection<Long> costFactorIDCollection) {
        Criteria criteria = null;
        if (costFactorIDCollection != null) {
            int size = costFactorIDCollection.size();
            if (size == 1) {
                Long costFactorID = costFactorIDCollection.iterator().next();
                criteria = getCriteria(costFactorID);
            } else if (size > 1) {
                if (5000 < size) {
                    LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                } else {
                    Long[] costFactorIDs = costFactorIDCollection.toArray(new Long[size]);
                    criteria = getCriteria(costFactorIDs);
                }
            }
        }
        return criteria;
    }

    /**
     * Unlike the single-argument form, the caller's comparator is applied to the whole array even
     * for one element, and null, empty or over-5000 collections give null.
     */
    public Criteria getCriteria(int comparator, Collection<Long> costFactorIDs) {
        if (CommonUtil.isValidCollection(costFactorIDs)) {
            if (5000 >= costFactorIDs.size()) {
                Long[] costFactorIDArr = costFactorIDs.toArray(new Long[costFactorIDs.size()]);
                return getCriteria(comparator, costFactorIDArr);
            }
            LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
        }
        return null;
    }

    public Criteria getNameCriteria(int comparator, Object costFactorName) {
        Criteria criteria = null;
        if (costFactorName != null) {
            criteria = new Criteria(Column.getColumn("ResourceCostFactor", "COSTFACTORDESC"), costFactorName, comparator);
        }
        return criteria;
    }

    public Criteria getNameCriteria(String costFactorName) {
        return getNameCriteria(0, costFactorName);
    }

    public Criteria getNameCriteria(Column costFactorNames) {
        return getNameCriteria(8, costFactorNames);
    }

    /**
     * Mirrors the id form: a Column is matched with comparator 8, and a value CommonUtil.getString
     * cannot convert gives null.
     */
    public Criteria getNameCriteria(Object costFactorNameObj) {
        if (costFactorNameObj instanceof Column) {
            return getNameCriteria((Column) costFactorNameObj);
        }
        String costFactorName = CommonUtil.getString(costFactorNameObj);
        if (costFactorName != null) {
            return getNameCriteria(costFactorName);
        }
        if (CommonUtil.isValid(costFactorNameObj)) {
            return null;
        }
        return null;
    }

    public Criteria getNameCriteria(String[] costFactorNames) {
        return getNameCriteria(8, costFactorNames);
    }

    /**
     * Same size rules as the id collection form: one name uses equality, two to 5000 use an array,
     * more gives null.
     */
    public Criteria getNameCriteria(Collection<String> costFactorNameCollection) {
        Criteria criteria = null;
        if (costFactorNameCollection != null) {
            int size = costFactorNameCollection.size();
            if (size == 1) {
                String costFactorName = costFactorNameCollection.iterator().next();
                criteria = getNameCriteria(costFactorName);
            } else if (size > 1) {
                if (5000 < size) {
                    LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                } else {
                    String[] costFactorNames = costFactorNameCollection.toArray(new String[size]);
                    criteria = getNameCriteria(costFactorNames);
                }
            }
        }
        return criteria;
    }

    public Criteria getNameCriteria(int comparator, Collection<String> costFactorNames) {
        if (CommonUtil.isValidCollection(costFactorNames)) {
            if (5000 >= costFactorNames.size()) {
                String[] costFactorNameArr = costFactorNames.toArray(new String[costFactorNames.size()]);
                return getNameCriteria(comparator, costFactorNameArr);
            }
            LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
        }
        return null;
    }

    /**
     * A DataAccessException is logged, and the method returns null.
     */
    public DataObject getDataObjectWithAllRecords() {
        try {
            return getDataObject("asset_cost_factor", "ASSET_COST_FACTOR_DATA_OBJECT");
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Unable to read cost factor records", ex);
            return null;
        }
    }

    /**
     * A null id gives a null criteria, which is handed to the inherited getDataObject as is.
     */
    public DataObject getDataObject(Long costFactorID) throws DataAccessException {
        Criteria criteria = getCriteria(costFactorID);
        return getDataObject(criteria);
    }

    public DataObject getDataObject(String costFactorName) throws DataAccessException {
        Criteria criteria = getNameCriteria(costFactorName);
        return getDataObject(criteria);
    }

    public Long getAssetCostFactorID(DataObject dataObject) throws DataAccessException {
        // Reads RESOURCECOSTFACTORID through the parser bound to ResourceCostFactor and casts it
        // to Long.
        Long assetCostFactorID = (Long) new AssetCostFactor().getValue("RESOURCECOSTFACTORID", dataObject);
        return assetCostFactorID;
    }

    public Collection<Long> getAssetCostFactorIDs(DataObject dataObject) throws DataAccessException {
        Collection<Long> assetCostFactorIDs = new AssetCostFactor().getValues("RESOURCECOSTFACTORID", dataObject);
        return assetCostFactorIDs;
    }

    public String getAssetCostFactorName(DataObject dataObject) throws DataAccessException {
        String assetCostFactorName = (String) new AssetCostFactor().getValue("COSTFACTORDESC", dataObject);
        return assetCostFactorName;
    }

}
