package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Discovery types ("DiscoveryTypeConstants": TYPEID, TYPE) and the ids other applications give
 * to assets ("Resources_OtherAppsMap": RESOURCEID, OTHERAPPID, APPNAME).
 */
public class NodeDiscovery {

    private static NodeDiscovery instance;

    public static synchronized NodeDiscovery getInstance() {
        if (instance == null) {
            instance = new NodeDiscovery();
        }
        return instance;
    }

    public Long getDiscoveryTypeConstant(String type) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("DiscoveryTypeConstants", new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPE"), type, QueryConstants.EQUAL, false));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("DiscoveryTypeConstants").getLong("TYPEID");
    }

    public Long getOtherAppIdForAsset(Long resourceId, String appName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "APPNAME"), appName, QueryConstants.EQUAL, false));
        DataObject dataObject = DataAccessUtil.getInstance().get("Resources_OtherAppsMap", criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("Resources_OtherAppsMap").getLong("OTHERAPPID");
    }

    /** The assets the application knows, with their mapping rows. */
    public DataObject getResourcesOtherAppDO(String appName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        query.addSelectColumn(Column.getColumn("Resources", "*"));
        query.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "*"));
        query.addJoin(new Join("Resources", "Resources_OtherAppsMap", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Resources_OtherAppsMap", "APPNAME"), appName, QueryConstants.EQUAL, false));
        return DataAccessUtil.getInstance().get(query);
    }
}
