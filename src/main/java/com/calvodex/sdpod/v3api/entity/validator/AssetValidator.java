/*
 * Validates and pre-processes asset request bodies for add and update operations, adding asset
 * rules on top of the inherited dynamic-entity checks. The read-only, nullable and uniqueness
 * hooks read transient flags on the current API request (scan, barcode, purchase order, backward
 * compatibility, mobile client, layout-mandatory skip) and the modify_type operation name, and
 * return early to bypass the inherited checks. checkAndFillRefEntityIDs and validateAndPreProcess
 * pass the beans to asset utility singletons before or after the superclass step. preProcess
 * filters unknown fields and clears ownership and loan fields by state, while validate enforces
 * license limits, virtual host fields, product-module fit, salvage value, loan consistency and
 * space-site agreement.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.sdpod.v3api.bean.AssetStateBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetProcessUtil;
import com.calvodex.sdpod.v3api.utils.AssetValidatorUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDOUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no fields of its own, so every decision comes from the request held by APIContext or from
 * the beans passed in.
 */
public class AssetValidator extends DynamicEntityValidator{
	public AssetValidator(Entity entity) {
		super(entity);
	}

	/**
	 * A scan request returns true before the field is examined at all. On update, the module field
	 * may change when the convenience operation is modify_type. Other non-import updates throw
	 * 4014 with the field name when EntityBeanUtil.doReadOnlyCheck refuses the field for the
	 * current bean. Everything else goes to the superclass.
	 */
	@Override
	protected boolean doReadOnlyFieldCheck(Field field, EntityOperation operation,boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
		APIRequest apiRequest = APIContext.getAPIRequest();	
		if(null != apiRequest) {
			// The scan flag is a transient value on the request, not a body field, and when true
			// it lifts the read-only check for every field.
			Boolean isScan = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_SCAN")));
			if(CommonUtil.isValidBoolean(isScan)) {
				return true;
			}
		}
		if(field!=null && "module".equals(field.getName()) && EntityOperation.UPDATE.equals(operation) && apiRequest!=null) {
			String operationName = apiRequest.convenienceOperationName;
			if("modify_type".equals(operationName)) {
				return true;
			}
		}
		
		// Comparing isImport with false means an import skips this step and goes straight to the
		// superclass. The field's name is read for the error message, so this branch expects a
		// non-null field.
		if(EntityOperation.UPDATE.equals(operation) && isImport==false && !EntityBeanUtil.doReadOnlyCheck(field, currentBean)) {
			throw new SDPAPIException(4014, field.getName());
		}
		return super.doReadOnlyFieldCheck(field, operation, isImport, currentBean);
	}
	
