package com.calvodex.servicedesk.utils;

/**
 * The record permission of a custom module: which users see its records ("All", or "Associated": only their own).
 */
public class CustomPermission {

    private final Long id;
    private final String allowedUsers;

    public CustomPermission(Long id, String allowedUsers) {
        this.id = id;
        this.allowedUsers = allowedUsers;
    }

    public Long getId() {
        return id;
    }

    public String getAllowedUsers() {
        return allowedUsers;
    }
}
