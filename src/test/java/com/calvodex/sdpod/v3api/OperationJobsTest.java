package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * The v3 API jobs that are operations rather than records by id, over HTTP on the started server:
 * a user's personalization by key (UserPersonalize), the software licenses of a user (User), the personalization
 * entries (Personalization), the upload and the download of a file (File), a reply to a comment (Comment) and the sample
 * entries' load, refused to a caller that is not the web client, and their removal from the web client, once (SampleEntries).
 */
class OperationJobsTest {

    @Test
    void userPersonalizeByKey() throws Exception {
        int[] status = new int[1];
        JSONObject input = new JSONObject().put("user_personalize", new JSONObject().put("key", "theme").put("data", "dark"));
        assertEquals("dark", Http.v3("POST", "user_personalizes/theme", input, status).getJSONObject("user_personalize").getString("data"));
        assertEquals("dark", Http.v3("GET", "user_personalizes/theme", null, status).getJSONObject("user_personalize").getString("data"));
        assertEquals(true, Http.v3("DELETE", "user_personalizes/theme", null, status).getJSONObject("user_personalize").getBoolean("success"));
        assertEquals(0, Http.v3("GET", "user_personalizes/theme", null, status).getJSONObject("user_personalize").getJSONObject("data").length());
    }

    @Test
    void aReplyToASolutionsComment() throws Exception {
        int[] status = new int[1];
        String comment = Http.add("solutions/1/comments", "comment", new JSONObject().put("content", "Reboot 42").put("is_public", true));
        JSONObject reply = Http.v3("POST", "solutions/1/comments/" + comment + "/reply", new JSONObject().put("comment", new JSONObject().put("content", "Thanks 42")), status)
                .getJSONObject("comment");
        assertEquals(comment + " 1", reply.getJSONObject("parent").getString("id") + " " + reply.getJSONObject("solution").getString("id"));
    }

    @Test
    void personalizationAddAndGet() throws Exception {
        int[] status = new int[1];
        Http.v3("POST", "personalizations", new JSONObject().put("personalization", new JSONObject().put("key", "layout").put("data", "wide")), status);
        assertEquals(200, status[0]);
        JSONObject got = Http.v3("GET", "personalizations", new JSONObject().put("personalization", new JSONObject().put("key", "layout")), status);
        assertEquals("wide", got.getJSONObject("personalization").getString("data"));
        JSONObject shared = new JSONObject().put("key", "banner").put("data", "on").put("is_userbased", false).put("is_portalspecific", false);
        assertEquals("banner", Http.v3("POST", "personalizations", new JSONObject().put("personalization", shared), status).getJSONObject("personalization").getString("key"));
        JSONObject all = new JSONObject().put("personalization", new JSONObject().put("key", "banner").put("is_portalspecific", false));
        assertEquals("on", Http.v3("GET", "personalizations", all, status).getJSONObject("personalization").getString("data"));
        JSONObject portal = new JSONObject().put("personalization", new JSONObject().put("key", "banner"));
        assertEquals(0, Http.v3("GET", "personalizations", portal, status).getJSONObject("personalization").getJSONObject("data").length());
    }

    /** Posts the file as a multipart upload to files/upload?for=...; returns the answer's JSON. */
    private static JSONObject upload(String forModule, String fileName, byte[] content, int expected) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Http.base() + "/api/v3/files/upload?for=" + forModule).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("technician", "administrator");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=A36");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("--A36\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.write("\r\n--A36--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(expected, conn.getResponseCode());
        try (InputStream in = expected < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void aFileDownloadedByItsContentUrl() throws Exception {
        Path file = Files.createTempFile("a42", ".txt");
        Files.writeString(file, "A42 file");
        JSONObject added = Http.v3("POST", "files", new JSONObject().put("file", new JSONObject().put("name", "a42.txt").put("path", file.toString())
                .put("module", "department")), 200).getJSONObject("file");
        assertArrayEquals(new String[]{"200", "A42 file"}, Arrays.copyOf(Http.call("GET", added.getString("content_url")), 2));
        Files.delete(file);
        assertEquals("404", Http.call("GET", added.getString("content_url"))[0]); // its file is gone
    }

    @Test
    void loginPageImagesUploaded() throws Exception {
        byte[] image = "A36 login image".getBytes(StandardCharsets.UTF_8);
        String name = "a36-" + System.currentTimeMillis(); // the data folder outlives a test run
        assertEquals("custom/login/" + name + ".png", upload("LOGINCUSTOMIZATION", name + ".png", image, 200).getJSONObject("file").getString("content_url"));
        String again = upload("LOGINCUSTOMIZATION", name + ".png", image, 200).getJSONObject("file").getString("content_url");
        assertEquals("custom/login/" + name + "_1.png", again); // the first keeps its name
        assertArrayEquals(image, Files.readAllBytes(Paths.get(SDDataManager.getInstance().getRootDir() + again)));
        upload("NO_SUCH_PLACE", name + ".png", image, 400);
    }

    @Test
    void headerLogoKeptWhenTheUploadIsNoImage() throws Exception {
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", logo);
        upload("HEADERLOGO_MULTI_WEB", "logo.png", logo.toByteArray(), 200);
        upload("HEADERLOGO_MULTI_WEB", "logo.png", "A45 no image".getBytes(StandardCharsets.UTF_8), 400);
        assertArrayEquals(logo.toByteArray(), Files.readAllBytes(Paths.get(SDDataManager.getInstance().getRootDir() + "custom/logo/ds_logo_web_original.png")));
    }

    @Test
    void sampleEntriesLoadRefusedOutsideTheWebClient() throws Exception {
        int[] status = new int[1];
        JSONObject result = Http.v3("POST", "sample_entries/load", null, status);
        assertEquals(400, status[0]);
        assertEquals("sdp.common.operation.autherror", result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    void softwareLicensesOfAUserAreHisOnly() throws Exception {
        String user = Http.add("users", "user", new JSONObject().put("name", "Licensee 44"));
        assertEquals(0, Http.v3("GET", "users/" + user + "/software_licenses", null, 200).getJSONArray("software_licenses").length()); // UserHandler's operation
    }

    @Test
    void sampleEntriesRemovedOnceFromTheWebClient() throws Exception {
        String state = Http.add("asset_states", "asset_state", new JSONObject().put("name", "Sample 44"));
        TestDb.exec("INSERT INTO \"SampleEntries\" (\"ENTITY\", \"RECORDID\", \"USERID\") VALUES ('asset_state', ?, 1)", Long.valueOf(state));
        TestDb.exec("MERGE INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") KEY (\"CATEGORY\", \"PARAMETER\") VALUES ('SAMPLE_ENTRIES', 'SAMPLE_DATA', 'true')");
        assertEquals("sample.data.deletion.initialized", Http.message(removeFromTheWebClient()));
        assertTrue(TestDb.await(() -> TestDb.value("SELECT \"RESOURCESTATEID\" FROM \"ResourceState\" WHERE \"RESOURCESTATEID\" = ?", Long.valueOf(state)) == null));
        assertTrue(TestDb.await(() -> "false".equals(TestDb.value("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'SAMPLE_DATA'"))));
        assertEquals("sdp.common.operation.autherror", Http.message(removeFromTheWebClient())); // none left to remove
    }

    private static JSONObject removeFromTheWebClient() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Http.base() + "/api/v3/sample_entries/remove").openConnection();
        conn.setRequestMethod("DELETE");
        conn.setRequestProperty("technician", "administrator");
        conn.setRequestProperty("Referer", Http.base()); // a page of the web client
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
