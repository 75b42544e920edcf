package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The relationship map of a configuration item: its related items ("InstanceRelationship":
 * INSTANCE_ID, RELATED_INSTANCE_ID, RELATIONSHIP_NAME) as nodes and links.
 */
public class CMDBXmlUtil {

    private static CMDBXmlUtil instance;

    public static synchronized CMDBXmlUtil getInstance() {
        if (instance == null) {
            instance = new CMDBXmlUtil();
        }
        return instance;
    }

    public JSONObject getCIDetails(Long ciId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
        JSONObject ci = new JSONObject().put("id", ciId);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("CI");
            ci.put("name", row.getString("CINAME")).put("citype_id", row.get("CITYPEID"));
        }
        return ci;
    }

    /**
     * The items related to the item either way, except those already on the map, that the user may
     * see: {"nodes": [...], "links": [{"source", "target", "name"}]}.
     */
    public JSONObject getCIRelationshipDetailsAsJSON(Long ciId, Vector alreadyMapped, Long userId) throws Exception {
        JSONArray nodes = new JSONArray();
        JSONArray links = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "INSTANCE_ID"), ciId, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("InstanceRelationship", "RELATED_INSTANCE_ID"), ciId, QueryConstants.EQUAL));
        Iterator<Row> it = DataAccessUtil.getInstance().get("InstanceRelationship", criteria).getRows("InstanceRelationship");
        while (it.hasNext()) {
            Row row = it.next();
            Long source = row.getLong("INSTANCE_ID");
            Long target = row.getLong("RELATED_INSTANCE_ID");
            Long other = ciId.equals(source) ? target : source;
            if (alreadyMapped.contains(String.valueOf(other)) || alreadyMapped.contains(other) || !CMDBUtil.getInstance().isUserAllowedForCI(userId, other)) {
                continue;
            }
            nodes.put(getCIDetails(other));
            links.put(new JSONObject().put("source", source).put("target", target).put("name", row.getString("RELATIONSHIP_NAME")));
        }
        return new JSONObject().put("nodes", nodes).put("links", links);
    }
}
