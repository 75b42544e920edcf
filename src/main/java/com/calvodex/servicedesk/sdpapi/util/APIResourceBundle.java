package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * The messages of the older API in the caller's locale.
 */
public class APIResourceBundle extends SDResourceBundle {

    public APIResourceBundle(Locale locale) {
        super(locale);
    }

    public String getString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
