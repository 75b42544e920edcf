/*
 * Builds query criteria over the DataSourceInfo table and fetches the DataObjects that match them
 * through lookups inherited from CommonDO. One lazily created instance serves all callers, and its
 * inner DataSourceInfo parser ties generic column reads to that table. Callers build a Criteria
 * and pass it to a getDataObject overload, then read INFO_ID back from the result.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationDataSourceInfoDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationDataSourceInfoDO.class.getName());

    private static AssetOperationDataSourceInfoDO util = null;

    /**
     * The instance is created on the first call. If the constructor throws, the error is logged,
     * null is returned, and the next call tries again.
     */
    public static AssetOperationDataSourceInfoDO getInstance() {
        if (util == null) {
            try {
                util = new AssetOperationDataSourceInfoDO();
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * As an inner class, each parser is bound to an enclosing instance, which it hands to
     * ParserImpl.
     */
    public class DataSourceInfo<T> extends ParserImpl<T> {

        public DataSourceInfo() {
            super(AssetOperationDataSourceInfoDO.this);
        }

        @Override
        public String getTableName() {
            return "DataSourceInfo";
        }
    }

    @Override
	public Parser getParserInstance() {
		return new DataSourceInfo<Object>();
	}
    
    /**
     * A null id gives a null criteria, not a filter on a null INFO_ID.
     */
    public Criteria getCriteria(Long dataSourceInfoID) {
    	Criteria criteria = null;
    	if (dataSourceInfoID != null) {
    		criteria = new Criteria(Column.getColumn("DataSourceInfo", "INFO_ID"), dataSourceInfoID, QueryConstants.EQUAL);
    	}
    	return criteria;
    }

    /**
     * Converts the value with CommonUtil.getLong and then applies the null rule of the Long
     * overload.
     */
    public Criteria getCriteria(Object dataSourceInfoID) {
    	return getCriteria(CommonUtil.getLong(dataSourceInfoID));
    }

    public Criteria getCriteria(Collection<Long> dataSourceInfoIDs) {
        Criteria criteria = null;
        if (dataSourceInfoIDs != null && !dataSourceInfoIDs.isEmpty()) {
            // More than 5000 ids gives null, the same result as a null or empty collection, so the
            // return value does not tell these cases apart.
            if (5000 < dataSourceInfoIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }
            criteria = new Criteria(Column.getColumn("DataSourceInfo", "INFO_ID"), dataSourceInfoIDs.toArray(new Long[dataSourceInfoIDs.size()]), QueryConstants.IN);
        }
        return criteria;
    }
    
    public Criteria getProtocolNullCriteria() {
    	return new Criteria(Column.getColumn("DataSourceInfo", "PROTOCOL_ID"), null, QueryConstants.EQUAL);
    }
    
    /**
     * Each non-null argument adds an AND term. A null protocolId does not drop the protocol
     * filter; it matches rows whose PROTOCOL_ID is null. For example, (7, null, null) gives
     * MIDDLEWARE_ID = 7 AND PROTOCOL_ID = null, so the result is never null.
     */
    public Criteria getCriteria(Long middlewareId, Long protocolId, Boolean is_delta) {
    	Criteria criteria = null;
    	if (middlewareId != null) {
			criteria = new Criteria(Column.getColumn("DataSourceInfo", "MIDDLEWARE_ID"), middlewareId, QueryConstants.EQUAL);
		}
		if (protocolId != null) {
			Criteria protocol_criteria = new Criteria(Column.getColumn("DataSourceInfo", "PROTOCOL_ID"), protocolId, QueryConstants.EQUAL);
			criteria = criteria == null ? protocol_criteria : criteria.and(protocol_criteria);
		}
		else {
			Criteria protocol_criteria = getProtocolNullCriteria();
			criteria = criteria == null ? protocol_criteria : criteria.and(protocol_criteria);
		}
		if (is_delta != null) {
			Criteria is_delta_criteria = new Criteria(Column.getColumn("DataSourceInfo", "IS_DELTA"), is_delta, QueryConstants.EQUAL);
			criteria = criteria == null ? is_delta_criteria : criteria.and(is_delta_criteria);
		}
		return criteria;
    }

    public DataObject getDataObjectWithAllRecords() {
        try {
            return getDataObject("asset_operation_data_source_info", "DATA_SOURCE_INFO_DATA_OBJECT");
        }
        catch (DataAccessException e) {
            return null;
        }
    }
    
    public DataObject getDataObject(Long dataSourceInfoID) throws DataAccessException {
    	Criteria criteria = getCriteria(dataSourceInfoID);
        return getDataObject(criteria);
    }

    public DataObject getDataObject(Long middlewareId, Long protocolId, Boolean is_delta) throws DataAccessException {
    	Criteria criteria = getCriteria(middlewareId, protocolId, is_delta);
        return getDataObject(criteria);
    }
    
    public Long getOperationDataSourceInfoID(DataObject dataObject) throws DataAccessException {
        return new DataSourceInfo<Long>().getValue("INFO_ID", dataObject);
    }
    
}
