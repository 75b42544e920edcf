/*
 * Holds one sub-module's id, names, parent link, entity path and scoping criteria. It renders them
 * as JSON and compares instances by id. The constructor is package-private, so only code in this
 * package creates instances, and no setters exist.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubModuleData{
    private Long id;
    private String name;
    private String displayName;
    private String displaypluralName;
    private String apipluralName;
    private SubModuleData parent;
    private String entityPath;
    private JSONArray scopingCriteria;
    /**
     * parent may be null; id must be non-null, because getJSON and equals dereference it.
     */
    SubModuleData(Long id, String name, String displayName, String displaypluralName,String apipluralName, SubModuleData parent, String entityPath, JSONArray scopingCriteria) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.displaypluralName = displaypluralName;
        this.apipluralName = apipluralName;
        this.parent = parent;
        this.entityPath = entityPath;
        this.scopingCriteria = scopingCriteria;
    }
    public Long getId() {
        return id;
    }
    public String getDisplayName() {
        return displayName;
    }
    public String getDisplayPluralName() {
        return displaypluralName;
    }
    public String getApiPluralName() {
        return apipluralName;
    }
    public String getName() {
        return name;
    }
    public SubModuleData getParent() {
        return parent;
    }
    public String getEntityPath() {
        return entityPath;
    }
    public JSONArray getScopingCriteria() {
        return scopingCriteria;
    }
    /**
     * Plural names are left out; the id is written as a string, and a null id throws here. The
     * parent is rendered with includeParent false, so the output never goes deeper than one level
     * of parent. org.json drops keys whose value is null, so a null name or path is omitted.
     */
    public JSONObject getJSON(boolean includeParent) {
        JSONObject toReturn = new JSONObject();
        toReturn.put("id", id.toString());
        toReturn.put("name", name);
        toReturn.put("display_name", displayName);
        toReturn.put("entity_path", entityPath);
        if (parent != null && includeParent) {
            toReturn.put("parent", parent.getJSON(false));
        }
        toReturn.put("scoping_criteria", scopingCriteria);
        return toReturn;
    }
    @Override
    public String toString() {
        return getJSON(true).toString();
    }
    @Override
    public boolean equals(Object o) {
        // Two SubModuleData objects are equal when their ids match; any other type falls back to
        // identity comparison.
        if(o instanceof SubModuleData) {
            return this.id.equals(((SubModuleData)(o)).id);
        }
        return super.equals(o);
    }
    @Override
    public int hashCode() {
        // consistent with equals, which compares ids
        return id != null ? id.hashCode() : super.hashCode();
    }
}
