/*
 * Serves the older XML API's CI operations. Each public operation takes a parsed input document,
 * reads or changes rows of table CI through DataAccess, and returns its answer as an XML string.
 * Every answer starts from newDocument and is finished by answer, which fills in the API version
 * and the status and attaches a Details element when one is given. The static helpers text,
 * parameter and addParameter read and write the name/value parameter pairs, and
 * CIRelationshipExecutor reuses them along with the answer builders.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.api.cmdb.citype.CITypeExecutor;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The CIs of the older XML API (table CI: CIID, CINAME, ENTITY_ID of the CI type, DESCRIPTION,
 * SITEID). Input: {@code <API><citype><name>T</name><criterias><criteria><parameter><name>CI
 * Name</name><value>..</value></parameter></criteria></criterias><records><record><parameter>..
 * </parameter></record></records><newvalue><record>..</record></newvalue></citype></API>}. The
 * answer is an XML document with the operation's result and the records.
 */
public class CIExecutor {

    /**
     * A shared executor with no technician id, handed out by getInstance.
     */
    private static final CIExecutor INSTANCE = new CIExecutor(null);
    private final Long technicianId;

    public CIExecutor(Long technicianId) {
        this.technicianId = technicianId;
    }

    public static CIExecutor getInstance() {
        return INSTANCE;
    }

    /** The rows of the table (with the joins) of those columns that match. */
    public DataObject getDataObject(Table table, ArrayList<Column> columns, Criteria criteria, ArrayList<Join> joins) throws Exception {
        SelectQuery query = new SelectQueryImpl(table);
        // joins may be null, and then no join is added; columns must not be null, since each one
        // is added as a select column; the criteria is set as given.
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
        // A skeleton with a single operation element, which answer later fills with status and
        // details.
        Document doc = SDPAPIModuleExecutor.parse("<API version=\"1.0\"><response><operation name=\"" + operation + "\"/></response></API>");
        return doc;
    }

