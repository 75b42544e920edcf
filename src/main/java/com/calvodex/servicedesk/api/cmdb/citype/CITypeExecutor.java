/*
 * Serves the XML API's CI type operations over EntityDefinition rows of entity type citype. It can
 * add types from an input document, list them page by page, count types or the CIs of one type,
 * and describe or delete one type. Name lookups go through getCitypeDobj, and type turns a missing
 * name into SDPAPIException 3026, so any operation that takes a name fails before it writes or
 * answers. Each answer is an XML string built by CIExecutor.newDocument and CIExecutor.answer,
 * with result elements placed under a Details element.
 */
package com.calvodex.servicedesk.api.cmdb.citype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.api.cmdb.ci.CIExecutor;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The CI types of the older XML API: EntityDefinition rows of entity type "citype" (ENTITY_ID,
 * DISPLAY_NAME, API_NAME, DESCRIPTION, PARENT_ID). Input of add: {@code <API><citypes><citype>
 * <name>T</name><description>..</description><parent>P</parent></citype></citypes></API>}.
 */
public class CITypeExecutor {

    /**
     * Number of types per page of read, so page n covers sorted positions (n-1)*25 to n*25-1.
     */
    private static final int PAGE_SIZE = 25;
    private final Long technicianId;

    public CITypeExecutor(Long technicianId) {
        this.technicianId = technicianId;
    }

