package com.calvodex.sdpod.v3api.listener;

/**
 * The kind of write an entity event reports.
 */
public enum EventType {
    ADD, UPDATE, DELETE, MARKED_AS_DELETED
}
