package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The CIs of the older XML API, through the v3 API (cis), whose licence check stands in front of them. Input: {@code <API><citype><name>T</name><criterias><criteria><parameter><name>CI
 * Name</name><value>..</value></parameter></criteria></criterias><records><record><parameter>..
 * </parameter></record></records><newvalue><record>..</record></newvalue></citype></API>}. The
 * answer is an XML document with the operation's result and the records.
 */
public class CIExecutor {

    private static final CIExecutor INSTANCE = new CIExecutor(null);
    protected final Long technicianId;

    public CIExecutor(Long technicianId) {
        this.technicianId = technicianId;
    }

    public static CIExecutor getInstance() {
        return INSTANCE;
    }

    /** The rows of the table (with the joins) of those columns that match. */
    public DataObject getDataObject(Table table, ArrayList<Column> columns, Criteria criteria, ArrayList<Join> joins) throws Exception {
        SelectQuery query = new SelectQueryImpl(table);
        for (Join join : joins == null ? new ArrayList<Join>() : joins) {
            query.addJoin(join);
        }
        for (Column column : columns) {
            query.addSelectColumn(column);
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    public static Document newDocument(String operation) throws Exception {
        Document doc = SDPAPIModuleExecutor.parse("<API version=\"1.0\"><response><operation name=\"" + operation + "\"/></response></API>");
        return doc;
    }

    public static String answer(Document doc, String operation, String message, String statusCode, String status, Element details) throws Exception {
        Object version = SDPAPIXMLUtil.getInstance().getAPISettings().isEmpty() ? "1.0" : SDPAPIXMLUtil.getInstance().getAPISettings().getFirstValue("APISettings", "APIVERSION");
        SDPAPIXMLUtil.getInstance().updateTagInformation(doc, String.valueOf(version), operation);
        SDPAPIXMLUtil.getInstance().updateSuccessInformation(doc, message, null, null, statusCode, status);
        if (details != null) {
            doc.getElementsByTagName("operation").item(0).appendChild(details);
        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
    }

    public static String text(Element parent, String tag) {
        Node node = parent.getElementsByTagName(tag).item(0);
        return node == null ? null : node.getTextContent().trim();
    }

    /** The value of the parameter of that name among the element's parameters. */
    public static String parameter(Element parent, String name) {
        org.w3c.dom.NodeList parameters = parent.getElementsByTagName("parameter");
        for (int i = 0; i < parameters.getLength(); i++) {
            Element parameter = (Element) parameters.item(i);
            if (name.equalsIgnoreCase(text(parameter, "name"))) {
                return text(parameter, "value");
            }
        }
        return null;
    }

    public static void addParameter(Document doc, Element record, String name, Object value) {
        Element parameter = doc.createElement("parameter");
        Element nameTag = doc.createElement("name");
        nameTag.setTextContent(name);
        Element valueTag = doc.createElement("value");
        valueTag.setTextContent(value == null ? "" : value.toString());
        parameter.appendChild(nameTag);
        parameter.appendChild(valueTag);
        record.appendChild(parameter);
    }

    /** The v3 API's answer to the operation on the entity (its record of the id, or the records the input's list_info selects); its refusal is this API's error. */
    protected JSONObject v3(String entity, Long id, EntityOperation operation, JSONObject input) throws Exception {
        APIRequest call = SDPAPIUtil.invokeAPICall(entity, id, operation, input, null, null, null, false, false, true, technicianId, false, null, false, true);
        JSONObject answer = call.er.getResultJSON(operation);
        if (!SDPAPIUtil.isAPICallSuccessfull(call)) {
            JSONObject message = answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
            throw new SDPAPIException(message.optString("message"), message.getInt("status_code"));
        }
        return answer;
    }

    /** The entity's records that the search criteria select (all without). */
    protected JSONArray list(String entity, JSONArray criteria) throws Exception {
        JSONArray records = new JSONArray();
        for (int start = 1;; start += 100) {
            JSONObject answer = v3(entity, null, EntityOperation.GET, new JSONObject().put("list_info", new JSONObject().put("start_index", start).put("row_count", 100).put("search_criteria", criteria)));
            answer.getJSONArray(Entity.getByName(entity).getPluralName()).forEach(records::put);
            if (!answer.getJSONObject("list_info").optBoolean("has_more_rows")) {
                return records;
            }
        }
    }

    protected static JSONArray is(String field, Object value) {
        return new JSONArray().put(new JSONObject().put("field", field).put("condition", "is").put("value", value));
    }

    /** The id of the entity's record whose field is the value; none is refused (3026). */
    protected Long id(String entity, String field, String value) throws Exception {
        JSONArray records = list(entity, is(field, value));
        if (records.isEmpty()) {
            throw new SDPAPIException("No " + entity + " " + value, 3026);
        }
        return records.getJSONObject(0).getLong("id");
    }

    private static Element citype(Document input) throws SDPAPIException {
        Element citype = input == null ? null : (Element) input.getElementsByTagName("citype").item(0);
        if (citype == null || text(citype, "name") == null) {
            throw new SDPAPIException("The input has no citype name", 3016);
        }
        return citype;
    }

    /** The CIs of the type that the criteria name (all of that type without criteria). */
    private JSONArray matching(Element citype) throws Exception {
        JSONArray criteria = is("module.id", id("ci_type", "display_name", text(citype, "name")));
        Element criterias = (Element) citype.getElementsByTagName("criterias").item(0);
        String name = criterias == null ? null : parameter(criterias, "CI Name");
        return name == null ? list("ci", criteria) : list("ci", criteria.put(is("name", name).getJSONObject(0).put("logical_operator", "and")));
    }

    public String read(Document input, String mode) throws Exception {
        JSONArray cis = "readAll".equals(mode) || input == null ? list("ci", null) : matching(citype(input));
        Document doc = newDocument("read");
        Element details = doc.createElement("Details");
        Element records = doc.createElement("records");
        for (int i = 0; i < cis.length(); i++) {
            JSONObject ci = cis.getJSONObject(i);
            Element record = doc.createElement("record");
            addParameter(doc, record, "CI ID", ci.get("id"));
            addParameter(doc, record, "CI Name", ci.get("name"));
            addParameter(doc, record, "CI Type", ci.optQuery("/module/display_name"));
            addParameter(doc, record, "Description", ci.optString("description"));
            records.appendChild(record);
        }
        details.appendChild(records);
        return answer(doc, "read", cis.length() + " CI(s) found", "200", "Success", details);
    }

    public String getCount() throws Exception {
        Document doc = newDocument("read");
        Element details = doc.createElement("Details");
        Element count = doc.createElement("count");
        count.setTextContent(String.valueOf(list("ci", null).length()));
        details.appendChild(count);
        return answer(doc, "read", "CI count", "200", "Success", details);
    }

    public String add(Document input) throws Exception {
        Element citype = citype(input);
        Long typeId = id("ci_type", "display_name", text(citype, "name"));
        Element recordsTag = (Element) citype.getElementsByTagName("records").item(0);
        if (recordsTag == null) {
            throw new SDPAPIException("The input has no records", 3016);
        }
        int added = 0;
        int total = 0;
        for (Node node = recordsTag.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "record".equals(node.getNodeName())) {
                total++;
                String name = parameter((Element) node, "CI Name");
                if (name != null && !name.isEmpty()) {
                    v3("ci", null, EntityOperation.ADD, new JSONObject().put("ci", new JSONObject().put("name", name).put("module", new JSONObject().put("id", typeId))
                            .putOpt("description", parameter((Element) node, "Description"))));
                    added++;
                }
            }
        }
        Document doc = newDocument("add");
        Element details = doc.createElement("Details");
        Element records = doc.createElement("records");
        records.setAttribute("success", String.valueOf(added));
        records.setAttribute("total", String.valueOf(total));
        details.appendChild(records);
        return answer(doc, "add", added + " of " + total + " CI(s) added", added == total ? "200" : "3002", added == total ? "Success" : "Failed", details);
    }

    public String update(Document input) throws Exception {
        Element citype = citype(input);
        Element newValue = (Element) citype.getElementsByTagName("newvalue").item(0);
        if (newValue == null) {
            throw new SDPAPIException("The input has no newvalue", 3016);
        }
        JSONArray cis = matching(citype);
        for (int i = 0; i < cis.length(); i++) {
            v3("ci", cis.getJSONObject(i).getLong("id"), EntityOperation.UPDATE, new JSONObject().put("ci", new JSONObject()
                    .putOpt("name", parameter(newValue, "CI Name")).putOpt("description", parameter(newValue, "Description"))));
        }
        return answer(newDocument("update"), "update", cis.length() + " CI(s) updated", "200", "Success", null);
    }

    public String deleteCI(Document input) throws Exception {
        JSONArray cis = matching(citype(input));
        for (int i = 0; i < cis.length(); i++) {
            deleteCI(cis.getJSONObject(i).getString("id"));
        }
        return answer(newDocument("delete"), "delete", cis.length() + " CI(s) deleted", "200", "Success", null);
    }

    public String deleteCI(String ciId) throws Exception {
        v3("ci", Long.valueOf(ciId), EntityOperation.DELETE, null);
        return answer(newDocument("delete"), "delete", "CI " + ciId + " deleted", "200", "Success", null);
    }
}
