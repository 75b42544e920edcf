/*
 * Fills notification subjects and descriptions from an entity bean. Each $field or ${a.b}
 * placeholder is resolved by walking the bean's nested JSON objects; a placeholder that does not
 * resolve is left as written.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The handler of notifications: templates whose $field placeholders are filled from an entity.
 */
public class NotificationHandler extends DefaultEntityHandler {

    /**
     * Group 1 is the field path: it starts with a letter or underscore and then takes letters,
     * digits, underscores and dots; the braces are optional.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{?([a-zA-Z_][a-zA-Z0-9_.]*)\\}?");

    public NotificationHandler(Entity entity) {
        super(entity);
    }

    /** Puts the description and subject with each $field (or ${field.sub}) replaced by the bean's value. */
    public void replaceTemplateDollarVariables(String description, String subject, EntityBeanObject bean, JSONObject resultJson, String templateType, NotificationBean notifyBean, String mode) throws Exception {
        // Subject and description are replaced in the same way, and a null text stays null in the
        // result.
        resultJson.put("description", replace(description, bean));
        resultJson.put("subject", replace(subject, bean));
    }

    private String replace(String text, EntityBeanObject bean) {
        if (text == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object cur = bean;
            for (String part : m.group(1).split("\\.")) {
                // For ${site.name} and a bean {"site":{"name":"HQ"}} the walk ends at "HQ"; any
                // step through a non-object gives null.
                cur = cur instanceof JSONObject ? ((JSONObject) cur).opt(part) : null;
            }
            if (cur instanceof JSONObject) {
                JSONObject obj = (JSONObject) cur;
                cur = obj.has("name") ? obj.opt("name") : obj.opt("display_value");
            }
            // quoteReplacement keeps a "$" or "\" in a value literal, and an unresolved or
            // JSON-null value puts the matched placeholder back.
            m.appendReplacement(sb, Matcher.quoteReplacement(cur == null || cur == JSONObject.NULL ? m.group() : cur.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
