package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * The storage of an additional field of an entity, whose definition the API keeps (a ColumnAliases row:
 * COLUMNALIASESID, ENTITY_NAME, API_NAME, COLUMNNAME, TABLENAME, FIELD_TYPE, DATATYPE ...): the field's column in the
 * table its category keeps the values in (setTable; none for a category without a table of its own), added with
 * the field, kept while it changes and dropped with it.
 */
public class AdditionalFieldHandler {

    private static final Logger LOGGER = Logger.getLogger(AdditionalFieldHandler.class.getName());
    protected AdditionalFieldDetails udfObject;
    protected String entityName;
    private String table;
    private String[] reference;

    public AdditionalFieldHandler() {
        this(new AdditionalFieldDetails(), null);
    }

    public AdditionalFieldHandler(AdditionalFieldDetails udfObject, String entityName) {
        this.udfObject = udfObject;
        this.entityName = entityName;
    }

    /** The table of the field's values. */
    public AdditionalFieldHandler setTable(String table) {
        this.table = table;
        return this;
    }

    /** A reference field's column refers to the table's key column; the reference follows a delete of it by the rule. */
    public AdditionalFieldHandler setReference(String table, String keyColumn, String onDelete) {
        this.reference = new String[]{table, keyColumn, onDelete};
        return this;
    }

    /** Adds the field's column when its name is free, and records where its values are; false when the name is taken or the change fails. */
    public boolean addUDF() {
        try {
            if (!isUdfNameAvailable()) {
                return false;
            }
            if (table != null) {
                DynamicMetaDataUtil.addColumn(table, udfObject.getColumnname(), reference != null ? "BIGINT" : udfObject.getMickeyDataType(), reference);
            }
            DataObject dataObject = DataAccess.get("ColumnAliases", eq("ColumnAliases", "COLUMNALIASESID", udfObject.getColumnAliasesId()));
            Row row = dataObject.getFirstRow("ColumnAliases");
            row.set("ENTITY_NAME", entityName);
            row.set("COLUMNNAME", udfObject.getColumnname());
            row.set("TABLENAME", table);
            row.set("DATATYPE", udfObject.getDatatype());
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not add the additional field " + udfObject.getAliasname(), e);
            return false;
        }
    }

    /** Drops the field's column. */
    public boolean deleteUDF() {
        try {
            if (table != null) {
                DynamicMetaDataUtil.removeColumn(table, udfObject.getColumnname());
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not delete the additional field " + udfObject.getColumnAliasesId(), e);
            return false;
        }
    }

    /** A changed field keeps its column; its name must stay free. */
    public boolean updateUDF() {
        return isUdfNameAvailable();
    }

    /** Takes the field's definition from its JSON (name, column, field_type, data_type, description, default_value, length, id). */
    protected boolean setUDFFromJsontoForm(JSONObject field) {
        if (!field.has("name")) {
            return false;
        }
        udfObject.setAliasname(field.getString("name"));
        udfObject.setColumnname(field.optString("column", udfObject.getColumnname()));
        udfObject.setFieldtype(field.optString("field_type", udfObject.getFieldtype()));
        udfObject.setDatatype(field.optString("data_type", udfObject.getDatatype()));
        udfObject.setDescription(field.optString("description", udfObject.getDescription()));
        udfObject.setDefaultValue(field.optString("default_value", udfObject.getDefaultValue()));
        udfObject.setLength(field.optInt("length", udfObject.getLength()));
        if (field.has("id")) {
            udfObject.setColumnAliasesId(field.getLong("id"));
        }
        return true;
    }

    /** True when no other field of the entity has the name. */
    protected boolean isUdfNameAvailable() {
        try {
            DataObject same = DataAccess.get("ColumnAliases", eq("ColumnAliases", "ENTITY_NAME", entityName).and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), udfObject.getAliasname(), QueryConstants.EQUAL, false)));
            return same.isEmpty() || same.getFirstValue("ColumnAliases", "COLUMNALIASESID").equals(udfObject.getColumnAliasesId());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not check the name of the additional field", e);
            return false;
        }
    }

    /** The number of additional fields of the entity ({"count": n}). */
    public JSONObject getUDFCount() {
        try {
            return new JSONObject().put("count", DataAccess.get("ColumnAliases", eq("ColumnAliases", "ENTITY_NAME", entityName)).size("ColumnAliases"));
        } catch (Exception e) {
            throw new IllegalStateException("Could not count the additional fields of " + entityName, e);
        }
    }
}
