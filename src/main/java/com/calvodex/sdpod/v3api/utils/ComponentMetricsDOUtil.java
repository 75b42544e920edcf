/*
 * Counts, per component definition, how many distinct resources are linked to it, and turns the
 * result into JSON. The id-based entry points get a criteria from ComponentDO and wrap it in a
 * grouped left-join query. The query runs through the custom view manager to give a table model,
 * whose id, name and count columns are then located by alias and read row by row. A single-row
 * result becomes a flat object, and a multi-row result becomes an object keyed by component id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComponentMetricsDOUtil extends CommonDO {
	
	private static final Logger LOGGER = Logger.getLogger(ComponentMetricsDOUtil.class.getName());
	private static ComponentMetricsDOUtil util = null;
	
	/**
	 * Creates the shared instance on the first call; if construction throws, the exception is
	 * dropped, util stays null and null is returned, so a later call tries again.
	 */
	public static ComponentMetricsDOUtil getInstance() {
		if(util == null) {
			try {
				util = new ComponentMetricsDOUtil();
			}
			catch(Exception exception) {
				
			}
		}
		return util;
	}
	
	public JSONObject getDependenciesCountObject(Long[] productIds) throws Exception {
		CVTableModel model = getDependenciesCountModel(productIds);
		return getDependenciesCountObject(model);
    }
	
	public JSONObject getDependenciesCountObject(Long productId) throws Exception {
		CVTableModel model = getDependenciesCountModel(productId);
		return getDependenciesCountObject(model);
    }
	
	/**
	 * Returns null for a null id array without querying; otherwise the criteria from ComponentDO
	 * limits which ComponentDefinition rows are counted.
	 */
	public CVTableModel getDependenciesCountModel(Long[] productIds) throws Exception {
        if(productIds != null) {
    		Criteria criteria = ComponentDO.getInstance().getCriteria(productIds);
            SelectQuery selectQuery = getDependenciesCountQuery(criteria);
            return getModel(selectQuery);
        }
        return null;
	}
	
	public CVTableModel getDependenciesCountModel(Long productId) throws Exception {
        if(productId != null) {
    		Criteria criteria = ComponentDO.getInstance().getCriteria(productId);
            SelectQuery selectQuery = getDependenciesCountQuery(criteria);
            return getModel(selectQuery);
        }
        return null;
	}
	
	/**
	 * Yields one row per component with id, name and distinct resource count, ordered by component
	 * id, or null when no criteria is given.
	 */
	public SelectQuery getDependenciesCountQuery(Criteria criteria) {
    	if(criteria != null) {
			// The left join keeps components with no resources; their joined RESOURCEID is null,
			// so their distinct count is 0.
			Join resourceProductJoin = new Join("ComponentDefinition", "Resources", new String[]{"COMPONENTID"}, 
					new String[]{"COMPONENTID"}, Join.LEFT_JOIN);

			List columns = new ArrayList(3);
			columns.add(Column.getColumn("ComponentDefinition", "COMPONENTID"));
			columns.add(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
			
			// group by the component columns only, before the count column is added
			GroupByClause gbc = new GroupByClause(columns);
			
			// The alias resource_count is what getDependenciesCountObject(CVTableModel) matches to
			// find the count column, so the two must stay in step.
			columns.add(Column.getColumn("Resources", "RESOURCEID", "resource_count").distinct().count()); // COUNT(DISTINCT(RESOURCES.RESOURCEID)) as resource_count
	
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
			selectQuery.addSelectColumns(columns);
			selectQuery.addJoin(resourceProductJoin);
			selectQuery.setCriteria(criteria);
			selectQuery.setGroupByClause(gbc);

			SortColumn sc = new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"), true); // order by
	        selectQuery.addSortColumn(sc);
			return selectQuery;
    	}
        return null;
	}
	
	/**
	 * The cast assumes the view data returned for the query holds a CVTableModel.
	 */
	public CVTableModel getModel(SelectQuery selectQuery) throws Exception {
		CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(selectQuery));
        return (CVTableModel)viewData.getModel();
	}

    /**
     * Records the position of each known alias, read from the column that getBaseColumn returns,
     * so row values can be fetched by index whatever the column order. For the query built above
     * the indexes come out as 0, 1 and 2. A null model or an empty column array leaves all three
     * at -1 and still delegates.
     */
    public JSONObject getDependenciesCountObject(CVTableModel model) throws Exception {

		int productIdIndex = -1;
		int productNameIndex = -1;
		int resourceCountIndex = -1;

        if(model != null) {
            Column[] columns = model.getColumns();
            if(columns != null) {
                int length = columns.length;
                if(length > 0) {
					for(int i=0; i<length; i++) {
                        Column column = columns[i];
                        Column baseColumn = getBaseColumn(column);
                        if(baseColumn != null) {
                            String columnAlias = baseColumn.getColumnAlias();
							if(columnAlias != null) {
                                switch(columnAlias) {
								case "COMPONENTID":
									productIdIndex = i;
									break;
								case "COMPONENTNAME":
									productNameIndex = i;
									break;
								case "resource_count":
									resourceCountIndex = i;
									break;
								}
							}
						}
					}
				}
			}
		}
		return getDependenciesCountObject(productIdIndex, productNameIndex, resourceCountIndex, model);
	}

	/**
	 * Shapes the JSON by row count: exactly one row gives {product_name, resource_count} with no
	 * id, and zero rows give an empty object. Two or more rows give one entry per row keyed by the
	 * id as a string; for example, rows (7, "Mail", 3) and (9, "Web", 0) give
	 * {"7":{...,"resource_count":3},"9":{...,"resource_count":0}}. A null model gives
	 * {"resource_count":0}.
	 */
	public JSONObject getDependenciesCountObject(int productIdIndex, int productNameIndex, int resourceCountIndex, CVTableModel model) throws Exception {
		JSONObject countObject = new JSONObject();
		
		if(model != null) {
        	long size = model.getRowCount();
        	CVTableModelImpl modelImp = (CVTableModelImpl)model;
			if(size == 1L) {
				CVTableModelRow row = modelImp.getCVTableModelRow(0);
			 	if(row != null) {
					List valueList = row.getRowContents();
					
					String product_name = (String)valueList.get(productNameIndex);
					// The cast expects the count to be an Integer in the model row.
					Integer resource_count = (Integer)valueList.get(resourceCountIndex);

					countObject.put("product_name", product_name);
					countObject.put("resource_count", resource_count);
				}
			}
			else {
				for(int i=0; i<size; i++) {
					CVTableModelRow row = modelImp.getCVTableModelRow(i);
				 	if(row != null) {
						List valueList = row.getRowContents();
						
						Long productId = (Long)valueList.get(productIdIndex);
						String product_name = (String)valueList.get(productNameIndex);
						Integer resource_count = (Integer)valueList.get(resourceCountIndex);

						String productIdStr = String.valueOf(productId);
						JSONObject obj = new JSONObject();

						obj.put("product_name", product_name);
						obj.put("resource_count", resource_count);
						countObject.put(productIdStr, obj);
					}
				}
			}
		}
		else {
			countObject.put("resource_count", 0);
		}
		return countObject;
	}
}
