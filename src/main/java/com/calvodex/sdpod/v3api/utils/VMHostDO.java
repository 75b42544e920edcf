/*
 * Provides data access for the VMHosts table keyed by WORKSTATIONID, through a lazily created
 * singleton. It builds query criteria from a single ID, a unique value holder, a collection of
 * IDs, or a null match. It reads and writes the key and the server type through the inner VMHost
 * parser, which is bound to this instance. The resource ID and temp resource ID methods both use
 * the same WORKSTATIONID column.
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

public class VMHostDO extends CommonDO
{
    private static final Logger LOGGER = Logger.getLogger(VMHostDO.class.getName());
    private static VMHostDO util = null;
    /**
     * Created on first call. If construction throws, the error is logged at SEVERE and null is
     * returned.
     */
    public static VMHostDO getInstance()
    {
        if(util == null)
        {
            try
            {
                if(util == null)
                {
                    util = new VMHostDO();
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * An inner class, so each parser passes its enclosing VMHostDO to ParserImpl and reads from
     * the VMHosts table.
     */
    public class VMHost<T> extends ParserImpl<T>
    {
        public VMHost()
        {
            super(VMHostDO.this);
        }

        public String getTableName()
        {
            return "VMHosts";
        }
    }

    public Parser getParserInstance()
    {
        return new VMHost();
    }

    /**
     * Returns null when CommonUtil.isValidLong rejects the ID, so callers must handle a null
     * criteria.
     */
    public Criteria getCriteria(Long resourceID)
    {
        Criteria criteria = null;

        if(CommonUtil.isValidLong(resourceID))
        {
            criteria = new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    public Criteria getCriteria(UniqueValueHolder resourceID)
    {
        Criteria criteria = null;

        if(resourceID != null)
        {
            criteria = new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    /**
     * A UniqueValueHolder goes to its own overload; any other object is converted with
     * CommonUtil.getLong first.
     */
    public Criteria getCriteria(Object resourceID)
    {
        if(resourceID instanceof UniqueValueHolder)
        {
            return getCriteria((UniqueValueHolder) resourceID);
        }
        return getCriteria(CommonUtil.getLong(resourceID));
    }

    /**
     * Returns null for an invalid collection or for more than 5000 IDs. Exactly 5000 still builds
     * an IN criteria.
     */
    public Criteria getCriteria(Collection<Long> resourceIDs)
    {
        Criteria criteria = null;

        if(CommonUtil.isValidCollection(resourceIDs))
        {
            if(5000 < resourceIDs.size())
            {
                LOGGER.log(Level.FINE, "Default array limit exceeded."+"Unable to process");
                return null;
            }
            criteria = new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), resourceIDs.toArray(new Long[resourceIDs.size()]), QueryConstants.IN);
        }
        return criteria;
    }

    /**
     * Matches rows whose WORKSTATIONID equals null.
     */
    public Criteria getNullCriteria()
    {
        return new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), null, QueryConstants.EQUAL);
    }

    public DataObject getDataObjectWithAllRecords()
    {
        return null;
    }

    /**
     * The criteria may be null when the ID is invalid; it is passed on unchanged to the inherited
     * getDataObject.
     */
    public DataObject getDataObject(Object resourceID) throws DataAccessException
    {
        Criteria criteria = getCriteria(resourceID);
        return getDataObject(criteria);
    }

    /**
     * The unchecked cast means a type mismatch surfaces as a ClassCastException where the caller
     * assigns the result.
     */
    public <T> T getResourceID(Row row) throws DataAccessException
    {
        return (T) new VMHost().getValue("WORKSTATIONID", row);
    }

    public <T> T getResourceID(DataObject dataObject) throws DataAccessException
    {
        return (T) new VMHost().getValue("WORKSTATIONID", dataObject);
    }

    public void setResourceID(Object resourceID, Row row) throws DataAccessException
    {
        new VMHost().setValue("WORKSTATIONID", resourceID, row);
    }

    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException
    {
        return new VMHost().getValues("WORKSTATIONID", dataObject);
    }

    public <T> T getTempResourceID(Row row) throws DataAccessException
    {
        return (T) new VMHost().getValue("WORKSTATIONID", row);
    }

    public <T> T getTempResourceID(DataObject dataObject) throws DataAccessException
    {
        return (T) new VMHost().getValue("WORKSTATIONID", dataObject);
    }

    public void setTempResourceID(Object resourceID, Row row) throws DataAccessException
    {
        new VMHost().setValue("WORKSTATIONID", resourceID, row);
    }

    public Collection<Long> getTempResourceIDs(DataObject dataObject) throws DataAccessException
    {
        return new VMHost().getValues("WORKSTATIONID", dataObject);
    }

    /**
     * Reads SERVERTYPEID from the data object through a fresh parser and casts the value to Long.
     */
    public Long getVMHostServerTypeID(DataObject dataObject) throws DataAccessException
    {
        return (Long) new VMHost().getValue("SERVERTYPEID", dataObject);
    }
}
