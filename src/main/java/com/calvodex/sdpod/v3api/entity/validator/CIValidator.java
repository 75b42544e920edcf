/*
 * Validates and prepares configuration item (CI) beans before they are saved. validate rejects
 * requests made on the cmdb entity. It checks the linked entity and linked instance as a pair,
 * then defers to the DynamicEntityValidator checks. validateAndPreProcess runs in a fixed order:
 * it fills in a default site, replaces a generic asset link with the asset's product-type module,
 * derives the site from the linked instance on add, requires a site for site-restricted users, and
 * calls the parent last. The nullable and unique-check overrides let dynamic fields pass untouched
 * when the request carries the skip_layout_validation transient flag as true.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;

public class CIValidator extends DynamicEntityValidator{

	public CIValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if("cmdb".equals(apiRequest.entity.getName())) { // requests on the cmdb entity are not allowed here
			throw new SDPAPIException(4007);
		}
		boolean valid = true;
		Ci bean = (Ci) currentBean;
		// if either the linked entity or the linked instance is given, check the other one as well
		if((diff != null && (diff.containsKey("linked_entity") || diff.containsKey("linked_instance")) || (diff == null && bean.getLinkedEntity() != null && bean.getLinkedInstance() != null))){
			// With a diff, the pair is checked when either key appears in it. Without a diff, it
			// is checked only when both values are already set on the bean, so a bean holding just
			// one of them never reaches the 4012 errors.
			validateLinkedInstance(diff, currentBean, apiRequest);
		}
		
		// The linked-instance check runs before the parent's field validation, so its exceptions
		// surface first, and the earlier default of true is simply replaced by the parent's
		// result.
		valid=super.validate(diff,currentBean,apiRequest);
		return valid;
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean,
			EntityBeanObject newBean) throws Exception {

		Ci ciBean = (Ci) newBean;
		
		// default item
		if((ciBean.getSite()!=null && ciBean.getSite().has("id") && ciBean.getSite().optLong("id") == -1L) || ciBean.getSite() == null ){ // use the default site if the site is missing or its id is -1
			// The id returned by ServiceDeskUtil's default-site lookup is wrapped in a temporary
			// site bean. For example, a site given as {id: -1} ends up as the default site rather
			// than being rejected.
			EntityBeanObject siteBean = EntityBeanUtil.getTempObject("site", ServiceDeskUtil.getInstance().getDefaultSiteId());
			ciBean.setSiteID(siteBean);
		}
		
		Long linkedEntityId = null;
		if(ciBean.getLinkedEntity() != null &&  ciBean.getLinkedEntity().has("id")){
			linkedEntityId =  ciBean.getLinkedEntity().optLong("id");
			// When the linked entity id equals the id of the asset_asset module, the link is
			// narrowed to the module of the asset's product type, found through the linked
			// instance id. An asset whose product-type lookup returns null is reported as an
			// invalid linked_instance.
			Long assetEntityId = SDModuleUtil.getEntityID("asset_asset");
			if(linkedEntityId.equals(assetEntityId)){
				Long assetID = ciBean.getLinkedInstance().optLong("id");
				Long productTypeID=com.calvodex.sdpod.v3api.utils.AssetDOUtil.getInstance().getEntityID(assetID);
				if(productTypeID == null){
					throw new SDPAPIException(4001, "linked_instance");
				}
				EntityBeanObject tempBean = EntityBeanUtil.getTempObject(Entity.getByName("module"),productTypeID);
				ciBean.put("linked_entity",tempBean); 
			}
		}
		
		
		//Fill the site from the linked instance when adding a new ci
		if(oldBean == null && newBean !=null && !(newBean.isNull("linked_instance")) && !(newBean.isNull("linked_entity"))){
			// This runs after the asset rewrite above, so fillSiteDetails resolves the narrowed
			// module. A site found here replaces the default site set earlier; when none is found,
			// the default stays.
			fillSiteDetails(newBean);
		}
		
		// Users holding "Restrict site access" without "Resources not in any site" must end up
		// with a site id, whether it came from the input, the default or the linked instance.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
			if(ciBean.getSiteID()==null){
				throw new SDPAPIException(4001, "site");
			}
		}
		// The parent runs last, so it validates the site and linked entity values as rewritten
		// above.
		super.validateAndPreProcess(oldBean, newBean);
	}

	/**
	 * Resolves both ids, treating a missing id or an id of 0 as absent. If exactly one is present,
	 * it throws 4012 naming the missing one. It then maps the linked module to the CI reference
	 * field whose allowed values decide which instances are acceptable, and asks the framework to
	 * resolve the instance against that field.
	 */
	private void validateLinkedInstance(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

		Ci ciBean = (Ci) currentBean;
		Long instanceId = null, entityId = null;

		if(ciBean.getLinkedInstance() != null && ciBean.getLinkedInstance().has("id") && ciBean.getLinkedInstance().optLong("id") != 0) {
			instanceId = ciBean.getLinkedInstance().optLong("id");
		}
		if(ciBean.getLinkedEntity() != null && ciBean.getLinkedEntity().has("id") && ciBean.getLinkedEntity().optLong("id") != 0) {
			entityId = ciBean.getLinkedEntity().optLong("id");
		}

		if( instanceId != null || entityId!= null ){ // nothing to check when neither is given
			if( instanceId == null ){
				throw new SDPAPIException(4012,"linked_instance");
			}else if(entityId == null ){
				throw new SDPAPIException(4012,"linked_entity");
			}
			// Each named module maps to its own CI field. Any other module whose category is
			// "asset" uses the assets field, and everything else is rejected as an invalid
			// linked_entity.
			SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityId);
			Field refField = null;
			switch(moduleDetail.getName()){
			case "software_installation":
				refField = EntityFields.getFieldByName(entity, "software_installations");
				break;
			case "asset_sub_switch_port":
				refField = EntityFields.getFieldByName(entity, "switch");
				break;
			case "user":
				refField = EntityFields.getFieldByName(entity, "user");
				break;
			case "support_group":
				refField = EntityFields.getFieldByName(entity, "groups");
				break;
			case "department":
				refField = EntityFields.getFieldByName(entity, "department");
				break;
			case "service_category" :
				refField = EntityFields.getFieldByName(entity, "service_category");
				break;
			default:
				if("asset".equals(moduleDetail.getCategoryName())){
					refField =  EntityFields.getFieldByName(entity, "assets");
				}else{
					throw new SDPAPIException(4001, "linked_entity");
				}
			}

			// The raw linked_instance JSON is wrapped as a bean of the linked module, so the
			// allowed-value check can match it. A null id back means the instance is not an
			// allowed value for the chosen field.
			EntityBeanObject linkedInstance = EntityBeanObject.getNewBeanObject(Entity.getByName(moduleDetail.getName()), ciBean.getLinkedInstance());
			Long id = APIFrameworkUtil.checkAllowedValueAndGetId(entity, refField,null , linkedInstance, null);
			if(id == null){ 
				throw new SDPAPIException(4001, "linked_instance");
			}
		}

	}

	/**
	 * Looks up the site of whatever the CI is linked to. An installation goes through its
	 * workstation, a user through their department, and a support group through the bridge's queue
	 * lookup. A department and any asset are looked up directly.
	 */
	private void fillSiteDetails(EntityBeanObject newBean) throws Exception {
		Ci ciBean = (Ci) newBean;
		Long siteId = null;
		Long linkedEntityId = ciBean.getLinkedEntity().optLong("id");
		Long linkedInstanceId = ciBean.getLinkedInstance().getLong("id");
		SDModule moduleDetail = SDModuleUtil.getModuleDetails(linkedEntityId);
		switch(moduleDetail.getName()){
		case "software_installation":
			// If the installation has no workstation id, siteId stays null and the site is left
			// unchanged.
			Long workStationId = com.calvodex.sdpod.v3api.utils.CMDBApiUtil.getInstance().getWorkstationIdForInstallation(linkedInstanceId);
			if(workStationId != null){
				siteId = AssetDOUtil.getInstance().getSiteId(workStationId);
			} 
			break;
		case "user":
			Long departmentId = UserAPIUtil.getInstance().getDeptIDForUser(linkedInstanceId);
			if(departmentId != null){
				siteId = UserAPIUtil.getInstance().getSiteIDForDepartment(departmentId);
			}
			break;
		case "support_group" :
			// The bridge implementation is loaded by class name through reflection and
			// instantiated afresh on every call for a support group.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			siteId = sdpBridge.getSiteIDForQueueID(linkedInstanceId);
			break;
		case "asset_sub_switch_port" : /* Do nothing */
		case "service_category" :
			break;
		case "department":
			siteId = UserAPIUtil.getInstance().getSiteIDForDepartment(linkedInstanceId);
			break;
		// Asset-category modules read the site straight from the asset record, while any other
		// unmapped module is rejected as an invalid linked_instance.
		default:
			if("asset".equals(moduleDetail.getCategoryName())){
				siteId = AssetDOUtil.getInstance().getSiteId(linkedInstanceId);

			}else{
				throw new SDPAPIException(4001, "linked_instance");
			}
		}
		// The site is overwritten only when a site was found, so the default site assigned in
		// validateAndPreProcess otherwise survives.
		if(siteId != null){
			newBean.put("site",EntityBeanObject.getNewBeanObject(Entity.getByName("site")).put("id",siteId));
		}
	}
	
	@Override
	protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean)
			throws SDPAPIException {
		boolean isDynamicField=field.isDynamicField(); 
		APIRequest apiRequest = APIContext.getAPIRequest();
		// An absent skip_layout_validation transient value counts as false. Only a dynamic field
		// with the flag set bypasses the parent's nullable check, while static fields are always
		// checked.
		Boolean canSkipLayoutValidation = apiRequest.getTransientValue("skip_layout_validation") != null ? (boolean)apiRequest.getTransientValue("skip_layout_validation") : false;
		if(isDynamicField && canSkipLayoutValidation)
			return true;	
		else
			return super.doNullableCheck(field, oper, currentBean);
	}
	
	/**
	 * Applies the same skip rule as doNullableCheck, but to the per-field uniqueness check.
	 */
	@Override
	protected boolean doIndividualUniqueCheck(Field field,EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
		boolean isDynamicField=field.isDynamicField(); 
		APIRequest apiRequest = APIContext.getAPIRequest();
		Boolean canSkipLayoutValidation = apiRequest.getTransientValue("skip_layout_validation") != null ? (boolean)apiRequest.getTransientValue("skip_layout_validation") : false;
		if(isDynamicField && canSkipLayoutValidation)
			return true;
		else
			return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
	}
}
