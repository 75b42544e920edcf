/*
 * Builds query Criteria on the RESOURCEID column of the NTPAsset table, and reads or writes that
 * column through an inner parser bound to the table name. A caller usually takes the shared object
 * from getInstance and then passes an id, an id holder or a collection of ids to one of the
 * getCriteria overloads. Each overload returns null instead of a Criteria when it rejects its
 * input. Every Row or DataObject access creates a fresh NTPAsset parser, so no parser state
 * carries over between calls.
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

public class NTPAssetDO extends CommonDO
{
    private static final Logger LOGGER = Logger.getLogger(NTPAssetDO.class.getName());
    private static NTPAssetDO util = null;

    public NTPAssetDO ()
    {

    }
    /**
     * Creates the object on the first call and hands back the same one afterwards; if construction
     * throws, the exception is logged at SEVERE and null is returned.
     */
    public static NTPAssetDO getInstance()
    {
        if(util == null)
        {
            try
            {
                if(util == null)
                {
                    util = new NTPAssetDO();
                }

            }
            catch ( Exception ex )
            {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", ex);
            }
        }
        return util;
    }

    /**
     * As a non-static inner class it can only be created from an NTPAssetDO instance, as each
     * method below does.
     */
    public class NTPAsset < T > extends ParserImpl <T>
    {
        @Override
        public String getTableName ()
        {
            return "NTPAsset";
        }
    }

    /**
     * The parser comes back raw-typed, so values read through it are unchecked.
     */
    public Parser getParserInstance ()
    {
        return new NTPAsset();
    }


    /**
     * Gives null when CommonUtil.isValidLong rejects the id, so callers must check the result
     * before querying with it.
     */
    public Criteria getCriteria ( Long resourceID )
    {
        Criteria criteria = null;
        if(CommonUtil.isValidLong ( resourceID )){
            // comparator 0: equal
            criteria = new Criteria ( Column.getColumn ( "NTPAsset" , "RESOURCEID" ) , resourceID , QueryConstants.EQUAL );
        }
        return criteria;
    }

    public Criteria getCriteria ( UniqueValueHolder resourceID )
    {
        Criteria criteria = null;
        if(resourceID != null){
            criteria = new Criteria ( Column.getColumn ( "NTPAsset" , "RESOURCEID" ) , resourceID , QueryConstants.EQUAL );
        }
        return criteria;
    }

    /**
     * Java picks this overload only when the argument's static type is Object. For example, a
     * UniqueValueHolder held in an Object variable is routed to the holder overload, while any
     * other value is converted by CommonUtil.getLong and then validated by the Long overload.
     */
    public Criteria getCriteria ( Object resourceID )
    {
        if(resourceID instanceof UniqueValueHolder){
            return getCriteria( (UniqueValueHolder) resourceID );
        }
        else{
            return getCriteria ( CommonUtil.getLong(resourceID) );
        }
    }

    /**
     * For example, 3 ids give one IN criterion over those 3, but 5001 ids give null with only a
     * FINE log. That is the same result the caller sees for a collection that
     * CommonUtil.isValidCollection rejects.
     */
    public Criteria getCriteria ( Collection < Long > resourceIDs )
    {
        Criteria criteria = null;

        if(CommonUtil.isValidCollection ( resourceIDs )){
            if(5000  < resourceIDs.size()){
                LOGGER.log ( Level.FINE , "Default array limit exceeded.Unable to process" );
                return null;
            }
            // comparator 8: in
            criteria = new Criteria ( Column.getColumn ( "NTPAsset" , "RESOURCEID" ) , resourceIDs.toArray ( new Long[resourceIDs.size()] ) , QueryConstants.IN );
        }
        return criteria;
    }

    /**
     * Unlike the other builders, this always returns a Criteria, one that compares RESOURCEID
     * against null.
     */
    public Criteria getNullCriteria()
    {
        Criteria criteria = new Criteria ( Column.getColumn ( "NTPAsset" , "RESOURCEID" ) , null , QueryConstants.EQUAL );
        return  criteria;
    }

    /**
     * Get ResourceID for Row
     *
     * @param row get single Row values
     * @param <T> if sure data type of <T> else objects
     * @return T
     */
    public<T>T getResourceID ( Row row ) throws DataAccessException
    {
        // T is inferred from the caller's target type, so a mismatch shows up as a
        // ClassCastException where the result is assigned.
        NTPAsset<T> assetInfo =  new NTPAsset<>();
        return assetInfo.getValue ( "RESOURCEID" , row );
    }

    /**
     * Get ResourceID for DataObject
     *
     * @param dataObject fetch values from DataObject
     * @param <T> if sure data type of <T> else objects
     * @return T
     */
    public<T>T getResourceID ( DataObject dataObject ) throws DataAccessException
    {
        NTPAsset<T> assetInfo =  new NTPAsset<>();
        return assetInfo.getValue ( "RESOURCEID" , dataObject );
    }

    /**
     *
     * Set ResourceID
     *
     * @param resourceID to be set
     * @param row Row to set the value in
     */
    public void setResourceID (Object resourceID , Row row) throws DataAccessException
    {
        NTPAsset <Object> assetInfo = new NTPAsset<>();
        assetInfo.setValue ( "RESOURCEID" , resourceID, row );
    }


    /**
     * Get ResourceIDs for DataObject
     *
     * @param dataObject get values from DataObject
     * @return Collection Of ResourceID
     */
    public Collection<Long> getResourceIDs ( DataObject dataObject ) throws DataAccessException
    {
        NTPAsset<Long> assetInfo = new NTPAsset<>();
        return assetInfo.getValues ( "RESOURCEID" , dataObject );
    }

}
