package com.calvodex.sdpod.v3api.utils;

/**
 * Localized messages of the v3 API, read from the service desk's resource bundle.
 */
public class SDResourceBundle {

    public static String getI18nMsg(String key) {
        return com.adventnet.servicedesk.utils.SDResourceBundle.getI18nMsg(key);
    }

    public static String getI18nMsg(String key, Object[] args) {
        return com.adventnet.servicedesk.utils.SDResourceBundle.getI18nMsg(key, args);
    }
}
