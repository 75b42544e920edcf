package com.calvodex.servicedesk.api.cmdb.citype;

/**
 * One attribute of a CI type given to the XML API: its name, description, data type (single-line,
 * multi-line, pick-list, number, datetime), pick list values and the CI type it goes to.
 */
public class CIAttribute {

    public String ciType;
    public String attribute;
    public String description;
    public String dataType;
    public String[] pickListValues;
}
