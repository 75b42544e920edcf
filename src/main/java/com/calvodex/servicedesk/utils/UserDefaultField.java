package com.calvodex.servicedesk.utils;

/**
 * The user fields that sign-in flows fill by default, with their names in the user API.
 */
public enum UserDefaultField {
    LOGIN_NAME("login_name"), DOMAIN("domain"), EMAIL("email_id"), DEPARTMENT("department"), SITE("site"), ACCOUNT("account");

    private final String fieldName;

    UserDefaultField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String fieldName() {
        return fieldName;
    }

    public static boolean isDomainOrLoginName(String name) {
        return LOGIN_NAME.fieldName.equals(name) || DOMAIN.fieldName.equals(name);
    }

    public static boolean isEmail(String name) {
        return EMAIL.fieldName.equals(name);
    }
}
