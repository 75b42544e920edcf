package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.server.Http;

/**
 * Custom widgets from just behind the licence check: a widget names its widgets (apps), each once; the locations of
 * a widget's app are pages of the product or of a custom module that exists.
 */
class CustomWidgetJobsTest {

    static String failure(String path, String entity, JSONObject record) throws Exception {
        return Http.message(Http.behind("POST", path, entity, record, 400));
    }

    @Test
    void widgetsAndTheirLocations() throws Exception {
        JSONObject widget = new JSONObject().put("name", "Tides");
        assertEquals("customwidget.widget.error", failure("custom_widgets", "custom_widget", widget));
        JSONObject app = new JSONObject().put("name", "Tide table").put("url", "index.html");
        assertEquals("customwidget.widget.unique_name", failure("custom_widgets", "custom_widget", widget.put("widgets", new JSONArray().put(app).put(app))));
        int[] status = new int[1];
        String tides = Http.behind("POST", "custom_widgets/1/custom_app", new JSONObject().put("custom_app", app), status).getJSONObject("custom_app").getString("id");
        String locations = "custom_widgets/1/custom_app/" + tides + "/cw_locations";
        assertEquals("customwidget.loc.error [location, ]", failure(locations, "cw_location", new JSONObject().put("name", "cm_harbour.tab")));
        JSONObject tab = Http.behind("POST", locations, new JSONObject().put("cw_location", new JSONObject().put("name", "cm_visitor.tab")), status);
        assertEquals(200, status[0], tab.toString());
        String panel = Http.behind("POST", locations, new JSONObject().put("cw_location", new JSONObject().put("name", "request.rightpanel")), status)
                .getJSONObject("cw_location").getString("id");
        assertEquals(2, Http.behind("GET", "custom_widgets/1/custom_app/" + tides, null, status).getJSONObject("custom_app").getJSONArray("locations").length());
        JSONObject disabled = new JSONObject().put("cw_location", new JSONObject().put("is_enabled", false));
        Http.behind("PUT", locations + "/" + tab.getJSONObject("cw_location").getString("id"), disabled, status);
        assertEquals(200, status[0]);
        assertEquals("customwidget.loc.error [location, ]", Http.message(Http.behind("PUT", locations + "/" + panel, disabled, status))); // its last enabled location
    }

    @Test
    void seededWidgetsManifestWrittenForItsApp() throws Exception {
        Http.behind("PUT", "custom_widgets/1/custom_app/1", "custom_app", new JSONObject().put("property_json", "{\"city\": \"Oslo\"}"), 200);
        String manifest = Files.readString(Paths.get(SDDataManager.getInstance().getRootDir(), "custom/custom_widget/1/a3f9c2e1b4d84f6a9e0c7b5d2a1f3e8c/plugin-manifest.json"));
        JSONObject forecast = new JSONObject(manifest).getJSONArray("widgets").getJSONObject(0);
        assertEquals("{\"city\": \"Oslo\"}", forecast.getString("property_json"));
        assertEquals("request.rightpanel", forecast.getJSONArray("locations").getJSONObject(0).getString("name"));
    }
}
