/*
 * Recomputes stored cost totals for assets and components, and fills in depreciation details for
 * asset API requests. initCostUpdateOperation turns a JSON list of ids into batches for
 * updateAssetCosts. updateAssetCosts loads cost, depreciation and component rows through three
 * query helpers, sums them per asset and writes one ResourceToCost row per asset. For single-asset
 * edits, handleDepreciationAndCostUpdateInEdit runs the depreciation step and then the cost step.
 * Both steps copy their results into the caller's DataObject and set a transient flag on the
 * request when they succeed. For imports, product-level depreciation settings are copied onto an
 * asset bean that has none.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.sdpod.v3api.bean.DepreciationTypeBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetCostAPIUtil {

	/**
	 * Shared instance, created lazily by getInstance; the only other field is a static logger, so
	 * instances hold no state of their own.
	 */
	private static AssetCostAPIUtil util = null;

	private static final Logger LOGGER = Logger.getLogger(AssetCostAPIUtil.class.getName());

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AssetCostAPIUtil getInstance(){

		if(util == null){
			util = new AssetCostAPIUtil();
			LOGGER.log(Level.FINE,"AssetCostAPIUtil Instanciated");
		}
		return util;
	}

	/**
	 * Loads each requested asset's Resources row with its ResourceCost rows, their cost factor
	 * rows and its ResourceToCost row, all as LEFT joins, so assets with no cost data still
	 * appear.
	 */
	private DataObject  getAllCostDO(Long[] assets) throws Exception{

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        String[]      rId      = {"RESOURCEID"};
        Join       resCostJoin = new Join("Resources","ResourceCost",rId,rId,Join.LEFT_JOIN);
        sqImpl.addJoin(resCostJoin);
        String[] costFactorId = {"RESOURCECOSTFACTORID"};
        // ResourceCostFactor rows are loaded, but updateAssetCosts picks cost types by matching
        // RESOURCECOSTFACTORID on ResourceCost directly.
        Join       join       = new Join("ResourceCost","ResourceCostFactor",costFactorId,costFactorId,Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        // ResourceToCost is joined from Resources, so an existing ResourceToCost row is loaded
        // even when the asset has no cost row.
        Join          resToCostJoin = new Join("Resources","ResourceToCost",rId,rId,Join.LEFT_JOIN);
        sqImpl.addJoin(resToCostJoin);
        // This filter is on Resources, so an asset with no ResourceCost row at all still comes
        // back with its Resources row and gets its ResourceToCost update.
        Criteria         criteria        = new Criteria(Column.getColumn("Resources","RESOURCEID"), assets,QueryConstants.IN);
        sqImpl.setCriteria(criteria);
        // The "*" selections load full ResourceToCost rows, so updateAssetCosts can change them in
        // place and write them back through the same DataObject.
        sqImpl.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
	      sqImpl.addSelectColumn(Column.getColumn("ResourceCost","*"));
	      sqImpl.addSelectColumn(Column.getColumn("ResourceCostFactor","*"));
	      sqImpl.addSelectColumn(Column.getColumn("ResourceToCost","*"));
        return DataAccessUtil.getInstance().get(sqImpl);
	}

	/**
	 * Loads the depreciation rows updateAssetCosts needs to pick a current book value: each
	 * asset's row for the current month, plus each asset's row with the highest
	 * DEPRECIATIONVALUEID.
	 */
	private DataObject getCurrentCostDO(Long[] assets) throws Exception{

		Calendar c   = GregorianCalendar.getInstance();
		// Calendar.MONTH is zero-based (0 to 11); updateAssetCosts reads the month the same way,
		// so its criteria match the rows loaded here.
		int      mon = c.get(Calendar.MONTH);
		int      yr  = c.get(Calendar.YEAR);

		SelectQueryImpl sql   = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
		Criteria         timeCri = new Criteria(Column.getColumn("ResourceDepreciationValue","MONTH") ,mon ,QueryConstants.EQUAL);
		timeCri                  = timeCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue","YEAR"), yr ,QueryConstants.EQUAL));

		// The subquery yields one id per asset, the highest DEPRECIATIONVALUEID among that asset's
		// rows, which serves as a fallback when no row exists for the current month.
		SelectQuery    subQuery = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue")) ;
		subQuery.addSelectColumn(Column.getColumn("ResourceDepreciationValue","DEPRECIATIONVALUEID").maximum());
		subQuery.setCriteria(new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID") ,assets ,QueryConstants.IN));
		subQuery.addGroupByColumn(Column.getColumn("ResourceDepreciationValue","RESOURCEID"));

		DerivedColumn  dcolumn   = new DerivedColumn("DEPRECIATIONVALUEID" , subQuery);
		Criteria       depreCri  = new Criteria(Column.getColumn("ResourceDepreciationValue","DEPRECIATIONVALUEID"), dcolumn ,QueryConstants.IN);

		// Keeps rows that are either for the current month or the latest by id, limited to the
		// requested assets. An asset with rows for several past months but none for this one gets
		// only its highest-id row.
		Criteria   cri = timeCri.or(depreCri);
		cri            = cri.and(new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"), assets ,QueryConstants.IN));

		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","DEPRECIATIONVALUEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","BOOKVALUE"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","MONTH"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","YEAR"));

		return DataAccessUtil.getInstance().get(sql);

	}

	/**
	 * Loads the components attached to the given assets, together with each component's stored
	 * total cost, for the component part of an asset's total.
	 */
	private DataObject getComponentCostDO(Long[] assets) throws Exception{

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		String[]       componentTypeId =  {"COMPONENTTYPEID"};
		String[]             entityId  =  {"ENTITY_ID"};
		// Resources.ENTITY_ID is matched to ComponentType.COMPONENTTYPEID; because the joins to
		// ComponentType, ResourceType and ResourceAssociation are inner, resources missing any of
		// them are dropped.
		Join    join_componentType     =  new Join("Resources","ComponentType",entityId, componentTypeId,Join.INNER_JOIN);
		sqImpl.addJoin(join_componentType);
		String[]       resourceTypeId =  {"RESOURCETYPEID"};
		Join   join_resourceType      =  new Join("ComponentType","ResourceType",resourceTypeId, resourceTypeId,Join.INNER_JOIN);
		sqImpl.addJoin(join_resourceType);
		String[]          rId         =  {"RESOURCEID"};
		Join   join_resourceOwner     =  new Join("Resources","ResourceAssociation",rId,rId,Join.INNER_JOIN);
		sqImpl.addJoin(join_resourceOwner);
		Join   join_resourceToCost    =  new Join("Resources","ResourceToCost",rId,rId,Join.LEFT_JOIN);
		sqImpl.addJoin(join_resourceToCost);
		// ASSTTORESOURCEID is the parent asset being costed, and ResourceAssociation.RESOURCEID is
		// the attached component.
		Criteria c                    =  new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"),assets,QueryConstants.IN);
		c                             =  c.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Component", QueryConstants.EQUAL));
		// These two conditions drop components that have no ResourceToCost total or a total of
		// zero, so only components that add to the sum are loaded.
		c                             =  c.and(new Criteria(Column.getColumn("ResourceToCost","TOTALCOST"), null, QueryConstants.NOT_EQUAL));
		c                             =  c.and(new Criteria(Column.getColumn("ResourceToCost","TOTALCOST"), 0.0, QueryConstants.NOT_EQUAL));
		sqImpl.setCriteria(c);
		sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEOWNERID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceToCost","RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceToCost","TOTALCOST"));
		return DataAccessUtil.getInstance().get(sqImpl);
	}

  /**
   * Expects "components" and "assets" to both be present as arrays, even when empty. optJSONArray
   * returns null for a missing key, and isEmpty is then called on it.
   */
  public void initCostUpdateOperation(JSONObject assetList) throws Exception{

	  // optBoolean returns false when the key is missing, so current cost is recomputed only when
	  // a caller asks for it.
	  boolean isCurrentCostNeeded = assetList.optBoolean("update_current_cost");

    JSONArray components = assetList.optJSONArray("components");

    // Components are processed before assets. Their ResourceToCost totals are written first, so
    // the asset pass below reads fresh component totals through getComponentCostDO.
    if(!components.isEmpty()){

			List<Long> list = new ArrayList<Long>();
			Long         cId;

			for(int i=0; i<components.length(); i++){

				// optLong returns 0 for an entry that is not a number, so the "> 0" test drops
				// such entries along with zero and negative ids, and contains drops repeats.
				// Example: [7, 7, "x", -2, 9] becomes [7, 9].
				cId = components.optLong(i);

				if(cId > 0 && !list.contains(cId)){
					list.add(cId);
				}
			}

			// When there are more than 5000 distinct ids, the whole array is skipped; this is only
			// logged at FINE and no exception is thrown. Exactly 5000 ids are still processed.
			if(5000 < list.size()){
	  			LOGGER.log(Level.FINE,"Default array limit exceeded.Unable to process");
	  		}
	  		else{
				Long[] componentArr = new Long[list.size()];

				for(int i=0; i<list.size(); i++){
					componentArr[i] = list.get(i);
				}

		    // Components are costed with component rollup off, so a component's total never
		    // includes other components.
		    updateAssetCosts(componentArr, false, isCurrentCostNeeded);
	  		}
    }

    JSONArray assets = assetList.optJSONArray("assets");

    if(!assets.isEmpty()){

    	// Only assets can add their attached components' totals; a missing key means false.
    	Boolean isComponentCostNeeded = assetList.optBoolean("update_component_cost");

			List<Long> list = new ArrayList<Long>();
			Long         cId;

			for(int i=0; i<assets.length(); i++){

				cId = assets.optLong(i);

				if(cId > 0 && !list.contains(cId)){
					list.add(cId);
				}
			}

			if(5000 < list.size()){
	  			LOGGER.log(Level.FINE,"Default array limit exceeded.Unable to process");
	  		}
	  		else{
				Long[] assetArr = new Long[list.size()];

        		for(int i=0; i<list.size(); i++){
        			assetArr[i] = list.get(i);
        		}

		    updateAssetCosts(assetArr, isComponentCostNeeded, isCurrentCostNeeded);
	  		}
    }
  }

	/**
	 * For each asset loaded by getAllCostDO, builds purchase, operational, disposal, component and
	 * optionally current cost, then adds or updates its ResourceToCost row. All rows are written
	 * in one call at the end.
	 */
	private void updateAssetCosts(Long[] assets, Boolean isComponentCostNeeded, Boolean isCurrentCostNeeded) throws Exception{

		DataObject costDO = getAllCostDO(assets);

		// Nothing was loaded for these ids, so no ResourceToCost row is added or changed.
		if(costDO == null || !costDO.containsTable("Resources")){
			return;
		}

		DataObject currentCostDO   = null;
		DataObject componentCostDO = null;

		// The optional lookups run once for the whole batch; the loop below only filters the rows
		// already loaded.
		if(isCurrentCostNeeded){
			currentCostDO = getCurrentCostDO(assets);
		}
		if(isComponentCostNeeded){
			componentCostDO = getComponentCostDO(assets);
		}

		Calendar c   = GregorianCalendar.getInstance();
		int      mon = c.get(Calendar.MONTH);
		int      yr  = c.get(Calendar.YEAR);

		// Matches the depreciation row for the current month and year, using the same zero-based
		// month as getCurrentCostDO.
		Criteria deptTimeCri  = new Criteria(Column.getColumn("ResourceDepreciationValue","MONTH") ,mon ,QueryConstants.EQUAL);
		deptTimeCri           = deptTimeCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue","YEAR"), yr ,QueryConstants.EQUAL));
		// This matches rows whose month or whose year differs from the current ones.
		Criteria deptExpireTimeCri = new Criteria(Column.getColumn("ResourceDepreciationValue","MONTH") ,mon ,QueryConstants.NOT_EQUAL);
		deptExpireTimeCri          = deptExpireTimeCri.or(new Criteria(Column.getColumn("ResourceDepreciationValue","YEAR"), yr ,QueryConstants.NOT_EQUAL));

		Iterator itr = costDO.getRows("Resources");
		while(itr.hasNext()){

			Row row    = (Row)itr.next();
			Long resId = row.getLong("RESOURCEID");

			double purchaseCost    = 0.0;
			double operationalCost = 0.0;
      double currentCost      = 0.0;
      double disposalCost    = 0.0;
      double componentCost   = 0.0;


			// Base filter for this asset's ResourceCost rows; the three cost filters below each
			// add a cost factor condition to it.
			Criteria assetCriteria = new Criteria(Column.getColumn("ResourceCost","RESOURCEID") ,resId ,QueryConstants.EQUAL);
		  Long purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
		  Long disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");
			Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),purchaseCostFactor ,QueryConstants.EQUAL);
      purchaseCostCri = assetCriteria.and(purchaseCostCri);
      Long[] costFactors = {purchaseCostFactor,disposalCostFactor};
      // Operational cost is every cost factor except purchase and disposal, so any other factor
      // type counts toward it.
      Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),costFactors,QueryConstants.NOT_IN);
      operationalCostCri = assetCriteria.and(operationalCostCri);
      Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),disposalCostFactor,QueryConstants.EQUAL);
      disposalCostCri = assetCriteria.and(disposalCostCri);
			// getRow returns a single row, so only one purchase cost row is used, while the
			// operational and disposal rows below are summed.
			Row purchaseCostRow = costDO.getRow("ResourceCost",purchaseCostCri);
			if(purchaseCostRow!=null){
        Double purCost = purchaseCostRow.getDouble("COST");
        if(purCost!=null){
          purchaseCost = ServiceDeskUtil.getDouble2Dec(purCost);
        }
			}
      Iterator<Row> operationalCostRows = costDO.getRows("ResourceCost",operationalCostCri);
      while(operationalCostRows.hasNext()){
        Row opCostRow = operationalCostRows.next();
        Double opCost = opCostRow.getDouble("COST");
        if(opCost!=null){
          operationalCost += ServiceDeskUtil.getDouble2Dec(opCost);
        }
			}
      Iterator<Row> disposalCostRows = costDO.getRows("ResourceCost",disposalCostCri);
      while(disposalCostRows.hasNext()){
        Row dispCostRow = disposalCostRows.next();
        Double dispCost = dispCostRow.getDouble("COST");
        if(dispCost!=null){
          disposalCost += ServiceDeskUtil.getDouble2Dec(dispCost);
        }
			}
			// Current cost is looked up only for assets with a positive purchase cost; otherwise
			// it stays 0.0.
			if(purchaseCost > 0 && isCurrentCostNeeded){

				if(currentCostDO != null && currentCostDO.containsTable("ResourceDepreciationValue")){

					assetCriteria = new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID") ,resId ,QueryConstants.EQUAL);
					Criteria assetTimeCri = deptTimeCri.and(assetCriteria);

					// A row for the current month is preferred, and its BOOKVALUE becomes the
					// current cost.
					Row currRow = currentCostDO.getRow("ResourceDepreciationValue", assetTimeCri);
					if(currRow != null){
						Double cost = (Double)currRow.get("BOOKVALUE");
						if(cost != null){
							currentCost = ServiceDeskUtil.getDouble2Dec(cost);
						}
					}
					else{

						// The only non-current row loaded for an asset is its highest-id row. It
						// is used only if its period is not later than now: an earlier year, or an
						// earlier month of this year, counts; a later period leaves current cost
						// at 0.0.
						Criteria assetExpireTimeCri = deptExpireTimeCri.and(assetCriteria);

						currRow = currentCostDO.getRow("ResourceDepreciationValue", assetExpireTimeCri);
						if(currRow != null){
							int maxYear  = (int)currRow.get("YEAR");
							int maxMonth = (int)currRow.get("MONTH");

							if((maxYear < yr) || ((maxYear == yr) && (maxMonth <= mon))){
								Double cost = currRow.getDouble("BOOKVALUE");
								if(cost != null){
									currentCost = ServiceDeskUtil.getDouble2Dec(cost);
								}
							}
						}
					}
				}

			}

			// Sums the totals of components attached to this asset; this runs only when rollup was
			// requested and component rows were found.
			if(isComponentCostNeeded && componentCostDO != null && componentCostDO.containsTable("ResourceToCost")){

				ArrayList compIds = new ArrayList();

				// Collects the ids of components whose parent asset is this one.
				assetCriteria = new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID") ,resId ,QueryConstants.EQUAL);
				Iterator<?> compItr = componentCostDO.getRows("ResourceAssociation", assetCriteria);

				while(compItr.hasNext()){
					Row compRow = (Row)compItr.next();
					compIds.add(compRow.getLong("RESOURCEID"));
				}

				if(!compIds.isEmpty() && componentCostDO.containsTable("ResourceToCost")){

					// The query already left out zero and empty totals, so every row matched here
					// adds its TOTALCOST after passing through getDouble2Dec.
					assetCriteria = new Criteria(Column.getColumn("ResourceToCost","RESOURCEID") ,compIds.toArray() ,QueryConstants.IN);

					Iterator<?> compCostRows = componentCostDO.getRows("ResourceToCost", assetCriteria);

					while(compCostRows.hasNext()){
						Row compCostRow = (Row)compCostRows.next();
						double cost = (double)compCostRow.getDouble("TOTALCOST");
						componentCost += ServiceDeskUtil.getDouble2Dec(cost);
					}
				}
			}

			// Current cost is not part of the total, and disposal cost is stored only inside it.
			// Example: purchase 1000, operational 200 + 50, disposal 30, components 120 gives a
			// total of 1400.
			Double totalCost = ServiceDeskUtil.getDouble2Dec(purchaseCost+operationalCost+disposalCost+componentCost);

			assetCriteria = new Criteria(Column.getColumn("ResourceToCost","RESOURCEID") ,resId ,QueryConstants.EQUAL);
			// The row comes from the LEFT join in getAllCostDO. An asset without one gets a new
			// row keyed by its id.
			Row resourceToCostRow = costDO.getRow("ResourceToCost", assetCriteria);

			boolean isAddRow = false;

			if(resourceToCostRow == null){
				isAddRow = true;
				resourceToCostRow = new Row("ResourceToCost");
				resourceToCostRow.set("RESOURCEID", resId);
			}

			resourceToCostRow.set("PURCHASECOST", purchaseCost);

			// When current cost was not requested, an existing row keeps its stored CURRENTCOST,
			// and a new row leaves the column unset.
			if(isCurrentCostNeeded){
				resourceToCostRow.set("CURRENTCOST", currentCost);
			}
			resourceToCostRow.set("TOTALCOST", totalCost);
			resourceToCostRow.set("OPERATIONALCOST", operationalCost);

			if(isAddRow){
				costDO.addRow(resourceToCostRow);
			}
			else{
				costDO.updateRow(resourceToCostRow);
			}
		}

		// Added and changed ResourceToCost rows for every asset in the batch are written together
		// in this single call.
		DataAccessUtil.getInstance().update(costDO);
	}

	/**
	 * For import add or update requests on an AssetBean, copies the product's depreciation
	 * settings into "product_depreciation". Any other request, or a null request, returns with no
	 * change.
	 */
	public void populateProductDepreciationForImportAdd(APIRequest apiRequest, EntityBeanObject entityBeanObject) {
		if (apiRequest == null || !apiRequest.requestPolicy.isImport
				|| ! (EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation)) || ! (entityBeanObject instanceof AssetBean)) {
			return;
		}

		AssetBean assetBean = (AssetBean) entityBeanObject;
		Boolean isAssetDepreciation = assetBean.fetchIsAssetDepreciation(null);
		// Skips when isValidBoolean accepts the asset depreciation flag, or when the bean already
		// holds product_depreciation, so an explicit value is never overwritten.
		if (CommonUtil.isValidBoolean(isAssetDepreciation) || !assetBean.isNull("product_depreciation")) {
			return;
		}

		// A null result (no usable product depreciation) leaves the bean unchanged.
		AssetDepreciationBean productDepreciation = getProductDepreciationBean(assetBean.fetchProductID(null));
		if (productDepreciation != null) {
			assetBean.put("product_depreciation", productDepreciation);
		}
	}

	/**
	 * Builds a depreciation bean from the depreciation linked to a product, or returns null when
	 * the product, the depreciation id, its type id or its type name is not valid.
	 */
	private AssetDepreciationBean getProductDepreciationBean(Long productId) {
		Long depreciationId = CommonUtil.isValidLong(productId) ? ComponentDOUtil.getInstance().getDepreciationID(productId) : null;
		if (!CommonUtil.isValidLong(depreciationId)) {
			return null;
		}

		DepreciationDetailDOUtil depreciationDetailDOUtil = DepreciationDetailDOUtil.getInstance();
		Long depreciationTypeId = depreciationDetailDOUtil.getDepreciationTypeID(depreciationId);
		String depreciationTypeName = DepreciationTypeDOUtil.getInstance().getDepreciationTypeName(depreciationTypeId);
		// Both the type id and its name must be valid; if either one is missing, no bean is built.
		if (!CommonUtil.isValidLong(depreciationTypeId) || !CommonUtil.isValidString(depreciationTypeName)) {
			return null;
		}

		AssetDepreciationBean depreciationBean = new AssetDepreciationBean();
		// The outer bean carries the depreciation id but uses the type's name, the same name as
		// the nested depreciation_type bean.
		depreciationBean.put("id", depreciationId);
		depreciationBean.put("name", depreciationTypeName);

		DepreciationTypeBean depreciationTypeBean = new DepreciationTypeBean();
		depreciationTypeBean.put("id", depreciationTypeId);
		depreciationTypeBean.put("name", depreciationTypeName);
		depreciationBean.put("depreciation_type", depreciationTypeBean);

		// Salvage value, percent and useful life are optional; each is added only when its
		// validity check passes, so absent values are left out rather than set to null.
		Double salvageValue = depreciationDetailDOUtil.getSalvageValue(depreciationId);
		if (CommonUtil.isValidDouble(salvageValue)) {
			depreciationBean.put("salvage_value", salvageValue);
		}

		Double depreciationPercent = depreciationDetailDOUtil.getDepreciationPercent(depreciationId);
		if (CommonUtil.isValidDouble(depreciationPercent)) {
			depreciationBean.put("depreciation_percent", depreciationPercent);
		}

		Long usefulLife = depreciationDetailDOUtil.getUsefulLife(depreciationId);
		if (CommonUtil.isValidLong(usefulLife)) {
			depreciationBean.put("useful_life", usefulLife);
		}

		return depreciationBean;
	}

	/**
	 * Computes and saves cost and depreciation values inline for a single-asset
	 * edit. Failures are logged and left to the listener path.
	 * Bulk edits are skipped.
	 */
	public void handleDepreciationAndCostUpdateInEdit(APIRequest apiRequest, DataObject dobj,
			AssetBean newBean, Map<String, FieldDiff> diffMap, Long resourceID) {
		// Requests that are not updates are skipped too, not only bulk edits.
		if (apiRequest.isBulkOperation() || !EntityOperation.UPDATE.equals(apiRequest.operation)) {
			return;
		}
		// Depreciation runs first and writes CURRENTCOST into dobj. The cost step then leaves
		// current cost alone, and its sync keeps an existing row's CURRENTCOST, so the
		// depreciation value survives.
		handleDepreciationUpdateInEdit(apiRequest, dobj, newBean, diffMap, resourceID);
		handleCostUpdateInEdit(apiRequest, dobj, newBean, diffMap, resourceID);
	}

	private void handleDepreciationUpdateInEdit(APIRequest apiRequest, DataObject dobj,
			AssetBean newBean, Map<String, FieldDiff> diffMap, Long resourceID) {
		// Runs only when one of the fields that affect depreciation changed in this edit.
		if (!isDepreciationRelevant(diffMap)) {
			return;
		}

		// The null defaults mean a missing purchase cost or acquisition date is passed on as null.
		Double purchaseCost = newBean.fetchPurchaseCost(null);
		Long acquisitionDate = newBean.fetchAcquisitionDate(null);
		AssetDepreciationBean depreciationBean = newBean.fetchDepreciationDetail(null);

		// If no depreciation bean fetched, skip silently
		if (depreciationBean == null) {
			return;
		}

		// Set context on depreciation bean for programmatic call
		depreciationBean.put("asset_id", resourceID);
		// These values go on the bean itself so the depreciation calculation has the asset id,
		// cost and date it needs.
		depreciationBean.put("purchase_cost", purchaseCost);
		depreciationBean.put("acquisition_date", acquisitionDate);

		JSONArray depreciationAssets = new JSONArray();
		depreciationAssets.put(depreciationBean);

		JSONArray depreciationAssetIds = new JSONArray();
		depreciationAssetIds.put(resourceID);

		// The payload pairs a one-item details array with a one-item asset id array, both for this
		// resource.
		JSONObject depreciationOperation = new JSONObject();
		depreciationOperation.put("depreciation_details", depreciationAssets);
		depreciationOperation.put("assets", depreciationAssetIds);

		try {
			new DepreciationApiUtil().depreciationCalculationForAssets(depreciationOperation);
			
			// After depreciation is saved, compute and set the current cost
			Double newCurrentCost = com.calvodex.servicedesk.asset.util.AssetCostUtil.getInstance().getCurrentCost(resourceID);
			// A missing current cost is stored as 0.0, so CURRENTCOST is never set to null here.
			if (newCurrentCost == null) {
				newCurrentCost = 0.0;
			}
			
			// Synchronize the current cost to the ResourceToCost table in the main DataObject
			if (dobj.containsTable("ResourceToCost")) {
				// getRow returns the first ResourceToCost row, which here is the edited asset's
				// row.
				Row costRow = dobj.getRow("ResourceToCost");
				costRow.set("CURRENTCOST", newCurrentCost);
				dobj.updateRow(costRow);
			}
			
			// Mark depreciation as calculated on the Resources row
			Row resourceRow = dobj.getRow("Resources");
			resourceRow.set("ISDEPRECIATIONCALCULATED", Boolean.TRUE);
			dobj.updateRow(resourceRow);
			
			// The flag is set only when every step above succeeded. If an exception comes after
			// the depreciation was saved, the flag stays unset as well.
			apiRequest.setTransientValue("depreciation_handled_in_edit", true);
		} catch (Exception depEx) {
			// Log but do not fail the request
			LOGGER.log(Level.WARNING,
					"Depreciation calculation failed in handler for resource " + resourceID
							+ "; will fall back to listener path.", depEx);
			// Do NOT set the flag so the listener path runs normally
		}
	}

	/**
	 * Runs only when purchase_cost changed. It persists the new purchase cost, recomputes totals
	 * through initCostUpdateOperation, and copies the result into dobj.
	 */
	private void handleCostUpdateInEdit(APIRequest apiRequest, DataObject dobj,
			AssetBean newBean, Map<String, FieldDiff> diffMap, Long resourceID) {
		if (!diffMap.containsKey("purchase_cost")) {
			return;
		}

		try {
			// A missing value becomes 0.0. The cost is written to ResourceCost before
			// initCostUpdateOperation runs, because getAllCostDO reads purchase cost from the
			// database and would otherwise total the old value.
			Double purchaseCost = newBean.fetchPurchaseCost(0.0);

			// Persist the new purchase cost to ResourceCost table
			updatePurchaseCost(resourceID, purchaseCost);

			// Build cost update operation
			JSONObject costUpdateOperation = new JSONObject();
			JSONArray assets = new JSONArray();
			JSONArray components = new JSONArray();

			// Determine if this is a component or asset
			Long newCompID = newBean.getProductID();

			// The product id decides which array receives this resource, so a component skips
			// component rollup and an asset includes its components.
			if (com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(newCompID)) {
				components.put(resourceID);
			} else {
				assets.put(resourceID);
			}

			// Both arrays are put, one of them empty, because initCostUpdateOperation needs both
			// keys.
			costUpdateOperation.put("assets", assets);
			costUpdateOperation.put("components", components);

			// Current cost is updated here only when depreciation is not part of this edit
			costUpdateOperation.put("update_current_cost", !isDepreciationRelevant(diffMap));
			costUpdateOperation.put("update_component_cost", true);

			// This method is only reached when purchase_cost changed, and isDepreciationRelevant
			// counts purchase_cost, so update_current_cost is false here and CURRENTCOST is not
			// recomputed.
			initCostUpdateOperation(costUpdateOperation);

			// Sync the computed ResourceToCost row into the DO being persisted
			syncResourceToCostRowInDO(dobj, resourceID);

			// Set only when the purchase cost update, the recomputation and the sync all completed
			// without an exception.
			apiRequest.setTransientValue("cost_handled_in_edit", true);
		} catch (Exception costEx) {
			// Log and fall back to listener path
			LOGGER.log(Level.WARNING,
					"Cost update failed in handler for resource " + resourceID
							+ "; will fall back to listener path.", costEx);
		}
	}

	/**
	 * Checks only whether a key is present in the diff, not the old or new value.
	 */
	private boolean isDepreciationRelevant(Map<String, FieldDiff> diffMap) {
		return diffMap.containsKey("purchase_cost")
				|| diffMap.containsKey("acquisition_date")
				|| diffMap.containsKey("is_asset_depreciation")
				|| diffMap.containsKey("depreciation_detail")
				|| diffMap.containsKey("product");
	}

	/**
	 * Re-reads the ResourceToCost row that initCostUpdateOperation committed to
	 * the DB and copies the fresh values into the corresponding row of {@code dobj}.
	 */
	private void syncResourceToCostRowInDO(DataObject dobj, Long resourceID) throws Exception {
		// Reads the row back from the database because updateAssetCosts wrote it through its own
		// DataObject, not through dobj.
		Criteria criteria = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
		DataObject costDO = DataAccessUtil.getInstance().get("ResourceToCost", criteria);

		if (costDO == null || !costDO.containsTable("ResourceToCost")) {
			return;
		}
		// A resource has a single ResourceToCost row here, so the first row is the one written by
		// updateAssetCosts.
		Row latestCostRow = costDO.getFirstRow("ResourceToCost");

		// If dobj doesn't have the row yet, add it; otherwise update its cost values
		Row costRow = dobj.containsTable("ResourceToCost") ? dobj.getRow("ResourceToCost") : null;
		boolean isAddRow = false;

		// Only a new row takes CURRENTCOST from the database. An existing row in dobj keeps its
		// own CURRENTCOST, such as the value handleDepreciationUpdateInEdit set earlier.
		if (costRow == null) {
			isAddRow = true;
			costRow = new Row("ResourceToCost");
			costRow.set("RESOURCEID", resourceID);
			costRow.set("CURRENTCOST", latestCostRow.get("CURRENTCOST"));
		}

		// Purchase, operational and total cost are always overwritten with the freshly computed
		// values.
		costRow.set("PURCHASECOST", latestCostRow.get("PURCHASECOST"));
		costRow.set("OPERATIONALCOST", latestCostRow.get("OPERATIONALCOST"));
		costRow.set("TOTALCOST", latestCostRow.get("TOTALCOST"));

		if (isAddRow) {
			dobj.addRow(costRow);
		} else {
			dobj.updateRow(costRow);
		}
	}

	/**
	 * Adds a new ResourceCost row with the Purchase Cost factor type.
	 */
	public void addPurchaseCost(Long assetId, Double purchaseCost) throws Exception {
		// The cost factor id is looked up by name on every call.
		Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

		DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
		Row costRow = new Row("ResourceCost");
		costRow.set("RESOURCEID", assetId);
		costRow.set("RESOURCECOSTFACTORID", costFactorId);
		costRow.set("COST", purchaseCost);
		// DATE records the insert time in epoch milliseconds.
		costRow.set("DATE", new Long(System.currentTimeMillis()));

		dataObj.addRow(costRow);
		// Inserts the row; it does not check for an existing purchase cost row, which
		// updatePurchaseCost does before calling here.
		DataAccessUtil.getInstance().add(dataObj);
	}

	/**
	 * Updates or inserts the purchase cost row in ResourceCost.
	 */
	public void updatePurchaseCost(Long assetId, Double purchaseCost) throws Exception {
		// Updates the purchase cost row if one exists, and inserts one otherwise.
		Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

		Criteria existsCrt = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), assetId, QueryConstants.EQUAL);
		existsCrt = existsCrt.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId, QueryConstants.EQUAL));

		// The existence check uses the same asset and factor criteria as the update below.
		DataObject existingDO = DataAccessUtil.getInstance().get("ResourceCost", existsCrt);

		if (existingDO != null && existingDO.containsTable("ResourceCost")) {
			// Updates COST on every row that matches asset and factor, and leaves their DATE
			// unchanged.
			UpdateQuery updQry = new UpdateQueryImpl("ResourceCost");
			updQry.setUpdateColumn("COST", purchaseCost);
			updQry.setCriteria(existsCrt);
			DataAccessUtil.getInstance().update(updQry);
		} else {
			LOGGER.log(Level.INFO, "No ResourceCost row found for asset {0} and Purchase Cost factor; inserting new row", assetId);
			// With no existing row, a new one is inserted with the current time as its DATE.
			addPurchaseCost(assetId, purchaseCost);
		}
	}
}