    public static String answer(Document doc, String operation, String message, String statusCode, String status, Element details) throws Exception {
        // The API version comes from the APIVERSION of the first APISettings row, or is 1.0 when
        // there are no settings rows.
        Object version = SDPAPIXMLUtil.getInstance().getAPISettings().isEmpty() ? "1.0" : SDPAPIXMLUtil.getInstance().getAPISettings().getFirstValue("APISettings", "APIVERSION");
        SDPAPIXMLUtil.getInstance().updateTagInformation(doc, String.valueOf(version), operation);
        SDPAPIXMLUtil.getInstance().updateSuccessInformation(doc, message, null, null, statusCode, status);
        // Details goes under the first operation element, which is the one newDocument created.
        if (details != null) {
            doc.getElementsByTagName("operation").item(0).appendChild(details);
        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
    }

    public static String text(Element parent, String tag) {
        // getElementsByTagName searches all descendants in document order. For a citype, the
        // type's own name must therefore come before any parameter names nested in criterias or
        // records, or that nested name is read instead.
        Node node = parent.getElementsByTagName(tag).item(0);
        return node == null ? null : node.getTextContent().trim();
    }

    /** The value of the parameter of that name among the element's parameters. */
    public static String parameter(Element parent, String name) {
        // Looks through every parameter descendant at any depth and returns the value of the first
        // one whose name matches, ignoring case. It returns null when no name matches, and also
        // when the matching parameter has no value tag.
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
        // A null value is written as an empty value element, so readers get an empty string rather
        // than a missing tag.
        valueTag.setTextContent(value == null ? "" : value.toString());
        parameter.appendChild(nameTag);
        parameter.appendChild(valueTag);
        record.appendChild(parameter);
    }

    private static Element citype(Document input) throws SDPAPIException {
        Element citype = input == null ? null : (Element) input.getElementsByTagName("citype").item(0);
        // Both a missing citype element and a citype without a name are refused with code 3016,
        // before any lookup.
        if (citype == null || text(citype, "name") == null) {
            throw new SDPAPIException("The input has no citype name", 3016);
        }
        return citype;
    }

    private static Long typeId(String typeName) throws Exception {
        DataObject type = CITypeExecutor.getCitypeDobj(typeName);
        // An unknown type name fails with 3026. Otherwise the ENTITY_ID of the first
        // EntityDefinition row is the id that CI rows refer to.
        if (type.isEmpty()) {
            throw new SDPAPIException("No CI type " + typeName, 3026);
        }
        return ((Number) type.getFirstValue("EntityDefinition", "ENTITY_ID")).longValue();
    }

    /** The CIs of the type that the criteria name (all of that type without criteria). */
    private List<Row> matching(Element citype) throws Exception {
        // Results are always restricted to the CI type. For example, criterias with CI Name srv1
        // for type T give the CIs of T named srv1, while no criterias, or no CI Name parameter,
        // give every CI of T.
        Criteria criteria = new Criteria(Column.getColumn("CI", "ENTITY_ID"), typeId(text(citype, "name")), 0);
        Element criterias = (Element) citype.getElementsByTagName("criterias").item(0);
        String name = criterias == null ? null : parameter(criterias, "CI Name");
        if (name != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("CI", "CINAME"), name, 0, false));
        }
        List<Row> rows = new ArrayList<>();
        // The rows are copied into a list, so that callers can loop over them while they update or
        // delete.
        DataAccess.get("CI", criteria).getRows("CI").forEachRemaining(rows::add);
        return rows;
    }

    public String read(Document input, String mode) throws Exception {
        List<Row> rows = new ArrayList<>();
        // readAll, or a null input, lists the CIs of every type and ignores any criteria; other
        // modes need a citype and use its criteria.
        if ("readAll".equals(mode) || input == null) {
            DataAccess.get("CI", (Criteria) null).getRows("CI").forEachRemaining(rows::add);
        } else {
            rows = matching(citype(input));
        }
        Document doc = newDocument("read");
        Element details = doc.createElement("Details");
        Element records = doc.createElement("records");
        for (Row row : rows) {
            Element record = doc.createElement("record");
            addParameter(doc, record, "CI ID", row.get("CIID"));
            addParameter(doc, record, "CI Name", row.get("CINAME"));
            // Each record looks up its type's display name separately; a CI whose type row is
            // missing gets an empty CI Type value.
            DataObject type = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), row.get("ENTITY_ID"), 0));
            addParameter(doc, record, "CI Type", type.isEmpty() ? null : type.getFirstValue("EntityDefinition", "DISPLAY_NAME"));
            addParameter(doc, record, "Description", row.get("DESCRIPTION"));
            records.appendChild(record);
        }
        details.appendChild(records);
        return answer(doc, "read", rows.size() + " CI(s) found", "200", "Success", details);
    }

    public String getCount() throws Exception {
        Document doc = newDocument("read");
        Element details = doc.createElement("Details");
        Element count = doc.createElement("count");
        // The count is the size of all CI rows loaded, with no type filter.
        count.setTextContent(String.valueOf(DataAccess.get("CI", (Criteria) null).size("CI")));
        details.appendChild(count);
        return answer(doc, "read", "CI count", "200", "Success", details);
    }

    public String add(Document input) throws Exception {
        Element citype = citype(input);
        Long typeId = typeId(text(citype, "name"));
        Element recordsTag = (Element) citype.getElementsByTagName("records").item(0);
        if (recordsTag == null) {
            throw new SDPAPIException("The input has no records", 3016);
        }
        int added = 0;
        int total = 0;
        DataObject cis = new WritableDataObject();
        // Only record elements that are direct children of records are walked; text nodes and
        // other tags between them are skipped.
        for (Node node = recordsTag.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "record".equals(node.getNodeName())) {
                total++;
                String name = parameter((Element) node, "CI Name");
                // A record without a CI Name, or with an empty one, is counted in total but not
                // added.
                if (name != null && !name.isEmpty()) {
                    Row row = new Row("CI");
                    row.set("CINAME", name);
                    row.set("ENTITY_ID", typeId);
                    row.set("DESCRIPTION", parameter((Element) node, "Description"));
                    cis.addRow(row);
                    added++;
                }
            }
        }
        // All new rows are stored in one add call after the loop.
        DataAccess.add(cis);
        Document doc = newDocument("add");
        Element details = doc.createElement("Details");
        Element records = doc.createElement("records");
        records.setAttribute("success", String.valueOf(added));
        records.setAttribute("total", String.valueOf(total));
        details.appendChild(records);
        // For example, three records of which one lacks a name give "2 of 3 CI(s) added" with 3002
        // and Failed, even though two rows were stored. An empty records element gives 0 of 0 and
        // 200.
        return answer(doc, "add", added + " of " + total + " CI(s) added", added == total ? "200" : "3002", added == total ? "Success" : "Failed", details);
    }

    public String update(Document input) throws Exception {
        Element citype = citype(input);
        // newvalue is looked up anywhere under citype, but its parameters are read only within it,
        // so the CI Name given in criterias is not taken as a new value.
        Element newValue = (Element) citype.getElementsByTagName("newvalue").item(0);
        if (newValue == null) {
            throw new SDPAPIException("The input has no newvalue", 3016);
        }
        int updated = 0;
        for (Row row : matching(citype)) {
            // Each matching CI is read again by its CIID and written in its own update, so a
            // failure part way through leaves the earlier CIs changed.
            DataObject ci = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), row.get("CIID"), 0));
            Row current = ci.getFirstRow("CI");
            // Only parameters present in newvalue change a column; an empty value is non-null, so
            // it blanks the column.
            if (parameter(newValue, "CI Name") != null) {
                current.set("CINAME", parameter(newValue, "CI Name"));
            }
            if (parameter(newValue, "Description") != null) {
                current.set("DESCRIPTION", parameter(newValue, "Description"));
            }
            ci.updateRow(current);
            DataAccess.update(ci);
            updated++;
        }
        // When nothing matches, the answer is still 200, with "0 CI(s) updated".
        return answer(newDocument("update"), "update", updated + " CI(s) updated", "200", "Success", null);
    }

    public String deleteCI(Document input) throws Exception {
        int deleted = 0;
        // All matches are fetched before any delete. Each one goes through deleteCI(String), and
        // that method's own answer is discarded.
        for (Row row : matching(citype(input))) {
            deleteCI(row.get("CIID").toString());
            deleted++;
        }
        return answer(newDocument("delete"), "delete", deleted + " CI(s) deleted", "200", "Success", null);
    }

    public String deleteCI(String ciId) throws Exception {
        // A ciId that is not a number fails here with NumberFormatException, before anything is
        // deleted.
        Long id = Long.valueOf(ciId);
        // Relationships with the CI on either side are removed before the CI row itself, so none
        // is left pointing at the deleted id.
        DataAccess.delete(new Criteria(Column.getColumn("InstanceRelationship", "INSTANCE_ID"), id, 0).or(new Criteria(Column.getColumn("InstanceRelationship", "RELATED_INSTANCE_ID"), id, 0)));
        // When no CI row was deleted, the call fails with 3026, after the relationship delete has
        // already run.
        if (DataAccess.delete(new Criteria(Column.getColumn("CI", "CIID"), id, 0)) == 0) {
            throw new SDPAPIException("No CI " + ciId, 3026);
        }
        return answer(newDocument("delete"), "delete", "CI " + ciId + " deleted", "200", "Success", null);
    }
}
