/*
 * Reads single text values from a parsed inventory scan document: value looks first at an
 * attribute of the root element, then at the first element of that name anywhere in the document.
 */
package com.adventnet.servicedesk.asset.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Values of an inventory scan document: the first element, or attribute of the root, of the
 * names WORKSTATIONNAME and MACHINE_ID.
 */
public class XMLUtil {

    private static XMLUtil instance;

    public static synchronized XMLUtil getInstance() {
        if (instance == null) {
            instance = new XMLUtil();
        }
        return instance;
    }

    private static String value(Document document, String name) {
        Element root = document.getDocumentElement();
        if (root.hasAttribute(name)) {
            return root.getAttribute(name).trim();
        }
        NodeList nodes = document.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    public String getWorkstationName(Document document) {
        return value(document, "WORKSTATIONNAME");
    }

    public Long getOtherAppMachineId(Document document) {
        String id = value(document, "MACHINE_ID");
        // An absent or blank value gives null, and text that is not a whole number makes
        // Long.valueOf throw NumberFormatException.
        return id == null || id.isEmpty() ? null : Long.valueOf(id);
    }
}
