package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.List;
import java.util.Map;

/**
 * Look-ups of an entity's fields.
 */
public class EntityFields {

    /** The entity's field of that name, else the user-defined field of that name that one of its holders holds (a DynamicField), or null. */
    public static Field getFieldByName(Entity entity, String name) {
        Field field = entity == null ? null : entity.getFieldByName(name);
        if (field == null && entity != null) {
            for (Field holder : getUDFHolderFields(entity)) {
                field = field != null ? field : UDFValueHandler.getDynamicFields(holder).get(name);
            }
        }
        return field;
    }

    public static Map<String, Field> getFieldMap(Entity entity) {
        return entity.getFieldMap();
    }

    public static List<Field> getFields(Entity entity) {
        return entity.getFields();
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getIdentifierField();
    }

    public static Field getFieldByColumnName(Entity entity, String columnName) {
        for (Field f : entity.getFields()) {
            if (columnName.equalsIgnoreCase(f.getColumnName())) {
                return f;
            }
        }
        return null;
    }

    /** The field of that name in the group (its "group"), or null. */
    public static Field getFieldFromGroup(Entity entity, String groupName, String fieldName) {
        for (Field f : entity.getFields()) {
            if (fieldName.equals(f.getName()) && (groupName == null || groupName.equals(f.getGroup()))) {
                return f;
            }
        }
        return null;
    }

    /** The fields of the entity's partial data (id and primary fields). */
    public static List<Field> getPartialFields(Entity entity) {
        List<Field> fields = new java.util.ArrayList<>();
        for (Field f : entity.getFields()) {
            if (f.isPartialField()) {
                fields.add(f);
            }
        }
        return fields;
    }

    /** The fields whose referred entity is written on its own (standalone CRUD). */
    public static List<Field> getStandaloneCrudFields(Entity entity) {
        List<Field> fields = new java.util.ArrayList<>();
        for (Field f : entity.getFields()) {
            if (f.isStandaloneCRUD()) {
                fields.add(f);
            }
        }
        return fields;
    }

    /** The fields that refer to other entities. */
    public static List<Field> getRefEntityFields(Entity entity) {
        List<Field> refs = new java.util.ArrayList<>();
        for (Field f : entity.getFields()) {
            if (f.getRefEntityName() != null) {
                refs.add(f);
            }
        }
        return refs;
    }

    /** The fields that hold the entity's user-defined fields. */
    public static List<Field> getUDFHolderFields(Entity entity) {
        List<Field> holders = new java.util.ArrayList<>();
        for (Field f : entity.getFields()) {
            if (f.isUDFFieldHolder()) {
                holders.add(f);
            }
        }
        return holders;
    }

    /** The field of the entity that refers to the other entity, or null. */
    public static Field getRelationshipField(Entity entity, Entity refEntity) {
        for (Field f : entity.getFields()) {
            if (refEntity.getName().equals(f.getRefEntityName())) {
                return f;
            }
        }
        return null;
    }
}
