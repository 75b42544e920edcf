/*
 * Keeps the rows of a mapping table in step with rule-based group membership of entity instances.
 * A queued message JSON carries the event, an optional operation, group criteria keyed by group
 * id, the mapping table and column names, and for updates a listener. consumeMessageQueueData
 * dispatches on the operation. Add evaluates each group's rule against the new bean and inserts a
 * row for each matching group; update diffs the groups recorded earlier against those matching now
 * and deletes or inserts only the difference; delete removes the instance's mapping rows.
 * sendMessage queues such a message as a task.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.CERuleListener;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.asset.task.InstanceGroupMapping;
import com.zoho.mickey.ds.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class CERuleUtil {

    /**
     * Created eagerly when the class loads; getInstance only returns it.
     */
    private static final CERuleUtil UTIL = new CERuleUtil();

    public static CERuleUtil getInstance() throws Exception {
        return UTIL;
    }

    public void consumeMessageQueueData(JSONObject messageObj) throws Exception {
        EntityEvent event = (EntityEvent) messageObj.get("event");
        APIRequest apiRequest = event.request;
        // An "operation" entry in the message overrides the request's operation; any operation
        // other than ADD, UPDATE or DELETE does nothing.
        EntityOperation operation = messageObj.has("operation") ? (EntityOperation) messageObj.get("operation") : apiRequest.operation;
        if (operation == EntityOperation.ADD) {
            handleInstanceAddOperation(messageObj);
        } else if (operation == EntityOperation.UPDATE) {
            handleInstanceUpdateOperation(messageObj);
        } else if (operation == EntityOperation.DELETE) {
            handleInstanceDeleteOperation(messageObj);
        }
    }

    public void handleInstanceAddOperation(JSONObject messageObj) throws Exception {
        EntityEvent event = (EntityEvent) messageObj.get("event");
        // Each key of group_criteria is a group id whose value is the rule array for that group.
        Set<Long> groupIds = getMatchingGroupIds(event, messageObj.getJSONObject("group_criteria"));

        if (!groupIds.isEmpty()){
            // Only the new instance's id is mapped, once to each matched group.
            addGroupMappingEntries(new ArrayList<>(Arrays.asList(event.new_beanobj.getId())), groupIds, messageObj);
        }
    }

    public void handleInstanceUpdateOperation(JSONObject messageObj) throws Exception {
        EntityEvent event = (EntityEvent) messageObj.get("event");
        Long instanceId = event.new_beanobj.getId();
        // Earlier memberships come from the records held by the message's listener, not from a
        // fresh query of the mapping table.
        Set<Long> oldGroupIds = getOldMatchingGroupIds(instanceId, messageObj);

        Set<Long> newGroupIds = getMatchingGroupIds(event, messageObj.getJSONObject("group_criteria"));

        // Two set differences: old {1,2} and new {2,3} give removed {1} and added {3}, and the row
        // for group 2 is left alone.
        Set<Long> removedIds = new HashSet<>(oldGroupIds);
        removedIds.removeAll(newGroupIds);

        Set<Long> addedIds = new HashSet<>(newGroupIds);
        addedIds.removeAll(oldGroupIds);

        if (!removedIds.isEmpty()) {
            // The delete matches the removed groups and this instance together, so other
            // instances' rows in those groups stay.
            Criteria criteria = new Criteria(Column.getColumn(messageObj.getString("mapping_table_name"), messageObj.getString("mapping_group_column_name")), removedIds.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn(messageObj.getString("mapping_table_name"), messageObj.getString("mapping_instance_column_name")), instanceId, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().delete(criteria);
        }

        // add mappings for newly matched group ids
        if (!addedIds.isEmpty()) {
            addGroupMappingEntries(new ArrayList<>(Arrays.asList(instanceId)), addedIds, messageObj);
        }
    }

    public void handleInstanceDeleteOperation(JSONObject messageObj) throws Exception {
        // optLong gives 0 when "instance_id" is absent, and 0 makes the id fall back to the
        // event's old bean.
        Long instanceId = messageObj.optLong("instance_id");
        if (instanceId == 0) {
            EntityEvent event = (EntityEvent) messageObj.get("event");
            instanceId = event.old_ro_beanobj.getId();
        }
        Criteria criteria = new Criteria(Column.getColumn(messageObj.getString("mapping_table_name"), messageObj.getString("mapping_instance_column_name")), instanceId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(criteria);
    }

    public HashSet<Long> getOldMatchingGroupIds(Long instanceId, JSONObject messageObj) throws Exception {
        HashSet<Long> groupIds = new HashSet<>();
        // The "listener" entry must be a CERuleListener; its records can cover several instances,
        // so they are filtered by the instance column.
        CERuleListener listener = (CERuleListener) messageObj.get("listener");
        List<Record> instanceGroupMappingRecords = listener.getInstanceGroupMappingRecords();
        if (instanceGroupMappingRecords == null || instanceGroupMappingRecords.isEmpty()) {
            return groupIds;
        }

        // Long.valueOf boxes the column value so Objects.equals compares a Long with the Long
        // instanceId.
        instanceGroupMappingRecords.stream()
                .filter(record -> Objects.equals(Long.valueOf(record.getLong(messageObj.getString("mapping_instance_column_name"))), instanceId))
                .forEach(record -> groupIds.add(record.getLong(messageObj.getString("mapping_group_column_name"))));
        return groupIds;
    }

    public HashSet<Long> getMatchingGroupIds(EntityEvent event, JSONObject groupCriteria) {
        HashSet<Long> groupIds = new HashSet<>();
        // Every key must parse as a long; the rule is evaluated on a holder built from the entity
        // and the new bean, with null as the middle argument.
        groupCriteria.keys().forEachRemaining(key -> {
            Rule rule = RuleParser.getRule(groupCriteria.getJSONArray(key));
            EntityDOHolder holder = new EntityDOHolder(event.getEntity(), null, event.new_beanobj);
            boolean result = rule.eval(holder);
            // if rule passes then add
            if (result) {
                groupIds.add(Long.parseLong(key));
            }
        });
        return groupIds;
    }

    /**
     * Reads the table and column names from the message and delegates to the overload below.
     */
    public static void addGroupMappingEntries(Collection<Long> instanceIds, Collection<Long> groupIds, JSONObject messageObj) throws Exception {
        String mappingTableName = messageObj.getString("mapping_table_name");
        String mappingGroupColumnName = messageObj.getString("mapping_group_column_name");
        String mappingInstanceColumnName = messageObj.getString("mapping_instance_column_name");
        addGroupMappingEntries(instanceIds, groupIds, mappingTableName, mappingGroupColumnName, mappingInstanceColumnName);
    }

    public static void addGroupMappingEntries(Collection<Long> instanceIds, Collection<Long> groupIds, final String mappingTable, final String mappingGroupCol, final String mappingInstanceCol) throws Exception {
        // A row is added for every group and instance pair and the batch is written once the table
        // holds 10000 rows, so 3 groups × 7000 instances = 21000 rows go out as 10000, 10000 and a
        // last 1000.
        final int batchSize = 10000;
        // A one-element array lets the lambdas swap in a new DataObject after each write, since
        // captured locals must be effectively final.
        DataObject[] dataObject = {ResourcesUtil.getInstance().constructDataObject()};
        groupIds.forEach(groupId -> {
            instanceIds.forEach(instanceId -> {
                Row row = new Row(mappingTable);
                row.set(mappingGroupCol, groupId);
                row.set(mappingInstanceCol, instanceId);
                try {
                    dataObject[0].addRow(row);
                    if (dataObject[0].size(mappingTable) >= batchSize) {
                        ResourcesUtil.getInstance().add(dataObject[0]);
                        dataObject[0] = ResourcesUtil.getInstance().constructDataObject();
                    }
                } catch (Exception e) {
                    // forEach lambdas cannot throw checked exceptions, so a failure is wrapped and
                    // ends the loop, leaving rows already written in place.
                    throw new RuntimeException(e);
                }
            });
        });
        // Writes the remainder; nothing is written if the last batch was flushed exactly or either
        // collection was empty.
        if (!dataObject[0].isEmpty()) ResourcesUtil.getInstance().add(dataObject[0]);
    }

    public static void sendMessage(JSONObject messageObj) throws Exception {
        // The message object is passed as the task's data, and the task class is looked up by the
        // simple name of InstanceGroupMapping.
        ResourcesUtil.getInstance().getTaskEngine().forceExecuteTask(ResourcesUtil.getInstance().getTaskClassName(InstanceGroupMapping.class.getSimpleName()), 10L, null, null, -1, messageObj, "InstanceGroupMapping"); // No I18N
    }
}
