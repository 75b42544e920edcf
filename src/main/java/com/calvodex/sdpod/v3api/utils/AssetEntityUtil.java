/*
 * Counts assets that fall under a device license and decides whether more can be added within the
 * licensed limit. Query criteria are built step by step: category plus type, then resource state,
 * then optionally helpdesk, with each layer ANDed onto the one before. Each count method passes
 * the finished criteria to AssetDO.getCount. The licensed states are every resource state except
 * "Disposed" and "Expired". The limit comes from the "NoOfDevices" license property. The only
 * shared state is the lazily created instance held in the static field.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetEntityUtil
{
  protected static final Logger LOGGER = Logger.getLogger(AssetEntityUtil.class.getName());
  
  /**
   * Set on the first getInstance call; if construction throws, the exception is dropped, null is
   * returned, and the next call tries again.
   */
  private static AssetEntityUtil util = null;
  
  public static AssetEntityUtil getInstance()
  {
    if (util == null) {
      try
      {
        util = new AssetEntityUtil();
      }
      catch (Exception e) {}
    }
    return util;
  }
  
  public Long getITAssetCount()
  {
    Long count = null;
    // The criteria can be null when either part is not valid. Any exception from getCount is
    // logged and null is returned, so callers must treat null as an unknown count.
    Criteria criteria = getITAssetCountCriteria();
    try
    {
      AssetDO assetDO = AssetDO.getInstance();
      count = assetDO.getCount(criteria);
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, "Exception", e);
    }
    return count;
  }
  
  public Criteria getITAssetCountCriteria()
  {
    Criteria criteria = null;
    
    AssetDO assetDO = AssetDO.getInstance();
    Criteria assetCategoryCriteria = assetDO.getAssetCategoryCriteria(AssetCategoryEntityUtil.getInstance().getIDForIT());
    Criteria assetTypeCriteria = assetDO.getAssetTypeCriteria(AssetTypeEntityUtil.getInstance().getIDForAsset());
    // Both parts must pass CommonUtil.isValid; otherwise null is returned rather than a partial
    // filter matching only category or only type.
    if ((CommonUtil.isValid(assetCategoryCriteria)) && (CommonUtil.isValid(assetTypeCriteria)) ) {
    	criteria = assetCategoryCriteria.and(assetTypeCriteria);
    }
    return criteria;
  }
  
  public Long getLicensedAssetCount()
  {
    Long count = null;
    Criteria criteria = getLicensedAssetCountCriteria();
    try
    {
      AssetDO assetDO = AssetDO.getInstance();
      count = assetDO.getCount(criteria);
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, "Exception", e);
    }
    return count;
  }
  
  /**
   * Falls back to alt whenever the count does not pass CommonUtil.isValidLong, for example after
   * getCount threw. With alt 0 and a failed count, the result is 0.
   */
  public long getLicensedAssetCount(long alt)
  {
    long count = alt;
    Long assetCount = getLicensedAssetCount();
    if (CommonUtil.isValidLong(assetCount)) {
      count = assetCount.longValue();
    }
    return count;
  }
  
  public Criteria getLicensedAssetCountCriteria()
  {
    Criteria criteria = null;
    
    Collection<Long> licensedStateIDs = getLicensedStateIDs();
    AssetDO assetDO = AssetDO.getInstance();
    Criteria stateCriteria = assetDO.getResourceStateCriteria(licensedStateIDs);
    if (CommonUtil.isValid(stateCriteria))
    {
      // A licensed asset is one matched by the category-and-type criteria whose resource state is
      // also in getLicensedStateIDs.
      Criteria ITAssetCountCriteria = getITAssetCountCriteria();
      if (CommonUtil.isValid(ITAssetCountCriteria)) {
    	  criteria = ITAssetCountCriteria.and(stateCriteria);
      }
    }
    return criteria;
  }
  
  public Long getLicensedAssetCount(Long helpdeskID)
  {
    Long count = null;
    Criteria criteria = getLicensedAssetCountCriteria(helpdeskID);
    try
    {
      AssetDO assetDO = AssetDO.getInstance();
      count = assetDO.getCount(criteria);
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, "Exception", e);
    }
    return count;
  }
  
  /**
   * Narrows the licensed-asset criteria to one helpdesk. The result is null if the helpdesk
   * criteria or the licensed criteria are not valid.
   */
  public Criteria getLicensedAssetCountCriteria(Long helpdeskID)
  {
    Criteria criteria = null;
    AssetDO assetDO = AssetDO.getInstance();
    Criteria helpdeskCriteria = assetDO.getHelpdeskCriteria(helpdeskID);
    if (CommonUtil.isValid(helpdeskCriteria))
    {
      Criteria licensedAssetCountCriteria = getLicensedAssetCountCriteria();
      if (CommonUtil.isValid(licensedAssetCountCriteria)) {
    	  criteria = licensedAssetCountCriteria.and(helpdeskCriteria);
      }
    }
    return criteria;
  }
  
  public Collection<Long> getLicensedStateIDs()
  {
    // A null or empty result is returned unchanged. Otherwise the IDs for "Disposed" and "Expired"
    // are looked up by name and removed in place from the returned collection; a name whose ID
    // fails isValidLong is left alone.
    Collection<Long> licensedStateIds = AssetStateDOUtil.getInstance().getAllResourceStateIDs();
    if ((licensedStateIds != null) && (!licensedStateIds.isEmpty()))
    {
      Long disposedStateID = AssetStateDOUtil.getInstance().getResourceStateID("Disposed");
      if (CommonUtil.isValidLong(disposedStateID)) {
    	  licensedStateIds.remove(disposedStateID);
      }
      Long expiredStateID = AssetStateDOUtil.getInstance().getResourceStateID("Expired");
      if (CommonUtil.isValidLong(expiredStateID)) {
    	  licensedStateIds.remove(expiredStateID);
      }
    }
    return licensedStateIds;
  }
  
  /**
   * When no state IDs are available, this returns false and isNonLicensedState returns true, so
   * the two stay exact opposites even in that case.
   */
  public boolean isLicensedState(Long stateId)
  {
    Collection<Long> licensedStateIds = getLicensedStateIDs();
    if ((licensedStateIds != null) && (!licensedStateIds.isEmpty())) {
      return licensedStateIds.contains(stateId);
    }
    return Boolean.FALSE;
  }
  
  public boolean isNonLicensedState(Long stateId)
  {
    Collection<Long> licensedStateIds = getLicensedStateIDs();
    if ((licensedStateIds != null) && (!licensedStateIds.isEmpty())) {
      return !licensedStateIds.contains(stateId);
    }
    return Boolean.TRUE;
  }
  
  public boolean isLicensedAsset(Long resourceId)
  {
    return AssetDOUtil.getInstance().isITAsset(resourceId);
  }
  
  /**
   * A module counts only when its category is IT and its type is asset. If either lookup result
   * fails CommonUtil.isValid, the answer is false.
   */
  public boolean isLicensedModule(Long moduleId)
  {
    Long assetCategoryID = AssetModuleEntityUtil.getInstance().getAssetCategoryID(moduleId);
    Long assetTypeID = AssetModuleEntityUtil.getInstance().getAssetTypeID(moduleId);
    Boolean isIT = AssetCategoryEntityUtil.getInstance().isIT(assetCategoryID);
    Boolean isAsset = AssetTypeEntityUtil.getInstance().isAsset(assetTypeID);
    if ((CommonUtil.isValid(isIT) == true) && (CommonUtil.isValid(isAsset) == true)) {
      return (isIT) && (isAsset);
    }
    return Boolean.FALSE;
  }
  
  /**
   * A null result means no numeric limit. That happens when the properties are missing, the key is
   * absent, or the value is "unlimited" in any letter case. A value of "50" becomes 50 through
   * CommonUtil.getLongValue.
   */
  public Long getAllowedLicenseCount()
    throws Exception
  {
    ConcurrentHashMap licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
    String allowedWS = null;
    Long allowedWSCount = null;
    if (licenseProps != null)
    {
      allowedWS = (String)licenseProps.get("NoOfDevices");
    }
    if ((allowedWS != null) && (!allowedWS.equalsIgnoreCase("unlimited")))
    {
      allowedWSCount = CommonUtil.getLongValue(allowedWS);
    }
    return allowedWSCount;
  }
  
  /**
   * Returns false only when both numbers are known and the count has reached the limit. With a
   * limit of 50, a count of 50 gives false and a count of 49 gives true; a null on either side
   * gives true.
   */
  public boolean isLicenseCountAvailable()
    throws Exception
  {
    Long allowedWSCount = getAllowedLicenseCount();
    Long assetCount = getLicensedAssetCount();
    if ((allowedWSCount != null) && (assetCount != null) && (allowedWSCount.longValue() <= assetCount.longValue())) {
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }
  
  /**
   * Unlike getLicensedStateIDs, the lookups are added without checking them, so the list can hold
   * null when a state name is not found.
   */
  public Collection<Long> getExcludedStateIDsForLinks()
  {
    Collection<Long> stateIds = new ArrayList<>();
    Long disposedStateID = AssetStateDOUtil.getInstance().getResourceStateID("Disposed");
    stateIds.add(disposedStateID);
    Long expiredStateID = AssetStateDOUtil.getInstance().getResourceStateID("Expired");
    stateIds.add(expiredStateID);
    return stateIds;
  }
  
  public boolean isStateExcludedForLinks(Long stateId)
  {
    Collection<Long> excludedStateIds = getExcludedStateIDsForLinks();
    if ((excludedStateIds != null) && (!excludedStateIds.isEmpty())) {
      return excludedStateIds.contains(stateId);
    }
    return Boolean.FALSE;
  }
  
  /**
   * Only the Disposed state is restricted, and it is found through its own lookup method rather
   * than by name.
   */
  public Collection<Long> getOperationRestrictedAssetStateIDs()
  {
    Collection<Long> stateIDs = new ArrayList<>();
    Long disposedStateID = AssetStateDOUtil.getInstance().getResourceStateIDForDisposed();
    stateIDs.add(disposedStateID);
    return stateIDs;
  }
  
  /**
   * Three outcomes: null when stateID fails isValidLong, false when the restricted list is not
   * valid, and otherwise whether the ID is in that list.
   */
  public Boolean isOperationRestrictedAssetStateID(Long stateID)
  {
    if (CommonUtil.isValidLong(stateID))
    {
      Collection<Long> operationRestrictedAssetStateIDs = getOperationRestrictedAssetStateIDs();
      if (CommonUtil.isValidCollection(operationRestrictedAssetStateIDs)) {
    	  return operationRestrictedAssetStateIDs.contains(stateID);
      }
      return Boolean.FALSE;
    }
    return null;
  }
  
  /**
   * Checks whether assetCount more assets fit. It compares the free slots, limit minus current
   * licensed count, with assetCount. With a limit of 100 and 95 licensed, 6 gives false (5 < 6)
   * and 5 gives true. An invalid assetCount or an unknown limit or count gives true.
   */
  public Boolean validLicenseCount(Long assetCount)
    throws Exception
  {
    if (CommonUtil.isValidLong(assetCount))
    {
      Long allowedAssetCount = getAllowedLicenseCount();
      Long licensedAssetCount = getLicensedAssetCount();
      if ((allowedAssetCount != null) && (licensedAssetCount != null) && (allowedAssetCount.longValue() - licensedAssetCount.longValue() < assetCount.longValue())) {
        return Boolean.FALSE;
      }
    }
    return Boolean.TRUE;
  }
}
