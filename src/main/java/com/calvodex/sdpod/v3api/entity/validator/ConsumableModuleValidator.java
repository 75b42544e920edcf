/*
 * Applies consumable-specific rules on top of the generic module checks when consumable modules
 * are created through the v3 API. On add, it fills a missing asset category with the IT or non-IT
 * default, based on the helpdesk setting, and a missing asset type with the consumable type. It
 * also rejects a name or plural API name that is already a module's API name, and rejects a name
 * equal to its plural API name. Finally it marks the new module as unable to have children and
 * places it at the configured hierarchy level. Each override delegates to ModuleValidator: the
 * parent runs first everywhere except the uniqueness check, where it runs last.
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
import com.calvodex.sdpod.v3api.bean.ConsumableModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetCategoryEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ConsumableModuleDetailUtil;
import com.calvodex.sdpod.v3api.utils.HierarchyConstant;

import java.util.Map;

public class ConsumableModuleValidator extends ModuleValidator {
	public ConsumableModuleValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		// The parent resolves references first, and the IDs are read back afterwards, so only
		// values still invalid after that step get the defaults below.
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		EntityOperation op = apiRequest.operation;
		ConsumableModuleBean bean = (ConsumableModuleBean) newBean;
		Long currentAssetCategoryID = bean.fetchAssetCategoryID(null);
		Long currentAssetTypeID = bean.fetchAssetTypeID(null);
		// Defaults are filled only on add; an update keeps whatever category and type the parent
		// resolved.
		if (EntityOperation.ADD.equals(op)) {
			if(!CommonUtil.isValidLong(currentAssetCategoryID)) {
				// The helpdesk mode chooses between the IT and non-IT default category.
				if (MDHSettings.getInstance().isITHelpdesk()) {
					bean.setAssetCategory(AssetCategoryEntityUtil.getInstance().getIDForIT());
				} else {
					bean.setAssetCategory(AssetCategoryEntityUtil.getInstance().getIDForNONIT());
				}
			}
			if(!CommonUtil.isValidLong(currentAssetTypeID)){
				bean.setAssetType(AssetTypeEntityUtil.getInstance().getIDForConsumable());
			}
		}
	}

	@Override
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff,
			EntityBeanObject currentBean) throws DataAccessException, Exception {
		ConsumableModuleBean bean = (ConsumableModuleBean) currentBean;
		ConsumableModuleDetailUtil moduleUtil = ConsumableModuleDetailUtil.getInstance();
		// These reserved-name checks apply only on add; on other operations control goes straight
		// to the parent check.
		if (EntityOperation.ADD.equals(oper)) {
			if("name".equals(field.getName()))
			{
				String productTypeName = bean.getName();
				// A name is refused if it matches either the singular or the plural API name of an
				// existing module, with error 4008 carrying the localized field label.
				if(moduleUtil.isModuleAPIName(productTypeName) || moduleUtil.isModuleAPIPluralName(productTypeName))
				{
					throw new SDPAPIException(4008,
							ServiceDeskUtil.getInstance().getI18nMessageUserLocale("admin.common.apiname"));
				}
			}
			else if("api_plural_name".equals(field.getName()))
			{
				String productTypeApiPluralName = bean.getAPIPluralName();
				if(moduleUtil.isModuleAPIName(productTypeApiPluralName) || moduleUtil.isModuleAPIPluralName(productTypeApiPluralName))
				{
					throw new SDPAPIException(4008,
							ServiceDeskUtil.getInstance().getI18nMessageUserLocale("custom.api_plural_name"));
				}
			}
		}
		// Whichever branch ran, the parent's own uniqueness check still runs and its result is
		// returned.
		return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		boolean valid = super.validate(diff, currentBean, req);
		ConsumableModuleBean bean = (ConsumableModuleBean) currentBean;
		EntityOperation op = req.operation;
		// The name-versus-plural comparison runs only when the parent accepted the bean and the
		// operation is add, so a bean that already failed returns false without this check.
		if (valid && EntityOperation.ADD.equals(op)) {
			String productTypeName = bean.getName();
			String productTypeApiPluralName = bean.getAPIPluralName();
			if(CommonUtil.isEqual(productTypeName, productTypeApiPluralName)) {
				throw new SDPAPIException("product.type.name.duplicate.error", 4001, productTypeName);
			}
		}
		return valid;
	}

	public String getPrefixForCategory() {
		return "custom_consumable";
	}

	/**
	 * Returning true for every bean means no category-scoped display-name restriction is applied
	 * for consumables.
	 */
	protected boolean isDisplayNameUniqueInCategory(EntityBeanObject currentBean) {
		return true;
	}

	@Override
	public void preProcess(Map<String,FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		// The value comes from the "asset" config namespace. A null value falls back to the
		// built-in constant, while a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		String maxProductTypeHierarchyLevel  = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CONSUMABLE_MODULE_HIERARCHY_LEVEL", "asset");
		Integer maxHierarchyLevel = maxProductTypeHierarchyLevel != null ? Integer.valueOf(maxProductTypeHierarchyLevel):HierarchyConstant.MAX_CONSUMABLE_HIERARCHY_LEVEL;
		ConsumableModuleBean currentModuleBean = (ConsumableModuleBean) currentBean;
		// The operation is read from the thread-bound request context, because preProcess receives
		// no request parameter.
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation operation = apiRequest.operation;
		if(EntityOperation.ADD.equals(operation) && currentModuleBean != null)
		{
			// New consumable modules are leaf nodes: no children are allowed and they sit at the
			// maximum hierarchy level.
			currentModuleBean.setIsChildAllowed(false);
			currentModuleBean.setHierarchyLevel(maxHierarchyLevel);
		}
	}
}
