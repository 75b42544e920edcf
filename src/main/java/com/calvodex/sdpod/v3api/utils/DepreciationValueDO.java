/*
 * Builds criteria on RESOURCEID for the ResourceDepreciationValue table and loads rows for one
 * resource or for a set of resources. It can also delete all loaded rows for a set. Queries run
 * from IDs to a Criteria and then to the inherited getDataObject(Criteria). deleteRows reuses the
 * collection lookup, so it works on the same IN criteria and the same 5000-ID limit.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>DepreciationValueDO</code> get the DO of DepreciationValueDO.
 */
public class DepreciationValueDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(DepreciationValueDO.class.getName());

    /**
     * Shared instance, left null when construction throws so that a later getInstance call
     * retries.
     */
    private static DepreciationValueDO util = null;

    public static DepreciationValueDO getInstance() {
        if (util == null) {
            try {
                util = new DepreciationValueDO();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    @Override
    public Parser getParserInstance() {
        // Returns a new parser bound to this instance each time.
        return new DepreciationValue<>();
    }

    /**
     * <code>DepreciationValue</code> parse the values from DO.
     */
    public class DepreciationValue<T> extends ParserImpl<T> {

        public DepreciationValue() {
            super(DepreciationValueDO.this);
        }

        @Override
        public String getTableName() {
            return "ResourceDepreciationValue";
        }
    }

    public Criteria getCriteria(Long resourceID) {
        Criteria criteria = null;
        if (resourceID != null) {
            // A null resource ID gives null criteria.
            criteria = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    @Override
    public Criteria getCriteria(Object resourceID) {
        // Converts through CommonUtil.getLong before delegating to the Long overload.
        return getCriteria(CommonUtil.getLong(resourceID));
    }

    @Override
    public Criteria getCriteria(Collection<Long> resourceIDS) {
        Criteria criteria = null;
        // Null or empty input yields null criteria.
        if (resourceIDS != null && !resourceIDS.isEmpty()) {
            // Exactly 5000 IDs still give an IN criteria; 5001 or more log at FINE and give null.
            if (5000 < resourceIDS.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
            } else {
                criteria = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceIDS.toArray(
                        new Long[resourceIDS.size()]), QueryConstants.IN);
            }
        }
        return criteria;
    }

    @Override
    public DataObject getDataObjectWithAllRecords() {
        // No full-table load is done here; the result is always null.
        return null;
    }

    public DataObject getDataObject(Long resourceID) throws DataAccessException {
        Criteria criteria = getCriteria(resourceID);
        return getDataObject(criteria);
    }

    public DataObject getDataObject(Collection<Long> resourceIDs) throws DataAccessException {
        Criteria criteria = getCriteria(resourceIDs);
        return getDataObject(criteria);
    }

    public void deleteRows(Collection<Long> resourceIDs) throws Exception {
        DataObject dobj = getDataObject(resourceIDs);
        if (dobj != null && !dobj.isEmpty()) {
            // The cast picks the Criteria overload. A null criteria marks every
            // ResourceDepreciationValue row held in the loaded object for deletion.
            dobj.deleteRows("ResourceDepreciationValue", (Criteria) null);
        }
        // Writes the marked deletions back. This call sits outside the emptiness check, so it runs
        // for a null or empty load too.
        DataAccessUtil.getInstance().update(dobj);
    }
}
