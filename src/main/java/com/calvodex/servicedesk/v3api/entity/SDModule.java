/*
 * Presents a module's EntityDefinition row as a DynamicEntity. Built from a row, it takes its
 * entity definition from the closest registered template. Built from a name and a definition, it
 * loads its row on first use and keeps it. Built by of, a custom module's definition is assembled
 * from the row's columns. Getters read columns through the string, flag and jsonArray helpers,
 * while operations and child modules come from further queries on each call.
 */
package com.calvodex.servicedesk.v3api.entity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * A module of the service desk as its EntityDefinition row describes it: names, category, status,
 * custom-module type, features, operations, sub-entities and record permission.
 */
public class SDModule extends DynamicEntity {

    /**
     * Set by the row constructor or by of; otherwise null until row() first loads it, and kept
     * from then on.
     */
    private Row row;

    public SDModule(Row row) {
        // definition runs before the field is set, so it works from the passed row alone.
        super((String) row.get("API_NAME"), definition(row));
        this.row = row;
    }

    /** A module as the entity registry defines it; its EntityDefinition row is read when first needed. */
    public SDModule(String name, JSONObject def) {
        // The row stays null here; the first getter that reads a column triggers the lookup by
        // name.
        super(name, def);
    }

    private Row row() {
        // The query runs only while no row is held; later calls reuse the loaded row.
        if (row == null) {
            try {
                SelectQuery sq = new SelectQueryImpl(new Table("EntityDefinition"));
                sq.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
                sq.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), name, QueryConstants.EQUAL));
                DataObject dobj = DataAccess.get(sq);
                if (dobj.isEmpty()) {
                    // This exception is caught by the catch below and wrapped again, so callers
                    // see the "unreadable" message with this one as its cause.
                    throw new IllegalStateException("No EntityDefinition row for module " + name);
                }
                row = dobj.getFirstRow("EntityDefinition");
            } catch (Exception e) {
                // Every failure, the missing-row case included, leaves as an unchecked
                // IllegalStateException, so getters need not declare exceptions.
                throw new IllegalStateException("EntityDefinition of " + name + " unreadable", e);
            }
        }
        return row;
    }

    /** The records of a custom module as its row defines them (short class names of the listener that added it). */
    private static final String RECORD_FIELDS = "[{\"name\": \"id\", \"type\": \"long\", \"column\": \"ID\", \"identifier\": true},"
            + " {\"name\": \"name\", \"type\": \"string\", \"column\": \"NAME\", \"mandatory\": true, \"primary\": true},"
            + " {\"name\": \"created_by\", \"type\": \"refered_field\", \"column\": \"CREATED_BY\", \"ref\": \"user\", \"default\": \"$(current_user)\"},"
            + " {\"name\": \"created_time\", \"type\": \"datetime\", \"column\": \"CREATED_TIME\"}, {\"name\": \"updated_time\", \"type\": \"datetime\", \"column\": \"UPDATED_TIME\"},"
            + " {\"name\": \"deleted_time\", \"type\": \"datetime\", \"column\": \"DELETED_TIME\"}, {\"name\": \"inactive\", \"type\": \"boolean\", \"column\": \"INACTIVE\", \"default\": false},"
            + " {\"name\": \"udf_fields\", \"udf_holder\": true}]";

    /**
     * A custom module added through the API, as the entity of its records: the table named after it, and the
     * handler, validator, transformer and listeners its row names.
     */
    public static SDModule of(Row row) {
        String name = (String) row.get("API_NAME");
        JSONArray listeners = new JSONArray();
        if (row.get("LISTENERS") != null) {
            // LISTENERS holds a JSON array of short class names, each prefixed with the listener
            // package; a null column gives an empty list.
            new JSONArray((String) row.get("LISTENERS")).forEach(l -> listeners.put("com.calvodex.sdpod.v3api.listener." + l));
        }
        // The table name is the camel-cased API name; every custom module's records get the same
        // fixed field list from RECORD_FIELDS.
        JSONObject def = new JSONObject().put("plural", row.get("API_PLURAL_NAME")).put("display_name", row.get("DISPLAY_NAME"))
                .put("table", CustomModuleUtil.toCamelCase(name)).put("key", "ID").put("module_id", row.get("ENTITY_ID"))
                .put("handler", "com.calvodex.sdpod.v3api.handlerimpl." + row.get("HANDLER"))
                .put("validator", "com.calvodex.sdpod.v3api.entity.validator." + row.get("VALIDATOR"))
                .put("transformer", "com.calvodex.sdpod.v3api.transformer." + row.get("TRANSFORMER"))
                .put("listeners", listeners).put("fields", new JSONArray(RECORD_FIELDS));
        // The row is assigned directly after construction, so later getters read it without
        // querying.
        SDModule module = new SDModule(name, def);
        module.row = row;
        return module;
    }

    /**
     * The registry's definition of the module's entity, else that of its closest registered module (its template,
     * whose records the module's are: its "module" field defaults to the module), with the names, module id and
     * history table of the row.
     */
    private static JSONObject definition(Row row) {
        String name = (String) row.get("API_NAME");
        String template = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(name, null);
        // With no template, the definition starts as an empty object.
        JSONObject def = EntityLocator.extend(template == null ? new JSONObject() : EntityLocator.getRegisteredEntity(template).getDefinition(), new JSONObject());
        // Only when the template is a different module: the definition names the template, and
        // each field called "module" gets this module's ENTITY_ID as its default.
        if (template != null && !template.equals(name)) {
            def.put("template", template);
            // A template definition without a "fields" array makes getJSONArray throw.
            for (int i = 0; i < def.getJSONArray("fields").length(); i++) {
                if ("module".equals(def.getJSONArray("fields").getJSONObject(i).optString("name"))) {
                    def.getJSONArray("fields").getJSONObject(i).put("default", row.get("ENTITY_ID"));
                }
            }
        }
        // module_id and sub_module_id both take ENTITY_ID.
        def.put("module_id", row.get("ENTITY_ID"));
        def.put("sub_module_id", row.get("ENTITY_ID"));
        // putOpt skips null columns, so the template's plural and display name stay when the row
        // has none.
        def.putOpt("plural", row.get("API_PLURAL_NAME"));
        def.putOpt("display_name", row.get("DISPLAY_NAME"));
        if (row.get("HISTORY_TABLE") != null) {
            // An existing history object keeps its other keys and only its table is set from the
            // row.
            def.put("history", (def.has("history") ? def.getJSONObject("history") : new JSONObject()).put("table", row.get("HISTORY_TABLE")));
        }
        return def;
    }

    private String string(String column) {
        Object value = row().get(column);
        return value == null ? null : value.toString();
    }

    private boolean flag(String column) {
        Object value = row().get(column);
        // Non-Boolean values go through parseBoolean on their text: "TRUE" or "true" reads true;
        // null becomes "null" and reads false, as does any other text.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    private JSONArray jsonArray(String column) {
        String value = string(column);
        // A null or empty column gives an empty array; any other text must parse as a JSON array
        // or the constructor throws.
        return value == null || value.isEmpty() ? new JSONArray() : new JSONArray(value);
    }

    public Long getId() {
        return (Long) row().get("ENTITY_ID");
    }

    public String getApiPluralName() {
        return getPluralName();
    }

    public String getDisplayKey() {
        return string("DISPLAY_NAME");
    }

    public String getDisplayPluralName() {
        return string("DISPLAY_PLURAL_NAME");
    }

    /** The key field: the registry's own for this module's entity. */
    @Override
    public Field getIdentifierField() {
        // When the registry resolves this name to a different entity object, that entity's
        // identifier is used; when it finds nothing or this very object, the superclass's is used,
        // which keeps the call from recursing into itself.
        Entity entity = Entity.getByName(getName());
        return entity == null || entity == this ? super.getIdentifierField() : entity.getIdentifierField();
    }

    public long getCategoryId() {
        // CATEGORY_ID must be set; a null value fails on the Number cast result's longValue call.
        return ((Number) row().get("CATEGORY_ID")).longValue();
    }

    public String getCategoryName() throws Exception {
        return CustomModuleUtil.getCategoryName(getCategoryId());
    }

    public Long getStatusId() {
        return (Long) row().get("STATUS_ID");
    }

    public boolean isDraft() throws Exception {
        // A null status is never a draft; otherwise the status name must be exactly "draft" in
        // lower case.
        return getStatusId() != null && "draft".equals(CustomModuleUtil.getStatusName(getStatusId()));
    }

    public boolean isActive() {
        return flag("IS_ACTIVE");
    }

    public boolean isCustomModule() {
        return flag("IS_CUSTOM");
    }

    public boolean isReportSupported() {
        return flag("IS_REPORT_SUPPORTED");
    }

    public Long getCreatedBy() {
        return (Long) row().get("CREATED_BY");
    }

    public CustomEntityType getCustomEntityType() {
        String type = string("ENTITY_TYPE");
        // The column text is upper-cased before valueOf, so any letter case matches a constant
        // name; text matching no constant throws IllegalArgumentException.
        return type == null ? null : CustomEntityType.valueOf(type.toUpperCase());
    }

    /** The module's kind of entity: its own (MODULE_ENTITY_TYPE) or its custom-module type. */
    public String getModuleEntityType() {
        String type = string("MODULE_ENTITY_TYPE");
        // Falls back to ENTITY_TYPE when MODULE_ENTITY_TYPE is null.
        return type != null ? type : string("ENTITY_TYPE");
    }

    public String getPrimaryField() {
        return string("PRIMARY_FIELD");
    }

    public Long getIcon() {
        return (Long) row().get("ICON");
    }

    public String getIconURL() {
        // Example: icon 42 gives "/api/v3/images/42"; no icon gives null.
        return getIcon() == null ? null : "/api/v3/images/" + getIcon();
    }

    /** The modules whose parent this module is. */
    public Set<SDModule> getChildEntities() {
        try {
            Set<SDModule> children = new HashSet<>();
            // Loads every module and keeps those whose PARENT_ID equals this module's ENTITY_ID;
            // each candidate's row() may query if that module has not loaded its row yet.
            for (SDModule module : SDModuleUtil.getAllModuleListByPredicate(m -> getId().equals(m.row().get("PARENT_ID")))) {
                children.add(module);
            }
            return children;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions from the module listing are wrapped so the method needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** FEATURES holds {"feature name": {configuration}}. */
    public Map<String, SDFeature> getFeatureMap() {
        Map<String, SDFeature> features = new LinkedHashMap<>();
        String value = string("FEATURES");
        // A null or empty FEATURES column means no features; a feature whose value is not an
        // object gets an empty configuration from SDFeature.
        JSONObject json = value == null || value.isEmpty() ? new JSONObject() : new JSONObject(value);
        for (String name : json.keySet()) {
            features.put(name, new SDFeature(json.optJSONObject(name)));
        }
        return features;
    }

    public boolean isFeatureEnabled(String feature) {
        // Any key present in FEATURES counts as enabled, whatever its configuration, even an empty
        // one.
        return getFeatureMap().containsKey(feature);
    }

    /** The module's operations (ModuleOperation rows: NAME, METHOD, IS_DEFAULT, DISPLAY_NAME). */
    public Map<String, SDOperation> getOperationMap() {
        Map<String, SDOperation> operations = new LinkedHashMap<>();
        try {
            // One query per call on ModuleOperation by this module's ENTITY_ID; rows sharing a
            // NAME leave only the later one in the map.
            for (Iterator<Row> rows = DataAccess.get("ModuleOperation", new Criteria(Column.getColumn("ModuleOperation", "ENTITY_ID"), getId(), QueryConstants.EQUAL)).getRows("ModuleOperation"); rows.hasNext(); ) {
                Row operation = rows.next();
                String name = (String) operation.get("NAME");
                operations.put(name, new SDOperation((String) operation.get("METHOD"), Boolean.TRUE.equals(operation.get("IS_DEFAULT")),
                        operation.get("DISPLAY_NAME") != null ? (String) operation.get("DISPLAY_NAME") : name));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Operations of " + name + " unreadable", e);
        }
        return operations;
    }

    /** SUB_ENTITIES holds [{"name", "sub_entity_id", "is_sub_form", "permission"}]. */
    public Map<String, SubEntity> getSubEntities() {
        Map<String, SubEntity> subEntities = new LinkedHashMap<>();
        JSONArray array = jsonArray("SUB_ENTITIES");
        for (int i = 0; i < array.length(); i++) {
            JSONObject subEntity = array.getJSONObject(i);
            // "name" and "sub_entity_id" are required and throw when absent; "is_sub_form"
            // defaults to false and "permission" to null; a repeated name keeps the later entry.
            subEntities.put(subEntity.getString("name"), new SubEntity(subEntity.getString("name"), subEntity.getLong("sub_entity_id"), subEntity.optBoolean("is_sub_form"), subEntity.optJSONObject("permission")));
        }
        return subEntities;
    }

    /** The module as JSON: id, names, category, status, type and features. */
    public JSONObject getModuleDetailAsJSON() throws Exception {
        JSONObject features = new JSONObject();
        // Each feature's configuration goes out as stored, keyed by feature name.
        getFeatureMap().forEach((name, feature) -> features.put(name, feature.getConfigurations()));
        // The category name costs a further lookup; a null custom type is sent as JSON null so the
        // key stays present.
        return new JSONObject().put("id", getId()).put("name", getName()).put("api_plural_name", getApiPluralName())
                .put("display_name", getDisplayValue()).put("display_plural_name", getDisplayPluralName())
                .put("category", getCategoryName()).put("status_id", getStatusId()).put("is_custom", isCustomModule())
                .put("custom_entity_type", getCustomEntityType() == null ? JSONObject.NULL : getCustomEntityType().name())
                .put("features", features);
    }

    /** The record permission (PERMISSION_ID, ALLOWED_USERS), or null when the module has none. */
    public CustomPermission getModulePermission() {
        // ALLOWED_USERS is passed as its raw text, which may be null.
        return row().get("PERMISSION_ID") == null ? null : new CustomPermission((Long) row().get("PERMISSION_ID"), string("ALLOWED_USERS"));
    }
}
