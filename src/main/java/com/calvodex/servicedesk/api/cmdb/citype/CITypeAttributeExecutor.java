/*
 * Adds CMDB attributes to a CI type from an XML API request and turns the same request document
 * into the XML response. add checks that the technician has the SDAdmin role, parses the records
 * with getAttributeDetails, and resolves the CI type's entity id. Inside one transaction,
 * addCITypeAttribute then creates a UDF field for each record, or reuses an existing one, and all
 * resulting field names are sent to the CI type in a single update call. The transaction commits
 * only when that update succeeds; otherwise it rolls back and the success map is cleared. The
 * document is then rewritten with a records summary and serialized.
 */
package com.calvodex.servicedesk.api.cmdb.citype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance is bound to one technician; the locale and message bundle are resolved once in the
 * constructor and used for every error message thrown later.
 */
public class CITypeAttributeExecutor {

    private static Logger logger = Logger.getLogger(CITypeAttributeExecutor.class.getName());

    private Long technicianId = -1L;
    /**
     * locale and bnd stay null if the constructor's lookup throws, and any later bnd.getString
     * call would then raise NullPointerException.
     */
    private Locale locale = null;
    private APIResourceBundle bnd = null;

    public CITypeAttributeExecutor(Long technicianId) {
        this.technicianId = technicianId;
        // Lookup failures are printed and swallowed, so construction itself does not throw from
        // this block.
        try {
            this.locale = ResourcesUtil.getInstance().getLocale(technicianId);
            this.bnd = new APIResourceBundle(locale);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Errors reach the caller as SDPAPIException: 3015 when the caller is not an admin, 3026 for
     * parse failures and an unknown CI type, and 3001 for other failures after parsing.
     */
    public String add(Document inputXML) throws SDPAPIException {
        ArrayList<CIAttribute> records = null;
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", technicianId)) {
                records = getAttributeDetails(inputXML);// parsing the attribute from XML
            } else {
                throw new SDPAPIException(bnd.getString("sdp.api.add.citypeattributes.without.admin.permissions"), 3015);
            }
        } catch (SDPAPIException sdpex) {
            throw sdpex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3026);
        }

        try {
            Long entityId = null;
            // Every parsed record carries the same tocitype value, so the first record is enough.
            // If parsing produced no records, get(0) throws and the outer catch reports code 3001.
            String ciType = records.get(0).ciType; // all records share the same CI type
            if (ciType == null || ciType.trim().equals("")) {
                throw new SDPAPIException(this.bnd.getString("sdp.admin.api.citypeattribute.invalidcitype"), 3026);
            }
            DataObject dataObject = CITypeExecutor.getCitypeDobj(ciType);
            if (dataObject.isEmpty()) {
                throw new SDPAPIException(this.bnd.getString("sdp.admin.api.citypeattribute.invalidcitype"), 3026);
            }
            // This id is the target of the ci_type update call that attaches the new fields.
            entityId = (Long) dataObject.getFirstValue("EntityDefinition", "ENTITY_ID");

            JSONArray fields = new JSONArray();
            // Maps field id to display name. When two records resolve to the same existing field,
            // they share one key, so the success count can be lower than the number of records
            // that succeeded.
            HashMap success = new HashMap();
            TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
            // Stays "failure" unless the update call succeeds, and the finally block reads it to
            // choose between commit and rollback.
            String attributeStatus = "failure";
            try {
                txnMgr.begin();
                for (CIAttribute record : records) {
                    JSONObject response = addCITypeAttribute(record);
                    // Records that come back with "fail" are skipped without an error and count
                    // only toward the total.
                    if ("success".equals(response.getString("status"))) {
                        fields.put(new JSONObject().put("name", response.getString("name")));
                        success.put(response.getLong("id"), record.attribute);
                    }
                }
                // All collected names go out in one call, even when fields is empty.
                APIRequest updateApi = SDPAPIUtil.invokeUpdateAPI("ci_type", entityId, null, new JSONObject().put("fields", fields), ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, false);
                if (SDPAPIUtil.isAPICallSuccessfull(updateApi)) {
                    attributeStatus = "success";
                } else {
                    CITypeAttributeExecutor.logger.log(Level.INFO, "Error occured while updating the fields to the section->" + updateApi.er.getResultJSON(EntityOperation.UPDATE).toString());
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if ("success".equals(attributeStatus)) {
                    txnMgr.commit();
                } else if ("failure".equals(attributeStatus)) {
                    if (txnMgr.getTransaction() != null) {
                        txnMgr.rollback();
                        success.clear();
                    }
                }
            }
            // The request wrapper is reused as the response, so the input's addattribute element
            // is removed from under API.
            Element e = (Element) inputXML.getElementsByTagName("API").item(0);
            e.removeChild((Element) inputXML.getElementsByTagName("addattribute").item(0));

            SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
            SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, this.bnd.getString("sdp.admin.api.citypeattribute.added.success"), this.locale, this.technicianId);

            Element detailsTag = inputXML.createElement("Details");
            e.appendChild(detailsTag);

            Element recordsTag = inputXML.createElement("records");
            // For example, three parsed records with two distinct successful ids give success="2"
            // total="3".
            recordsTag.setAttribute("success", "" + success.size());
            recordsTag.setAttribute("total", "" + records.size());
            if (success.size() > 0) {
                Element successTag = inputXML.createElement("success");
                Object attributeID = null;
                Iterator it = success.keySet().iterator();
                while (it.hasNext()) {
                    attributeID = it.next();
                    Element attElement = inputXML.createElement("attribute");
                    attElement.setAttribute("id", attributeID.toString());
                    attElement.appendChild(inputXML.createTextNode(success.get(attributeID).toString()));
                    successTag.appendChild(attElement);
                }
                recordsTag.appendChild(successTag);
            }
            detailsTag.appendChild(recordsTag);

            // appendChild moves a node that already has a parent, so Details ends up under
            // operation rather than under API.
            Element operationTag = (Element) inputXML.getElementsByTagName("operation").item(0);
            operationTag.appendChild(detailsTag);
        } catch (SDPAPIException sdpexp) {
            throw sdpexp;
        } catch (Exception exp) {
            exp.printStackTrace();
            throw new SDPAPIException(exp.getMessage(), 3001);
        }