	/**
	 * On add, any one of six flags lets a missing value pass: purchase order, scan, backward
	 * compatibility, mobile client, barcode or skip-mandatory. On update, only scan, barcode,
	 * skip-mandatory or the modify_type operation do. The operation tested is the request's own;
	 * the oper parameter is only passed on to the superclass. Without a request, the superclass
	 * decides.
	 */
	@Override
	protected boolean doNullableCheck(Field field, EntityOperation oper,EntityBeanObject currentBean) throws SDPAPIException {
		APIRequest apiRequest = AssetAPIRequestUtil.getAPIRequest();
		if(apiRequest != null) {
			EntityOperation operation = apiRequest.operation;
			if(EntityOperation.ADD.equals(operation))
			{
				Boolean isPurchaseOrder = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_PURCHASE_ORDER")));
				Boolean isScan = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_SCAN")));
				Boolean isBackwardComp = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_BACKWARD_COMPATIBILITY")));
				Boolean isMobileApp = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("fromMobileClient")));
				Boolean isBarcode = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_BARCODE")));
				Boolean skipMandatory = AssetAPIRequestUtil.skipLayoutMandatoryCheck(apiRequest);
				if(CommonUtil.isValidBoolean(isPurchaseOrder) || 
						CommonUtil.isValidBoolean(isScan) || 
								CommonUtil.isValidBoolean(isBackwardComp) || 
										CommonUtil.isValidBoolean(isMobileApp) ||
												CommonUtil.isValidBoolean(skipMandatory) ||
														CommonUtil.isValidBoolean(isBarcode)) {
					return true;
				}
			}
			else if(EntityOperation.UPDATE.equals(operation))
			{
				Boolean isScan = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_SCAN")));
				Boolean isBarcode = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_BARCODE")));
				Boolean skipMandatory = AssetAPIRequestUtil.skipLayoutMandatoryCheck(apiRequest);
				if(CommonUtil.isValidBoolean(isScan) || CommonUtil.isValidBoolean(skipMandatory) ||
						CommonUtil.isValidBoolean(isBarcode))
				{
					return true;
				}
				String operationName = apiRequest.convenienceOperationName;
				if("modify_type".equals(operationName)) {
					return true;
				}
			}
		}
		return super.doNullableCheck(field, oper, currentBean);
	}
	
	/**
	 * Barcode and name are checked against stored assets. A clash throws 4008 naming the field,
	 * with a plain message for mobile clients and a localized key carrying the value otherwise. A
	 * valid barcode or name that passes returns true without reaching the superclass. Other fields
	 * and blank values fall through to flag bypasses like those in doNullableCheck, except that
	 * the skip-mandatory flag is not read here.
	 */
	@Override
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff,
			EntityBeanObject currentBean) throws DataAccessException, Exception {

		APIRequest apiRequest = AssetAPIRequestUtil.getAPIRequest();
		Boolean isMobileApp = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("fromMobileClient")));
		if(field.isUnique() && "barcode".equals(field.getName()))
		{
			String barcode = ((AssetBean) currentBean).getBarCode();
			if(CommonUtil.isValidStringValue(barcode)) {
				// The barcode is trimmed before lookup, so " AB12 " and "AB12" are searched the
				// same way. On update, the lookup runs only when the diff contains barcode, so
				// resaving an asset with its own barcode does not clash with itself.
				barcode = barcode.trim();
				if((EntityOperation.ADD.equals(oper) || (EntityOperation.UPDATE.equals(oper) && diff.containsKey("barcode"))) && 
						BarcodeUtil.getInstance().isBarcodeAvail(barcode)) {
					if(CommonUtil.isValidBoolean(isMobileApp)) {
						throw new SDPAPIException("Given field is not unique : " + barcode, 4008, "barcode",Boolean.TRUE);
					}
					throw new SDPAPIException("asset.field.not.unique", new Object[] {barcode}, 4008, "barcode");
				}
				return true;
			}
		}
		else if(field.isUnique() && "name".equals(field.getName())) {
			String assetName = ((AssetBean) currentBean).getName();
			if(CommonUtil.isValidStringValue(assetName)) {
				// Because && binds tighter than ||, an update searches only when name is in the
				// diff and differs from the old value ignoring case. Renaming "Laptop-1" to
				// "laptop-1" therefore skips the search. An existing resource ID for the name
				// means it is taken.
				if((EntityOperation.ADD.equals(oper) || (EntityOperation.UPDATE.equals(oper) && diff.containsKey("name")) && 
						!assetName.equalsIgnoreCase(diff.get("name").getOldValue().toString())) && 
								AssetDOUtil.getInstance().getResourceID(assetName) != null) {
					if(CommonUtil.isValidBoolean(isMobileApp)) {
						throw new SDPAPIException("Given field is not unique : " + assetName, 4008, "name", Boolean.TRUE);
					}
					throw new SDPAPIException("asset.field.not.unique", new Object[] {assetName}, 4008, "name");
				}
				return true;
			}
		}	
		
		// Mobile-client adds skip the inherited uniqueness check for every remaining field.
		if(EntityOperation.ADD.equals(oper) && CommonUtil.isValidBoolean(isMobileApp)) {
			return true;
		}
		if(apiRequest != null)
		{
			EntityOperation operation = apiRequest.operation;
			if(EntityOperation.ADD.equals(operation))
			{
				Boolean isPurchaseOrder = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_PURCHASE_ORDER")));
				Boolean isScan = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_SCAN")));
				Boolean isBackwardComp = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_BACKWARD_COMPATIBILITY")));
				Boolean isBarcode = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_BARCODE")));
				if(CommonUtil.isValidBoolean(isPurchaseOrder) || 
						CommonUtil.isValidBoolean(isScan) || 
								CommonUtil.isValidBoolean(isBackwardComp) ||
										CommonUtil.isValidBoolean(isMobileApp) ||
												CommonUtil.isValidBoolean(isBarcode)) {
					return true;
				}
			}
			else if(EntityOperation.UPDATE.equals(operation))
			{
				Boolean isScan = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_SCAN")));
				Boolean isBarcode = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_BARCODE")));
				if(CommonUtil.isValidBoolean(isScan))
				{
					return true;
				}
				//barcode scan from Asset
				if(CommonUtil.isValidBoolean(isBarcode))
				{
					return true;
				}
				String operationName = apiRequest.convenienceOperationName;
				if("modify_type".equals(operationName)) {
					return true;
				}
			}
		}
		return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
	}

	/**
	 * AssetProcessUtil pre-processes the old and new beans first, so the superclass sees them as
	 * that utility left them. Both beans are cast to AllAssetBean, so callers must pass that type.
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		AssetProcessUtil assetProcessUtil 	= AssetProcessUtil.getInstance();
		assetProcessUtil.preProcess((AllAssetBean)oldBean, (AllAssetBean)newBean);
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	/**
	 * When the request comes from a parent asset under restricted access, the department and user
	 * IDs are read and their fields removed from the new bean, so the inherited reference
	 * resolution never sees them. The saved IDs are then written back. After that, state and site
	 * details are filled on the beans.
	 */
	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean,EntityBeanObject newBean, APIRequest apiRequest) throws Exception
	{
		Long deptId=null;
		Long userId=null;
		String fromModule = (String) APIContext.getAPIRequest().getTransientValue("from");
		if("parent_asset".equals(fromModule) && (ServiceDeskUtil.getInstance().isRestrictedAccess())){
			deptId = ((AssetBean) newBean).fetchDepartmentID(null);
			userId = ((AssetBean) newBean).fetchUserID(null);
			newBean.remove("department");
			newBean.remove("user");
		}
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		if("parent_asset".equals(fromModule) && (ServiceDeskUtil.getInstance().isRestrictedAccess())){
			((AssetBean) newBean).setDepartmentID(deptId);
			((AssetBean) newBean).setUser(userId);
		}

		// These utilities run after the superclass has filled reference IDs on both beans.
		AssetValidatorUtil assetValidatorUtil	= AssetValidatorUtil.getInstance();
		assetValidatorUtil.autoFillStateDetails((AssetBean)oldBean, (AssetBean)newBean);
		assetValidatorUtil.preProcessingOfSiteDetails((AssetBean)oldBean, (AssetBean)newBean);
	}

	/**
	 * The first check refuses a direct add on the generic asset_asset entity. License limits,
	 * virtual host fields and site details follow. When skipBasicValidation is set, the method
	 * returns true right after site validation and skips every later check. Otherwise the
	 * inherited result is the return value, and the remaining checks can only throw or strip loan
	 * fields.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		EntityOperation operation = apiRequest.operation;
		AllAssetBean bean = (AllAssetBean) currentBean;
		
		// Assets must be added through a concrete module entity; this throws 4007 with that
		// entity's display name on the module field.
		if(EntityOperation.ADD.equals(operation) && "asset_asset".equals(apiRequest.entity.getName()))
		{
			throw new SDPAPIException("asset.invalid.add.operation.error", new Object[]{AssetModuleEntityUtil.getInstance().getDisplayName(apiRequest.entity.getName())}, 4007, "module");
		}
		
		if(EntityOperation.ADD.equals(operation))
		{
			Long moduleId = AssetModuleEntityUtil.getInstance().getID(apiRequest.entity.getName());
			Long  resourceStateId = bean.getAssetStateID();

			// On add, 7001 with the allowed count is thrown only when the module is licensed, the
			// state is licensed and no license count remains. An asset in a non-licensed state can
			// be added past the limit.
			if(AssetEntityUtil.getInstance().isLicensedModule(moduleId)  &&  AssetEntityUtil.getInstance().isLicensedState(resourceStateId)  && AssetEntityUtil.getInstance().isLicenseCountAvailable() == false)
			{
				Long allowedAssetCount = AssetEntityUtil.getInstance().getAllowedLicenseCount();
				throw new SDPAPIException("asset.it.add.license.error", new Object[] {allowedAssetCount}, 7001, (String) null);
			}
		}


		// Runs on both add and update, before the update-only vm_host check below.
		validateVirtualHostFields(operation,bean);
		//On edit, an asset with a vm_host value can't carry virtual host fields
		if(EntityOperation.UPDATE.equals(operation) && bean.has("vm_host") && !bean.isNull("vm_host")){
			// virtual_machines counts only as a non-empty array, so an empty list may stand beside
			// vm_host.
			if((bean.has("vm_platform") && !bean.isNull("vm_platform"))|| (bean.has("allowed_vms") && !bean.isNull("allowed_vms")) 
					|| (bean.has("installed_vms") && !bean.isNull("installed_vms")) || (bean.has("virtual_machines") && bean.optJSONArray("virtual_machines") != null && !(bean.optJSONArray("virtual_machines").isEmpty())))
			{
				throw new SDPAPIException("sdp.asset.vm.machine.fields.error",4001);
			}

		}

		if(EntityOperation.UPDATE.equals(operation))
		{
			if(diff.containsKey("module"))
			{
				Long oldModuleId = (Long) diff.get("module").getOldValue();
				Long newModuleId = (Long) diff.get("module").getNewValue();		
				Long assetStateId = bean.getAssetStateID();

				// A module change needs a free license only when it moves from an unlicensed to a
				// licensed module while the state is licensed. Switching between two licensed
				// modules is not rechecked.
				if(AssetEntityUtil.getInstance().isLicensedModule(newModuleId) && !AssetEntityUtil.getInstance().isLicensedModule(oldModuleId) && AssetEntityUtil.getInstance().isLicensedState(assetStateId)  &&  AssetEntityUtil.getInstance().isLicenseCountAvailable() == false)
				{
					Long allowedAssetCount = AssetEntityUtil.getInstance().getAllowedLicenseCount();
					throw new SDPAPIException("asset.it.add.license.error", new Object[] {allowedAssetCount}, 7001, (String) null);
				}
			}
			if(diff.containsKey("state")){
				Long prevAssetId = (Long) diff.get("state").getOldValue();
				Long newStateId = (Long) diff.get("state").getNewValue();
				// A state change needs a free license only when it moves from a non-licensed to a
				// licensed state for an asset that isLicensedAsset accepts by its ID.
				if(AssetEntityUtil.getInstance().isNonLicensedState(prevAssetId)  &&  
						AssetEntityUtil.getInstance().isLicensedState(newStateId)  && 
							AssetEntityUtil.getInstance().isLicensedAsset(bean.getId()) && 
								AssetEntityUtil.getInstance().isLicenseCountAvailable() == false){
					Long allowedAssetCount = AssetEntityUtil.getInstance().getAllowedLicenseCount();
					throw new SDPAPIException("asset.it.add.license.error", new Object[] {allowedAssetCount}, 7001, (String) null);
				}
			}
		}
		
		AssetValidatorUtil assetValidatorUtil	= AssetValidatorUtil.getInstance();
		// Site validation comes before the skipBasicValidation return, so it applies even when
		// basic validation is skipped.
		assetValidatorUtil.validateSiteDetails(diff,bean,apiRequest);

		// No need to do any validation if skipBasicValidation flag is enabled
		if (apiRequest.requestPolicy.skipBasicValidation)
		{
			return true;
		}
		
		// The inherited result is stored and decides whether the loan and network checks further
		// down run. State details are validated after it.
		boolean valid = super.validate(diff,currentBean, apiRequest);

		assetValidatorUtil.validateStateDetails(diff,bean, apiRequest);
		
		//Product IT asset type validation
		if(EntityOperation.UPDATE.equals(operation) && diff.containsKey("module"))
		{
			//The product's type must be compatible with the new module
			Long moduleId = bean.getModuleID();
			
			Long productId = bean.getProductID(); 
			// The product's type ID is looked up through ComponentDOUtil and tested against the
			// new module ID. A mismatch throws 4001 on product.
			Long productTypeId = ComponentDOUtil.getInstance().getComponentTypeID(productId);
			
			AssetModuleEntityUtil moduleUtil = AssetModuleEntityUtil.getInstance();
			if(!moduleUtil.isCompatibleForInstance(productTypeId, moduleId)){
	            throw new SDPAPIException("asset.product.module.error", 4001,"product");
			}
		}
		// On add, collection fields that allow adding referenced entities may carry only new
		// objects. Any element with an id throws 4001 naming the field. For example,
		// [{"name":"x"}] passes and [{"id":5}] fails.
		if(EntityOperation.ADD.equals(operation))
		{
			List<Field> entityFields = apiRequest.entity.getFields();
			if(entityFields!=null && !entityFields.isEmpty())
			{
				for(Field field:entityFields)
				{
					if(field!=null && field.isAddRefEntityEnabled() && field.isCollection() && bean.has(field)) 
					{
						JSONArray refEntity = bean.optJSONArray(field);
						for(int index=0;refEntity!=null && index<refEntity.length();index++)
						{
							JSONObject refObject = refEntity.optJSONObject(index);
							if(refObject!=null && refObject.has("id"))
							{
								throw new SDPAPIException(4001,field.getName());
							}
						}					
					}
				}
			}
		}

		
		// Runs on add when both purchase cost and depreciation detail are present, and on update
		// when either appears in the diff. Cost must exceed salvage value: cost 1000 with salvage
		// 1000 throws, while salvage 999 passes. If either value is invalid, the comparison is
		// skipped.
		if((EntityOperation.ADD.equals(operation) && bean.hasPurchaseCost() && bean.hasAssetDepreciationDetail())
				|| (EntityOperation.UPDATE.equals(operation) && (diff.containsKey("purchase_cost") || diff.containsKey("depreciation_detail")))){
					AssetDepreciationBean depreciationBean = bean.fetchDepreciationDetail(null);
					if(depreciationBean!=null){
						Double cost = bean.fetchPurchaseCost(null);
						Double salvageValue = depreciationBean.fetchSalvageValue(null);
						if(CommonUtil.isValidDouble(cost) && CommonUtil.isValidDouble(salvageValue)){
							if(cost<=salvageValue)
							{
								throw new SDPAPIException("sdp.assetAddForm.compare.salvageAndcost", 4001);
							}
						}
					}
		}
		// The loan and network rules run only when the inherited validation returned true and the
		// bean carries a state.
		if(valid){
			AssetStateBean resourceState = bean.fetchAssetState(null);
			if(resourceState != null){
				Long resourceStateId = resourceState.fetchID(null);

				//Loan dates are removed when the state doesn't allow ownership and isn't In Repair
				if(!ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) && !resourceStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("In Repair")) && (!bean.isNull("loan_start") || !bean.isNull("loan_end"))){
					bean.remove("loan_start");
					bean.remove("loan_end");
				}

				//If loanable asset is being modified, validate if valid loan_start and loan_end values are set.
				if(bean.isLoanable() && ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) && ResourceStateInfoUtil.getInstance().isLoanableState(resourceStateId) && (bean.getLoanStart() == null || bean.getLoanEnd() == null)){
					throw new SDPAPIException("loanable.asset.cannot.be.owned", 4001,"is_loanable");
				}

				//If non-loanable asset in owned state is being modified, validate if loan_start and loan_end are null
				if(!bean.isLoanable() && ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) && (bean.getLoanStart() != null || bean.getLoanEnd() != null)){
					throw new SDPAPIException("loan.asset.nonLoanable", 4001,"is_loanable");
				}

				// Network adapters are refused for states that isOperationRestrictedAssetStateID
				// flags: a valid adapter array throws 4001 on network_adapters.
				if(CommonUtil.isValidBoolean(AssetEntityUtil.getInstance().isOperationRestrictedAssetStateID(resourceStateId)) && 
						CommonUtil.isValidJSONArray(bean.fetchNetworkInfo(null))) {
					throw new SDPAPIException("asset.disposed.network.info.error", 4001,"network_adapters");
				}
			}
		}
		
		// space-site validation
		if(CommonUtil.isValid(bean.fetchSpace(null)))
		{
				// The bridge is loaded by class name at run time and gives the location of the
				// space, looked up by its ID as a string.
				AeSdpBridgeInterface	sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				JSONObject spaceLocation=sdpBridge.getLocationObject(bean.getSpace().getId().toString());
				// A space with a site requires the asset's site to have the same ID, compared as
				// strings: space site 7 with asset site 7 passes, while no site or site 8 fails. A
				// space without a site requires the asset to have no site.
				if(!spaceLocation.isNull("site"))
				{
					if(bean.getSite() == null){
						throw new SDPAPIException("space.errmsg.asset.to.space.site", 4001,"space");
					}
					else if(!bean.getSite().getId().toString().equals(spaceLocation.getJSONObject("site").get("id").toString())){
						throw new SDPAPIException("space.errmsg.asset.to.space.site", 4001,"space");
					}
							
				}
				else{
					if(bean.getSite() !=null){
						throw new SDPAPIException("space.errmsg.asset.to.space.site", 4001,"space");
					}
				}	
		}
		return valid;
	}

	/**
	 * Unknown body fields are rejected unless the operation is modify_type, and the history
	 * description is filled before the skipBasicValidation return. With basic validation on, an
	 * update then clears ownership and loan fields according to the state. Finally, a missing
	 * purchase cost is filled when a vendor is given on add or changed on update.
	 */
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		AllAssetBean bean = (AllAssetBean)currentBean;
		EntityOperation op  = APIContext.getAPIRequest().operation;
		
		APIRequest apiReq = APIContext.getAPIRequest();
		String operationName = apiReq.convenienceOperationName;
		//Reject request body fields not defined for the asset's module, except for modify type
		if(!"modify_type".equals(operationName)) {
			if(apiReq.entity.isDynamicEntity()) {
				DynamicEntity dynamicEntity = (DynamicEntity) apiReq.entity;
				// The sub-module ID is preferred over the module ID, so keys are checked against
				// the field map of the more specific module. The first unknown key throws 4001
				// with its name. With no module ID or no matching entity, nothing is filtered.
				Long moduleId = dynamicEntity.getSubModuleId()!=null?dynamicEntity.getSubModuleId():dynamicEntity.getModuleId();
				if(moduleId != null) {
					Entity entityObj = Entity.getByName(AssetModuleEntityUtil.getInstance().getApiName(moduleId));
					if(entityObj != null) {
						Map<String,Field> entityFieldMap = EntityFields.getFieldMap(entityObj);
						Iterator<String> fieldList = currentBean.keys();
						while(fieldList.hasNext()) {
							String fieldName = fieldList.next();
							if(!entityFieldMap.containsKey(fieldName)) {
								throw new SDPAPIException(4001, fieldName);
							}
						}
					}
				}
			}
		}
		AssetHistoryUtil.getInstance().fillHistoryDescription(apiReq,bean);
		if (apiReq.requestPolicy.skipBasicValidation)
		{
			// No need to do any preprocess if skipBasicValidation flag is enabled
			return;
		}
		
		/*
		 * Remove/clear unwanted fields based on asset state.
		 */

		Long resourceStateId =	bean.getAssetStateID();
		// Clearing applies only on update and only when the bean carries a state ID.
		if(resourceStateId!=null && EntityOperation.UPDATE.equals(op))
		{
			Long inRepairStateId = CommonAssetUtil.getInstance().getAssetStateId("In Repair");
			Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
			CommonAssetUtil.getInstance().getAssetStateId("Expired");
			String fromModule = (String) APIContext.getAPIRequest().getTransientValue("from");
			// A request from a parent asset that gives a user, department or used-by asset, while
			// the state has no ownership, moves the asset to the In Use state.
			if("parent_asset".equals(fromModule) && !ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) && (bean.getUserID()!=null || bean.getDepartmentID()!=null || bean.getUsedByAssetID()!=null)){
				bean.setState(CommonAssetUtil.getInstance().getAssetStateId("In Use"));
			}
			// Fields are set to JSON null rather than removed, so the update carries explicit
			// nulls for the ownership and loan fields.
			if(!ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId)) {
				updateNull(currentBean,"user", "department", "used_by_asset", "loan_start", "loan_end");
			}			
			// For In Repair, the work happens only when ownership is off or the request comes from
			// the asset_loan module. A user plus any loan date clears everything. Otherwise the
			// loan dates are cleared and the stored owner is looked up: an inactive owner clears
			// the user fields, and any other owner has them removed so the request leaves them as
			// they are.
			if(resourceStateId.equals(inRepairStateId))
			{
				if(!ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) || (APIContext.getAPIRequest() != null && "asset_loan".equals(APIContext.getAPIRequest().getTransientValue("from_module")))) {
					if(bean.getUser()!=null && (bean.getLoanEnd() != null || bean.getLoanStart() != null)) {
						updateNull(currentBean,"user", "department", "used_by_asset", "loan_start", "loan_end");
					}else {
						updateNull(currentBean, "loan_start", "loan_end");
						Long userId = AssetApiUtil.getInstance().getAssetOwnerId(bean.getId());
						if(userId!=null && !AssetApiUtil.getInstance().isActiveUser(userId)) {
							updateNull(currentBean,"user", "department", "used_by_asset");
						}
						else {
							removeFields(currentBean,"user", "department", "used_by_asset");
						}
					}
				}
			}
			else if (resourceStateId.equals(disposedStateId))
			{				
				// A disposed asset becomes non-loanable and loses every ownership and loan field.
				bean.setLoanable(false);
				updateNull(currentBean, "user", "department", "used_by_asset", "loan_start", "loan_end");
			}
		}
		//purchasecost validation for update and add operation
		Boolean isPurchaseCostValid = CommonUtil.isValidDouble(bean.getPurchaseCost());
		// The purchase cost is filled only when the current cost is not a valid double, on add
		// with a vendor or on update with vendor in the diff.
		if((EntityOperation.UPDATE.equals(op) && diff.containsKey("vendor") && !isPurchaseCostValid) || (EntityOperation.ADD.equals(op) && CommonUtil.isValid(bean.getVendor()) && !isPurchaseCostValid)){
			AssetValidatorUtil.getInstance().preProcessPurchaseCost(bean);
		}
	}

	/*
	 * Remove the given fields from the request body
	 */
	protected void removeFields(EntityBeanObject currentBean, String... fields) {
			// Removing drops the key entirely, unlike updateNull, so the request omits the field
			// instead of setting it to null.
			for (String field : fields) {
				currentBean.remove(field);
			}
	}
	
	/**
	 * updateNull writes through this public method, so a subclass that overrides it changes how
	 * cleared fields are written.
	 */
	public void set(EntityBeanObject currentBean,String field, Object value) {
		currentBean.put(field, value);
	}
	
	/**
	 * Each field gets JSONObject.NULL, which has reports as present and isNull reports as null.
	 */
	protected void updateNull(EntityBeanObject currentBean,String... fields) {
		for (String field : fields) {
			set(currentBean,field, JSONObject.NULL);
		}
	}
	
	/**
	 * Non-null allowed_vms or installed_vms, or a non-empty virtual_machines array, require
	 * vm_platform to be present and non-null; otherwise 4001 is thrown on vm_platform. Since
	 * isNull treats a missing key as null, a body without allowed_vms does not count it.
	 */
	private void validateVirtualHostFields(EntityOperation operation, EntityBeanObject bean) throws SDPAPIException
	{
		boolean hasVHFields = ((!bean.isNull("allowed_vms")) || (!bean.isNull("installed_vms")) || 
				(bean.has("virtual_machines") && ((bean.optJSONArray("virtual_machines") != null) && (!(bean.optJSONArray("virtual_machines").isEmpty())))));
		boolean isInValidVMPlatform = (!bean.has("vm_platform") || bean.isNull("vm_platform") ); 

		if((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && isInValidVMPlatform && hasVHFields)
		{
			throw new SDPAPIException("sdp.asset.vm.host.fields.error",4001 , "vm_platform");
		}
	}	
}
