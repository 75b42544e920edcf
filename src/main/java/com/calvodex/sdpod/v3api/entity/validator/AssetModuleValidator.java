/*
 * Validates and prepares asset module definitions that form a parent-child hierarchy. On add, a
 * missing asset category or type is filled from the parent module or from a default. Names are
 * checked against existing module API names, and the name must differ from the plural name. Deeper
 * levels must keep their parent's category and type, and level-2 or "asset_asset" modules may not
 * enable sibling or parent visibility. preProcess derives the hierarchy level and child-allowed
 * flag from the parent's level and a configurable maximum; on add it also inherits visibility
 * flags and builds a default layout, with extra sections for level-2 IT assets.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetCategoryEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleDetailUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.HierarchyConstant;
import com.calvodex.sdpod.v3api.utils.TempHierarchyUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetModuleValidator extends ModuleValidator {

	public AssetModuleValidator(Entity entity) {
		super(entity);
	}

	/**
	 * The parent's reference handling runs first; then, on add only, any category or type id that
	 * is not a valid long is replaced, and valid ones are left as sent.
	 */
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		EntityOperation op = apiRequest.operation;
		AssetModuleBean bean = (AssetModuleBean) newBean;
		Long parentAssetCategoryID = bean.fetchParentAssetCategoryID(null);
		Long currentAssetCategoryID = bean.fetchAssetCategoryID(null);
		Long parentAssetTypeID = bean.fetchParentAssetTypeID(null);
		Long currentAssetTypeID = bean.fetchAssetTypeID(null);
		if(EntityOperation.ADD.equals(op)) {
			if(!CommonUtil.isValidLong(currentAssetCategoryID)) {
				if(CommonUtil.isValidLong(parentAssetCategoryID)) {
					bean.setAssetCategory(parentAssetCategoryID);
				}else {
					// With no parent category, the IT or non-IT default category is chosen by the
					// MDHSettings IT helpdesk check.
					if(MDHSettings.getInstance().isITHelpdesk()) {
						bean.setAssetCategory(AssetCategoryEntityUtil.getInstance().getIDForIT());
					}else {
						bean.setAssetCategory(AssetCategoryEntityUtil.getInstance().getIDForNONIT());
					}
				}
			}
			if(!CommonUtil.isValidLong(currentAssetTypeID)) {
				if(CommonUtil.isValidLong(parentAssetTypeID)) {
					bean.setAssetType(parentAssetTypeID);
				}else {
					bean.setAssetType(AssetTypeEntityUtil.getInstance().getIDForAsset());
				}
			}
		}
		
	}

	/**
	 * On add, a name or api_plural_name equal to any module API name or plural name fails with
	 * 4008 and a localized label; all other fields and operations go straight to the parent check.
	 */
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff,EntityBeanObject currentBean) throws DataAccessException, Exception {
		AssetModuleBean bean = (AssetModuleBean) currentBean;
		AssetModuleDetailUtil moduleUtil = AssetModuleDetailUtil.getInstance();
		if (EntityOperation.ADD.equals(oper)) {
			if ("name".equals(field.getName())) {
				String productTypeName = bean.getName();
				if (moduleUtil.isModuleAPIName(productTypeName) || moduleUtil.isModuleAPIPluralName(productTypeName)) {
					throw new SDPAPIException(4008,ServiceDeskUtil.getInstance().getI18nMessageUserLocale("admin.common.apiname"));
				}
			} else if ("api_plural_name".equals(field.getName())) {
				String productTypeApiPluralName = bean.getAPIPluralName();
				if (moduleUtil.isModuleAPIName(productTypeApiPluralName) || moduleUtil.isModuleAPIPluralName(productTypeApiPluralName)) {
					throw new SDPAPIException(4008, ServiceDeskUtil.getInstance().getI18nMessageUserLocale("custom.api_plural_name"));
				}
			}
		}
		return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
	}

	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		// The UDF limit check runs before the parent validation, so it can throw even when that
		// validation would fail.
		TempHierarchyUtil.getInstance().validateUdfFieldsLimit(currentBean, req);
		boolean valid = super.validate(diff, currentBean, req);
		AssetModuleBean bean = (AssetModuleBean) currentBean;
		EntityOperation op = req.operation;
		// Layout construction runs whether or not the parent validation passed.
		CMDBApiUtil.getInstance().checkFieldsAndConstructLayout(diff, currentBean);
		if (valid && EntityOperation.ADD.equals(op)) {
			String productTypeName = bean.getName();
			String productTypeApiPluralName = bean.getAPIPluralName();
			// A name identical to its plural name is rejected, but only on add and only after the
			// parent validation passed.
			if (CommonUtil.isEqual(productTypeName, productTypeApiPluralName)) {
				throw new SDPAPIException("product.type.name.duplicate.error", 4001, productTypeName);
			}
		}
		return valid;
	}

	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		super.validateAndPreProcess(oldBean, newBean);
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation op = apiRequest.operation;
		AssetModuleBean bean = (AssetModuleBean) newBean;
		if (EntityOperation.ADD.equals(op) || EntityOperation.UPDATE.equals(op)) {
			// hierarchy_level is unboxed in the comparisons below, so it must be non-null for add
			// and update.
			Integer hierarchy_level = bean.fetchHierarchyLevel(null);
			String parentAssetCategoryName = bean.fetchParentAssetCategoryName(null);
			String parentAssetTypeName = bean.fetchParentAssetTypeName(null);
			String currentAssetCategoryName = bean.fetchAssetCategoryName(null);
			String currentAssetTypeName = bean.fetchAssetTypeName(null);
			// Any level other than 1 or 2 must carry its parent's category and type names exactly,
			// e.g. a level-3 module whose category name differs from its parent's fails on
			// asset_category.
			if(hierarchy_level != 2 && hierarchy_level != 1) {
				if(parentAssetCategoryName == null || !parentAssetCategoryName.equals(currentAssetCategoryName)) {
					throw new SDPAPIException("product.type.asset.category.child.parent.error", 4001, "asset_category");
				}
				if(parentAssetTypeName == null || !parentAssetTypeName.equals(currentAssetTypeName)) {
					throw new SDPAPIException("product.type.asset.type.child.parent.error", 4001, "asset_type");
				}
			}
			// Both visibility getters are unboxed, so either flag being true at level 2 or for
			// "asset_asset" throws.
			if(hierarchy_level == 2 || "asset_asset".equals(bean.getName())) {
				Boolean siblingProductVisibility = bean.getSiblingProductVisibility();
				if(siblingProductVisibility) {
					throw new SDPAPIException("product.sibling.visibility.error", 4001, "sibling_product_visibility");
				}
				Boolean parentProductVisibility = bean.getParentProductVisibility();
				if(parentProductVisibility) {
					throw new SDPAPIException("product.parent.visibility.error", 4001, "parent_product_visibility");
				}
			}
		}
	}

	public String getPrefixForCategory() {
		return "custom_asset";
	}

	/**
	 * Display-name uniqueness within a category is reported as satisfied without any lookup.
	 */
	protected boolean isDisplayNameUniqueInCategory(EntityBeanObject currentBean) {
		return true;
	}
	
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		// The configured maximum is parsed with Integer.valueOf, so a non-numeric value throws; a
		// missing value falls back to the HierarchyConstant maximum.
		String maxProductTypeHierarchyLevel  = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ASSET_MODULE_HIERARCHY_LEVEL","asset");
		Integer maxHierarchyLevel = maxProductTypeHierarchyLevel != null ? Integer.valueOf(maxProductTypeHierarchyLevel) : HierarchyConstant.MAX_ASSET_HIERARCHY_LEVEL;
		AssetModuleBean currentModuleBean = (AssetModuleBean) currentBean;
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation operation = apiRequest.operation;
		if (EntityOperation.UPDATE.equals(operation)) {
			if(diff != null && currentModuleBean != null) {
				// On update the level is recomputed only when the parent changed, and the level
				// and flag stay unchanged if the parent's level is not a valid integer.
				if(diff.containsKey("parent")) {
					Long parentID = currentModuleBean.getParentID();
					Integer hierarchyLevel = null;
					Integer parentHierarchyLevel = AssetModuleEntityUtil.getInstance().getHierarchyLevel(parentID);
					if (CommonUtil.isValidInteger(parentHierarchyLevel)) {
						// Level is parent level plus one. Children are allowed only when the
						// result is below the maximum, e.g. max 5 with parent 3 gives level 4, so
						// children are allowed; parent 4 gives 5, so children are not
						// allowed.
						hierarchyLevel = parentHierarchyLevel + 1;
						if (maxHierarchyLevel.compareTo(hierarchyLevel) > 0) {
							currentModuleBean.setIsChildAllowed(true);
						} else {
							// Unlike add, update clears the flag explicitly when the new level
							// reaches the maximum.
							currentModuleBean.setIsChildAllowed(false);
						}
						currentModuleBean.setHierarchyLevel(hierarchyLevel);
					}
				}
			}
		} else if (EntityOperation.ADD.equals(operation)) {
			if(currentModuleBean != null) {
				Long parentID = currentModuleBean.getParentID();
				Integer hierarchyLevel = null;
				Integer parentHierarchyLevel = AssetModuleEntityUtil.getInstance().getHierarchyLevel(parentID);
				if (CommonUtil.isValidInteger(parentHierarchyLevel)) {
					hierarchyLevel = parentHierarchyLevel + 1;
					// On add the flag is only ever set to true; at or beyond the maximum it keeps
					// whatever the request sent.
					if (maxHierarchyLevel.compareTo(hierarchyLevel) > 0) {
						currentModuleBean.setIsChildAllowed(true);
					}
					currentModuleBean.setHierarchyLevel(hierarchyLevel);
				}
				// The parent bean must be present here because its name is read without a null
				// check.
				AssetModuleBean parent=currentModuleBean.getParent();
	    		String parentName=parent.getName();
	    		// Children of "asset_computer" default all three visibility flags to true, while
	    		// other children copy their parent's flags; any flag sent in the request is kept.
	    		if("asset_computer".equals(parentName))
	    		{
		    		if(!currentModuleBean.hasChildProductVisibility())
	    			{
	    				currentModuleBean.setChildProductVisibility(Boolean.TRUE);
	    			}
	    			if(!currentModuleBean.hasParentProductVisibility())
	    			{
	    				currentModuleBean.setParentProductVisibility(Boolean.TRUE);
	    			}
	    			if(!currentModuleBean.hasSiblingProductVisibility())
	    			{
	    				currentModuleBean.setSiblingProductVisibility(Boolean.TRUE);
	    			}
	    		}
	    		else
	    		{
	    			if(!currentModuleBean.hasChildProductVisibility())
	    			{
	    				currentModuleBean.setChildProductVisibility(parent.getChildProductVisibility());
	    			}
	    			if(!currentModuleBean.hasParentProductVisibility())
	    			{
	    				currentModuleBean.setParentProductVisibility(parent.getParentProductVisibility());
	    			}
	    			if(!currentModuleBean.hasSiblingProductVisibility())
	    			{
	    				currentModuleBean.setSiblingProductVisibility(parent.getSiblingProductVisibility());
	    			}
	    		}
                // Any layouts already on the bean are replaced by a single layout named after the
                // display name.
                EntityBeanObject thisLayout = EntityBeanObject.getNewBeanObject(Entity.getByName("layout"));
                thisLayout.put("name", currentModuleBean.fetchDisplayName(null));
                currentBean.put("layouts",new JSONArray().put(thisLayout));
                // The level tested here is the one just computed above, e.g. a parent at level 1
                // gives level 2, and only IT assets at that level get sections.
                if(AssetDOUtil.getInstance().isITAsset(currentModuleBean.getAssetCategoryID(), currentModuleBean.getAssetTypeID()) && (currentModuleBean.fetchHierarchyLevel(0) == 2)) {
				// The IT section spans two columns at row 1, holding five discovery fields placed
				// left to right over rows 1 to 3.
				EntityBeanObject itSection = EntityBeanObject.getNewBeanObject(Entity.getByName("layout_section"));
					itSection.put("editable", true);
					itSection.put("is_common", false);
					itSection.put("form_type", "none");
					itSection.put("column_count", 2);
					itSection.put("name", currentModuleBean.fetchDisplayName(null));
					itSection.put("collapsed_state", "expanded");
					itSection.put("is_subform", false);
					itSection.put("position", new JSONObject().put("col", 1).put("row", 1));
					itSection.put("fields",new JSONArray()
						.put(new JSONObject().put("name","sys_uptime").put("position",new JSONObject().put("col", 1).put("row", 1)))
						.put(new JSONObject().put("name","sys_location").put("position",new JSONObject().put("col", 2).put("row", 1)))
						.put(new JSONObject().put("name","discovered_serial_number").put("position",new JSONObject().put("col", 1).put("row", 2)))
						.put(new JSONObject().put("name","sys_name").put("position",new JSONObject().put("col", 2).put("row", 2)))
						.put(new JSONObject().put("name","sys_description").put("position",new JSONObject().put("col", 1).put("row", 3)))
						);
				// The first section of the network adapter sub-module's default layout is reused
				// and moved to row 2, below the IT section; it must be an EntityBeanObject for the
				// cast.
				JSONObject networkSection = SDModuleUtil.getDefaultLayout(Entity.getByName("module"), SDModuleUtil.getEntityID("asset_sub_network_adapter"));
				EntityBeanObject networkAdapterSectionBean = (EntityBeanObject)networkSection.optJSONArray("sections").optJSONObject(0);
				networkAdapterSectionBean.put("position", new JSONObject().put("col", 1).put("row", 2));
				JSONArray sectionArray = new JSONArray();
				sectionArray.put(itSection);
				sectionArray.put(networkAdapterSectionBean);
				// Only in this case does the layout get sections; otherwise it carries just its
				// name.
				thisLayout.put("sections",sectionArray);
                }
			}
		}
	}
}
