/*
 * Wraps AssetDO lookups for asset resources so callers get single values, counts, ID collections
 * and query Criteria without touching the persistence layer themselves. Most getters load a
 * DataObject for one resource ID through AssetDO, read one field from it, and turn a
 * DataAccessException into a logged null. Classification checks combine those values with
 * AssetCategoryEntityUtil and AssetTypeEntityUtil. The count methods build a base Criteria, AND
 * optional site and state filters onto it, then ask AssetDO to count. Nothing read from the
 * database is cached between calls.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetDOUtil 
{
    /**
     * Shared by every method; caught failures are logged at SEVERE and reported to callers as
     * null. Methods that declare throws, and the criteria builders, let exceptions reach the
     * caller instead.
     */
    private static final Logger LOGGER = Logger.getLogger(AssetDOUtil.class.getName());
    /**
     * Lazily created shared instance; it stays null until a getInstance call constructs it
     * successfully.
     */
    private static AssetDOUtil util = null;
    
    /**
     * Creates the instance on first use. If construction throws, the error is logged and null is
     * returned. Because the field is still null, the next call tries again.
     */
    public static AssetDOUtil getInstance()
    {
        if(util==null)
        {
            try{
                util = new AssetDOUtil();
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }
    
    /**
     * Resolves a name to its resource ID by loading the matching DataObject and reading the ID
     * from it; the cast expects AssetDO to hand back a Long. A DataAccessException is logged and
     * null returned, while any other exception propagates.
     */
    public Long getResourceID(String resourceName)
    {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceName);
            
            Long resourceID = (Long) assetDO.getResourceID(dataObject);
            
			return resourceID;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    /**
     * Same as the name-only lookup, except the DataObject is fetched with the site ID as well,
     * narrowing the lookup to that site.
     */
    public Long getResourceID(String resourceName, Long siteID)
    {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceName, siteID);
            
            Long resourceID = (Long) assetDO.getResourceID(dataObject);
            
			return resourceID;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    /**
     * Reverse lookup: loads the resource by ID and reads its name, returning null on
     * DataAccessException.
     */
    public String getResourceName(Long resourceID)
    {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceID);
            
            String resourceName = assetDO.getResourceName(dataObject);
            
			return resourceName;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    /**
     * This and the other single-field getters share one pattern: a fresh DataObject per call, one
     * field read, and null on DataAccessException. Calling several of them for the same resource
     * therefore queries once per call. isITAsset(Long) instead reads two fields from a single
     * DataObject.
     */
    public Long getComponentId(Long resourceID)
    {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceID);
            
            Long componentId = assetDO.getComponentID(dataObject);
            return componentId;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    public Long getEntityID(Long resourceID)
    {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceID);
            
            Long entityID = assetDO.getEntityID(dataObject);
            
			return entityID;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    public Long getAssetCategoryID(Long resourceID)
    {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceID);
            
            Long assetCategoryID = assetDO.getAssetCategoryID(dataObject);
            
			return assetCategoryID;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    public Long getAssetTypeID(Long resourceID)
    {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceID);
            
            Long assetTypeID = assetDO.getAssetTypeID(dataObject);
            
			return assetTypeID;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    public Long getAssetStateID(Long resourceID)
    {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceID);
            
            Long assetStateID = assetDO.getAssetStateID(dataObject);
            
			return assetStateID;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    /**
     * The flag comes back as a Boolean object, and null is returned when the load throws
     * DataAccessException. Callers should treat null as unknown, not as false.
     */
    public Boolean isAssetDepreciation(Long resourceID)
    {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceID);
            
            Boolean isAssetDepreciaion = assetDO.isAssetDepreciation(dataObject);
            
			return isAssetDepreciaion;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    public Long getDepreciationID(Long resourceID)
    {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceID);
            
            Long depreciationID = assetDO.getDepreciationID(dataObject);
            
			return depreciationID;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    /**
     * Looks up the category ID first. If that lookup fails, the null ID is passed on to
     * AssetCategoryEntityUtil unchanged, so the result then depends on how that class treats null.
     */
    public Boolean isIT(Long resourceID)
    {
        Long assetCategoryID = getAssetCategoryID(resourceID);
        Boolean isIT = AssetCategoryEntityUtil.getInstance().isIT(assetCategoryID);
        return isIT;
    }
    
    public Boolean isNONIT(Long resourceID)
    {
        Long assetCategoryID = getAssetCategoryID(resourceID);
        Boolean isNONIT = AssetCategoryEntityUtil.getInstance().isNONIT(assetCategoryID);
        return isNONIT;
    }
    
    /**
     * Same two-step pattern as isIT, but keyed on the asset type ID and AssetTypeEntityUtil.
     */
    public Boolean isAsset(Long resourceID)
    {
        Long assetTypeID = getAssetTypeID(resourceID);
        Boolean isAsset = AssetTypeEntityUtil.getInstance().isAsset(assetTypeID);
        return isAsset;
    }
    
    public Boolean isComponent(Long resourceID)
    {
        Long assetTypeID = getAssetTypeID(resourceID);
        Boolean isComponent = AssetTypeEntityUtil.getInstance().isComponent(assetTypeID);
        return isComponent;
    }
    
    /**
     * If either flag fails CommonUtil.isValid, the answer is null, meaning undetermined. Otherwise
     * both flags are ANDed. Example: isIT true and isAsset false are both valid, so the result is
     * false.
     */
    public Boolean isITAsset(Long assetCategoryID, Long assetTypeID)
    {
        Boolean isIT = AssetCategoryEntityUtil.getInstance().isIT(assetCategoryID);
        Boolean isAsset = AssetTypeEntityUtil.getInstance().isAsset(assetTypeID);
        
        if(CommonUtil.isValid(isIT) && CommonUtil.isValid(isAsset))
        {
            return (isIT && isAsset);
        }
        return null;
    }
    
    /**
     * Reads category and type from one DataObject, so only one query is made, then defers to the
     * two-argument check. The result stays null when the load throws DataAccessException.
     */
    public Boolean isITAsset(Long resourceID)
    {
        Boolean isITAsset = null;
        
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceID);
            
            Long assetCategoryID = assetDO.getAssetCategoryID(dataObject);
            Long assetTypeID = assetDO.getAssetTypeID(dataObject);
            
            isITAsset = isITAsset(assetCategoryID, assetTypeID);
            
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        
        return isITAsset;
    }
    
    /**
     * Tries the caller's IDs first, which needs no query. Only when that result fails
     * CommonUtil.isValid does it load the resource and retry with its stored category and type.
     */
    public Boolean isITAsset(Long assetCategoryID, Long assetTypeID, Long resourceID)
    {
        Boolean isITAsset = isITAsset(assetCategoryID, assetTypeID);
        if(CommonUtil.isValid(isITAsset))
        {
            return isITAsset;
        }
        isITAsset = isITAsset(resourceID);
        return isITAsset;
    }
    
    /**
     * Uses the passed state ID unless it fails CommonUtil.isValidLong, and only then queries the
     * stored one. Callers that already hold the state therefore skip a database read.
     */
    public Boolean isOperationRestrictedAsset(Long assetStateID, Long resourceID)
    {
        if(!CommonUtil.isValidLong(assetStateID) )
        {
            assetStateID = this.getAssetStateID(resourceID);
        }
        
        AssetEntityUtil assetEntityUtil = AssetEntityUtil.getInstance();
        Boolean isOperationRestrictedAsset = assetEntityUtil.isOperationRestrictedAssetStateID(assetStateID);
        return isOperationRestrictedAsset;
    }
	
	/**
	 * Counts resources that match a component and an entity. Unlike the other overloads it does
	 * not check the Criteria for null. Any exception is caught and logged, and the count stays
	 * null.
	 */
	public Long getCount(Long componentID, Long entityID)
    {
        Long count = null;
        try{
            AssetDO assetDO = AssetDO.getInstance();
            
            Criteria criteria = assetDO.getCriteria(componentID, entityID);
            
            count = assetDO.getCount(criteria);
        }
        catch( Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return count;
    }
    
    /**
     * When getCriteria returns null, no count is run and null is returned. Site filtering is
     * applied on top of the component/entity criteria only when one can be built.
     */
    public Long getCount(Long siteID, Long componentID, Long entityID)
    {
        Long count = null;
        try{
            AssetDO assetDO = AssetDO.getInstance();
            
            Criteria criteria = assetDO.getCriteria(componentID, entityID);
            if(criteria!=null)
            {
                // A null siteID is not skipped; it selects getNullSiteCriteria instead. If the
                // chosen site criteria is itself null, the base criteria is counted without any
                // site filter.
                Criteria siteCriteria = (siteID==null) ? assetDO.getNullSiteCriteria() : assetDO.getSiteCriteria(siteID);
                
                criteria = (siteCriteria!=null) ? criteria.and(siteCriteria) : criteria;
                count = assetDO.getCount(criteria);
            }
        }
        catch( Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return count;
    }
    
    /**
     * Same as the single-ID site overload, but the base criteria comes from collections of
     * component and entity IDs.
     */
    public Long getCount(Long siteID, Collection<Long> componentIDs, Collection<Long> entityIDs)
    {
        Long count = null;
        try{
            AssetDO assetDO = AssetDO.getInstance();
            
            Criteria criteria = assetDO.getCriteria(componentIDs, entityIDs);
            if(criteria!=null)
            {
                Criteria siteCriteria = (siteID==null) ? assetDO.getNullSiteCriteria() : assetDO.getSiteCriteria(siteID);
                
                criteria = (siteCriteria!=null) ? criteria.and(siteCriteria) : criteria;
                count = assetDO.getCount(criteria);
            }
        }
        catch( Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return count;
    }
	
	/**
	 * Restricts by state IDs instead of by site. When getResourceStateCriteria returns null, the
	 * count is not narrowed by state.
	 */
	public Long getCount(Collection<Long> stateIDs, Long componentID, Long entityID)
    {
        Long count = null;
        try{
            AssetDO assetDO = AssetDO.getInstance();
            
            Criteria criteria = assetDO.getCriteria(componentID, entityID);
            if(criteria!=null)
            {
                Criteria stateCriteria = assetDO.getResourceStateCriteria(stateIDs);
                criteria = (stateCriteria!=null) ? criteria.and(stateCriteria) : criteria;
                
                count = assetDO.getCount(criteria);
            }
        }
        catch( Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return count;
    }
    
    /**
     * Combines every filter in order: the base component/entity criteria, then site, then state,
     * each ANDed on only if it is non-null. Example: if siteID is null and the state IDs produce
     * no criteria, only the base and null-site criteria are counted.
     */
    public Long getCount(Long siteID, Collection<Long> stateIDs, Collection<Long> componentIDs, Collection<Long> entityIDs)
    {
        Long count = null;
        try{
            AssetDO assetDO = AssetDO.getInstance();
            
            Criteria criteria = assetDO.getCriteria(componentIDs, entityIDs);
            
            if(criteria!=null)
            {
                Criteria siteCriteria = (siteID==null) ? assetDO.getNullSiteCriteria() : assetDO.getSiteCriteria(siteID);
                
                criteria = (siteCriteria!=null) ? criteria.and(siteCriteria) : criteria;
                
                Criteria stateCriteria = assetDO.getResourceStateCriteria(stateIDs);
                criteria = (stateCriteria!=null) ? criteria.and(stateCriteria) : criteria;
                
                count = assetDO.getCount(criteria);
            }
        }
        catch( Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return count;
    }
	
	/**
	 * Unlike the getters above, this has no null fallback. Exceptions from AssetDO reach the
	 * caller.
	 */
	public Collection<Long> getResourceIDs(Long componentID, Long moduleID)throws Exception
    {
        AssetDO assetDO = AssetDO.getInstance();
        DataObject dataObject = assetDO.getDataObject(componentID, moduleID);
        
        Collection<Long> resourceIDs = assetDO.getResourceIDs(dataObject);
        
        return resourceIDs;
    }
    
    /**
     * Collection form of the previous method, with the same error behaviour.
     */
    public Collection<Long> getResourceIDs(Collection<Long> componentIDs, Collection<Long> moduleIDs)throws Exception
    {
        AssetDO assetDO = AssetDO.getInstance();
        
        DataObject dataObject = assetDO.getDataObject(componentIDs, moduleIDs);
        
        Collection<Long> resourceIDs = assetDO.getResourceIDs(dataObject);
        
        return resourceIDs;
    }
	
	/**
	 * Groups resource IDs by entity ID for one component, passing null as the module ID to
	 * getDataObject. Example: rows (resource 10, entity 5), (11, 5) and (12, 7) give {5=[10, 11],
	 * 7=[12]}. A null or empty DataObject gives an empty map, never null.
	 */
	public HashMap<Long,ArrayList<Long>> getEntityIdVsResourceId(Long componentId) throws DataAccessException {
        AssetDO assetDO = AssetDO.getInstance();
        HashMap<Long,ArrayList<Long>> toReturn = new HashMap<>();
        DataObject dataObject = assetDO.getDataObject(componentId, null);
        if(dataObject!=null){
            // Only rows of the Resources table are read. Any other tables the DataObject holds are
            // ignored.
            Iterator itr = dataObject.getRows("Resources");
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                Long resourceId = (Long) assetDO.getResourceID(row);
                Long entityId=assetDO.getEntityID(row);
                // Each list keeps the iterator's row order. A null entity ID becomes a null key,
                // which HashMap permits.
                if(toReturn.containsKey(entityId)){
                    ArrayList<Long> resourceIds = toReturn.get(entityId);
                    resourceIds.add(resourceId);
                    toReturn.put(entityId, resourceIds);
                } else {
                    ArrayList<Long> resourceIds = new ArrayList<>();
                    resourceIds.add(resourceId);
                    toReturn.put(entityId, resourceIds);
                }
            }
        }
        return toReturn;
    }
	
	public Criteria getExcludeCriteria(Long resourceID)
    {
        AssetDO assetDO = AssetDO.getInstance();
        // 1: not-equal comparator
        return assetDO.getCriteria(1, resourceID);
    }
    
    public Criteria getExcludeCriteria(Long[] resourceIDs)
    {
        AssetDO assetDO = AssetDO.getInstance();
        // 9: not-in comparator
        return assetDO.getCriteria(9, resourceIDs);
    }
    /**
     * Filters on the single asset type ID that AssetTypeEntityUtil reports for assets.
     */
    public Criteria getCriteriaForAsset()
    {
        AssetTypeEntityUtil entityUtil = AssetTypeEntityUtil.getInstance();
        Long assetTypeID = entityUtil.getIDForAsset();
        
        AssetDO assetDO = AssetDO.getInstance();
        return assetDO.getAssetTypeCriteria(assetTypeID);
    }
    
    /**
     * Same as getCriteriaForAsset, but uses the array of type IDs AssetTypeEntityUtil returns for
     * the asset-category case.
     */
    public Criteria getCriteriaForAssetCategory()
    {
        AssetTypeEntityUtil entityUtil = AssetTypeEntityUtil.getInstance();
        Long[] assetTypeIDs = entityUtil.getIDsForAssetCategory();
        
        AssetDO assetDO = AssetDO.getInstance();
        return assetDO.getAssetTypeCriteria(assetTypeIDs);
    }
    
    /**
     * Thin pass-through that builds a state filter for one ID through AssetDO.
     */
    public Criteria getStateCriteria(Long stateID)
    {
        AssetDO assetDO = AssetDO.getInstance();
        return assetDO.getResourceStateCriteria(stateID);
    }
    
    public Criteria getStateCriteria(Collection<Long> resourceStateIDs)
    {
        AssetDO assetDO = AssetDO.getInstance();
        return assetDO.getResourceStateCriteria(resourceStateIDs);
    }
    
    /**
     * Looks up the disposed state's ID through AssetStateDOUtil on every call. It then pairs that
     * ID with comparator code 1, the same code getExcludeCriteria uses.
     */
    public Criteria getExcludeStateCriteria()
    {
        AssetStateDOUtil assetStateDOUtil = AssetStateDOUtil.getInstance();
        Long disposedResourceStateID = assetStateDOUtil.getResourceStateIDForDisposed();
        AssetDO assetDO = AssetDO.getInstance();
        return assetDO.getResourceStateCriteria(1, disposedResourceStateID);
    }
    
    public Criteria getExcludeChildCriteria()
    {
        AssetAssociationDO assetAssociationDO = AssetAssociationDO.getInstance();
        Column column = assetAssociationDO.getDerivedColumnForChild();
        
        AssetDO assetDO = AssetDO.getInstance();
        Criteria criteria = assetDO.getCriteria(column);
        // Resources.RESOURCEID NOT IN the column AssetAssociationDO derives for children.
        // Resources found in that column are left out of the result.
        criteria =  new Criteria(Column.getColumn("Resources", "RESOURCEID"), column, QueryConstants.NOT_IN);
        // This state filter passes the literal name "Disposed" with comparator code 1, rather than
        // the ID that getExcludeStateCriteria looks up.
        criteria = criteria.and(assetDO.getResourceStateCriteria(1, "Disposed"));
        return criteria;
    }
    
    /**
     * Thin pass-through; a null argument is handed to AssetDO unchanged.
     */
    public Criteria getDepreciationCalculatedCriteria(Boolean isDepreciationCalculated)
    {
        AssetDO assetDO = AssetDO.getInstance();
        return assetDO.getDepreciationCalculatedCriteria(isDepreciationCalculated);
    }
    
    /**
     * Order matters here. The rows matching resIds are loaded first, then the flag is written into
     * that loaded DataObject, and only then is it persisted with update. Without the load there
     * would be no rows to change. Exceptions are not caught.
     */
    public void setIsDepreciationCalculated(Boolean isDepreciationCalculated, Collection<Long> resIds) throws Exception{
        AssetDO assetDO = AssetDO.getInstance();
        Criteria criteria = assetDO.getCriteria(resIds);
        DataObject dobj = assetDO.getDataObject(criteria);
        assetDO.setIsDepreciationCalculated(isDepreciationCalculated, criteria, dobj);
        assetDO.update(dobj, false);
    }

	/**
	 * Follows the single-field getter pattern: one DataObject load per call, the site ID read from
	 * it, and null on DataAccessException.
	 */
	public Long getSiteId(Long resourceID) {
        try{
            AssetDO assetDO = AssetDO.getInstance();
            DataObject dataObject = assetDO.getDataObject(resourceID);
            
            Long siteID = assetDO.getSiteID(dataObject);
            
			return siteID;
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
	}
}
