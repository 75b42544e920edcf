package com.calvodex.servicedesk.utils;

/**
 * Features a module can have switched on (their names in lower case are the feature keys).
 */
public enum SDFeatureEnum {
    WORKFLOW, POST_HOOK
}
