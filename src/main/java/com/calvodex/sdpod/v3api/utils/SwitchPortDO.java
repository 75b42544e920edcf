/*
 * Produces filters on the SwitchPort table's RESOURCEID column and gets or sets that column on
 * rows and data objects. One lazily created shared instance serves callers. Each helper call
 * builds a throwaway SwitchPort parser on it, and that parser names the same table the criteria
 * use. Builders return null for rejected or oversized input.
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

public class SwitchPortDO extends CommonDO {
    private static final Logger LOGGER = Logger.getLogger(SwitchPortDO.class.getName());
    private static SwitchPortDO util = null;

    /**
     * The whole method is synchronized, so concurrent first calls create one instance. An
     * exception during creation leaves the field null, and that null is returned.
     */
    public static synchronized SwitchPortDO getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new SwitchPortDO();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * Builds a parser for each call from the enclosing instance. There is no state here beyond the
     * table name.
     */
    public class SwitchPort<T> extends CommonDO.ParserImpl<T> {
        public SwitchPort() {
            super(SwitchPortDO.this);
        }

        public String getTableName() {
            return "SwitchPort";
        }
    }

    public CommonDO.Parser getParserInstance() {
        return new SwitchPort();
    }

    public Criteria getCriteria(Long resourceID) {
        Criteria criteria = null;
        // Leaves the criteria null unless CommonUtil.isValidLong accepts the id.
        if (CommonUtil.isValidLong(resourceID)) {
            criteria = new Criteria(Column.getColumn("SwitchPort", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }

        return criteria;
    }

    public Criteria getCriteria(UniqueValueHolder resourceID) {
        Criteria criteria = null;
        if (resourceID != null) {
            criteria = new Criteria(Column.getColumn("SwitchPort", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }

        return criteria;
    }

    public Criteria getCriteria(Object resourceID) {
        // Routing depends on the runtime type: UniqueValueHolder values keep the holder overload,
        // and everything else is turned into a Long first.
        return resourceID instanceof UniqueValueHolder ? this.getCriteria((UniqueValueHolder)resourceID) : this.getCriteria(CommonUtil.getLong(resourceID));
    }

    public Criteria getCriteria(Collection<Long> resourceIDs) {
        Criteria criteria = null;
        if (CommonUtil.isValidCollection(resourceIDs)) {
            // The limit is inclusive: 5000 ids pass and 5001 are refused with null. An empty or
            // rejected collection also gives null.
            if (5000 < resourceIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }

            criteria = new Criteria(Column.getColumn("SwitchPort", "RESOURCEID"), resourceIDs.toArray(new Long[resourceIDs.size()]), QueryConstants.IN);
        }

        return criteria;
    }

    public Criteria getNullCriteria() {
        // Builds an EQUAL criteria with a null value on RESOURCEID, whatever the state of the
        // caller's data.
        return new Criteria(Column.getColumn("SwitchPort", "RESOURCEID"), null, QueryConstants.EQUAL);
    }

    public <T> T getResourceID(Row row) throws DataAccessException {
        // The cast is unchecked because the parser is raw. A mismatched T fails at the caller's
        // assignment.
        return (T) new SwitchPort().getValue("RESOURCEID", row);
    }

    public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
        return (T) new SwitchPort().getValue("RESOURCEID", dataObject);
    }

    public void setResourceID(Object resourceID, Row row) throws DataAccessException {
        (new SwitchPort()).setValue("RESOURCEID", resourceID, row);
    }

    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
        // Gathers the RESOURCEID values of the data object through the parser's getValues.
        return (new SwitchPort()).getValues("RESOURCEID", dataObject);
    }
}
