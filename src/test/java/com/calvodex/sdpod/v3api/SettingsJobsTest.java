package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * The v3 API jobs of settings (no add or delete), over HTTP on the started server: GET and PUT of the
 * settings, or their operation.
 */
class SettingsJobsTest {

    @Test
    void approvalConfigSettingsGetAndPut() throws Exception {
        int[] status = new int[1];
        assertEquals("true", Http.v3("GET", "approval_config_settings", null, status).getJSONObject("approval_config_settings")
                .getJSONObject("approval_clarification").getString("is_enabled"));
        JSONObject input = new JSONObject().put("approval_config_settings", new JSONArray().put(new JSONObject().put("id", 2).put("paramvalue", "150")));
        assertEquals(30, Http.v3("PUT", "approval_config_settings", input, status).getJSONObject("approval_config_settings")
                .getJSONObject("approval_reminder").getInt("appr_rem_mins"));
        assertEquals(2, Http.v3("GET", "approval_config_settings", null, status).getJSONObject("approval_config_settings")
                .getJSONObject("approval_reminder").getInt("appr_rem_hrs"));
    }

    @Test
    void auSettingsGetAndPutRefusedOffWindows() throws Exception {
        int[] status = new int[1];
        JSONObject got = Http.v3("GET", "au_configuration", null, status);
        JSONArray rows = got.getJSONArray("au_configuration");
        assertEquals(false, rows.getJSONObject(rows.length() - 1).getJSONObject("other_configurations").getBoolean("supportedSetup"));
        assertEquals(false, rows.getJSONObject(0).get("param_value"), rows.toString());
        JSONObject input = new JSONObject().put("au_configuration", new JSONArray().put(new JSONObject().put("id", 1).put("parameter", "isAUEnabled").put("param_value", true)));
        JSONObject put = Http.v3("PUT", "au_configuration", input, status);
        assertEquals("au.updateSettingsNotAllowed", put.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    void auSettingsSaveFailureAnsweredOnWindows() throws Exception {
        Http.base(); // the server starts before the OS name changes
        String os = System.setProperty("os.name", "Windows 10");
        try {
            JSONObject input = new JSONObject().put("au_configuration", new JSONObject().put("id", 1).put("parameter", "isAUEnabled").put("param_value", true));
            Http.v3("PUT", "au_configuration", input, 400);
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    void auSettingSavedAfterTheSettingsAreReadOnWindows() throws Exception {
        Http.base(); // the server starts before the OS name changes
        String os = System.setProperty("os.name", "Windows 10");
        try {
            Http.v3("GET", "au_configuration", null, 200);
            JSONObject input = new JSONObject().put("au_configuration", new JSONArray().put(new JSONObject().put("id", 1).put("parameter", "isAUEnabled").put("param_value", true)));
            Http.v3("PUT", "au_configuration", input, 200);
            assertEquals(true, TestDb.value("SELECT \"PARAMVALUE\" FROM \"AUSettings\" WHERE \"SETTINGS_ID\" = 1"));
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    void appDefaultsGetDefaultConfig() throws Exception {
        int[] status = new int[1];
        JSONObject got = Http.v3("GET", "app_defaults/get_default_config", null, status);
        assertEquals("Base Site", got.getJSONObject("app_defaults").getJSONObject("default").getJSONObject("site").getString("name"));
    }

    @Test
    void emailParserSave() throws Exception {
        int[] status = new int[1];
        JSONObject input = new JSONObject().put("email_parser", new JSONObject().put("email_parser", true)
                .put("email_parser_subject", "CMD").put("email_parser_delimiter", "##"));
        JSONObject saved = Http.v3("PUT", "email_parser/save_email_parser", input, status);
        assertEquals(200, status[0], saved.toString());
        assertEquals("##", TestDb.value("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"CATEGORY\" = ? AND \"PARAMETER\" = ?", "EMAIL_PARSER", "EMAIL_PARSER_DELIMITER"));
    }

    @Test
    void attachmentSettingsGetAndPut() throws Exception {
        int[] status = new int[1];
        String size = Http.v3("GET", "attachment_settings", null, 200).getJSONObject("attachment_settings").getString("attachment_size");
        String path = Files.createTempDirectory("sdp-attachments").toFile().getCanonicalPath();
        JSONObject input = new JSONObject().put("extensions", new JSONArray()).put("preview_enabled_extensions", new JSONArray())
                .put("filter_type", "All Files").put("attachment_size", "20").put("attachment_path", path).put("mode", "LENIENT");
        Http.v3("PUT", "attachment_settings", input, 400); // the stored path's files are not there to move: the save is rolled back
        assertEquals(size, Http.v3("GET", "attachment_settings", null, 200).getJSONObject("attachment_settings").getString("attachment_size"));
        input.put("force_update", true);
        assertEquals(path, Http.v3("PUT", "attachment_settings", input, status).getJSONObject("attachment_settings").getString("attachment_path"));
        JSONObject got = Http.v3("GET", "attachment_settings", null, status).getJSONObject("attachment_settings");
        assertEquals("LENIENT", got.getString("mode"));
        assertEquals("20", got.getString("attachment_size"));
        input.put("filter_type", "Block Files").put("extensions", new JSONArray().put("exe").put("bat"));
        assertEquals(2, Http.v3("PUT", "attachment_settings", input, status).getJSONObject("attachment_settings").getJSONArray("extensions").length());
        input.put("extensions", new JSONArray().put("exe").put("nosuch"));
        assertEquals(4001, Http.v3("PUT", "attachment_settings", input, status).getJSONObject("response_status").getInt("status_code"));
        JSONObject listInfo = new JSONObject().put("list_info", new JSONObject().put("row_count", 50));
        assertTrue(Http.v3("GET", "attachment_settings/extensions", listInfo, status).getJSONArray("extensions").toString().contains("\"exe\""));
    }

    @Test
    void endpointCentralSettingsAsNameValueRows() throws Exception {
        int[] status = new int[1];
        JSONObject input = new JSONObject().put("endpoint_central_settings", new JSONObject().put("server", "uem.example").put("port", "8020"));
        assertEquals("uem.example", Http.v3("PUT", "endpoint_central_settings", input, status).getJSONObject("endpoint_central_settings").getString("server"));
        input.getJSONObject("endpoint_central_settings").put("server", "");
        assertEquals(4012, Http.v3("PUT", "endpoint_central_settings", input, status).getJSONObject("response_status").getInt("status_code"));
        assertEquals("8020", Http.v3("GET", "endpoint_central_settings", null, status).getJSONObject("endpoint_central_settings").getString("port"));
        assertEquals("uem.example", TestDb.value("SELECT \"PARAM_VALUE\" FROM \"DCParams\" WHERE \"PARAM_NAME\" = 'SERVER_NAME'"));
    }
}
