/*
 * Adds, deletes and reads relationships between CIs for the older XML API. CIs are named by
 * CINAME, and each relationship is stored as an InstanceRelationship row holding the two CI ids
 * and a relationship name. Each operation resolves names to ids through ciId, matches an exact
 * relationship with of, and builds its answer with CIExecutor's newDocument and answer.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The relationships between CIs of the older XML API (table InstanceRelationship: INSTANCE_ID,
 * RELATED_INSTANCE_ID, RELATIONSHIP_NAME). Input: {@code <API><relationships><relationship>
 * <fromci><name>A</name></fromci><toci><name>B</name></toci><relationshiptype>Depends On
 * </relationshiptype></relationship></relationships></API>}.
 */
public class CIRelationshipExecutor {

    private final Long technicianId;

    public CIRelationshipExecutor(Long technicianId) {
        this.technicianId = technicianId;
    }

    /**
     * Resolves a CI name to the CIID of the first CI row found with that name; an unknown name
     * fails with 3026.
     */
    private static Long ciId(String name) throws Exception {
        DataObject ci = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CINAME"), name, 0, false));
        if (ci.isEmpty()) {
            throw new SDPAPIException("No CI " + name, 3026);
        }
        return ((Number) ci.getFirstValue("CI", "CIID")).longValue();
    }

    private static NodeList relationships(Document input) throws SDPAPIException {
        // relationship elements are collected at any depth; an input with none is refused with
        // 3016.
        NodeList relationships = input.getElementsByTagName("relationship");
        if (relationships.getLength() == 0) {
            throw new SDPAPIException("The input has no relationship", 3016);
        }
        return relationships;
    }

    /**
     * Matches one exact relationship: from this CI, to that one, with that relationship name.
     */
    private static Criteria of(Long from, Long to, String type) {
        return new Criteria(Column.getColumn("InstanceRelationship", "INSTANCE_ID"), from, 0).and(new Criteria(Column.getColumn("InstanceRelationship", "RELATED_INSTANCE_ID"), to, 0))
                .and(new Criteria(Column.getColumn("InstanceRelationship", "RELATIONSHIP_NAME"), type, 0));
    }

    public String add(Document input) throws Exception {
        NodeList relationships = relationships(input);
        DataObject rows = new WritableDataObject();
        for (int i = 0; i < relationships.getLength(); i++) {
            Element relationship = (Element) relationships.item(i);
            // Every name is resolved before anything is written, so an unknown CI anywhere in the
            // input fails the whole add with no rows stored.
            Long from = ciId(CIExecutor.text((Element) relationship.getElementsByTagName("fromci").item(0), "name"));
            Long to = ciId(CIExecutor.text((Element) relationship.getElementsByTagName("toci").item(0), "name"));
            String type = CIExecutor.text(relationship, "relationshiptype");
            // A relationship already in the table is skipped, so sending the same relationship in
            // a later add stores no second row.
            if (DataAccess.get("InstanceRelationship", of(from, to, type)).isEmpty()) {
                Row row = new Row("InstanceRelationship");
                row.set("INSTANCE_ID", from);
                row.set("RELATED_INSTANCE_ID", to);
                row.set("RELATIONSHIP_NAME", type);
                rows.addRow(row);
            }
        }
        DataAccess.add(rows);
        return CIExecutor.answer(CIExecutor.newDocument("add"), "add", relationships.getLength() + " relationship(s) added", "200", "Success", null);
    }

    public String deleteRelationship(Document input) throws Exception {
        NodeList relationships = relationships(input);
        int deleted = 0;
        for (int i = 0; i < relationships.getLength(); i++) {
            Element relationship = (Element) relationships.item(i);
            Long from = ciId(CIExecutor.text((Element) relationship.getElementsByTagName("fromci").item(0), "name"));
            Long to = ciId(CIExecutor.text((Element) relationship.getElementsByTagName("toci").item(0), "name"));
            // Each relationship is deleted as soon as its names resolve, so an unknown CI later in
            // the list fails after the earlier deletes have taken effect. deleted sums the rows
            // removed by each delete.
            deleted += DataAccess.delete(of(from, to, CIExecutor.text(relationship, "relationshiptype")));
        }
        return CIExecutor.answer(CIExecutor.newDocument("delete"), "delete", deleted + " relationship(s) deleted", "200", "Success", null);
    }

    /** The relationships of the CI (only of that type when given), both ways. */
    public String read(String ciName, String relationshipType) throws Exception {
        Long id = ciId(ciName);
        // Takes rows with the CI on either side; for example, "A Depends On B" shows up when
        // reading A and when reading B.
        Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "INSTANCE_ID"), id, 0).or(new Criteria(Column.getColumn("InstanceRelationship", "RELATED_INSTANCE_ID"), id, 0));
        if (relationshipType != null) {
            // The type filter applies to both directions, since it is joined with and to the
            // either-side criteria.
            criteria = criteria.and(new Criteria(Column.getColumn("InstanceRelationship", "RELATIONSHIP_NAME"), relationshipType, 0, false));
        }
        Document doc = CIExecutor.newDocument("read");
        Element details = doc.createElement("Details");
        Element list = doc.createElement("relationships");
        Iterator<Row> rows = DataAccess.get("InstanceRelationship", criteria).getRows("InstanceRelationship");
        while (rows.hasNext()) {
            Row row = rows.next();
            Element relationship = doc.createElement("relationship");
            // The cast requires the id columns to hold Long values.
            CIExecutor.addParameter(doc, relationship, "From CI", name((Long) row.get("INSTANCE_ID")));
            CIExecutor.addParameter(doc, relationship, "To CI", name((Long) row.get("RELATED_INSTANCE_ID")));
            CIExecutor.addParameter(doc, relationship, "Relationship Type", row.get("RELATIONSHIP_NAME"));
            list.appendChild(relationship);
        }
        details.appendChild(list);
        return CIExecutor.answer(doc, "read", "Relationships of " + ciName, "200", "Success", details);
    }

    private static Object name(Long ciId) throws Exception {
        DataObject ci = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, 0));
        // A relationship whose CI row is gone shows the bare id instead of a name.
        return ci.isEmpty() ? ciId : ci.getFirstValue("CI", "CINAME");
    }
}
