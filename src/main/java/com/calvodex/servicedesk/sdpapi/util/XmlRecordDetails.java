package com.calvodex.servicedesk.sdpapi.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One record of an XML API input: its parameters (name to value) and its nested records.
 */
public class XmlRecordDetails {

    private final HashMap<String, String> records = new HashMap<>();
    private final ArrayList<XmlRecordDetails> subRecords = new ArrayList<>();

    public HashMap<String, String> getRecords() {
        return records;
    }

    public ArrayList<XmlRecordDetails> getSubRecords() {
        return subRecords;
    }
}
