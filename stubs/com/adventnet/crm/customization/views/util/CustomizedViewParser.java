// Stands in for the platform's canvas (layout designer) parser: reads a canvas design (a tree of nodes, each
// with ui.value.position start_x, start_y, width, height, depth) into the form the views are drawn from.
package com.adventnet.crm.customization.views.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomizedViewParser {

    /**
     * A copy of the design whose positions also carry end_x and end_y. With checkOverlap, "zcanvas_overlap"
     * tells whether two nodes under one parent, at the same depth, cover a common area.
     */
    public JSONObject getCanvasJson(JSONObject design, boolean checkOverlap) {
        JSONObject parsed = new JSONObject(design.toString());
        boolean overlap = parse(parsed);
        if (checkOverlap) {
            parsed.put("zcanvas_overlap", overlap);
        }
        return parsed;
    }

    private static boolean parse(JSONObject node) {
        JSONObject position = position(node);
        if (position != null) {
            position.put("end_x", position.optDouble("start_x", 0) + position.optDouble("width", 0));
            position.put("end_y", position.optDouble("start_y", 0) + position.optDouble("height", 0));
        }
        boolean overlap = false;
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            overlap |= parse(children.getJSONObject(i));
        }
        for (int i = 0; children != null && i < children.length(); i++) {
            for (int j = i + 1; j < children.length(); j++) {
                overlap |= overlaps(position(children.getJSONObject(i)), position(children.getJSONObject(j)));
            }
        }
        return overlap;
    }

    private static boolean overlaps(JSONObject a, JSONObject b) {
        if (a == null || b == null || a.optInt("depth", 1) != b.optInt("depth", 1)) {
            return false;
        }
        return a.optDouble("start_x", 0) < b.optDouble("end_x", 0) && b.optDouble("start_x", 0) < a.optDouble("end_x", 0)
                && a.optDouble("start_y", 0) < b.optDouble("end_y", 0) && b.optDouble("start_y", 0) < a.optDouble("end_y", 0);
    }

    private static JSONObject position(JSONObject node) {
        JSONObject ui = node.optJSONObject("ui");
        JSONObject value = ui == null ? null : ui.optJSONObject("value");
        return value == null ? null : value.optJSONObject("position");
    }
}