    /** The EntityDefinition row of the CI type of that name (empty when there is none). */
    public static DataObject getCitypeDobj(String ciTypeName) throws Exception {
        return DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_TYPE"), "citype", 0)
                .and(new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), ciTypeName, 0, false)));
    }

    /**
     * Sorting ascending by ENTITY_ID gives read the same order on every call, so page boundaries
     * stay put between requests.
     */
    private static List<Row> types() throws Exception {
        List<Row> rows = new ArrayList<>();
        DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_TYPE"), "citype", 0)).getRows("EntityDefinition").forEachRemaining(rows::add);
        rows.sort((a, b) -> ((Number) a.get("ENTITY_ID")).intValue() - ((Number) b.get("ENTITY_ID")).intValue());
        return rows;
    }

    /**
     * Used by every operation on an existing type: an unknown name throws 3026 instead of giving
     * an empty result, and when several rows match, only the first is used.
     */
    private static Row type(String name) throws Exception {
        DataObject type = getCitypeDobj(name);
        if (type.isEmpty()) {
            throw new SDPAPIException("No CI type " + name, 3026);
        }
        return type.getFirstRow("EntityDefinition");
    }

    /**
     * All new rows go into one WritableDataObject and are written by a single DataAccess.add at
     * the end, so an exception raised while resolving a parent leaves nothing of this call
     * written.
     */
    public String add(Document input) throws Exception {
        NodeList types = input.getElementsByTagName("citype");
        if (types.getLength() == 0) {
            throw new SDPAPIException("The input has no citype", 3016);
        }
        DataObject rows = new WritableDataObject();
        int added = 0;
        for (int i = 0; i < types.getLength(); i++) {
            Element citype = (Element) types.item(i);
            String name = CIExecutor.text(citype, "name");
            // Elements without a name, or naming a stored type, are skipped and only lower the
            // added count; the check reads stored rows only, so two elements with the same new
            // name both pass it.
            if (name == null || name.isEmpty() || !getCitypeDobj(name).isEmpty()) {
                continue;
            }
            Row row = new Row("EntityDefinition");
            row.set("ENTITY_TYPE", "citype");
            row.set("CATEGORY_ID", CustomModuleUtil.getCategoryId("cmdb"));
            row.set("DISPLAY_NAME", name);
            // Lower-cases the name and turns each run of characters outside a-z and 0-9 into one
            // underscore, e.g. "Network Printer 2" gives ci_network_printer_2.
            row.set("API_NAME", "ci_" + name.toLowerCase().replaceAll("[^a-z0-9]+", "_"));
            row.set("DESCRIPTION", CIExecutor.text(citype, "description"));
            String parent = CIExecutor.text(citype, "parent");
            // A parent is optional, but when given it must name a stored type, or type throws and
            // the whole call stops before writing.
            row.set("PARENT_ID", parent == null ? null : type(parent).get("ENTITY_ID"));
            rows.addRow(row);
            added++;
        }
        DataAccess.add(rows);
        // Success 200 only when every element was added; adding 2 of 3 answers 3002 Failed even
        // though those two rows were written.
        return CIExecutor.answer(CIExecutor.newDocument("add"), "add", added + " of " + types.getLength() + " CI type(s) added", added == types.getLength() ? "200" : "3002",
                added == types.getLength() ? "Success" : "Failed", null);
    }

    /** The CI types of that page ({@value #PAGE_SIZE} a page, from 1). */
    public String read(int pageNumber) throws Exception {
        List<Row> all = types();
        Document doc = CIExecutor.newDocument("read");
        Element details = doc.createElement("Details");
        Element list = doc.createElement("citypes");
        // Page 2 of 30 types covers indexes 25 to 29; page 0 or below gives an upper bound of 0 or
        // less and an empty list, as does a page past the end.
        for (int i = Math.max(0, (pageNumber - 1) * PAGE_SIZE); i < Math.min(all.size(), pageNumber * PAGE_SIZE); i++) {
            Element citype = doc.createElement("citype");
            CIExecutor.addParameter(doc, citype, "ID", all.get(i).get("ENTITY_ID"));
            CIExecutor.addParameter(doc, citype, "Name", all.get(i).get("DISPLAY_NAME"));
            list.appendChild(citype);
        }
        details.appendChild(list);
        return CIExecutor.answer(doc, "read", "CI types of page " + pageNumber, "200", "Success", details);
    }

    private static String count(String operation, long count) throws Exception {
        Document doc = CIExecutor.newDocument(operation);
        Element details = doc.createElement("Details");
        Element countTag = doc.createElement("count");
        countTag.setTextContent(String.valueOf(count));
        details.appendChild(countTag);
        return CIExecutor.answer(doc, operation, "Count", "200", "Success", details);
    }

    public String getCount() throws Exception {
        return count("read", types().size());
    }

    public String getCICount(String ciTypeName) throws Exception {
        // Counts the CI rows whose ENTITY_ID equals the type's id.
        return count("read", DataAccess.get("CI", new Criteria(Column.getColumn("CI", "ENTITY_ID"), type(ciTypeName).get("ENTITY_ID"), 0)).size("CI"));
    }

    /** Removes a CI type that no CI belongs to. */
    public String deleteCIType(String ciTypeName) throws Exception {
        Object id = type(ciTypeName).get("ENTITY_ID");
        // A type still used by any CI is refused with 3026, the same code as an unknown name.
        if (!DataAccess.get("CI", new Criteria(Column.getColumn("CI", "ENTITY_ID"), id, 0)).isEmpty()) {
            throw new SDPAPIException("The CI type " + ciTypeName + " has CIs", 3026);
        }
        DataAccess.delete(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), id, 0));
        return CIExecutor.answer(CIExecutor.newDocument("delete"), "delete", "CI type " + ciTypeName + " deleted", "200", "Success", null);
    }

    /**
     * Adds the CI count of the type, counted the same way as in getCICount.
     */
    public String getCITypeDetails(String ciTypeName) throws Exception {
        Row type = type(ciTypeName);
        Document doc = CIExecutor.newDocument("read");
        Element details = doc.createElement("Details");
        Element citype = doc.createElement("citype");
        CIExecutor.addParameter(doc, citype, "ID", type.get("ENTITY_ID"));
        CIExecutor.addParameter(doc, citype, "Name", type.get("DISPLAY_NAME"));
        CIExecutor.addParameter(doc, citype, "Description", type.get("DESCRIPTION"));
        CIExecutor.addParameter(doc, citype, "CI Count", DataAccess.get("CI", new Criteria(Column.getColumn("CI", "ENTITY_ID"), type.get("ENTITY_ID"), 0)).size("CI"));
        details.appendChild(citype);
        return CIExecutor.answer(doc, "read", "CI type " + ciTypeName, "200", "Success", details);
    }
}
