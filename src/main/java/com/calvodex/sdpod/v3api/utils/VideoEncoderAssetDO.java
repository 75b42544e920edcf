/*
 * Wraps the VideoEncoderAsset table so callers can filter and access rows by its RESOURCEID
 * column. The shared instance comes from getInstance. The getCriteria overloads build equality or
 * IN criteria on RESOURCEID and return null for IDs they reject. Each accessor creates a new
 * VideoEncoderAsset parser bound to this instance and delegates to ParserImpl with the column name
 * RESOURCEID.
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

public class VideoEncoderAssetDO extends CommonDO{
	
	private static final Logger LOGGER = Logger.getLogger(VideoEncoderAssetDO.class.getName());
	
	private static VideoEncoderAssetDO util = null;
	/**
	 * Lazily creates the instance. A constructor failure is logged at SEVERE and leaves null,
	 * which is returned, and the next call retries.
	 */
	public static VideoEncoderAssetDO getInstance(){
		if(util == null){
			try{
				if(util==null){
					util = new VideoEncoderAssetDO();
				}
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Instance cannot be created",e);
			}
		}
		return util;
	}
	
	/**
	 * A non-static inner class: super receives the enclosing instance, and getTableName points
	 * ParserImpl at the VideoEncoderAsset table.
	 */
	public class VideoEncoderAsset<T> extends ParserImpl<T>{

		public VideoEncoderAsset(){
			super(VideoEncoderAssetDO.this);
		}
		
		@Override
		public String getTableName() {
			return "VideoEncoderAsset";
		}
	}
	
	@Override
	public Parser getParserInstance() {  
		return new VideoEncoderAsset<>();
	}
	
	 public Criteria getCriteria(Long resourceID) {
	    	Criteria criteria = null;
			if( CommonUtil.isValidLong(resourceID)) {
				criteria = new Criteria(Column.getColumn("VideoEncoderAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL); 
			}
	    	return criteria;
	    }
	    
	    public Criteria getCriteria(UniqueValueHolder resourceID){
			Criteria criteria = null;
			if( resourceID != null) {
				criteria = new Criteria(Column.getColumn("VideoEncoderAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL); 
			}
	    	return criteria;
	    }
	    
	    /**
	     * A UniqueValueHolder is matched directly. Anything else goes through CommonUtil.getLong
	     * and then the Long overload, which returns null when isValidLong fails.
	     */
	    public Criteria getCriteria(Object resourceID) {
			if( resourceID instanceof UniqueValueHolder ){
	  	    	return getCriteria((UniqueValueHolder) resourceID);
	  	    }
		return getCriteria(CommonUtil.getLong(resourceID));
	    }
	    
	    /**
	     * Returns null both for a collection that fails isValidCollection and for more than 5000
	     * IDs, so 5001 IDs give no criteria rather than a partial one.
	     */
	    public Criteria getCriteria(Collection<Long> resourceIDs) {
			Criteria criteria = null;
	  	    if ( CommonUtil.isValidCollection( resourceIDs ) ){
	  	    	if(5000 < resourceIDs.size()){
	  	 		   	LOGGER.log(Level.FINE,"Default array limit exceeded.Unable to process");
	  	 		   	return null;
	  	    	}
	  	    	criteria = new Criteria( Column.getColumn("VideoEncoderAsset", "RESOURCEID"), resourceIDs.toArray( new Long[resourceIDs.size()] ), QueryConstants.IN ); 
	  	    }
	  	    return criteria;
	    }
	    
	    /**
	     * Unlike the overloads above, this always returns a criteria, one whose compared value is
	     * null.
	     */
	    public Criteria getNullCriteria() {
			return  new Criteria(Column.getColumn("VideoEncoderAsset", "RESOURCEID"),null,QueryConstants.EQUAL); 
		}
	    
	    public <T> T getResourceID(Row row) throws DataAccessException{
	    	return new VideoEncoderAsset<T>().getValue("RESOURCEID",row);
	    }
	    
	    public <T> T getResourceID(DataObject dataObject) throws DataAccessException{
	    	return new VideoEncoderAsset<T>().getValue("RESOURCEID",dataObject);
	    }
	    
	    public void setResourceID(Object resourceID,Row row) throws DataAccessException{
	    	new VideoEncoderAsset<>().setValue("RESOURCEID",resourceID,row);
	    }
	    
	    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException{
	    	return new VideoEncoderAsset<>().getValues("RESOURCEID",dataObject);
	    }

}
