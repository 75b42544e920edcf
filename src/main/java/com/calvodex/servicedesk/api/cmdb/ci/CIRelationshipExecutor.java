package com.calvodex.servicedesk.api.cmdb.ci;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The relationships between CIs of the older XML API, through the v3 API (association_ci_relationship), whose licence
 * check stands in front of them. Input: {@code <API><relationships><relationship><fromci><name>A</name></fromci><toci>
 * <name>B</name></toci><relationshiptype>Depends On</relationshiptype></relationship></relationships></API>}.
 */
public class CIRelationshipExecutor extends CIExecutor {

    public CIRelationshipExecutor(Long technicianId) {
        super(technicianId);
    }

    private static NodeList relationships(Document input) throws SDPAPIException {
        NodeList relationships = input.getElementsByTagName("relationship");
        if (relationships.getLength() == 0) {
            throw new SDPAPIException("The input has no relationship", 3016);
        }
        return relationships;
    }

    /** The relationship's source and destination (by the CIs' names) and its type, as the v3 API takes them. */
    private JSONObject relationship(Element relationship) throws Exception {
        return new JSONObject().put("source", new JSONObject().put("id", id("ci", "name", text((Element) relationship.getElementsByTagName("fromci").item(0), "name"))))
                .put("destination", new JSONObject().put("id", id("ci", "name", text((Element) relationship.getElementsByTagName("toci").item(0), "name"))))
                .put("relationship_name", text(relationship, "relationshiptype"));
    }

    public String add(Document input) throws Exception {
        NodeList relationships = relationships(input);
        for (int i = 0; i < relationships.getLength(); i++) {
            v3("association_ci_relationship", null, EntityOperation.ADD, new JSONObject().put("association_ci_relationship", relationship((Element) relationships.item(i))));
        }
        return answer(newDocument("add"), "add", relationships.getLength() + " relationship(s) added", "200", "Success", null);
    }

    public String deleteRelationship(Document input) throws Exception {
        NodeList relationships = relationships(input);
        int deleted = 0;
        for (int i = 0; i < relationships.getLength(); i++) {
            JSONObject relationship = relationship((Element) relationships.item(i));
            JSONArray criteria = is("source.id", relationship.getJSONObject("source").get("id")).put(is("destination.id", relationship.getJSONObject("destination").get("id")).getJSONObject(0).put("logical_operator", "and"))
                    .put(is("relationship_name", relationship.get("relationship_name")).getJSONObject(0).put("logical_operator", "and"));
            JSONArray found = list("association_ci_relationship", criteria);
            for (int j = 0; j < found.length(); j++, deleted++) {
                v3("association_ci_relationship", found.getJSONObject(j).getLong("id"), EntityOperation.DELETE, null);
            }
        }
        return answer(newDocument("delete"), "delete", deleted + " relationship(s) deleted", "200", "Success", null);
    }

    /** The relationships of the CI (only of that type when given), both ways. */
    public String read(String ciName, String relationshipType) throws Exception {
        Long id = id("ci", "name", ciName);
        JSONArray found = list("association_ci_relationship", is("source.id", id).put(is("destination.id", id).getJSONObject(0).put("logical_operator", "or")));
        Document doc = newDocument("read");
        Element details = doc.createElement("Details");
        Element list = doc.createElement("relationships");
        for (int i = 0; i < found.length(); i++) {
            JSONObject row = found.getJSONObject(i);
            if (relationshipType == null || relationshipType.equalsIgnoreCase(row.optString("relationship_name"))) {
                Element relationship = doc.createElement("relationship");
                addParameter(doc, relationship, "From CI", row.optQuery("/source/name"));
                addParameter(doc, relationship, "To CI", row.optQuery("/destination/name"));
                addParameter(doc, relationship, "Relationship Type", row.opt("relationship_name"));
                list.appendChild(relationship);
            }
        }
        details.appendChild(list);
        return answer(doc, "read", "Relationships of " + ciName, "200", "Success", details);
    }
}
