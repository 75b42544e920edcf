package com.adventnet.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;

import java.util.Map;

/**
 * Records a scanned workstation: the task's user object is a map with WORKSTATIONNAME, SCAN_TYPE
 * and dcMachineId (the scanning application's id for it).
 */
public class DiscoverNode {

    /**
     * Finds the workstation by name, or adds it (in use, on the default site), and maps it to the
     * scanning application's id. Gives the workstation's id, or null without a name.
     */
    public Long discover(TaskContext taskContext) throws Exception {
        Map<?, ?> scan = (Map<?, ?>) taskContext.getUserObject();
        String name = (String) scan.get("WORKSTATIONNAME");
        if (name == null || name.isEmpty()) {
            return null;
        }
        DataAccessUtil dataAccess = DataAccessUtil.getInstance();
        DataObject existing = dataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, QueryConstants.EQUAL, false));
        DataObject dataObject = dataAccess.constructDataObject();
        Object resourceId;
        if (existing.isEmpty()) {
            Row resource = new Row("Resources");
            resource.set("RESOURCENAME", name);
            resource.set("CREATEDTIME", System.currentTimeMillis());
            resource.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Use"));
            resource.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
            dataObject.addRow(resource);
            resourceId = resource.get("RESOURCEID");
        } else {
            resourceId = existing.getFirstRow("Resources").getLong("RESOURCEID");
        }
        Object machineId = scan.get("dcMachineId");
        String appName = String.valueOf(scan.get("SCAN_TYPE"));
        if (machineId != null) {
            dataAccess.delete(new Criteria(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"), machineId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "APPNAME"), appName, QueryConstants.EQUAL)));
            Row map = new Row("Resources_OtherAppsMap");
            map.set("RESOURCEID", resourceId);
            map.set("OTHERAPPID", machineId);
            map.set("APPNAME", appName);
            dataObject.addRow(map);
        }
        dataObject = dataAccess.add(dataObject);
        return existing.isEmpty() ? dataObject.getFirstRow("Resources").getLong("RESOURCEID") : (Long) resourceId;
    }
}
