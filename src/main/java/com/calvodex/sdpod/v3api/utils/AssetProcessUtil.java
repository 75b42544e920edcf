/*
 * Adjusts an asset bean in place before an asset API request saves it, based on the current
 * request held in APIContext. The public preProcess takes the API name returned by
 * getApiNameOfClosestTemplate for the bean's entity and passes it to getAssetProcessUtil to choose
 * a processor. That processor's shared logic may clear or reset fields, drop keys from both the
 * bean and its tracked-key list, and reject empty values on add. When the request's transient
 * "FROM_SCAN" flag is set, the keys in AssetConstant.SCAN_FIELDS_TO_BE_UPDATED are then removed
 * from the tracked keys. The shared logic reads the request from APIContext without checking it
 * for null, so a request must be set before calling.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;

public class AssetProcessUtil {
	
	protected static final Logger LOGGER = Logger.getLogger(AssetProcessUtil.class.getName());
	
	private static AssetProcessUtil util = null;

	/**
	 * Lazily creates the shared instance on the first call and returns that same instance on later
	 * calls.
	 */
	public static AssetProcessUtil getInstance()
	{		
		if (util == null){		
	    	try{ 	
				util = new AssetProcessUtil();				
			}
	    	catch(Exception e)
	    	{
	    		
	    	}
		}
    	return util;
	}
	
	/**
	 * Contract for per-template processors, which change newBean in place; oldBean may be null,
	 * and the disposed check below guards against that.
	 */
	public static interface DefaultAssetProcessUtil {
		
		public void preProcess (AllAssetBean oldBean , AllAssetBean newBean) throws Exception;
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing AssetProcessUtil, which
	 * getAssetProcessUtil supplies.
	 */
	public abstract class DefaultAssetProcessUtilImp implements DefaultAssetProcessUtil {
		
		/**
		 * Only on ADD, rejects any listed key that is present but invalid. For example, "user"
		 * sent with a value that fails CommonUtil.isValid throws SDPAPIException 4001 naming
		 * "user". Barcode is checked as a string with isValidStringValue instead. Keys absent from
		 * newBean are not checked, and the first invalid key stops the loop.
		 */
		private void removeEmptyFields(AssetBean oldBean , AssetBean newBean) throws Exception {
			
			EntityOperation op = APIContext.getAPIRequest().operation;
			
			
			if(EntityOperation.ADD.equals(op)) {
				
				List<String>fieldsToRemove =new ArrayList<> (Arrays.asList("loan_start","loan_end","user","department","used_by_asset"));
				Iterator<String> iterator = fieldsToRemove.iterator();
				
				while(iterator.hasNext()) {
				
					String fieldName = iterator.next();
					if(newBean.has(fieldName) && !CommonUtil.isValid(newBean.opt(fieldName))) {
					
						throw new SDPAPIException(4001,fieldName);
					}
					
				}
				
				List<String>stringFieldsToRemove =new ArrayList<> (Arrays.asList("barcode"));
				iterator = stringFieldsToRemove.iterator();
				
				while(iterator.hasNext()) {
				
					String fieldName = iterator.next();
					if(newBean.has(fieldName) && !CommonUtil.isValidStringValue(newBean.optString(fieldName))) {
					
						throw new SDPAPIException(4001,fieldName);
					}
				}
				
			}
		}
		
		/**
		 * When the user's department differs from the target department, clears the user and the
		 * loan details. When the used-by asset's department differs, clears that asset. Loanable
		 * is then set false whenever it passes isValidBoolean.
		 */
		private void preProcessForAssignToDepartment(AssetBean oldBean, AssetBean newBean) throws Exception
		{
			Long departmentID = newBean.fetchDepartmentID(null);
			// getUserID is only reached once getUser is non-null, and the user's department is
			// looked up through ServiceDeskUtil.
			if(newBean.getUser()!=null && !CommonUtil.isEqual(departmentID, ServiceDeskUtil.getInstance().getUserDeptID(newBean.getUserID())))
			{
				newBean.setUser(null);
				newBean.setLoanable(Boolean.FALSE);
				newBean.setLoanStart(null);
				newBean.setLoanEnd(null);
			}
			if(newBean.getUsedByAsset()!=null && !CommonUtil.isEqual(departmentID, newBean.getUsedByAsset().fetchDepartmentID(null)))
			{
				newBean.setUsedByAssetID(null);
			}
			if(CommonUtil.isValidBoolean(newBean.isLoanable()))
			{
				newBean.setLoanable(Boolean.FALSE);
			}
		}
		
		/**
		 * Resets network adapters to an empty array and loanable to false, but only for keys
		 * present in the bean and absent from its tracked keys.
		 */
		private void preProcessForDisposedAsset(AssetBean oldBean, AssetBean newBean) throws Exception {
			List<String> trackedJSONKeys = newBean.getTrackedJSONKeys();
			if(!trackedJSONKeys.contains("network_adapters") && newBean.has("network_adapters")) {
				newBean.setNetworkInfo(new JSONArray());
			}
			if(!trackedJSONKeys.contains("is_loanable") && newBean.has("is_loanable")) {
				newBean.setLoanable(Boolean.FALSE);
			}
		}
		
		public void preProcess(AllAssetBean oldBean, AllAssetBean newBean) throws Exception {
			APIRequest apiRequest = APIContext.getAPIRequest();
			String operationName = apiRequest.convenienceOperationName;
			if("assign_to_department".equals(operationName))
			{
				preProcessForAssignToDepartment(oldBean, newBean);
			}
			Long disposedStateId = AssetStateDOUtil.getInstance().getResourceStateIDForDisposed();
			List<String> trackedJSONKeys = newBean.getTrackedJSONKeys();
			// Runs only on a transition into Disposed. The old bean must exist with a state other
			// than disposed, and the new bean must be disposed either by state ID or, when it has
			// no ID, by the name "Disposed" compared without case.
			if (oldBean!=null && !disposedStateId.equals(oldBean.getAssetStateID()) && (disposedStateId.equals(newBean.getAssetStateID()) || (newBean.getAssetStateID()==null && "Disposed".equalsIgnoreCase(newBean.getAssetStateName())))) {
				preProcessForDisposedAsset(oldBean, newBean);
			}
			String fromModule = ((String)APIContext.getAPIRequest().getTransientValue("from"));
			// Under restricted access, and unless the request comes from "parent_asset", a request
			// naming a user loses "department". Likewise, one naming a used-by asset loses "user".
			// Each key is removed from the bean and from the tracked list together, so the two
			// stay in step.
			if(!"parent_asset".equals(fromModule) && newBean.hasUser() && newBean.getUser()!=null && trackedJSONKeys.contains("department") && ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				newBean.remove("department");
				trackedJSONKeys.remove("department");
			}
			if(!"parent_asset".equals(fromModule) && newBean.hasUsedByAsset() && newBean.getUsedByAsset()!=null && trackedJSONKeys.contains("user") && ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				newBean.remove("user");
				trackedJSONKeys.remove("user");
			}
			// Validation runs last. A "department" or "user" key removed above is no longer
			// present, so it is not checked.
			removeEmptyFields(oldBean , newBean);
		}
	}
	
	/**
	 * Adds nothing to the shared logic and serves as the fallback processor.
	 */
	public class CustomAssetProcessUtil extends DefaultAssetProcessUtilImp{
		
	}

	/**
	 * Chosen for "asset_computer"; its override only delegates to the shared logic.
	 */
	public class ComputerAssetProcessUtil extends DefaultAssetProcessUtilImp{

		@Override
		public void preProcess(AllAssetBean oldBean, AllAssetBean newBean) throws Exception {
			super.preProcess(oldBean, newBean);
		}
	
		
	}
	
	/**
	 * Returns a new processor on each call and never null. "asset_computer" gives
	 * ComputerAssetProcessUtil, while a null or any other name, such as "asset_printer", gives
	 * CustomAssetProcessUtil.
	 */
	public DefaultAssetProcessUtil getAssetProcessUtil(String apiName) {
		
		DefaultAssetProcessUtil assetProcessUtil = null;
		
		if(apiName != null) {

		
		switch (apiName) {
			case "asset_computer" :
				assetProcessUtil = new ComputerAssetProcessUtil();
				break;
			default :
				break;
		}
		
		}
		if(assetProcessUtil == null) {
			assetProcessUtil = new CustomAssetProcessUtil();
		}	

		return assetProcessUtil;
	}
	
	public void preProcess (AllAssetBean oldBean , AllAssetBean newBean) throws Exception {
		String apiName = newBean.getEntityOrRelationName();
		String parentApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, null);
		DefaultAssetProcessUtil assetProcessUtil =  getAssetProcessUtil(parentApiName);
		if(assetProcessUtil != null) {
			assetProcessUtil.preProcess(oldBean, newBean);
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest!=null) {
			// The transient value is converted to a Boolean, so an absent flag or one that fails
			// isValidBoolean skips the scan step.
			Boolean isScan = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_SCAN")));
			if(CommonUtil.isValidBoolean(isScan)) {
				preProcessForScan(oldBean, newBean);
			}
		}
	}
	
	/**
	 * Strips the scan-managed keys from newBean's tracked keys; oldBean is not used.
	 */
	public void preProcessForScan(AllAssetBean oldBean, AllAssetBean newBean) throws Exception {
		Set<String> scanFieldsToBeSkipped = AssetConstant.SCAN_FIELDS_TO_BE_UPDATED;
		List<String> trackedJSONKeys = newBean.getTrackedJSONKeys();
		/** Removes the scan-managed fields from the tracked keys */
		trackedJSONKeys.removeAll(scanFieldsToBeSkipped);
	}
}
