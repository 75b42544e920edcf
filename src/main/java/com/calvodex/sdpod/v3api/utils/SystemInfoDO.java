/*
 * Filters and edits SystemInfo rows keyed by WORKSTATIONID, using the same resource-id method
 * names as the other table helpers even though the column differs. Callers get the one shared
 * instance from getInstance. Every method makes a fresh SystemInfo parser on it, and the parser
 * reads and writes WORKSTATIONID, WORKSTATIONNAME or MODEL. Criteria builders return null when
 * they reject an id or a collection. Name and model are handled only through the parser's value
 * calls, with a String cast on reads.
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

public class SystemInfoDO extends CommonDO {
    private static final Logger LOGGER = Logger.getLogger(SystemInfoDO.class.getName());
    private static SystemInfoDO util = null;

    /**
     * Creation errors are logged and swallowed, so the result may be null. A later call makes a
     * new attempt.
     */
    public static synchronized SystemInfoDO getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new SystemInfoDO();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * Needs an enclosing instance, which is why every accessor below builds it from this object
     * rather than statically.
     */
    public class SystemInfo<T> extends CommonDO.ParserImpl<T> {
        public SystemInfo() {
            super(SystemInfoDO.this);
        }

        public String getTableName() {
            return "SystemInfo";
        }
    }

    public CommonDO.Parser getParserInstance() {
        return new SystemInfo();
    }

    public Criteria getCriteria(Long resourceID) {
        Criteria criteria = null;
        if (CommonUtil.isValidLong(resourceID)) {
            // Despite the parameter name, the id is matched against WORKSTATIONID. An id that
            // CommonUtil.isValidLong rejects gives null.
            criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL);
        }

        return criteria;
    }

    public Criteria getCriteria(UniqueValueHolder resourceID) {
        Criteria criteria = null;
        if (resourceID != null) {
            criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL);
        }

        return criteria;
    }

    public Criteria getCriteria(Object resourceID) {
        // Any non-holder value goes through CommonUtil.getLong, so whether it is accepted depends
        // on that conversion and on isValidLong.
        return resourceID instanceof UniqueValueHolder ? this.getCriteria((UniqueValueHolder)resourceID) : this.getCriteria(CommonUtil.getLong(resourceID));
    }

    public Criteria getCriteria(Collection<Long> resourceIDs) {
        Criteria criteria = null;
        if (CommonUtil.isValidCollection(resourceIDs)) {
            // Caps the IN list at 5000 ids: 5000 builds a criteria and 5001 returns null after a
            // FINE log entry.
            if (5000 < resourceIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }

            criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceIDs.toArray(new Long[resourceIDs.size()]), QueryConstants.IN);
        }

        return criteria;
    }

    public Criteria getNullCriteria() {
        // Always returns a criteria comparing WORKSTATIONID with null using EQUAL.
        return new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), null, QueryConstants.EQUAL);
    }

    public <T> T getResourceID(Row row) throws DataAccessException {
        // The parser is raw, so the returned value is cast to T unchecked. Here the value comes
        // from the WORKSTATIONID column.
        return (T) new SystemInfo().getValue("WORKSTATIONID", row);
    }

    public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
        return (T) new SystemInfo().getValue("WORKSTATIONID", dataObject);
    }

    public void setResourceID(Object resourceID, Row row) throws DataAccessException {
        (new SystemInfo()).setValue("WORKSTATIONID", resourceID, row);
    }

    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
        return (new SystemInfo()).getValues("WORKSTATIONID", dataObject);
    }

    public String getResourceName(Row row) throws DataAccessException {
        // Reads WORKSTATIONNAME and casts it to String, so a non-String value in that column
        // throws ClassCastException here.
        return (String) new SystemInfo().getValue("WORKSTATIONNAME", row);
    }

    public String getResourceName(DataObject dataObject) throws DataAccessException {
        return (String) new SystemInfo().getValue("WORKSTATIONNAME", dataObject);
    }

    public void setResourceName(String name, Row row) throws DataAccessException {
        (new SystemInfo()).setValue("WORKSTATIONNAME", name, row);
    }

    /**
     * Passes the criteria and the data object to the parser's four-argument setValue, so the
     * parser decides which rows of the data object get the new name.
     */
    public void setResourceName(String name, Criteria criteria, DataObject dataObject) throws DataAccessException {
        (new SystemInfo()).setValue("WORKSTATIONNAME", name, criteria, dataObject);
    }

    public String getResourceModelName(Row row) throws DataAccessException {
        // Reads the MODEL column with a String cast, in the same way as the name reader.
        return (String) new SystemInfo().getValue("MODEL", row);
    }

    public void setResourceModelName(String modelName, Row row) throws DataAccessException {
        (new SystemInfo()).setValue("MODEL", modelName, row);
    }
}
