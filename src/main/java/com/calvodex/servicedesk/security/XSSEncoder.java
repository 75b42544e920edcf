/*
 * Replaces each of the six characters < > & " ' / with its HTML entity and copies every other
 * character unchanged, so "a<b" becomes "a&lt;b". One shared instance holds no state, and null
 * input gives null.
 */
package com.calvodex.servicedesk.security;

/**
 * Escapes text for HTML.
 */
public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    public String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        // The builder starts at the input length and grows as entities lengthen the text.
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#x27;"); break;
                case '/': out.append("&#x2F;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
