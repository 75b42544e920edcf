/*
 * Gives typed access to a module relationship's JSON. The enum maps the keys of each side, getters
 * read them through the shared optString, optJSONObject and refID helpers, and setters put through
 * the bean so each written key is tracked as user-given.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean of a relationship between two modules: each side has its module, display name, filter and
 * criteria; fields lists the relationship's own fields.
 */
public class ModuleRelationship extends EntityBeanObject {

    /**
     * Each constant holds the JSON key used by the getters and setters below; changing a value
     * changes the key that is read and written.
     */
    public enum ModuleRelationshipField {
        SOURCE_MODULE("source_module"), DESTINATION_MODULE("destination_module"),
        SOURCE_DISPLAY_NAME("source_display_name"), DESTINATION_DISPLAY_NAME("destination_display_name"),
        SOURCE_CRITERIA("source_criteria"), DESTINATION_CRITERIA("destination_criteria"),
        SOURCE_FILTER("source_filter"), DESTINATION_FILTER("destination_filter"), FIELDS("fields");

        private final String name;

        ModuleRelationshipField(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Gives null, not an empty string, when the key is absent or JSON null.
     */
    private String text(ModuleRelationshipField field) {
        return optString(field.getName(), null);
    }

    public JSONObject getSourceModule() {
        return optJSONObject(ModuleRelationshipField.SOURCE_MODULE.getName());
    }

    /**
     * Reads the id of the referred module: {"id": 12} gives 12, while a missing module or one
     * without an id gives null.
     */
    public Long getSourceModuleID() {
        return refID(ModuleRelationshipField.SOURCE_MODULE.getName(), null);
    }

    public JSONObject getDestinationModule() {
        return optJSONObject(ModuleRelationshipField.DESTINATION_MODULE.getName());
    }

    public Long getDestinationModuleID() {
        return refID(ModuleRelationshipField.DESTINATION_MODULE.getName(), null);
    }

    public String getSourceDisplayName() {
        return text(ModuleRelationshipField.SOURCE_DISPLAY_NAME);
    }

    /**
     * A null name goes through put, which drops the key while still tracking it.
     */
    public void setSourceDisplayName(String name) {
        put(ModuleRelationshipField.SOURCE_DISPLAY_NAME.getName(), name);
    }

    public String getDestinationDisplayName() {
        return text(ModuleRelationshipField.DESTINATION_DISPLAY_NAME);
    }

    public void setDestinationDisplayName(String name) {
        put(ModuleRelationshipField.DESTINATION_DISPLAY_NAME.getName(), name);
    }

    public String getSourceFilter() {
        return text(ModuleRelationshipField.SOURCE_FILTER);
    }

    public void setSourceFilter(String filter) {
        put(ModuleRelationshipField.SOURCE_FILTER.getName(), filter);
    }

    public String getDestinationFilter() {
        return text(ModuleRelationshipField.DESTINATION_FILTER);
    }

    public void setDestinationFilter(String filter) {
        put(ModuleRelationshipField.DESTINATION_FILTER.getName(), filter);
    }

    /**
     * optJSONArray gives null when the key holds anything other than an array.
     */
    public JSONArray getSourceCriteria() {
        return optJSONArray(ModuleRelationshipField.SOURCE_CRITERIA.getName());
    }

    public void setSourceCriteria(JSONArray criteria) {
        put(ModuleRelationshipField.SOURCE_CRITERIA.getName(), criteria);
    }

    public JSONArray getDestinationCriteria() {
        return optJSONArray(ModuleRelationshipField.DESTINATION_CRITERIA.getName());
    }

    public void setDestinationCriteria(JSONArray criteria) {
        put(ModuleRelationshipField.DESTINATION_CRITERIA.getName(), criteria);
    }

    /**
     * The relationship's own field definitions, or null when absent or not an array.
     */
    public JSONArray getFields() {
        return optJSONArray(ModuleRelationshipField.FIELDS.getName());
    }
}
