/*
 * Keeps one summary row per resource in ResourceToCost in line with the itemised ResourceCost
 * entries, the costs of its components and the monthly book values in ResourceDepreciationValue.
 * updateAssetCosts is the entry point: it checks whether a summary row exists, then inserts or
 * updates one from the figures that getAssetCosts gathers through getCurrentCost, getComponentCost
 * and getTotalCost. updateCurrentCostForAllResources refreshes only the current cost of resources
 * flagged ISDEPRECIATIONCALCULATED, working through id ranges. Resources whose book values are
 * missing or zero with useful life left go to recalculateDepreciationForAssets, which sends one
 * JSON payload to the depreciation API. A single lazily created instance is shared, and the logger
 * sits in a static field that its constructor sets.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDOUtil;
import com.calvodex.sdpod.v3api.utils.DepreciationApiUtil;
import com.calvodex.sdpod.v3api.utils.DepreciationDetailDOUtil;
import com.calvodex.sdpod.v3api.utils.DepreciationTypeDOUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetCostUtil 
{
	/**
	 * Shared instance, built on the first getInstance call.
	 */
	private static AssetCostUtil util =null;
	/**
	 * Static, but assigned only in the constructor, so it is set once getInstance has created the
	 * instance.
	 */
	private static Logger logger;
		
	protected AssetCostUtil() 
	{
		logger = Logger.getLogger(AssetCostUtil.class.getName());
	}
	
	/**
	 * Returns the shared instance and creates it on the first call.
	 */
	public static AssetCostUtil getInstance()
	{
		if(util == null)
		{
			util = new AssetCostUtil();
		}
		return util;
	}
	
	
	/**
	 * Add or update the stored costs of an asset
	 * @param assetId
	 * @param updateAllCosts
	 * @throws Exception
	 */
	public void updateAssetCosts(Long assetId, Boolean updateAllCosts) throws Exception
	{
		// Passes fromReconcile as false, so this path never writes PURCHASECOST into the summary
		// row.
		updateAssetCosts(assetId, updateAllCosts, false);
	}

	/**
	 * A null id does nothing. An existing ResourceToCost row for the id leads to an update, and no
	 * row leads to an insert. fromReconcile only decides whether PURCHASECOST is copied into the
	 * summary row.
	 */
	public void updateAssetCosts(Long assetId, Boolean updateAllCosts, Boolean fromReconcile) throws Exception
	{
		if(assetId != null)
		{	
			if(isCostCalculated(assetId))
			{
				updateCostsOfAsset(assetId, updateAllCosts, fromReconcile);
				logger.log(Level.INFO, "Cost updated Successfully For asset : {0}", assetId);
			}
			else
			{
				addCostsOfAsset(assetId, fromReconcile);
				logger.log(Level.INFO, "Cost added Successfully For asset : {0}", assetId);
			}
		}
	}
	
	/**
	 * To check any asset has costs calculated
	 * @param assetId
	 * @return
	 */
	public Boolean isCostCalculated(Long assetId)
	{
		DataObject dObj = null;
		Boolean isCostCalculated = false;
		if(assetId != null)
		{
			// Only RESOURCEID is selected because the method only needs to know whether a summary
			// row exists.
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceToCost"));
			Criteria cri = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			sql.addSelectColumn(Column.getColumn("ResourceToCost", "RESOURCEID"));
			try
			{
				dObj = DataAccessUtil.getInstance().get(sql);
				if(dObj.containsTable("ResourceToCost"))
				{
					isCostCalculated = true;
				}
			}
			catch(Exception e)
			{
				// A query failure is logged and reported as false, which sends updateAssetCosts
				// down the insert path.
				logger.log(Level.SEVERE, "Error occured while checking the cost calculated or not");
			}
		}
		return isCostCalculated;
	}
	
	/**
	 * Update the stored costs of an asset and, for a non-asset resource, of its parent
	 * @param assetId
	 * @param updateAllCosts
	 * @throws Exception
	 */ 
	private void updateCostsOfAsset(Long assetId , Boolean updateAllCosts) throws Exception
	{
		updateCostsOfAsset(assetId, updateAllCosts, false);
	}

	/**
	 * With updateAllCosts, every summary column is recomputed. Without it, only CURRENTCOST is
	 * refreshed from the latest book value. updateAllCosts is unboxed, so passing null throws
	 * NullPointerException.
	 */
	private void updateCostsOfAsset(Long assetId , Boolean updateAllCosts, Boolean fromReconcile) throws Exception
	{
		if(assetId != null)
		{
			UpdateQuery updQry = new UpdateQueryImpl("ResourceToCost");
			Double currentCost = 0d; Double operationalCost = 0d; Double purchaseCost = 0d ; Double totalCost = 0d;
			if(updateAllCosts)
			{
				HashMap<String,Double> costs = getAssetCosts(assetId);
				// Missing or invalid figures are written as 0 rather than left null in the summary
				// row.
				purchaseCost = CommonUtil.isValidDouble(costs.get("PurchaseCost")) ? costs.get("PurchaseCost") : 0d;
				operationalCost = CommonUtil.isValidDouble(costs.get("OperationalCost")) ? costs.get("OperationalCost") : 0d;
				currentCost = CommonUtil.isValidDouble(costs.get("CurrentCost")) ? costs.get("CurrentCost") : 0d;
				totalCost = costs.get("TotalCost"); // We should not set value 0 if totalCost is null. :-(
				updQry.setUpdateColumn("OPERATIONALCOST", operationalCost);
				updQry.setUpdateColumn("CURRENTCOST", currentCost);
				if(fromReconcile) {
					updQry.setUpdateColumn("PURCHASECOST", purchaseCost);
				}
				// TO handle the total cost - when we are not able to calculate the total cost
				if(totalCost != null) {
					updQry.setUpdateColumn("TOTALCOST", totalCost);
				} else {
					updQry.setUpdateColumn("TOTALCOST", purchaseCost);
				}
			}
			else
			{
				currentCost = getCurrentCost(assetId);
				currentCost = CommonUtil.isValidDouble(currentCost) ? currentCost : 0d;
				updQry.setUpdateColumn("CURRENTCOST", currentCost);
			}
			// If no summary row matches, the update changes nothing. Inserting is left to
			// addCostsOfAsset.
			Criteria updCrt = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetId, QueryConstants.EQUAL);
			updQry.setCriteria(updCrt);
			ResourcesUtil.getInstance().update(updQry);
			
			// After a full recompute of a non-asset resource, the parent is recomputed through the
			// public entry point with fromReconcile false. That call may insert the parent's row
			// and climbs one level per call.
			Boolean isAsset = AssetUtil.getInstance().isAsset(assetId);
			if(!isAsset && updateAllCosts)
			{
				Long parentId = AssetUtil.getInstance().getParentResourceID(assetId);
				if(parentId != null)
				{
					updateAssetCosts(parentId, true);
				}
			}
		}
	}
	
	/**
	 * Add Costs of an asset
	 * @param assetId
	 * @throws Exception
	 */
	private void addCostsOfAsset( Long assetId ) throws Exception {
		// Passes fromReconcile as false, so PURCHASECOST is left unset on the new row.
		addCostsOfAsset( assetId, false );
	}
	
	/**
	 * Add Costs of an asset
	 * @param assetId
	 * @throws Exception
	 */
	private void addCostsOfAsset(Long assetId, Boolean fromReconcile) throws Exception
	{
		// The insert always starts from a full recompute, whatever the caller asked for.
		HashMap<String,Double> costs = getAssetCosts(assetId);
		
		Double purchaseCost = CommonUtil.isValidDouble(costs.get("PurchaseCost")) ? costs.get("PurchaseCost") : 0d;
		Double operationalCost = CommonUtil.isValidDouble(costs.get("OperationalCost")) ? costs.get("OperationalCost") : 0d;
		Double currentCost = CommonUtil.isValidDouble(costs.get("CurrentCost")) ? costs.get("CurrentCost") : 0d;
		// TOTALCOST falls back to the purchase cost when getTotalCost gave null, for example when
		// every part is missing or the parts cancel out.
		Double totalCost = CommonUtil.isValidDouble(costs.get("TotalCost")) ? costs.get("TotalCost") : purchaseCost; 
		DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
		
		Row costRow = new Row("ResourceToCost");
		costRow.set("RESOURCEID", assetId);
		costRow.set("OPERATIONALCOST", operationalCost);
		costRow.set("CURRENTCOST", currentCost);
		costRow.set("TOTALCOST", totalCost);
		if(fromReconcile) {
			costRow.set("PURCHASECOST", purchaseCost);
		}
		dataObj.addRow(costRow);
		// Adds a new row without checking for an existing one. Callers must first confirm that
		// none exists, as updateAssetCosts does through isCostCalculated.
		ResourcesUtil.getInstance().add(dataObj);
	}
	
	/**
	 * To get the component cost of any asset
	 * @param assetId
	 * @return
	 */
	public Double getComponentCost(Long assetId)
	{
		DataObject dObj = null;
		Double componentCost = null;
		Iterator rows = null;
		Row row = null;
		try
		{
			// Only resources that AssetUtil reports as assets get a component cost. Anything else
			// returns null.
			if(assetId != null && AssetUtil.getInstance().isAsset(assetId))
			{
				dObj = AssetUtil.getInstance().getResourceComponentCosts(assetId);
				if(dObj.containsTable("ResourceToCost"))
				{
					rows = dObj.getRows("ResourceToCost");
					// Each component's TOTALCOST is rounded to two decimals before it is added.
					// Rows with null cost are skipped. Costs of 12.5, null and 7.25 give 19.75.
					// The result stays null when no row has a cost.
					while(rows.hasNext())
					{
						row= (Row)rows.next();
						Double cost = (Double)row.get("TOTALCOST");
						if(cost != null)
						{
							if(componentCost == null)
							{
								componentCost = ServiceDeskUtil.getDouble2Dec(cost);
							}
							else
							{
								componentCost += ServiceDeskUtil.getDouble2Dec(cost);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// On failure the method returns whatever was summed before the exception, or null.
			logger.log(Level.SEVERE, "Error occured while calculating the component cost of the asset "); 
		}
		return componentCost;
	}
	
	/**
	 * Sum of the given costs rounded to two decimals, or null when the sum is zero
	 * @param purchaseCost
	 * @param operationalCost
	 * @param disposalCost
	 * @param componentCost
	 * @return
	 */
	public Double getTotalCost(Double purchaseCost, Double operationalCost, Double disposalCost, Double componentCost)
	{
		// Null parts count as zero. For example, purchase 1000, operational 250.5, disposal null
		// and component 49.5 give 1300.0.
		Double totalCost = 0d;
		
		if(purchaseCost != null)
		{
			totalCost += purchaseCost;
		}
		if(operationalCost != null)
		{
			totalCost += operationalCost;
		}
		if(disposalCost != null)
		{
			totalCost += disposalCost;
		}
		if(componentCost != null)
		{
			totalCost += componentCost;
		}
		
		// A zero sum becomes null, so callers cannot tell "all parts missing" from "parts cancel
		// out". Rounding is applied only to a non-zero result.
		if(totalCost == 0d)
		{
			totalCost = null;
		}
		
		if(totalCost != null)
		{
			totalCost = ServiceDeskUtil.getDouble2Dec(totalCost);
		}
		
		return totalCost;
	}
	
	/**
	 * To get the current cost of any particular asset
	 * @param assetId
	 * @return
	 */
	public Double getCurrentCost(Long assetId)
	{
		DataObject dObj = null;
		Double currentCost = null;
		if(assetId != null)
		{
			Calendar now = Calendar.getInstance();
			// Calendar.MONTH counts January as 0, and the stored MONTH column is compared with
			// that value directly.
			int month = now.get(Calendar.MONTH);
			int year = now.get(Calendar.YEAR);
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
			Criteria timeCri = new Criteria(Column.getColumn("ResourceDepreciationValue","MONTH"),month,QueryConstants.EQUAL);
			timeCri = timeCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue","YEAR"),year,QueryConstants.EQUAL));
			
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
			// The subquery yields the resource's highest DEPRECIATIONVALUEID. Combined with the
			// time criteria below, the query returns rows that are either for the current month or
			// carry that highest id, limited to this resource.
			subQuery.addSelectColumn(Column.getColumn("ResourceDepreciationValue","DEPRECIATIONVALUEID").maximum());
			subQuery.setCriteria(new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"), assetId, QueryConstants.EQUAL));
			
			DerivedColumn dcolumn = new DerivedColumn("DEPRECIATIONVALUEID", subQuery);
			Criteria depreCri = new Criteria(Column.getColumn("ResourceDepreciationValue","DEPRECIATIONVALUEID"), dcolumn, QueryConstants.IN);
			Criteria cri = timeCri.or(depreCri);
			cri = cri.and(new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"), assetId, QueryConstants.EQUAL));
			sql.setCriteria(cri);
			sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","DEPRECIATIONVALUEID"));
			sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","BOOKVALUE"));
			sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","MONTH"));
			sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","YEAR"));
			
			try
			{
				dObj = DataAccessUtil.getInstance().get(sql);
				if(dObj.containsTable("ResourceDepreciationValue"))
				{
					// A row for the current month and year takes priority. timeCri is reused here
					// to pick it out of the fetched rows.
					Row row = dObj.getRow("ResourceDepreciationValue", timeCri);
					if(row != null)
					{
						Double cost = (Double)row.get("BOOKVALUE");
						if(cost != null)
						{
							currentCost = ServiceDeskUtil.getDouble2Dec(cost);
						}
					}
					else
					{
						// With no current-month row, only the highest-id row can remain. Its value
						// is used only if its month is not later than now: with the current month
						// 5, a latest row at month 7 of the same year gives null.
						row = dObj.getFirstRow("ResourceDepreciationValue");
						if(row != null)
						{
							int maxyear = (Integer)row.get("YEAR");
							int maxmonth = (Integer)row.get("MONTH");
							if(maxyear < year || (maxyear == year && maxmonth <= month))
							{
								Double cost = (Double)row.get("BOOKVALUE");
								if(cost != null)
								{
									currentCost = ServiceDeskUtil.getDouble2Dec(cost);
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// Failures are logged and give null, so callers see the same result as for an
				// asset with no book values.
				logger.log(Level.SEVERE, "Error occured while getting the current cost of the asset " + assetId, e);
			}
		}
		return currentCost;
	}

	/**
	 * Rebuilds CURRENTCOST in existing summary rows for every resource flagged
	 * ISDEPRECIATIONCALCULATED. Each batch either takes the current or latest earlier book value,
	 * or sends the asset for depreciation recalculation and then rereads its value. Changes are
	 * written once per batch.
	 */
	public void updateCurrentCostForAllResources() throws Exception
	{
		java.util.List<Long> resIds = new ArrayList<Long>();

		// Get RESOURCEIDs only for assets where ISDEPRECIATIONCALCULATED==true
		SelectQuery resSQ = new SelectQueryImpl(Table.getTable("Resources"));
		// depCri is reused in every batch query so the join only brings back flagged resources.
		Criteria depCri = new Criteria(Column.getColumn("Resources", "ISDEPRECIATIONCALCULATED"), true, QueryConstants.EQUAL);
		resSQ.setCriteria(depCri);
		resSQ.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		// Ids are sorted ascending so that a slice of the list maps to a contiguous RESOURCEID
		// range in the batch query.
		resSQ.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCEID"), true));

		DataObject resDO = DataAccessUtil.getInstance().get(resSQ);
		if (resDO != null) {
			Iterator it = resDO.getRows("Resources");
			while(it.hasNext()) {
				Row r = (Row) it.next();
				Long resId = (Long) r.get("RESOURCEID");
				resIds.add(resId);
			}
		}
		logger.log(Level.INFO, "updateCurrentCostForAllResources - Found {0} assets with depreciation calculated", resIds.size());

		// The joined query is built once. Only its criteria are replaced per batch.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
		String resourceId[] = {"RESOURCEID"};
		Join depJoin = new Join("Resources","ResourceDepreciationValue", resourceId,resourceId,Join.LEFT_JOIN);
		
		sql.addJoin(depJoin);
		Join resToCostJoin = new Join("Resources","ResourceToCost", resourceId,resourceId,Join.LEFT_JOIN);
		sql.addJoin(resToCostJoin);
		
		sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","DEPRECIATIONVALUEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","MONTH"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","YEAR"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","BOOKVALUE"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","REMAININGLIFE"));
		sql.addSelectColumn(Column.getColumn("ResourceToCost","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ResourceToCost","CURRENTCOST"));
		// Depreciation rows come back sorted by DEPRECIATIONVALUEID descending, and the
		// per-resource scan below relies on the order it meets them.
		sql.addSortColumn(new SortColumn(Column.getColumn("ResourceDepreciationValue","DEPRECIATIONVALUEID"),false));

		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH);
		int year = now.get(Calendar.YEAR);

		int startIndex = 0;
		int endIndex = resIds.size() - 1;

		// Each batch spans the ids at startIndex and startIndex + 100. The upper index is capped
		// at the last position, and the upper id of one batch is the lower id of the next. With
		// 250 ids the batches cover indexes 0–100, 100–200 and 200–249, and the loop stops once
		// the cap is reached. An empty list makes endIndex -1, so the loop does not run.
		while(startIndex <= endIndex) {
			Long minResId = resIds.get(startIndex);
			startIndex += 100;
			if (startIndex >= endIndex) {
				startIndex = endIndex;
			}
			Long maxResId = resIds.get(startIndex);

			// Restrict the query to the current batch of resource ids
			Criteria cri1 = new Criteria(Column.getColumn("Resources","RESOURCEID"), minResId, QueryConstants.GREATER_EQUAL);
			Criteria cri2 = new Criteria(Column.getColumn("Resources","RESOURCEID"), maxResId, QueryConstants.LESS_EQUAL);
			sql.setCriteria(depCri.and(cri1.and(cri2)));
			DataObject assetDO = DataAccessUtil.getInstance().get(sql);
			// An empty result ends the whole run, not only this batch.
			if (assetDO.isEmpty()) {
				break;
			}

			java.util.List<Long> assetsToRecalc = new ArrayList<Long>();
			Iterator rows = assetDO.getRows("Resources");
			while(rows.hasNext()) {
				Row row = (Row)rows.next();

				Long resId = (Long)row.get("RESOURCEID");
				Criteria assetCri = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resId, QueryConstants.EQUAL);

				Row currentValueRow = null; // row for current month
				Row latestPastRow = null;   // most recent previous month

				// Find the current month's row, else the most recent past one
				Iterator snapIt = assetDO.getRows("ResourceDepreciationValue", assetCri);
				// A row for the current month ends the scan. Otherwise the first earlier-month row
				// met is kept as the fallback, and later-month rows are ignored.
				while(snapIt.hasNext()) {
					Row r = (Row) snapIt.next();
					int rowMonth = (Integer) r.get("MONTH");
					int rowYear = (Integer) r.get("YEAR");
					if (rowYear == year && rowMonth == month) {
						currentValueRow = r;
						break;
					}
					if (latestPastRow == null && (rowYear < year || (rowYear == year && rowMonth < month))) {
						latestPastRow = r;
					}
				}
				if(currentValueRow == null) {
					currentValueRow = latestPastRow;
				}

				// Determine if we need to recalculate depreciationvalue rows based on our scan
				Double currentvalue = null;
				// Recalculation is needed when no usable row exists, or when the book value is
				// zero while REMAININGLIFE is above zero. A non-numeric REMAININGLIFE counts as 0.
				// For example, BOOKVALUE 0 with REMAININGLIFE 12 is queued, while BOOKVALUE 0 with
				// REMAININGLIFE 0 is written as a current cost of 0.
				boolean needsRecalc = currentValueRow == null;
				if (currentValueRow != null) {
					currentvalue = (Double)currentValueRow.get("BOOKVALUE");
					// A zero book value while useful life remains means the values need recalculation
					Object rl = currentValueRow.get("REMAININGLIFE");
					int remainingLife = (rl instanceof Number) ? ((Number) rl).intValue() : 0;
					if (currentvalue != null && currentvalue.doubleValue() == 0 && remainingLife > 0) {
						needsRecalc = true;
					}
				}

				// If needed, queue this asset for recalculation; otherwise set ResourceToCost now
				if (needsRecalc) {
					assetsToRecalc.add(resId);
				} else {
					// Only resources that already have a summary row are updated. None is created
					// here. A null BOOKVALUE is written as a null CURRENTCOST.
					Row costRow = assetDO.getRow("ResourceToCost", new Criteria(Column.getColumn("ResourceToCost","RESOURCEID"), resId, QueryConstants.EQUAL));
					if (costRow != null) {
						if (currentvalue != null) {
							currentvalue = ServiceDeskUtil.getDouble2Dec(currentvalue);
						}
						costRow.set("CURRENTCOST", currentvalue);
						assetDO.updateRow(costRow);
					}
				}
			}

			// Batch-recalculate depreciation for all queued assets, then update ResourceToCost
			if (!assetsToRecalc.isEmpty()) {
				try {
					// A failed recalculation is logged, and the loop below still rereads and
					// writes whatever book value getCurrentCost now finds.
					recalculateDepreciationForAssets(assetsToRecalc);
				} catch(Exception ex) {
					logger.log(Level.SEVERE, "Error while batch-recalculating depreciation values for assets", ex);
				}
				for (Long resId : assetsToRecalc) {
					Row costRow = assetDO.getRow("ResourceToCost", new Criteria(Column.getColumn("ResourceToCost","RESOURCEID"), resId, QueryConstants.EQUAL));
					if (costRow == null) {
						continue;
					}
					Double currentvalue = null;
					// Re-read current cost from DB after recalculation via existing helper
					try {
						// getCurrentCost queries the database itself, so it sees values written by
						// the recalculation rather than the rows in assetDO.
						currentvalue = getCurrentCost(resId);
					} catch(Exception ex) {
						logger.log(Level.SEVERE, "Error while reading current cost after recalc for asset", ex);
					}
					if(currentvalue != null) {
						currentvalue = ServiceDeskUtil.getDouble2Dec(currentvalue);
					}
					costRow.set("CURRENTCOST", currentvalue);
					assetDO.updateRow(costRow);
					logger.log(Level.INFO, "Recalculated depreciation values for asset");
				}
			}
			// Update any modified ResourceToCost rows in this batch
			ResourcesUtil.getInstance().update(assetDO);
			if (startIndex == endIndex) {
				break;
			}
		}
	}

	/**
	 * Gathers acquisition dates and purchase costs for all ids with two IN queries. It then builds
	 * one depreciation detail per asset that has both values and a resolvable depreciation
	 * configuration, and sends all of them in a single call. Assets failing any check are logged
	 * and left out, and nothing is sent when none remain.
	 */
	private void recalculateDepreciationForAssets(java.util.List<Long> resIds) throws Exception {
		if(resIds == null || resIds.isEmpty()) {
			return;
		}

		AssetDOUtil assetDOUtil = AssetDOUtil.getInstance();
		DepreciationDetailDOUtil depDetailUtil = DepreciationDetailDOUtil.getInstance();
		DepreciationTypeDOUtil depTypeUtil = DepreciationTypeDOUtil.getInstance();
		Long purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

		Long[] resIdsArr = resIds.toArray(new Long[0]);
		Map<Long, Long> acquisitionDates = new HashMap<Long, Long>();
		{
			SelectQuery aq = new SelectQueryImpl(Table.getTable("Resources"));
			// Resources without an acquisition date map to null and are skipped in the loop below.
			aq.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resIdsArr, QueryConstants.IN));
			aq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			aq.addSelectColumn(Column.getColumn("Resources", "ACQUISITIONDATE"));
			DataObject aDO = DataAccessUtil.getInstance().get(aq);
			if(aDO != null && aDO.containsTable("Resources")) {
				Iterator it = aDO.getRows("Resources");
				while(it.hasNext()) {
					Row r = (Row)it.next();
					acquisitionDates.put((Long)r.get("RESOURCEID"), (Long)r.get("ACQUISITIONDATE"));
				}
			}
		}

		Map<Long, Double> purchaseCosts = new HashMap<Long, Double>();
		// Without a valid purchase-cost factor, no purchase costs are loaded and every asset is
		// skipped.
		if(CommonUtil.isValidLong(purchaseCostFactor)) {
			SelectQuery pq = new SelectQueryImpl(Table.getTable("ResourceCost"));
			pq.setCriteria(new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resIdsArr, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), purchaseCostFactor, QueryConstants.EQUAL)));
			pq.addSelectColumn(Column.getColumn("ResourceCost", "RESOURCECOSTID"));
			pq.addSelectColumn(Column.getColumn("ResourceCost", "RESOURCEID"));
			pq.addSelectColumn(Column.getColumn("ResourceCost", "COST"));
			DataObject pDO = DataAccessUtil.getInstance().get(pq);
			if(pDO != null && pDO.containsTable("ResourceCost")) {
				Iterator it = pDO.getRows("ResourceCost");
				while(it.hasNext()) {
					Row r = (Row)it.next();
					// If a resource has several purchase-cost rows, the last one read is kept.
					purchaseCosts.put((Long)r.get("RESOURCEID"), (Double)r.get("COST"));
				}
			}
		}

		// Cache parsed depreciation detail payloads per depreciation configuration.
		Map<Long, JSONObject> configCache = new HashMap<Long, JSONObject>();

		JSONArray depreciationAssets = new JSONArray();
		JSONArray depreciationAssetIds = new JSONArray();

		for(Long resId : resIds) {
			if(resId == null) {
				continue;
			}

			Long acquisitionDate = acquisitionDates.get(resId);
			Double purchaseCost = purchaseCosts.get(resId);
			if(!CommonUtil.isValidDouble(purchaseCost) || !CommonUtil.isValidLong(acquisitionDate)) {
				logger.log(Level.INFO, "Cannot recalc depreciation for asset - missing purchaseCost or acquisitionDate");
				continue;
			}

			Long depreciationId = null;
			// An asset-level depreciation configuration comes first. Otherwise the configuration
			// of the resource's component is used.
			if(Boolean.TRUE.equals(assetDOUtil.isAssetDepreciation(resId))) {
				depreciationId = assetDOUtil.getDepreciationID(resId);
			} else {
				Long componentId = assetDOUtil.getComponentId(resId);
				if(CommonUtil.isValidLong(componentId)) {
					depreciationId = ComponentDOUtil.getInstance().getDepreciationID(componentId);
				}
			}

			if(!CommonUtil.isValidLong(depreciationId)) {
				logger.log(Level.INFO, "No depreciation configuration for asset, skipping depreciation recalc");
				continue;
			}

			JSONObject configTemplate = configCache.get(depreciationId);
			// Configurations are looked up once per depreciation id and cached. A configuration
			// whose type is missing is not cached, so the lookup repeats for each asset that
			// shares it.
			if(configTemplate == null) {
				Long depreciationTypeId = depDetailUtil.getDepreciationTypeID(depreciationId);
				String depreciationTypeName = depTypeUtil.getDepreciationTypeName(depreciationTypeId);
				if(!CommonUtil.isValidLong(depreciationTypeId) || depreciationTypeName == null) {
					logger.log(Level.INFO, "Depreciation type missing for asset, skipping depreciation recalc");
					continue;
				}

				Double salvageValue = depDetailUtil.getSalvageValue(depreciationId);
				Double depreciationPercent = depDetailUtil.getDepreciationPercent(depreciationId);
				Long usefulLife = depDetailUtil.getUsefulLife(depreciationId);

				JSONObject typeJSON = new JSONObject();
				typeJSON.put("id", String.valueOf(depreciationTypeId));
				typeJSON.put("name", depreciationTypeName);

				configTemplate = new JSONObject();
				configTemplate.put("id", String.valueOf(depreciationId));
				configTemplate.put("name", depreciationTypeName);
				configTemplate.put("depreciation_type", typeJSON);
				configTemplate.put("salvage_value", CommonUtil.isValidDouble(salvageValue) ? salvageValue : JSONObject.NULL);
				// Missing salvage value, useful life or percentage are sent as JSON null. Useful
				// life and the ids are sent as strings.
				configTemplate.put("useful_life", CommonUtil.isValidLong(usefulLife) ? String.valueOf(usefulLife) : JSONObject.NULL);
				configTemplate.put("depreciation_percent", CommonUtil.isValidDouble(depreciationPercent) ? depreciationPercent : JSONObject.NULL);

				configCache.put(depreciationId, configTemplate);
			}

			// Copies the cached template's top-level keys so the per-asset fields added next do
			// not alter the cache. The nested depreciation_type object is still shared.
			JSONObject depreciationDetail = new JSONObject(configTemplate, JSONObject.getNames(configTemplate));
			depreciationDetail.put("asset_id", resId);
			depreciationDetail.put("purchase_cost", purchaseCost);
			depreciationDetail.put("acquisition_date", acquisitionDate);

			depreciationAssets.put(depreciationDetail);
			depreciationAssetIds.put(resId);
		}

		if(depreciationAssetIds.length() == 0) {
			return;
		}

		JSONObject depreciationCalculationOperation = new JSONObject();
		depreciationCalculationOperation.put("depreciation_details", depreciationAssets);
		// depreciation_details and assets are filled in the same order, one entry per accepted
		// asset.
		depreciationCalculationOperation.put("assets", depreciationAssetIds);

		new DepreciationApiUtil().depreciationCalculationForAssets(depreciationCalculationOperation);
	}
	
	/**
	 * To get all the costs related to an asset
	 * @param assetId
	 * @return
	 * @throws Exception
	 */
	public HashMap<String,Double> getAssetCosts(Long assetId) throws Exception
	{
		HashMap<String,Double> costs = new HashMap<String,Double>();
		Double purchaseCost = null;
		Double operationalCost = null;
		Double componentCost = null;
		Double disposalCost = null;
		Double currentCost = null;
		Double totalCost = null;
		
		DataObject resCostDO = null;
		if(assetId != null)
		{
			resCostDO = AssetUtil.getInstance().getResourceCosts(assetId);
			
			if(resCostDO != null && resCostDO.containsTable("ResourceCost"))
			{
				Long purchaseCostFactor = null;
				Long disposalCostFactor = null;
				purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
				disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");
				Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),purchaseCostFactor,QueryConstants.EQUAL);
				Long[] costFactors = new Long[2];
				costFactors[0] = purchaseCostFactor;
				costFactors[1] = disposalCostFactor;
				// NOT_IN over both factor ids makes every remaining factor count as operational.
				Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),costFactors,QueryConstants.NOT_IN);
				Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),disposalCostFactor,QueryConstants.EQUAL);
				Iterator operationalCostRows = resCostDO.getRows("ResourceCost", operationalCostCri);
				Iterator disposalCostRows = resCostDO.getRows("ResourceCost", disposalCostCri);
				// getRow returns a single matching row, so only one purchase-cost entry is used
				// even if several exist.
				Row purchaseCostRow = resCostDO.getRow("ResourceCost", purchaseCostCri);
				
				if(purchaseCostRow != null)
				{
					Double purCost = (Double)purchaseCostRow.get("COST");
					if(purCost != null)
					{
						purchaseCost = ServiceDeskUtil.getDouble2Dec(purCost);
					}
				}
				
				while (operationalCostRows.hasNext()) {
					Row opCostRow = (Row) operationalCostRows.next();
					Double opCost = (Double) opCostRow.get("COST");
					if (opCost != null) {
						if (operationalCost == null) {
							operationalCost = ServiceDeskUtil.getDouble2Dec(opCost);
						} else {
							operationalCost += ServiceDeskUtil.getDouble2Dec(opCost);
						}
					}
				}

				while (disposalCostRows.hasNext()) {
					Row dispCostRow = (Row) disposalCostRows.next();
					Double dispCost = (Double) dispCostRow.get("COST");
					if (dispCost != null) {
						if (disposalCost == null) {
							disposalCost = ServiceDeskUtil.getDouble2Dec(dispCost);
						} else {
							disposalCost += ServiceDeskUtil.getDouble2Dec(dispCost);
						}
					}
				}
			}
			
			if (purchaseCost != null) {
				currentCost =  getCurrentCost(assetId);
			}
			
			componentCost = getComponentCost(assetId);
			totalCost = getTotalCost(purchaseCost,operationalCost,disposalCost,componentCost);
		}
		
		costs.put("PurchaseCost",purchaseCost);
		costs.put("OperationalCost",operationalCost);
		costs.put("DisposalCost",disposalCost);
		costs.put("CurrentCost",currentCost);
		costs.put("ComponentCost",componentCost);
		costs.put("TotalCost",totalCost);
		return costs;
	}
	
	/**
	 * To get the ResourceToCost DO of any particular resource
	 * @param assetId
	 * @return
	 */
	
	private DataObject getResToCostDO(Long assetId) throws Exception
	{
		
		DataObject resToCostDO = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
		String[] resId = { "RESOURCEID" };
		Join costJoin = new Join("Resources", "ResourceToCost", resId, resId, Join.LEFT_JOIN);
		
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addJoin(costJoin);
		sql.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
		resToCostDO = DataAccessUtil.getInstance().get(sql);
		
		return resToCostDO;
	}
	
	/**
	 * Get the Asset Cost details from ResourceToCost Table  in Hashmap
	 * @param assetId
	 * @return
	 */
	public HashMap<String, Double> getAssetCostsAsHashMap(Long assetId) throws Exception{
		
		HashMap<String, Double> assetCosts = new HashMap<String, Double>();
		
		if(assetId != null)
		{
			DataObject costDO = getResToCostDO(assetId);
			
			try {
				if(costDO !=null && costDO.containsTable("ResourceToCost"))
				{
					Iterator costRows = costDO.getRows("ResourceToCost");
					while(costRows.hasNext())
					{
						Row costRow = (Row) costRows.next();
						Double purchaseCost = (Double) costRow.get("PURCHASECOST");
						Double operationalCost = (Double) costRow.get("OPERATIONALCOST");
						Double currentCost = (Double) costRow.get("CURRENTCOST");
						Double totalCost = (Double) costRow.get("TOTALCOST");
						
						assetCosts.put("PurchaseCost", purchaseCost);
						assetCosts.put("OperationalCost", operationalCost);
						assetCosts.put("CurrentCost", currentCost);
						assetCosts.put("TotalCost", totalCost);
					}
				}
			} catch (DataAccessException e) {
				logger.log(Level.SEVERE, "Exception while fetching Cost of Asset{0}", assetId);
			}
		}
		return assetCosts;
	}
	
	/**
	 * Always inserts a new purchase-cost entry stamped with the current time, then recomputes the
	 * full summary. Calling it twice leaves two purchase-cost rows.
	 */
	public void addPurchaseCost(Long assetId, Double purchaseCost) throws Exception
	{
		Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
		
		DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
		Row costRow = new Row("ResourceCost");
		costRow.set("RESOURCEID", assetId);
		costRow.set("RESOURCECOSTFACTORID", costFactorId);
		costRow.set("COST", purchaseCost);
		costRow.set("DATE", new Long(System.currentTimeMillis()));
		dataObj.addRow(costRow);
		ResourcesUtil.getInstance().add(dataObj);
		updateAssetCosts(assetId, true);
	}
	
	/**
	 * Changes COST on every purchase-cost row of the resource but does not touch ResourceToCost.
	 * The summary reflects the new cost only after a later updateAssetCosts call.
	 */
	public void updatePurchaseCost(Long assetId, Double purchaseCost) throws Exception
	{
		Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
		UpdateQuery updQry = new UpdateQueryImpl("ResourceCost");
		updQry.setUpdateColumn("COST", purchaseCost);
		Criteria updCrt = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), assetId, QueryConstants.EQUAL); 
		updCrt = updCrt.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId, QueryConstants.EQUAL));
		updQry.setCriteria(updCrt);
		ResourcesUtil.getInstance().update(updQry);
	}

}
