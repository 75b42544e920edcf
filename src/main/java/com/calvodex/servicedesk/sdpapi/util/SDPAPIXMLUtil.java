/*
 * Turns the older API's XML input into XmlRecordDetails trees and writes results back into the
 * same DOM. getAddRecords finds the records element and toRecord walks it recursively, using
 * children so that only direct child elements count and a nested record's parameters never leak
 * into its parent. The answer is built in a single operation element, created under the root when
 * absent, which updateTagInformation and updateSuccessInformation share; getDocumentAsString then
 * serializes the whole document.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the XML of the older API:
 * {@code <API version=".."><records><record><parameter><name>N</name><value>V</value></parameter>
 * <record>..</record></record></records></API>}; the answer is written into the same document as
 * {@code <operation name=".."><result><statuscode/><status/><message/></result><Details/></operation>}.
 */
public class SDPAPIXMLUtil {

    private static final SDPAPIXMLUtil INSTANCE = new SDPAPIXMLUtil();

    public static SDPAPIXMLUtil getInstance() {
        return INSTANCE;
    }

    /** The API settings (table APISettings, with APIVERSION). */
    public DataObject getAPISettings() throws Exception {
        // A null criteria selects every row of APISettings.
        return DataAccess.get("APISettings", (Criteria) null);
    }

    /** The records of the input, each with its parameters and nested records. */
    public ArrayList<XmlRecordDetails> getAddRecords(Document inputXML, APIResourceBundle bnd) throws SDPAPIException {
        // getElementsByTagName searches the whole document, so the first records element anywhere
        // is used; a missing one is reported as 3016.
        Element records = (Element) inputXML.getElementsByTagName("records").item(0);
        if (records == null) {
            throw new SDPAPIException(bnd.getString("sdp.api.validation.records.notfound"), 3016);
        }
        ArrayList<XmlRecordDetails> result = new ArrayList<>();
        // A record with no parameters still yields an entry with an empty map.
        for (Element record : children(records, "record")) {
            result.add(toRecord(record));
        }
        return result;
    }

    private XmlRecordDetails toRecord(Element record) {
        XmlRecordDetails details = new XmlRecordDetails();
        for (Element parameter : children(record, "parameter")) {
            // The first name and value anywhere inside the parameter are used; values are trimmed,
            // a missing value maps to null, a parameter without a name is skipped, and a repeated
            // name keeps the later value.
            Node name = parameter.getElementsByTagName("name").item(0);
            Node value = parameter.getElementsByTagName("value").item(0);
            if (name != null) {
                details.getRecords().put(name.getTextContent().trim(), value == null ? null : value.getTextContent().trim());
            }
        }
        // Recursion depth follows the XML nesting depth.
        for (Element sub : children(record, "record")) {
            details.getSubRecords().add(toRecord(sub));
        }
        return details;
    }

    private static ArrayList<Element> children(Element parent, String tagName) {
        ArrayList<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Child node lists include whitespace text, so only elements are kept, matched by
            // exact tag name.
            if (nodes.item(i) instanceof Element && tagName.equals(nodes.item(i).getNodeName())) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private Element operation(Document doc) {
        // Reusing the first existing operation element lets tag and status updates land on the
        // same node whichever runs first.
        Element operation = (Element) doc.getElementsByTagName("operation").item(0);
        if (operation == null) {
            operation = doc.createElement("operation");
            doc.getDocumentElement().appendChild(operation);
        }
        return operation;
    }

    /** Marks the document with the API version and the operation's name. */
    public void updateTagInformation(Document doc, String apiVersion, String operationName) {
        // Overwrites any version attribute sent in the input.
        doc.getDocumentElement().setAttribute("version", apiVersion);
        operation(doc).setAttribute("name", operationName);
    }

    public void updateSuccessInformation(Document doc, String message, Locale locale, Long technicianId) {
        // Defaults to status code 200 and status Success.
        updateSuccessInformation(doc, message, locale, technicianId, "200", "Success");
    }

    public void updateSuccessInformation(Document doc, String message, Locale locale, Long technicianId, String statusCode, String status) {
        Element operation = operation(doc);
        Element result = doc.createElement("result");
        Element code = doc.createElement("statuscode");
        code.setTextContent(statusCode);
        Element statusTag = doc.createElement("status");
        statusTag.setTextContent(status);
        Element messageTag = doc.createElement("message");
        messageTag.setTextContent(message);
        result.appendChild(code);
        result.appendChild(statusTag);
        result.appendChild(messageTag);
        // Inserting before the first child puts result ahead of any Details; when operation is
        // empty, a null reference child makes this an append, and each call adds another result
        // rather than replacing one.
        operation.insertBefore(result, operation.getFirstChild());
    }

    public String getDocumentAsString(Document doc) throws SDPAPIException {
        try {
            StringWriter writer = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Only the elements are written, without an XML declaration.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // Any transformer failure is wrapped as 3001 with the cause's message.
            throw new SDPAPIException("The answer could not be written: " + e.getMessage(), 3001);
        }
    }
}
