package com.adventnet.servicedesk.common;

import java.util.Vector;

/**
 * Text helpers.
 */
public class StringUtil {

    /** Whether the text is a whole number (an optional minus and digits). */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+");
    }

    /** The non-empty trimmed parts of the text between the delimiters. */
    public Vector<String> makeVector(String text, String delimiter) {
        Vector<String> parts = new Vector<>();
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}
