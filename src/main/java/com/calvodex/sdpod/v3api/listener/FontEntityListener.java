/*
 * Handles font entity events after the database write by keeping font files, the generated
 * @font-face stylesheet and the admin theme font in step with the font rows. On add of an uploaded
 * font ("newfontfile"), the temporary upload is copied to custom/font/<id>/<name> under the root
 * directory, and the temp file is then removed. On update or delete of an uploaded font,
 * fontStyleUpdate rebuilds custom_font.css from the enabled uploaded fonts the list API returns.
 * When the admin's theme font family equals the changed or deleted font's old style,
 * updatetoGlobalpersonalizeTable writes the new family into global config, the theme CSS and the
 * GlobalPersonalize row. Delete also removes the font file and its directory.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FontEntityListener implements EntityListener {

    private static Logger logger = Logger.getLogger(FontEntityListener.class.getName());

    public FontEntityListener() {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

        // The type in the "fonts" input object tells an uploaded file apart from an OS font, and
        // only an uploaded file needs copying.
        if (event.request.operation.equals(EntityOperation.ADD)){
            JSONObject inputJSON = event.request.inputData.getInputJSON();
            JSONObject fontfilepath = inputJSON.getJSONObject("fonts");
            if ("newfontfile".equals(fontfilepath.getString("type"))) {
                String fontattachid = event.new_beanobj.getJSONObject("font_file").get("id").toString();
                // The id becomes a directory name, so traversal characters are stripped from it as
                // from the file name.
                String newfileid = SecurityUtil.getInstance().removeDirectoryTraversalChars(event.new_beanobj.getString("id"));
                String sdpHomePath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
                File file = null;
                try {
                    String fontattachname = event.new_beanobj.getJSONObject("font_file").getString("name");
                    fontattachname = SecurityUtil.getInstance().removeDirectoryTraversalChars(fontattachname);
                    // The temp upload is looked up by attachment id and the requesting user's id.
                    file = AttachmentUtil.getInstance().getUploadedTmpFile(new Long(fontattachid), new Long(event.request.userId), "fonts", false);
                    // For example, id 12 and file Foo.ttf give <root>/custom/font/12/Foo.ttf, the
                    // same layout that the URLs in fontStyleUpdate point to.
                    String newFilePath = sdpHomePath + File.separator + "custom" + File.separator + "font" + File.separator + newfileid + File.separator + fontattachname;
                    File mfile = new File(newFilePath);
                    File dir = mfile.getParentFile();
                    dir.mkdirs();
                    FileUtils.copyFile(file, mfile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Rethrowing makes the event fail on a copy error, and the finally block still
                    // removes the temp file in both outcomes.
                    throw ex;
                } finally {
                    if (file != null) {
                        AttachmentUtil.getInstance();
                        AttachmentUtil.deleteTmpFile(file);
                    }
                }
            }
        }

        if (event.request.operation.equals(EntityOperation.UPDATE)) {
            // A stylesheet rebuild on every uploaded-font update lets a name change reach the
            // generated @font-face rules.
            if ("newfontfile".equals(event.new_beanobj.getString("type"))) {
                fontStyleUpdate(event);
            }
            if ("newfontfile".equals(event.new_beanobj.getString("type"))||"osfonts".equals(event.new_beanobj.getString("type"))){
                String newfontname = event.new_beanobj.getString("name");
                String oldfontname = event.old_ro_beanobj.getString("name");
                // Theme handling runs only when the name or the style changed.
                if (!newfontname.equals(oldfontname) || !event.new_beanobj.getString("style").equals(event.old_ro_beanobj.getString("style"))){
                    String newfontstyle = event.new_beanobj.getString("style");
                    String oldfontstyle = event.old_ro_beanobj.getString("style");
                    String stroedthemefont = CSSUtil.getInstance().getAdminSetFontFamily();
                    // The global font moves only when the admin currently uses this font's old
                    // style and the style itself changed; a change to the name alone leaves the
                    // theme as it is.
                    if(stroedthemefont.equals(oldfontstyle) && !newfontstyle.equals(oldfontstyle)) {
                        updatetoGlobalpersonalizeTable(event.new_beanobj.getString("style"));
                    }
                }
            }

        }

        if (event.request.operation.equals(EntityOperation.DELETE)) {
            if ("newfontfile".equals(event.old_ro_beanobj.getString("type"))) {
                String fontid = event.old_ro_beanobj.getString("id");
                String fontname = event.old_ro_beanobj.getString("filename");
                fontname = SecurityUtil.getInstance().removeDirectoryTraversalChars(fontname);
                // The file is deleted first, then its id directory, which held only that file.
                String fontDirpath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "font" + File.separator + fontid;
                String fontFilepath = fontDirpath + File.separator + fontname;
                CommonUtil.getInstance().deleteFile(fontFilepath);
                CommonUtil.getInstance().deleteFile(fontDirpath);
                // Rebuilds the stylesheet from the fonts the list call returns at this point.
                fontStyleUpdate(event);
            }
            if ("newfontfile".equals(event.old_ro_beanobj.getString("type"))||"osfonts".equals(event.old_ro_beanobj.getString("type"))){
                String stroedthemefont = CSSUtil.getInstance().getAdminSetFontFamily();
                String oldfontstyle = event.old_ro_beanobj.getString("style");
                // If the deleted font was the admin theme font, the theme falls back to "Roboto,
                // Arial".
                if(stroedthemefont.equals(oldfontstyle)) {
                    updatetoGlobalpersonalizeTable("Roboto, Arial");
                }
            }

        }
    }

    /**
     * Writes the font family to three places: the "font-family"/"rta" global config, the
     * theme_settings customization reapplied as CSS, and the font_family key in the DATA JSON of
     * the GlobalPersonalize row with KEY theme_settings.
     */
    public void updatetoGlobalpersonalizeTable(String fontstyle) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("font-family", "rta", fontstyle);
        JSONObject themeset = CSSUtil.getInstance().getUICustomization("theme_settings");
        themeset.put("font_family",fontstyle);
        CSSUtil.getInstance().applyCustomizedCssSettings(themeset);
        SelectQueryImpl query = new SelectQueryImpl(new Table("GlobalPersonalize"));
        Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings", QueryConstants.EQUAL);
        DataObject personalizeDataDO = DBUtilities.getInstance().getRows("GlobalPersonalize", personalizeCrit);
        Row personalizeRow = null;
        // With no theme_settings row, only the global config and CSS are updated.
        if (personalizeDataDO.containsTable("GlobalPersonalize")) {
            personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
            JSONObject data = new JSONObject();
            if (personalizeRow != null) {
                data = new JSONObject(personalizeRow.getString("DATA"));
                data.put("font_family",fontstyle);
                personalizeRow.set("DATA", data);
                personalizeDataDO.updateRow(personalizeRow);
                DataAccessUtil.getInstance().update(personalizeDataDO);
            }

        }
    }

    /**
     * Lists fonts whose type contains "newfontfile" and whose is_enabled equals true, capped at
     * 100 rows, so the stylesheet covers at most the first 100 fonts.
     */
    public void fontStyleUpdate(EntityEvent event) throws Exception {
        JSONObject list_info = new JSONObject();
        list_info.put("row_count", 100);
        JSONObject search_criteria = new JSONObject();
        search_criteria.put("field", "type").put("value", "newfontfile").put("condition", "contains");
        search_criteria.put("children",new JSONArray().put(new JSONObject().put("field","is_enabled").put("value",true).put("condition","eq").put("logical_operator","and")));
        list_info.put("search_criteria",search_criteria);
        APIResult fontapiResult = SDPAPIUtil.invokeListAPICall("fonts",list_info,null,null,true,false).result;
        String cssStyle = new String();
        if (fontapiResult.er.getFinalStatus() == MessageType.SUCCESS) {
            JSONObject responseJson = fontapiResult.getResultJSON(EntityOperation.GET);
            JSONArray fontdata = responseJson.optJSONArray("fonts");
            for (int i = 0; i < fontdata.length(); i++) {
                String fontid = fontdata.getJSONObject(i).getString("id");
                String fontname = fontdata.getJSONObject(i).getString("name");
                String attachname = fontdata.getJSONObject(i).getString("filename");
                String fonttype = "";
                // The extension is taken from the last dot: "Foo.woff2" gives ".woff2" and format
                // woff2, ".otf" gives opentype, and any other extension, .ttf included, stays
                // truetype.
                int fontnameindex = attachname.lastIndexOf(".");
                fonttype = attachname.substring(fontnameindex);
                String formattype = "truetype";
                if (fonttype.equals(".woff")) {
                    formattype = "woff";
                }
                if (fonttype.equals(".woff2")) {
                    formattype = "woff2";
                }
                if (fonttype.equals(".otf")) {
                    formattype = "opentype";
                }
                // The name, id and filename are escaped because they go inside quoted CSS strings;
                // the format comes from the fixed set above and is not escaped.
                String styleString = "@font-face { font-family: " + "'" + escapeCssString(fontname) + "'; src: url('/custom/font/" + escapeCssString(fontid) + "/" + escapeCssString(attachname) + "')" + " format(" + "'" + formattype + "');" + " font-weight: normal; font-style: normal;}";
                cssStyle = cssStyle + styleString;
            }
            String stylePath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "style" + File.separator + "custom_font.css";
            // The file is written only after a successful list call, so on failure the previous
            // custom_font.css stays in place.
            CommonUtil.getInstance().writeFile(stylePath, cssStyle, SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "style" + File.separator);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("timestamp", "UI", "" + System.currentTimeMillis());
        }
    }

    /**
     * Replaces quotes, backslash, angle brackets, ampersand and control characters with a CSS hex
     * escape followed by a space, e.g. ' (0x27) becomes "\27 ". The space ends the escape so that
     * a following hex-digit character is not read into it. Null input returns null.
     */
    private static String escapeCssString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x7f) {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the "path" of the attachment's details, or null when the details are missing or the
     * call throws; exceptions are printed and not rethrown.
     */
    private String getFileAttachmentPath(Long attachId) throws Exception {
        String attachPath = null;
        try{
            APIResult apiResult = SDPAPIUtil.invokeGetAPI("attachment",attachId,null,null,false,false,false,null).result;
            JSONObject attachmentDetails = (JSONObject) apiResult.er.getData();
            if (attachmentDetails != null) {
                attachPath = attachmentDetails.getString("path");
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return attachPath;
    }

}
