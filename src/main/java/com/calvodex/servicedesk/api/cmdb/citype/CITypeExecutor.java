package com.calvodex.servicedesk.api.cmdb.citype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.api.cmdb.ci.CIExecutor;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The CI types of the older XML API, through the v3 API (ci_types), whose licence check stands in front of them. Input of
 * add: {@code <API><citypes><citype><name>T</name><description>..</description><parent>P</parent></citype></citypes></API>}
 * (without a parent, the type is one of the root CI type's).
 */
public class CITypeExecutor extends CIExecutor {

    private static final int PAGE_SIZE = 25;

    public CITypeExecutor(Long technicianId) {
        super(technicianId);
    }

    /** The EntityDefinition row of the CI type of that name (empty when there is none). */
    public static DataObject getCitypeDobj(String ciTypeName) throws Exception {
        return DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("cmdb"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), ciTypeName, QueryConstants.EQUAL, false)));
    }

    public String add(Document input) throws Exception {
        NodeList types = input.getElementsByTagName("citype");
        if (types.getLength() == 0) {
            throw new SDPAPIException("The input has no citype", 3016);
        }
        int added = 0;
        for (int i = 0; i < types.getLength(); i++) {
            Element citype = (Element) types.item(i);
            String name = text(citype, "name");
            if (name != null && !name.isEmpty()) {
                String parent = text(citype, "parent");
                v3("ci_type", null, EntityOperation.ADD, new JSONObject().put("ci_type", new JSONObject().put("display_name", name).put("name", "ci_" + name.toLowerCase().replaceAll("[^a-z0-9]+", "_"))
                        .putOpt("description", text(citype, "description")).put("parent", new JSONObject().put("id", parent == null ? id("ci_type", "name", "cmdb") : id("ci_type", "display_name", parent)))));
                added++;
            }
        }
        return answer(newDocument("add"), "add", added + " of " + types.getLength() + " CI type(s) added", added == types.getLength() ? "200" : "3002",
                added == types.getLength() ? "Success" : "Failed", null);
    }

    /** The CI types of that page ({@value #PAGE_SIZE} a page, from 1). */
    public String read(int pageNumber) throws Exception {
        JSONObject listInfo = new JSONObject().put("start_index", Math.max(0, pageNumber - 1) * PAGE_SIZE + 1).put("row_count", PAGE_SIZE);
        JSONArray types = v3("ci_type", null, EntityOperation.GET, new JSONObject().put("list_info", listInfo)).getJSONArray("ci_types");
        Document doc = newDocument("read");
        Element details = doc.createElement("Details");
        Element list = doc.createElement("citypes");
        for (int i = 0; i < types.length(); i++) {
            Element citype = doc.createElement("citype");
            addParameter(doc, citype, "ID", types.getJSONObject(i).get("id"));
            addParameter(doc, citype, "Name", types.getJSONObject(i).get("display_name"));
            list.appendChild(citype);
        }
        details.appendChild(list);
        return answer(doc, "read", "CI types of page " + pageNumber, "200", "Success", details);
    }

    private static String count(String operation, long count) throws Exception {
        Document doc = newDocument(operation);
        Element details = doc.createElement("Details");
        Element countTag = doc.createElement("count");
        countTag.setTextContent(String.valueOf(count));
        details.appendChild(countTag);
        return answer(doc, operation, "Count", "200", "Success", details);
    }

    public String getCount() throws Exception {
        return count("read", list("ci_type", null).length());
    }

    public String getCICount(String ciTypeName) throws Exception {
        return count("read", list("ci", is("module.id", id("ci_type", "display_name", ciTypeName))).length());
    }

    public String deleteCIType(String ciTypeName) throws Exception {
        v3("ci_type", id("ci_type", "display_name", ciTypeName), EntityOperation.DELETE, null);
        return answer(newDocument("delete"), "delete", "CI type " + ciTypeName + " deleted", "200", "Success", null);
    }

    public String getCITypeDetails(String ciTypeName) throws Exception {
        Long id = id("ci_type", "display_name", ciTypeName);
        JSONObject type = v3("ci_type", id, EntityOperation.GET, null).getJSONObject("ci_type");
        Document doc = newDocument("read");
        Element details = doc.createElement("Details");
        Element citype = doc.createElement("citype");
        addParameter(doc, citype, "ID", id);
        addParameter(doc, citype, "Name", type.get("display_name"));
        addParameter(doc, citype, "Description", type.optString("description"));
        addParameter(doc, citype, "CI Count", list("ci", is("module.id", id)).length());
        details.appendChild(citype);
        return answer(doc, "read", "CI type " + ciTypeName, "200", "Success", details);
    }
}
