/*
 * Reads the UI look from the database on every call and writes the theme stylesheet to the data
 * folder. getUICustomization loads all GlobalPersonalize rows through getGlobalPersonalizeCache,
 * which runs a fresh query each time, then picks one row by KEY. getAdminSetFontFamily reads a
 * single GlobalConfig value. applyCustomizedCssSettings turns a theme JSON object into a
 * stylesheet file and replaces any earlier one.
 */
package com.calvodex.servicedesk.setup.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The look of the UI: the global personalization (GlobalPersonalize KEY/DATA), the admin's font
 * (GlobalConfig font-family/rta) and the stylesheet made from the theme (custom/style/theme.css).
 */
public class CSSUtil {

    private static final CSSUtil INSTANCE = new CSSUtil();

    /** The personalization keys whose change alters the UI. */
    public static final Set<String> UI_PERSONALIZE_KEYS = Set.of("theme_settings", "header_settings", "login_customization");

    public static CSSUtil getInstance() {
        return INSTANCE;
    }

    public DataObject getGlobalPersonalizeCache() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("GlobalPersonalize"));
        sq.addSelectColumn(Column.getColumn("GlobalPersonalize", "*"));
        return DataAccess.get(sq);
    }

    public JSONObject getUICustomization(String key) throws Exception {
        DataObject dobj = getGlobalPersonalizeCache();
        // KEY must match exactly; a missing row or a null DATA yields an empty JSONObject rather
        // than null, so callers can read fields with opt methods directly.
        com.adventnet.persistence.Row row = dobj.getRow("GlobalPersonalize", new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), key, QueryConstants.EQUAL));
        return row == null || row.get("DATA") == null ? new JSONObject() : new JSONObject(row.get("DATA").toString());
    }

    /** The font family the admin set, or "" when none is set. */
    public String getAdminSetFontFamily() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("GlobalConfig"));
        sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        // Both PARAMETER and CATEGORY must match; when several rows match, the first row's
        // PARAMVALUE is used, and a null value also gives "".
        sq.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "font-family", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "rta", QueryConstants.EQUAL)));
        DataObject dobj = DataAccess.get(sq);
        return dobj.isEmpty() || dobj.getFirstRow("GlobalConfig").get("PARAMVALUE") == null ? "" : dobj.getFirstRow("GlobalConfig").get("PARAMVALUE").toString();
    }

    /** Writes the theme's settings as CSS variables (--sdp-{key}) of :root to custom/style/theme.css. */
    public void applyCustomizedCssSettings(JSONObject theme) throws Exception {
        StringBuilder css = new StringBuilder(":root {\n");
        for (String key : theme.keySet()) {
            Object value = theme.get(key);
            // Nested objects and arrays are skipped, and only scalar values become variables.
            if (!(value instanceof JSONObject) && !(value instanceof org.json.JSONArray)) {
                // Underscores in the key become hyphens, and ; { } < > are removed from the value,
                // so {"header_bg": "#fff;}"} is written as "--sdp-header-bg: #fff;".
                css.append("  --sdp-").append(key.replace('_', '-')).append(": ").append(value.toString().replaceAll("[;{}<>]", "")).append(";\n");
            }
        }
        css.append("}\n");
        String root = SDDataManager.getInstance().getRootDir();
        File file = new File(root, "custom" + File.separator + "style" + File.separator + "theme.css");
        // mkdirs creates custom/style under the root folder when it is missing; Files.write then
        // truncates and rewrites the whole file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), css.toString().getBytes(StandardCharsets.UTF_8));
    }
}
