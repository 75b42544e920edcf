// Stands in for the platform's canvas (layout designer): reads what a canvas view holds.
package com.zoho.canvas.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CanvasViewUtil {

    /**
     * The ids of the view's nodes by their type: key type + "s" (e.g. "fields"), value the ids joined by the
     * separator. Only the types named in the array are taken; an empty array takes every type.
     */
    public static JSONObject getCanvasTypeVsIds(JSONObject view, JSONArray types, String separator) {
        Map<String, List<String>> ids = new LinkedHashMap<>();
        collect(view, types.toList(), ids);
        JSONObject result = new JSONObject();
        ids.forEach((type, list) -> result.put(type + "s", String.join(separator, list)));
        return result;
    }

    private static void collect(JSONObject node, List<Object> types, Map<String, List<String>> ids) {
        String type = node.optString("type", null);
        if (type != null && node.has("id") && (types.isEmpty() || types.contains(type))) {
            ids.computeIfAbsent(type, t -> new ArrayList<>()).add(String.valueOf(node.get("id")));
        }
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            collect(children.getJSONObject(i), types, ids);
        }
    }
}