        return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
    }

    /**
     * Looks up CMDB-category UDF fields whose display_name equals the attribute name and examines
     * only the first match. It returns "success" with that field's id and name when the field
     * types agree, and "fieldTypeMismatch" when they differ. It returns "fail" when nothing
     * matches or the lookup call fails.
     */
    private JSONObject checkAttributeAlreadyExist(CIAttribute record, String fieldType) throws Exception {
        JSONObject toReturn = new JSONObject();
        toReturn.put("status", "fail");
        //Search CMDB Attribute is already exist with same name
        JSONObject list_info = new JSONObject();
        list_info.put("search_criteria", new JSONObject().put("field", "display_name").put("value", record.attribute).put("condition", "eq").put("logical_operator", "AND"));
        JSONObject inputJSON = new JSONObject();
        inputJSON.put("list_info", list_info);
        inputJSON.put("category", new JSONObject().put("name", "cmdb"));
        APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field", inputJSON, null, "/udf_fields", null, ServiceDeskUtil.getInstance().getUserId(), false, false, null, null, null, false);
        if (SDPAPIUtil.isAPICallSuccessfull(apiCFGetResponse)) {
            if ((apiCFGetResponse.er.getData() != null) && (((JSONObject[]) apiCFGetResponse.er.getData()).length > 0)) {
                JSONObject response = ((JSONObject[]) apiCFGetResponse.er.getData())[0];
                if (fieldType.equals(response.getString("field_type"))) {
                    toReturn.put("id", response.getLong("id"));
                    toReturn.put("name", response.getString("name"));
                    toReturn.put("status", "success");
                } else {
                    toReturn.put("status", "fieldTypeMismatch");
                }
            }
        } else {
            CITypeAttributeExecutor.logger.log(Level.INFO, "Error occured while fetching udf field list->" + apiCFGetResponse.er.getResultJSON(EntityOperation.GET).toString());
        }
        return toReturn;
    }

    /**
     * Returns a JSON object whose status is "success" (with the field id and name) or "fail". The
     * type names are matched case-insensitively, so "Pick-List" maps to "Pick List", and an
     * unrecognised or null type throws code 3001.
     */
    public JSONObject addCITypeAttribute(CIAttribute record) throws Exception {
        JSONObject toReturn = new JSONObject();
        toReturn.put("status", "fail");
        JSONObject udfField = new JSONObject();
        //identifying field_type
        if ("single-line".equalsIgnoreCase(record.dataType)) {
            udfField.put("field_type", "Single Line");
        } else if ("multi-line".equalsIgnoreCase(record.dataType)) {
            udfField.put("field_type", "Multi Line");
        } else if ("pick-list".equalsIgnoreCase(record.dataType)) {
            udfField.put("field_type", "Pick List");
        } else if ("number".equalsIgnoreCase(record.dataType)) {
            udfField.put("field_type", "Numeric");
        } else if ("datetime".equalsIgnoreCase(record.dataType)) {
            udfField.put("field_type", "Date");
        } else {
            throw new SDPAPIException(this.bnd.getString("sdp.admin.api.citypeattribute.unknown.format"), 3001);
        }
        JSONObject checkAttribute = checkAttributeAlreadyExist(record, udfField.getString("field_type"));
        // An existing field of the same type is reused instead of being added again.
        if ("success".equals(checkAttribute.getString("status"))) {
            return checkAttribute;
        } else if ("fieldTypeMismatch".equals(checkAttribute.getString("status"))) {
            CITypeAttributeExecutor.logger.log(Level.INFO, "The given already exist with different field type " + record.attribute);
            return toReturn.put("status", "fail");
        }
        // This check runs after the existence lookup, so an existing pick list field is reused
        // even when the record has no List Item entry.
        if ("pick-list".equalsIgnoreCase(record.dataType) && record.pickListValues == null) {
            throw new SDPAPIException(this.bnd.getString("sdp.admin.api.citypeattribute.warning.mandatoryfields.pick"), 3026);
        }
        udfField.put("display_name", record.attribute);
        // The internal name comes from getApiName, which may query the database for the next alias
        // id.
        udfField.put("name", getApiName(record.attribute));
        udfField.put("description", record.description);
        udfField.put("category", new JSONObject().put("name", "cmdb"));

        APIRequest udfFeildAdd = SDPAPIUtil.invokeAddAPI("udf_field", null, udfField, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, false);

        if (SDPAPIUtil.isAPICallSuccessfull(udfFeildAdd)) {
            // The new field's id is needed both for the options path and for the success map.
            Long fieldId = ((JSONObject) udfFeildAdd.er.getData()).getLong("id");
            // A failed options call is logged and aborts the batch.
            if ("pick-list".equalsIgnoreCase(record.dataType)) {
                JSONArray options = new JSONArray();
                // Each comma-separated item becomes an option exactly as split, so "Red, Blue"
                // yields "Red" and " Blue".
                for (String option : record.pickListValues) {
                    options.put(new JSONObject().put("name", option));
                }
                String reqPath = "/udf_fields/" + fieldId + "/options";
                APIRequest optionsUpdate = SDPAPIUtil.invokeBulkAddAPI("option", reqPath, options, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, false);
                if (!SDPAPIUtil.isAPICallSuccessfull(optionsUpdate)) {
                    CITypeAttributeExecutor.logger.log(Level.INFO, "Error occured while updating the options value->" + optionsUpdate.er.getResultJSON(EntityOperation.UPDATE).toString());
                    throw new SDPAPIException("Error occured while adding the pick list options", 3001);
                }
            }
            toReturn.put("id", fieldId);
            toReturn.put("name", ((JSONObject) udfFeildAdd.er.getData()).getString("name"));
            toReturn.put("status", "success");
        } else {
            CITypeAttributeExecutor.logger.log(Level.INFO, "Error occured while adding udf fields ->" + udfFeildAdd.er.getResultJSON(EntityOperation.ADD).toString());
        }
        return toReturn;
    }

    /**
     * Expects addattribute, a tocitype element with text, and an attributes element. Each non-text
     * child of attributes becomes one record, and each non-text child of a record is a field
     * holding name and value elements. Field names are matched case-insensitively against
     * "Attribute Name", "Description", "Type" and "List Item", and any other name is ignored.
     */
    private ArrayList getAttributeDetails(Document doc) throws Exception {
        ArrayList records = new ArrayList();
        if (doc != null && (doc.getElementsByTagName("addattribute").item(0) != null)) {

            Node ciTypeNode = null;
            String ciTypeVal = "";
            try {
                // A missing tocitype tag, or one with no text child, produces a null node and ends
                // up as the mandatory-tag error.
                ciTypeNode = doc.getElementsByTagName("tocitype").item(0).getFirstChild();
                ciTypeVal = ciTypeNode.getNodeValue();
            } catch (Exception exp) {
                throw new SDPAPIException(this.bnd.getString("sdp.admin.api.citypeattribute.citypetag.mandatory"), 3026);
            }

            // If the attributes tag is absent, item(0) is null, and the resulting
            // NullPointerException reaches add as code 3026.
            Node attributes = doc.getElementsByTagName("attributes").item(0);
            NodeList attriblist = attributes.getChildNodes();
            int relLength = attriblist.getLength();

            // Whitespace text nodes are counted as well, so an attributes tag holding only
            // whitespace passes this check and returns an empty list.
            if (relLength > 0) {
                String tocitypeTag = "tocitype";
                String attributesTag = "attributes";
                String attribTag = "attribute";
                String nameTag = "name";
                String emptyTagValue = "#text";
                String tmpTagName = "name";
                String attribField = "Attribute Name";
                String descField = "Description";
                String typeField = "Type";
                String itemField = "List Item";
                for (int i = 0; i < relLength; i++) {

                    Node cris = attriblist.item(i);
                    // Whitespace between elements shows up as nodes named "#text" and is skipped
                    // here.
                    if (!cris.getNodeName().equals(emptyTagValue)) {
                        NodeList fieldList = cris.getChildNodes();
                        if (fieldList.getLength() > 0) {
                            CIAttribute obj = new CIAttribute();
                            for (int y = 0; y < fieldList.getLength(); y++) {
                                Node field = fieldList.item(y);
                                if (!field.getNodeName().equals(emptyTagValue)) {
                                    Element fieldTag = (Element) field;
                                    NodeList nameAttrTag = fieldTag.getElementsByTagName(tmpTagName);
                                    NodeList valueAttrTag = fieldTag.getElementsByTagName("value");
                                    // A name or value element with no text child throws
                                    // NullPointerException here. Because both values are already
                                    // trimmed, a whitespace-only value counts as empty in the
                                    // checks below.
                                    String key = nameAttrTag.item(0).getFirstChild().getNodeValue().trim();
                                    String value = valueAttrTag.item(0).getFirstChild().getNodeValue().trim();
                                    if (key.equalsIgnoreCase(descField)) {
                                        obj.description = value.trim();
                                    }
                                    if (key.equalsIgnoreCase(attribField)) {
                                        if (value.trim() == null || "".equals(value)) {
                                            throw new SDPAPIException(this.bnd.getString("sdp.admin.api.citypeattribute.warning.mandatoryfields.name"), 3026);
                                        }
                                        obj.attribute = value.trim();
                                    }
                                    if (key.equalsIgnoreCase(typeField)) {
                                        if (value.trim() == null || "".equals(value)) {
                                            throw new SDPAPIException(this.bnd.getString("sdp.admin.api.citypeattribute.warning.mandatoryfields.type"), 3026);
                                        }
                                        obj.dataType = value.trim();
                                    }
                                    if (key.equalsIgnoreCase(itemField)) {
                                        if (value.trim() == null || "".equals(value)) {
                                            throw new SDPAPIException(this.bnd.getString("sdp.admin.api.citypeattribute.warning.mandatoryfields.pick"), 3026);
                                        }
                                        obj.pickListValues = value.split(",");
                                    }
                                    // Set on every field so that each record carries the CI type,
                                    // even one parsed from a single field.
                                    obj.ciType = ciTypeVal.trim();
                                }
                            }
                            // The record is added even when the name or type is missing; a missing
                            // type later fails in addCITypeAttribute with the unknown-format
                            // error.
                            records.add(obj);
                        }
                    }
                }
            } else {
                throw new SDPAPIException(this.bnd.getString("sdp.admin.api.citypeattribute.attributes.warning"), 3026);
            }
        } else {
            throw new SDPAPIException(this.bnd.getString("sdp.admin.api.citypeattribute.addattribute.warning"), 3026);
        }
        return records;
    }

    /**
     * Purely alphanumeric names of up to 100 characters become "cmdb_" plus the lowercased name,
     * so "SerialNo" gives "cmdb_serialno". Any other name falls through to a numbered name.
     */
    private String getApiName(String displayName) throws Exception {
        if (displayName.length() <= 100 && displayName.matches("^[a-zA-Z0-9]+$")) {
            return "cmdb" + "_" + displayName.toLowerCase().replaceAll("\\s+", "_");
        }
        // Takes the highest COLUMNALIASESID in the CMDB category and adds one, so a maximum of 57
        // yields "cmdb_ciattribute_58".
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("cmdb"), QueryConstants.EQUAL));
        sql.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID").maximum());
        Long currentEntityId = DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
        currentEntityId++;
        return "cmdb_ciattribute_" + currentEntityId;
    }

}
