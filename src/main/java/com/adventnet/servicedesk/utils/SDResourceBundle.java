/*
 * Resolves message keys against the ApplicationResources bundle for one locale and returns the key
 * itself when no message exists. The constructors differ only in how they pick the locale: given
 * directly, derived from a user id through ResourcesUtil, or taken from the request. The static
 * helpers build a fresh bundle for ResourcesUtil's default locale on every call and fill
 * placeholders with MessageFormat.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The product's messages ("ApplicationResources" bundles on the classpath) in the user's locale; a
 * key without a message stands for itself.
 */
public class SDResourceBundle extends ResourceBundle {

    private final Locale locale;
    private final ResourceBundle messages;

    public SDResourceBundle(Locale locale) {
        this.locale = locale;
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle("ApplicationResources", locale);
        } catch (MissingResourceException e) {
            // With no bundle at all, messages stays null; every key then maps to itself and
            // getKeys is empty.
            bundle = null;
        }
        this.messages = bundle;
    }

    public SDResourceBundle(Long userId) {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    public SDResourceBundle(HttpServletRequest request) {
        // A request without a locale falls back to the locale ResourcesUtil gives when no user is
        // known.
        this(request.getLocale() != null ? request.getLocale() : ResourcesUtil.getInstance().getLocale());
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    protected Object handleGetObject(String key) {
        // Never returns null for a non-null key, so getString on this bundle doesn't throw
        // MissingResourceException.
        return messages != null && messages.containsKey(key) ? messages.getObject(key) : key;
    }

    @Override
    public Enumeration<String> getKeys() {
        return messages != null ? messages.getKeys() : Collections.emptyEnumeration();
    }

    public String getString(String key, String[] args) {
        // Placeholders are filled after the lookup: "Hello {0}" with {"Ann"} gives "Hello Ann".
        return MessageFormat.format(getString(key), (Object[]) args);
    }

    public static String getI18nMsg(String key) {
        return new SDResourceBundle(ResourcesUtil.getInstance().getLocale()).getString(key);
    }

    public static String getI18nMsg(String key, Object[] args) {
        return MessageFormat.format(getI18nMsg(key), args);
    }
}
