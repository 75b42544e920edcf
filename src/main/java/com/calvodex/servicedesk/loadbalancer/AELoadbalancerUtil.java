/*
 * Reads and writes the node settings kept as name/value rows of the LoadBalancerConfig table,
 * through one shared instance. Every read and write first loads the whole table with getConfig,
 * then picks the row by PARAM_NAME in memory with getParam; set changes that row or adds a new one
 * when the name is absent. The boolean getters parse the stored text, so a missing row reads as
 * false, while a missing PRIMARY_NODE makes every node primary. changeToStandaloneIfAttachPathDown
 * ties these together: an unwritable attachment path is recorded as down and ENABLED is turned
 * off.
 */
package com.calvodex.servicedesk.loadbalancer;

import java.io.File;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * Running behind a load balancer with other nodes: the settings of the nodes (LoadBalancerConfig
 * PARAM_NAME/PARAM_VALUE: ENABLED, PRIMARY_NODE, ATTACHMENT_PATH, ATTACHMENT_PATH_DOWN, ATTACHMENT_SIZE);
 * this node is the one named by the setting sdp.node.name (default this host's name).
 */
public class AELoadbalancerUtil {

    private static final AELoadbalancerUtil INSTANCE = new AELoadbalancerUtil();

    public static AELoadbalancerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Filters rows already loaded in dobj, so no new query runs here; get and set both treat a
     * null result as a setting that has no row yet.
     */
    private Row getParam(DataObject dobj, String name) throws Exception {
        return dobj.getRow("LoadBalancerConfig", new Criteria(Column.getColumn("LoadBalancerConfig", "PARAM_NAME"), name, QueryConstants.EQUAL));
    }

    /**
     * Selects all columns of every row, so each get or set reads the table afresh instead of a
     * cached copy.
     */
    private DataObject getConfig() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("LoadBalancerConfig"));
        sq.addSelectColumn(Column.getColumn("LoadBalancerConfig", "*"));
        return DataAccess.get(sq);
    }

    private String get(String name) throws Exception {
        Row row = getParam(getConfig(), name);
        return row == null ? null : (String) row.get("PARAM_VALUE");
    }

    /**
     * Absent names become a new row added on its own; present ones are changed in the loaded
     * DataObject and written back with update.
     */
    private void set(String name, String value) throws Exception {
        DataObject dobj = getConfig();
        Row row = getParam(dobj, name);
        if (row == null) {
            row = new Row("LoadBalancerConfig");
            row.set("PARAM_NAME", name);
            row.set("PARAM_VALUE", value);
            WritableDataObject added = new WritableDataObject();
            added.addRow(row);
            DataAccess.add(added);
        } else {
            row.set("PARAM_VALUE", value);
            dobj.updateRow(row);
            DataAccess.update(dobj);
        }
    }

    /**
     * The default argument is evaluated before getProperty runs, so the host name is looked up
     * even when sdp.node.name is set, and a failed lookup throws either way.
     */
    private static String nodeName() throws Exception {
        return System.getProperty("sdp.node.name", java.net.InetAddress.getLocalHost().getHostName());
    }

    public boolean isEnabled() throws Exception {
        return Boolean.parseBoolean(get("ENABLED"));
    }

    public boolean isPrimary() throws Exception {
        String primary = get("PRIMARY_NODE");
        // Case-sensitive: PRIMARY_NODE "app1" with node name "app1" gives true, with "app2" false;
        // no PRIMARY_NODE row gives true on every node.
        return primary == null || primary.equals(nodeName());
    }

    public boolean isAttachmentPathDown() throws Exception {
        return Boolean.parseBoolean(get("ATTACHMENT_PATH_DOWN"));
    }

    public void setAttachmentPathStatus(boolean down) throws Exception {
        set("ATTACHMENT_PATH_DOWN", String.valueOf(down));
    }

    /**
     * A null size goes through String.valueOf(Object) and is stored as the text "null".
     */
    public void updateAttachSizeInLoadbalancerConfig(Long attachmentSize) throws Exception {
        set("ATTACHMENT_SIZE", String.valueOf(attachmentSize));
    }

    /** When the shared attachment path cannot be reached, marks it down and runs this node alone. */
    public void changeToStandaloneIfAttachPathDown() throws Exception {
        String path = get("ATTACHMENT_PATH");
        // Only a configured path is checked; canWrite is false both for a path that does not exist
        // and for one without write permission, so either case turns this node standalone.
        if (path != null && !new File(path).canWrite()) {
            // The down flag and ENABLED are two separate database writes, the flag first, so a
            // failure on the second leaves the path marked down with the node still enabled.
            setAttachmentPathStatus(true);
            set("ENABLED", "false");
        }
    }
}
