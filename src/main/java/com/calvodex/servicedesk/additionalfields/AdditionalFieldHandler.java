package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Adds, changes and removes the definition of an additional field of an entity: a ColumnAliases
 * row (COLUMNALIASESID, ENTITY_NAME, API_NAME, COLUMNNAME, FIELD_TYPE, IS_UDF, DATATYPE, DESCRIPTION,
 * DEFAULTVALUE, LENGTH).
 */
public class AdditionalFieldHandler {

    private static final Logger LOGGER = Logger.getLogger(AdditionalFieldHandler.class.getName());
    protected AdditionalFieldDetails udfObject;
    protected String entityName;

    public AdditionalFieldHandler() {
        this(new AdditionalFieldDetails(), null);
    }

    public AdditionalFieldHandler(AdditionalFieldDetails udfObject, String entityName) {
        this.udfObject = udfObject;
        this.entityName = entityName;
    }

    private static Criteria eq(String column, Object value) {
        return new Criteria(Column.getColumn("ColumnAliases", column), value, 0);
    }

    private void fill(Row row) {
        row.set("ENTITY_NAME", entityName);
        row.set("API_NAME", udfObject.getAliasname());
        row.set("COLUMNNAME", udfObject.getColumnname());
        row.set("FIELD_TYPE", udfObject.getFieldtype());
        row.set("DATATYPE", udfObject.getDatatype());
        row.set("DESCRIPTION", udfObject.getDescription());
        row.set("DEFAULTVALUE", udfObject.getDefaultValue());
        row.set("LENGTH", udfObject.getLength());
        row.set("IS_UDF", Boolean.TRUE);
    }

    /** Adds the field when its name is free; false when it is taken or the write fails. */
    public boolean addUDF() {
        try {
            if (!isUdfNameAvailable()) {
                return false;
            }
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("ColumnAliases");
            fill(row);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            udfObject.setColumnAliasesId(((Number) dataObject.getFirstValue("ColumnAliases", "COLUMNALIASESID")).longValue());
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not add the additional field " + udfObject.getAliasname(), e);
            return false;
        }
    }

    public boolean deleteUDF() {
        try {
            return DataAccess.delete(eq("COLUMNALIASESID", udfObject.getColumnAliasesId())) > 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not delete the additional field " + udfObject.getColumnAliasesId(), e);
            return false;
        }
    }

    public boolean updateUDF() {
        try {
            DataObject dataObject = DataAccess.get("ColumnAliases", eq("COLUMNALIASESID", udfObject.getColumnAliasesId()));
            if (dataObject.isEmpty() || !isUdfNameAvailable()) {
                return false;
            }
            Row row = dataObject.getFirstRow("ColumnAliases");
            fill(row);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not change the additional field " + udfObject.getColumnAliasesId(), e);
            return false;
        }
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
            DataObject same = DataAccess.get("ColumnAliases", eq("ENTITY_NAME", entityName).and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), udfObject.getAliasname(), 0, false)));
            return same.isEmpty() || same.getFirstValue("ColumnAliases", "COLUMNALIASESID").equals(udfObject.getColumnAliasesId());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not check the name of the additional field", e);
            return false;
        }
    }

    /** The number of additional fields of the entity ({"count": n}). */
    public JSONObject getUDFCount() {
        try {
            return new JSONObject().put("count", DataAccess.get("ColumnAliases", eq("ENTITY_NAME", entityName)).size("ColumnAliases"));
        } catch (Exception e) {
            throw new IllegalStateException("Could not count the additional fields of " + entityName, e);
        }
    }
}
