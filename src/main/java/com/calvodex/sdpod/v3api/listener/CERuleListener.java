/*
 * Keeps a mapping table between instances and groups defined by stored queries in step with
 * database events. afterDBEvent sends group events one way and instance events another. For group
 * events, the group's select query is run in ID-ordered batches and mapping rows are added or
 * deleted directly. For instance events, the event, the table and column names, all group criteria
 * and the thread's helpdesk and user are packed into a JSON message for CERuleUtil.sendMessage.
 * Subclasses supply the names, the criteria, the current mapping records and the test that tells
 * group events from instance events.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.CERuleHandler;
import com.calvodex.sdpod.v3api.utils.CERuleUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.zoho.mickey.ds.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CERuleListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // The subclass decides the branch; every event reaching this listener goes down exactly
        // one of the two paths.
        if (isGroupOperation(event)) { 
            handleGroupOperations(event);
        } else {
            handleInstanceOperations(event);
        }
    }
    
    /**
     * A group DELETE writes no mapping rows here; it only removes the superseded select query, if
     * the request names one.
     */
    protected void handleGroupOperations(EntityEvent event) throws Exception {
        if (event.request.operation == EntityOperation.ADD) {
            handleGroupAddOperation(event);
        } else if(event.request.operation == EntityOperation.UPDATE) {
            handleGroupUpdateOperation(event);
        } else if (event.request.operation == EntityOperation.DELETE) {
            deleteOldSelectQueryId(event.request);
        }
    }
    
    /**
     * Instance ADD and UPDATE are always forwarded, while DELETE is forwarded only when a subclass
     * overrides isMappingDeleteRequired to return true. Any other operation is ignored.
     */
    protected void handleInstanceOperations(EntityEvent event) throws Exception {
        if (event.request.operation == EntityOperation.ADD || event.request.operation == EntityOperation.UPDATE
                || (event.request.operation == EntityOperation.DELETE && isMappingDeleteRequired())) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", event);
            jsonObject.put("mapping_table_name", getMappingTableName());
            jsonObject.put("mapping_instance_column_name", getMappingInstanceColumnName());
            jsonObject.put("mapping_group_column_name", getMappingGroupColumnName());
            jsonObject.put("listener", this);
            jsonObject.put("group_criteria", getGroupCriteria());
            jsonObject.put("helpdesk", MDHThreadLocal.getHelpdesk());
            // JSONObject.NULL is used because org.json's put with a plain null removes the key, so
            // the receiver can still see that "userid" is present but empty.
            jsonObject.put("userid", MDHThreadLocal.getUserId() != null ? MDHThreadLocal.getUserId() : JSONObject.NULL);
            CERuleUtil.sendMessage(jsonObject);
        }
    }
    
    public abstract String getMappingTableName();
    public abstract String getMappingInstanceColumnName();
    public abstract HashMap<Long, JSONArray> getGroupCriteria() throws Exception;
    public abstract List<Record> getInstanceGroupMappingRecords() throws Exception;
    
    /**
     * The default of false keeps instance deletes from being forwarded at all.
     */
    public boolean isMappingDeleteRequired() {
        return false;
    }
    
	/**
	 * The default group column is "GROUPID"; override it when the mapping table names its group
	 * column differently.
	 */
	public String getMappingGroupColumnName() {
		return "GROUPID";
	}
    
    public abstract boolean isGroupOperation(EntityEvent event);
    
    /**
     * Maps the new group's ID to every instance its query matches; nothing is written when no
     * instance matches.
     */
    public void handleGroupAddOperation(EntityEvent event) throws Exception {
        Set<Long> instanceIds = getMatchingInstanceIds(event);
        if (!instanceIds.isEmpty()) {
            CERuleUtil.addGroupMappingEntries(instanceIds, new ArrayList<Long>(Arrays.asList(event.new_beanobj.getId())),
					getMappingTableName(), getMappingGroupColumnName(), getMappingInstanceColumnName());
        }
    }
    
    public void handleGroupUpdateOperation(EntityEvent event) throws Exception {
        // Works only when the request's transient "is_criteria_updated" is the string "true";
        // other updates also skip the old-query cleanup.
        if (event.request != null && "true".equals(event.request.getTransientValue("is_criteria_updated"))) {
            HashSet<Long> oldInstanceIds = new HashSet<Long>();
            List<Record> instanceGroupMappingRecords = getInstanceGroupMappingRecords();
            if (instanceGroupMappingRecords != null && !instanceGroupMappingRecords.isEmpty()) {
                // The subclass's records may cover several groups, so only rows whose group column
                // equals this group's ID count as current members.
                instanceGroupMappingRecords.stream().filter(record -> Objects.equals(event.new_beanobj.getId(), record.getLong(getMappingGroupColumnName())))
						.forEach(record -> oldInstanceIds.add(record.getLong(getMappingInstanceColumnName())));
            }
            
            HashSet<Long> newInstanceIds = getMatchingInstanceIds(event);		
            // Set difference, e.g. old {1,2,3} and new {2,3,4} give removed {1} and added {4}, and
            // rows for 2 and 3 are left untouched.
            Set<Long> removedIds = new HashSet<Long>(oldInstanceIds);
            removedIds.removeAll(newInstanceIds);
            Set<Long> addedIds = new HashSet<Long>(newInstanceIds);
            addedIds.removeAll(oldInstanceIds);
            if (!removedIds.isEmpty()) {
                Criteria criteria = new Criteria(Column.getColumn(getMappingTableName(), getMappingInstanceColumnName()),
						removedIds.toArray(), QueryConstants.IN);
				// The delete is limited to this group's rows, so the same instances stay mapped to
				// other groups.
				criteria = criteria.and(new Criteria(Column.getColumn(getMappingTableName(), getMappingGroupColumnName()),
						event.new_beanobj.getId(), QueryConstants.EQUAL));
                ResourcesUtil.getInstance().delete(criteria);
            }
            if (!addedIds.isEmpty()) {
				CERuleUtil.addGroupMappingEntries(addedIds, new ArrayList<Long>(Arrays.asList(event.new_beanobj.getId())),
						getMappingTableName(), getMappingGroupColumnName(), getMappingInstanceColumnName());
            }
            // Runs after reconciliation, because the new membership was computed from the bean's
            // current "query_id", not the old one.
            deleteOldSelectQueryId(event.request);
        }
    }
    
    /**
     * Runs the group's stored query with keyset paging on the instance ID column and collects
     * every matching ID. Each pass asks only for IDs greater than the largest one seen so far.
     */
    public HashSet<Long> getMatchingInstanceIds(EntityEvent event) throws Exception {
        HashSet<Long> toReturn = new HashSet<Long>();
        int batchSize = 10000;
        long lastMaxId = 0;
        boolean hasMoreRows = true;
        ArrayList<Long> instanceIds = null;
        SelectQuery selectQuery = QueryUtil.getSelectQuery(event.new_beanobj.getLong("query_id"));
        selectQuery.setRange(new Range(0, batchSize));
        // Assumes the entity's handler is a CERuleHandler; any other handler fails with a
        // ClassCastException.
        Field idField = ((CERuleHandler) event.getEntity().getHandlerInstance()).getInstanceEntity().getIdentifierField();
        SortColumn descSortCol = new SortColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()), false);
        // Any descending sort on the ID is swapped for an ascending one, so the last ID of each
        // batch is its largest and paging can resume from it.
        selectQuery.removeSortColumn(descSortCol);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()), true));
        // Helpdesk criteria are added once, before the loop, and captured into originalCriteria,
        // so every batch is ANDed with them.
        MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery); 
        Criteria originalCriteria = selectQuery.getCriteria();
        while (hasMoreRows) {
            // E.g. if the first batch of 10000 ends at ID 12345, the next query asks for ID >
            // 12345.
            Criteria criteria = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), lastMaxId, QueryConstants.GREATER_THAN);
            if (originalCriteria != null) {
                selectQuery.setCriteria(originalCriteria.and(criteria));
            } else {
                selectQuery.setCriteria(criteria);
            }
            instanceIds = (ArrayList<Long>) SDQueryExecutor.execQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery), dataSet -> {
                ArrayList<Long> ids = new ArrayList<Long> ();
                while (dataSet.next()) {
                    // Reads each ID by the identifier field's name, which must match the column
                    // label in the generated SQL.
                    ids.add(dataSet.getAsLong(idField.getName()));
                }
                return ids;
            });
            // The loop stops only on an empty batch, so even a short last batch costs one more
            // query.
            if (!instanceIds.isEmpty()) {
                lastMaxId = instanceIds.get(instanceIds.size() - 1);
                toReturn.addAll(instanceIds);
            } else {
                hasMoreRows = false;
            }
        }
        return toReturn;
    }

    private void deleteOldSelectQueryId(APIRequest apiRequest) throws Exception {
        // The transient value must be a Long or absent; any other type fails the cast.
        Long oldQueryId = (Long) apiRequest.getTransientValue("old_query_id");
        if (oldQueryId != null) {
            Criteria criteria = new Criteria(Column.getColumn("SelectQuery", "QUERYID"), oldQueryId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(criteria);
        }
    }
}
