package com.calvodex.servicedesk.sdpapi.executor;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Base of the older XML API's module executors: one operation (read, add, update, delete) on the
 * module named by the first URL token, for the technician who called.
 */
public abstract class SDPAPIModuleExecutor {

    protected String operationName;
    protected Long technicianID;

    public SDPAPIModuleExecutor(String operationName, Long technicianID) {
        this.operationName = operationName;
        this.technicianID = technicianID;
    }

    public abstract Object performOperation(Object inputData, java.util.ArrayList<String> urlTokenList, String format) throws SDPAPIException;

    /** True when the URL has exactly the expected number of tokens. */
    protected boolean isURLTokenCountValid(List<String> urlTokenList, int expectedCount) {
        return urlTokenList != null && urlTokenList.size() == expectedCount;
    }

    protected Document convertToDocument(String xml) throws Exception {
        return parse(xml);
    }

    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
