/*
 * Serves the software product module API by specialising the module handler. Allowed values are
 * restricted to the software_product category, and delete is always rejected with 4020. License
 * checks are tied to Assets, and the scoping hook adds nothing. A "new_form" convenience operation
 * returns an empty form skeleton, with the module's details when an id is given. For allowed
 * values, the parent is tried first; if anything throws, they are rebuilt from this entity's own
 * list response. The reference fields category, parent, asset_type and asset_category each get a
 * fixed filter.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetCategoryEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonDO;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.utils.CustomModuleCategoryUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareModuleHandler extends ModuleHandler {

	private final static Logger LOGGER = Logger.getLogger(SoftwareModuleHandler.class.getName());

	public SoftwareModuleHandler(Entity entity) {
		super(entity);
	}

	/**
	 * On a remote server, every link whose method is not GET's HTTP method is excluded. The
	 * view_history link is excluded unless the global SHOW_PRODUCT_TYPE_HISTORY value is true.
	 * Checked failures are rethrown wrapped in a RuntimeException.
	 */
	protected boolean excludeLink(JSONObject oper) 
	{
		String method = oper.optString("method");
		String name = oper.optString("name");
		// The method wins when present; a link with an empty method is compared by its name
		// instead.
		String method_name = !method.isEmpty() ? method : name;
		try 
		{
			if(ServiceDeskUtil.getInstance().isRemoteServer() && !EntityOperation.GET.getHttpMethod().equals(method_name))
			{
				return true;
			}
			if("view_history".equals(name)) 
			{
				String showProductTypeHistory = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_PRODUCT_TYPE_HISTORY", "asset");
				// A missing value counts as false. Boolean.valueOf ignores case, so "TRUE" keeps
				// the link and any other text hides it.
				Boolean showHistory = (showProductTypeHistory != null) ? Boolean.valueOf(showProductTypeHistory) : Boolean.FALSE;
				if(!CommonUtil.isValidBoolean(showHistory)) 
					return true;
				else
					return false;
			}
			return false;
		} 
		catch(Exception e) 
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

		// The category filter is merged in before the parent builds its own base criteria, so the
		// parent's result stays within the software_product category.
		Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleCategoryUtil.getEntityCategoryID(getCategoryName()), QueryConstants.EQUAL);
		crit = SDPAPIUtil.mergeCriteria(crit, criteria);

		return super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
	}
	
	/**
	 * Left empty, so list queries for this entity get no extra joins or criteria from this
	 * handler.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		throw new SDPAPIException(4020);
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest)
	{
		return SDPAPIUtil.validateLicenseForEntity("Assets");
	}
	
	@Override
	protected String getCategoryName() {
		return "software_product";
	}
	
	/**
	 * The moduleDetail argument is ignored; the list always holds the single software_product
	 * category id.
	 */
	protected List<Long> getSubEntitiesCategoryIds(SDModule moduleDetail) {
		List<Long> categoryIds = new ArrayList<>(); 
		categoryIds.add(CustomModuleUtil.getCategoryId("software_product"));
		return categoryIds;
	}
	
	@Override
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {
		try 
		{
			// Any exception in this block, including one from the parent's getAllowedValues, sends
			// control to the list-based fallback below.
			Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB, APIContext.getAPIRequest(), null);
			if(listInfo != null) {
				Criteria searchCriteria = getSearchCriteria(listInfo, null);
				if(searchCriteria !=null) {
					criteria = SDPAPIUtil.mergeCriteria(criteria, searchCriteria);
				}
			}
			if(criteria.getLeftCriteria()!=null && criteria.getRightCriteria()!=null) 
			{
				CommonDO.getTableName(criteria);
			}
			return super.getAllowedValues(referringEntity, referringField, referringEntityId, params, currentValueInDB, listInfo);
		} 
		catch(Exception e) 
		{
			// Fall back to building the allowed values from the list response
		}
		String[] fields = getFieldsForAllowedValues();
		AllowedValues allowedValuesList = null;
		APIRequest request = APIContext.getAPIRequest();
		try 
		{
			if(listInfo == null) {
				// When the caller passes no list info, a new ListInfo(1, 100) is created so the
				// list call below has paging values.
				listInfo = new ListInfo(1, 100);
			}
			// The allowed-value fields are used when no fields were requested. For
			// allowed_values_for_fields they replace any requested fields.
			if(listInfo.getRequiredFields() == null || request.convenienceOperationName.equals("allowed_values_for_fields")) {
				listInfo.setFieldsRequired(Arrays.asList(fields));
			}
			listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
			allowedValuesList = new AllowedValues(referringField.getName(), listInfo);
			ListResponse getListResponse = getList(listInfo, request);
			JSONObject resp = getListResponse.getResultJSON(EntityOperation.GET);
			String respName = getPluralName(request.navigationInfo);
			// Records are read under the plural entity name. If that key is absent, the list stays
			// empty, but appendAllowedValues still runs.
			if(resp.has(respName)) 
			{
				JSONArray tempArr = resp.getJSONArray(respName);
				for(int i=0; i < tempArr.length(); i++) {
					// Each record is copied key by key into a flat map; nested JSON values are
					// stored as they are.
					HashMap<String, Object> tempMap = new HashMap<>();
					JSONObject tempObj = tempArr.optJSONObject(i);
					Iterator iterator = tempObj.keySet().iterator();

					while(iterator.hasNext()) {
						String key = (String) iterator.next();

						tempMap.put(key, tempObj.opt(key));
					}
					allowedValuesList.add(tempMap);
				}
			}
			appendAllowedValues(referringEntity, referringField, allowedValuesList, listInfo);
		} 
		catch(Exception ex) 
		{
			// Any failure in the fallback is logged and reported to the caller as error 4004.
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4004);
		}
		return allowedValuesList;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		
		
		// new_form is answered here and never reaches the parent handler. It returns a blank name
		// and an empty udf field map under meta_info.
		if("new_form".equals(apiRequest.convenienceOperationName)) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("new_form", false);
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			inputJSON = inputJSON != null ? inputJSON.optJSONObject("new_form") : null;
			
			JSONObject metaInfo = new JSONObject();
			
			JSONObject returnJson = new JSONObject();
			returnJson.put("name", "");
			returnJson.put("meta_info", metaInfo);
			
			JSONObject udfFieldObject = new JSONObject();
			udfFieldObject.put("fields", new JSONObject());
			metaInfo.put("udf_fields",udfFieldObject);
			
			// when an id is passed, include that module's details
			
			if(apiRequest.entityId != null) {
				
				// Fetches the module through an internal GET call. module_details is added only
				// when that call succeeds; otherwise the form is returned without it and no error
				// is raised.
				APIRequest getRequest = SDPAPIUtil.invokeGetAPI(entity.getName(), apiRequest.entityId, null, apiRequest.userId, false, false, true, null);
				if(getRequest.er.getFinalStatus() == MessageType.SUCCESS) {
					JSONObject moduleObj = getRequest.er.getResultJSON(EntityOperation.GET).optJSONObject( entity.getName());
					returnJson.put("module_details",moduleObj);
					
				}
			}
			
			
			
			er.setData(returnJson);
			er.addMessages(new EntityMessages());															

			return new APIResult(er);

		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCriteria, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

		Criteria criteria = baseCriteria;
		// Each branch builds from baseCriteria, not from the running result. A field has only one
		// name, so at most one branch applies; other fields return baseCriteria unchanged.
		if("category".equalsIgnoreCase(referringField.getName())) {
			Long categoryID = getCategoryID();
			// The category filter is added only when a valid category id resolves; otherwise
			// baseCriteria is returned unchanged.
			if(CommonUtil.isValidLong(categoryID))
			{
				Criteria tempCriteria = new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryID , QueryConstants.EQUAL);
				criteria = baseCriteria==null ? tempCriteria : baseCriteria.and(tempCriteria);
			}
		}
		if("parent".equalsIgnoreCase(referringField.getName())) {
			Criteria tempCriteria = new Criteria(Column.getColumn("ComponentType", "IS_CHILD_ALLOWED"), Boolean.TRUE , QueryConstants.EQUAL);
			criteria = baseCriteria==null ? tempCriteria : baseCriteria.and(tempCriteria);
		}
		if("asset_type".equalsIgnoreCase(referringField.getName())) {
			// Restricts asset_type choices to the resource type whose id is registered as
			// Software.
			Criteria tempCriteria = new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), AssetTypeEntityUtil.getInstance().getID("Software") , QueryConstants.EQUAL);
			criteria = baseCriteria==null ? tempCriteria : baseCriteria.and(tempCriteria);
		}
		if("asset_category".equalsIgnoreCase(referringField.getName())) {
			Criteria tempCriteria = new Criteria(Column.getColumn("ResourceCategory", "RESOURCECATEGORYID"), AssetCategoryEntityUtil.getInstance().getIDForIT() , QueryConstants.EQUAL);
			criteria = baseCriteria==null ? tempCriteria : baseCriteria.and(tempCriteria);
		}
		return criteria;
	}
	
	/**
	 * The id is resolved from the software_product category name returned by getCategoryName.
	 */
	protected Long getCategoryID() {
		return ProductTypeEntityUtil.getInstance().getCategoryID(getCategoryName());
	}
}
