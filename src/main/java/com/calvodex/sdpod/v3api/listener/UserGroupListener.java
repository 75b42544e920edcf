package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;

/**
 * Keeps the users of each user group (UserGroupMapping) in step with the groups' criteria: a group's
 * change maps its users at once, a user's change is mapped by the InstanceGroupMapping task.
 */
public class UserGroupListener extends CERuleListener {

    @Override
    public String getMappingTableName() {
        return "UserGroupMapping";
    }

    @Override
    public String getMappingInstanceColumnName() {
        return "USERID";
    }

    @Override
    public boolean isGroupOperation(EntityEvent event) {
        return "user_group".equals(event.getEntity().getName());
    }

    /** Each group's criteria by its id. */
    @Override
    public HashMap<Long, JSONArray> getGroupCriteria() throws Exception {
        HashMap<Long, JSONArray> criteria = new HashMap<>();
        for (Iterator<Row> rows = DataAccess.get("UserGroup", null).getRows("UserGroup"); rows.hasNext(); ) {
            Row row = rows.next();
            criteria.put(row.getLong("GROUPID"), new JSONArray((String) row.get("CRITERIA")));
        }
        return criteria;
    }

    @Override
    public List<Record> getInstanceGroupMappingRecords() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(getMappingTableName()));
        query.addSelectColumn(Column.getColumn(getMappingTableName(), "*"));
        return Records.query(query).stream().collect(Collectors.toList());
    }
}
