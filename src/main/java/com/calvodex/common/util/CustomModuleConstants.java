package com.calvodex.common.util;

/**
 * The kinds of custom module and of custom field.
 */
public class CustomModuleConstants {

    /** The entity_type of a custom module (upper-cased). */
    public enum CustomEntityType {
        ENTITY, SUB_ENTITY, SUB_FORM, CONFIGURATION, WEB_TAB, ASSOCIATION, HIDDEN
    }

    /** The field_type of the fields of a custom module. */
    public enum CustomFieldType {
        SINGLE_LINE("Single Line"), MULTI_LINE("Multi Line"), HTML("HTML"), NUMERIC("Numeric"), DECIMAL("Decimal"), PERCENT("Percent"),
        PHONE("Phone"), EMAIL("Email"), URL("URL"), COLOR("Color"), DATE_TIME("Date/Time"), DATE("Date"), ATTACHMENT("Attachment"),
        BOOLEAN("Boolean"), PICK_LIST("Pick List"), RADIO("Radio"), MULTI_SELECT("MultiSelect"), CHECK_BOX("CheckBox");

        private final String fieldType;

        CustomFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        /** The type of that field_type (for example "Pick List"), or null for a field_type of no custom field. */
        public static CustomFieldType getFieldType(String fieldType) {
            for (CustomFieldType type : values()) {
                if (type.fieldType.equalsIgnoreCase(fieldType) || type.name().equalsIgnoreCase(fieldType)) {
                    return type;
                }
            }
            return null;
        }
    }
}
