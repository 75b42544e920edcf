/*
 * Serves the custom-widget admin API on top of the standard entity handling it inherits.
 * handleOperation dispatches on the request's convenience operation name. It validates uploaded
 * widget zips and reads their manifests, and it lists, reads, writes, renames, deletes and creates
 * files in a widget's folder on disk. It also serves zip downloads and returns history with
 * readable location labels. The file branches get the folder from
 * CustomWidgetUtil.getCustomWidgetPath for the bean loaded from the entity id, and pass each
 * requested path to checkCanonicalPath before touching it. Names that match no branch go to the
 * parent handler, and isAuthorized adds feature and role gates in front of the parent's checks.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomWidgetHandler extends AdminEntityHandler {

    public static final Logger CUSTOM_WIDGETLOGGER = Logger.getLogger(CustomWidgetHandler.class.getName());
    private static final String UPLOAD_OPERATION_NAME = "upload";
    /**
     * Used with matcher(...).matches(), so the whole extension must equal one of the listed words,
     * case-sensitively: "js" passes, while "JS", "md" or "min.js" fail.
     */
    private static final Pattern PACKAGE_NAME_PATTERN = Pattern.compile("csv|js|html|png|htm|css|json|txt|gif|woff|ttf|less|svg|jpeg|jpg");
    /**
     * These names are compared with apiRequest.convenienceOperationName in handleOperation to pick
     * a branch; "history" is matched as a literal instead.
     */
    private static final String GET_MANIFEST = "manifest";
    public static final String SAVE_CONTENT = "add_file_content";
    private static final String GET_CONTENT = "get_file_content";
    private static final String RENAME_FILE_FOLDER = "rename_file_folder";
    private static final String DELETE_FILE_FOLDER = "delete_file_folder";
    public static final String ADD_FILE_FOLDER = "add_file_folder";
    private static final String DOWNLOAD = "download";
    private static final String GET_FOLDERS = "folders";
    /**
     * Image extensions mapped to their content types. In GET_CONTENT they decide whether a file is
     * streamed as a file response instead of returned as text, and in ADD_FILE_FOLDER they block
     * empty image files other than svg.
     */
    private static final HashMap<String, String> EXTENSIONS = new HashMap<>();

    static {
        EXTENSIONS.put("svg", "image/svg+xml");
        EXTENSIONS.put("png", "image/png");
        EXTENSIONS.put("jpeg", "image/jpeg");
        EXTENSIONS.put("jpg", "image/jpg");
        EXTENSIONS.put("gif", "image/gif");
    }

    /**
     * Maps location prefixes, and whole location names that have a fixed label, to resource-bundle
     * keys; getLabel reads it both ways.
     */
    private static final Map<String, String> TRANS = new HashMap<>();

    static {
        TRANS.put("request", "sdp.requests.common.requests");
        TRANS.put("asset", "common.asset");
        TRANS.put("problem", "common.problems");
        TRANS.put("change", "sdp.header.newchange");
        TRANS.put("project", "common.project");
        TRANS.put("dashboard", "sdp.header.dashboard");
        TRANS.put("web_tab", "custom.type.web_tab");
        TRANS.put("release", "sdp.report.task.module.release");
        TRANS.put("space_campus","space.field");
    }

    public CustomWidgetHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Every operation, including those passed to the parent handler, fails with 4002 while the
        // feature is off.
        if (!CustomWidgetUtil.getInstance().isCustomWidgetEnabled()) {
            throw new SDPAPIException(4002);
        }

        // The bean stays null for requests without an entity id, and that null is what the file
        // branches pass to getCustomWidgetPath.
        EntityBeanObject bean = null;
        if (apiRequest.entityId != null) {
            bean = get(apiRequest.entityId);
        }
        // A localized "file not found" text, built once because the save, rename and delete
        // branches all use it.
        String filemissing = SDResourceBundle.getI18nMsg("api.notfound", new String[]{SDResourceBundle.getI18nMsg("sdp.common.file")});
        // Upload applies only to an ADD carrying the "upload" convenience name; a plain ADD falls
        // through to the parent handler at the end.
        if (apiRequest.operation.equals(EntityOperation.ADD) && UPLOAD_OPERATION_NAME.equals(apiRequest.convenienceOperationName)) {
            InputData inputdata = apiRequest.inputData;
            if (inputdata.getFileList().size() > 0) {
                List<UploadedFileItem> fileList = inputdata.getFileList();
                UploadedFileItem uploadedFileItem = fileList.get(0);
                // Only the first uploaded item is inspected. try-with-resources closes the zip on
                // every exit, including the exceptions thrown inside the loop.
                try (ZipFile zip = new ZipFile(uploadedFileItem.getUploadedFile().getCanonicalPath())) {
                    Enumeration e = zip.entries();
                    ZipEntry manifestEntry = null;
                    while (e.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) e.nextElement();
                        // Directory entries are skipped. A single file with a disallowed extension
                        // aborts the whole upload; for example, "docs/readme.md" yields "md" and
                        // throws before anything is saved.
                        if (!entry.isDirectory()) {
                            String extension = FilenameUtils.getExtension(entry.getName());
                            if (!PACKAGE_NAME_PATTERN.matcher(extension).matches()) {

                                CUSTOM_WIDGETLOGGER.log(Level.INFO, "Invalid file extension found .{0}", new Object[]{extension});
                                throw new SDPAPIException("customwidget.unsupported.file", 4001);
                            }
                            // The comparison is on the full entry name, so only a manifest at the
                            // zip root counts; "widget/plugin-manifest.json" does not. The loop
                            // still runs to the end, so every entry's extension is checked.
                            if (entry.getName().equals("plugin-manifest.json")) {
                                manifestEntry = entry;
                            }
                        }
                    }
                    if (manifestEntry != null) {
                        StringBuilder out = CustomWidgetUtil.getInstance().getTextFromFile(zip.getInputStream(manifestEntry));
                        JSONObject responseObj = new JSONObject();
                        // Parsed only to make sure the manifest is valid JSON
                        try {
                            responseObj = new JSONObject(out.toString());
                        } catch (Exception ex) {
                            throw new SDPAPIException("customwidget.manefiest.error", 4001);
                        }
                        // The widget record is saved only once every entry has been checked and a
                        // valid root manifest found. Without it, the upload fails with file-not-found below.
                        APIResult response = super.handleOperation(apiRequest);
                        CustomWidgetUtil.getInstance().recordUserAudit(apiRequest, apiRequest.convenienceOperationName, null);
                        return response;
                    }
                }
            }
            throw new SDPAPIException("customwidget.file.notfound", 4001);
        } else if (GET_MANIFEST.equals(apiRequest.convenienceOperationName)) {
            // Reads the manifest of a previously uploaded temporary zip, identified by the file_id
            // parameter, without creating a widget.
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("custom_widgets", false);
            File uploaded_file = null;
            ZipFile zip = null;
            try {
                InputData inputdata = apiRequest.inputData;
                String file_id = inputdata.getParams().get("file_id")[0];
                // The temporary file is fetched for the requesting user under the "custom_widget"
                // category; the finally block below deletes it, so each file_id can be read once.
                uploaded_file = AttachmentUtil.getInstance().getUploadedTmpFile(new Long(file_id), apiRequest.userId, "custom_widget", false);
                zip = new ZipFile(uploaded_file);
                Enumeration e = zip.entries();
                // If no entry matches, the try block ends normally, finally runs, and control
                // falls to the parent handler call at the end of the method.
                while (e.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    // Unlike upload, this compares only the base name, so the first manifest found
                    // at any depth is used.
                    if (!entry.isDirectory() && FilenameUtils.getName(entry.getName()).equals("plugin-manifest.json")) {
                        StringBuilder out = CustomWidgetUtil.getInstance().getTextFromFile(zip.getInputStream(entry));
                        JSONObject responseObj = new JSONObject();
                        try {
                            responseObj = new JSONObject(out.toString());
                        } catch (Exception ex) {
                            // Invalid JSON is reported as a failure message inside a normal
                            // response instead of being thrown.
                            EntityMessages em = new EntityMessages();
                            em.addFailure(new SDPAPIException("customwidget.manefiest.error", 4001));
                            er.addMessages(em);
                            return new APIResult(er);
                        }
                        CustomWidgetUtil.getInstance().recordUserAudit(apiRequest, "Get Manifest File", null);
                        er.setData(responseObj);
                        EntityMessages em = new EntityMessages();
                        er.addMessages(em);
                        return new APIResult(er);
                    }

                }
            } catch (SDPAPIException e) {
                EntityMessages em = new EntityMessages();
                em.addFailure(new SDPAPIException("customwidget.manefiest.error", 4001));
                er.addMessages(em);
                return new APIResult(er);
            } finally {
                // Closing the zip before deleting the temporary file matters, because the open zip
                // still holds the file.
                if (zip != null) {
                    zip.close();
                }
                if (uploaded_file != null) {
                    AttachmentUtil.deleteTmpFile(uploaded_file);
                }
            }
        } else if (GET_FOLDERS.equals(apiRequest.convenienceOperationName)) {
            // Returns the widget folder as a nested tree under the "tree" key.
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("custom_widgets", false);
            JSONArray root = new JSONArray();

            try {
                String existing_file = CustomWidgetUtil.getInstance().getCustomWidgetPath(bean);
                File folder = new File(existing_file);

                // The empty parent path makes top-level node ids plain names such as "app.js".
                processFolderToJson(root, folder, "");

            } catch (Exception e) {
                EntityMessages em = new EntityMessages();
                em.addFailure(new SDPAPIException("customwidget.tree.error", 4001));
                er.addMessages(em);
                return new APIResult(er);
            }
            CustomWidgetUtil.getInstance().recordUserAudit(apiRequest, "Get All Files", null);

            er.setData(new JSONObject().put("tree", root));
            EntityMessages em = new EntityMessages();
            er.addMessages(em);
            return new APIResult(er);
        } else if (GET_CONTENT.equals(apiRequest.convenienceOperationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("custom_widgets", false);
            // "path" is relative to the widget folder, for example "js/app.js", and is appended to
            // the folder's canonical path.
            String filename = apiRequest.inputData.getBeanObjectInInput().getString("path");
            String existing_file = CustomWidgetUtil.getInstance().getCustomWidgetPath(bean);
            File widget = new File(existing_file);
            File reqFile = new File(widget.getCanonicalPath() + File.separator + filename);
            CustomWidgetUtil.checkCanonicalPath(widget, reqFile);
            // Directories and missing paths are both rejected, so only regular files are returned.
            if (!reqFile.exists() || !reqFile.isFile()) {
                throw new SDPAPIException("customwidget.file.notfound", 4001);
            }
            String ext = FilenameUtils.getExtension(filename);
            // The extension is taken from the requested path as given, so "logo.PNG" is not found
            // in EXTENSIONS and is read as text.
            boolean isImage = EXTENSIONS.containsKey(ext);
            CustomWidgetUtil.getInstance().recordUserAudit(apiRequest, "Get File Content", null);
            // Images go back as a file response with the mapped content type; every other allowed
            // file goes back as a string under "content".
            if (isImage) {
                FileResponse response = new FileResponse(entity.getName());
                response.setFileName(reqFile.getName());
                response.setFilePath(reqFile.getCanonicalPath());
                response.setContentType(EXTENSIONS.get(ext));
                return new APIResult(response);
            }
            String fileContent = CommonUtil.getInstance().readFile(reqFile.getPath());

            er.setData(new JSONObject().put("content", fileContent));
            EntityMessages em = new EntityMessages();
            er.addMessages(em);
            return new APIResult(er);
        } else if (SAVE_CONTENT.equals(apiRequest.convenienceOperationName)) {
            Path tempFile = null;
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("custom_widgets", false);
            InputData inputdata = apiRequest.inputData;
            // "is_new" is compared case-insensitively with "true"; any other value means the
            // request overwrites an existing file.
            Boolean isNew = apiRequest.inputData.getParams().get("is_new")[0].equalsIgnoreCase("true");
            // The new content arrives as the first uploaded file; the target path comes from the
            // "path" parameter.
            if (inputdata.getFileList().size() > 0) {
                List<UploadedFileItem> fileList = inputdata.getFileList();
                UploadedFileItem uploadedFileItem = fileList.get(0);
                File file = uploadedFileItem.getUploadedFile();
                String filename = apiRequest.inputData.getParams().get("path")[0];

                String existing_file = CustomWidgetUtil.getInstance().getCustomWidgetPath(bean);
                File widget = new File(existing_file);
                String reqFilePath = widget.getCanonicalPath() + File.separator + filename;
                // A new file is never written over an existing one, because getUniqueFile picks a
                // free name first; an edit targets the given path.
                File reqFile = isNew ? getUniqueFile(new File(reqFilePath)) : new File(reqFilePath);
                CustomWidgetUtil.checkCanonicalPath(widget, reqFile);

                try {
                    File destFile = null;
                    if (!isNew) {
                        // Keep a copy of the current content before overwriting it
                        String nameWithoutExtension = reqFile.getName().replaceFirst("[.][^.]+$", "");
                        String extension = reqFile.getName().substring(reqFile.getName().lastIndexOf("."));
                        destFile = AttachmentUtil.getInstance().createTempFile("", nameWithoutExtension + "_temp" + extension);
                        tempFile = destFile.toPath();
                        // The backup is copied before the overwrite below; after that copy the old
                        // content exists only in destFile.
                        FileUtils.copyFile(reqFile, destFile);
                    } else {
                        // With no previous content to keep, tempFile simply points at the new
                        // file.
                        tempFile = reqFile.toPath();
                    }

                    // The uploaded content replaces or creates the target file.
                    FileUtils.copyFile(file, reqFile);
                } catch (FileNotFoundException e) {
                    EntityMessages em = new EntityMessages();
                    em.addFailure(new SDPAPIException(filemissing, 4001));
                    er.addMessages(em);
                    return new APIResult(er);
                }
                // afterConvenience receives the backup or new-file path, the new-file flag,
                // whether the target is the manifest, and the target path.
                CustomWidgetUtil.getInstance().afterConvenience(apiRequest, bean, tempFile, isNew, isManifest(reqFile.getName()), reqFile.toPath());
                List<FieldDiff> fieldDiffList = new ArrayList<>();
                // For an edit the diff's current value is null; only new files are marked as
                // added.
                fieldDiffList.add(new FieldDiff(reqFile.getName(), null, isNew ? SDPAPIUtil.getI18NString("sdp.history.added") : null));
                CustomWidgetUtil.getInstance().populateAdminAudit(apiRequest, fieldDiffList);
                CustomWidgetUtil.getInstance().recordUserAudit(apiRequest, isNew ? "Upload New File" : "Edit File", reqFile.getName());

                er.setData(new JSONObject().put("status", "success").put("name", reqFile.getName()));
                EntityMessages em = new EntityMessages();
                er.addMessages(em);
                return new APIResult(er);
            } else {
                throw new SDPAPIException("customwidget.file.notfound", 4001);
            }
        } else if (RENAME_FILE_FOLDER.equals(apiRequest.convenienceOperationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("custom_widgets", false);
            JSONObject inputData = apiRequest.inputData.getBeanObjectInInput();
            boolean isFile = inputData.getBoolean("isfile");
            String path = inputData.getString("path");
            String old = inputData.getString("name");
            // The check is on the old name alone, so any file named "plugin-manifest.json", in any
            // folder, cannot be renamed.
            if (isManifest(old)) {
                throw new SDPAPIException(4001);
            }
            // The old name is looked up in the new path's folder: path "js/app2.js" with name
            // "app.js" renames root/js/app.js to root/js/app2.js. A top-level path has a null
            // parent, which becomes "".
            String parent = new File(path).getParent();
            parent = parent == null || parent.isEmpty() ? "" : (parent);

            String existing_file = CustomWidgetUtil.getInstance().getCustomWidgetPath(bean);
            File widget = new File(existing_file);
            File oldFile = new File(widget.getCanonicalPath() + File.separator + parent + File.separator + old);
            File newFile = new File(widget.getCanonicalPath() + File.separator + path);
            CustomWidgetUtil.checkCanonicalPath(widget, oldFile);
            CustomWidgetUtil.checkCanonicalPath(widget, newFile);
            // The name clash is checked before the source, so an existing target gives the "same
            // name" error even when the source is missing.
            if (newFile.exists()) {
                throw new SDPAPIException("sdp.admin.common.samename.jscheck", new Object[]{SDPAPIUtil.getI18NString(isFile ? "sdp.common.file" : "sdp.reports.customReport.folder")}, 4001,"custom widget");
            }
            // The "isfile" flag must match the entry's real type; renaming a folder sent as a file
            // is reported as not found.
            if (!oldFile.exists() || oldFile.isFile() != isFile) {
                throw new SDPAPIException(filemissing, 4001);
            }

            // A false result from renameTo is reported as an update failure with 4004.
            if (!oldFile.renameTo(newFile)) {
                throw new SDPAPIException(SDResourceBundle.getI18nMsg("api.updated.failure", new String[]{"sdp.common.name"}), 4004);
            }
            List<FieldDiff> fieldDiffList = new ArrayList<>();
            // The old name fills both the field and the previous value, and the new name is the
            // current value.
            fieldDiffList.add(new FieldDiff(oldFile.getName(), oldFile.getName(), newFile.getName()));
            CustomWidgetUtil.getInstance().populateAdminAudit(apiRequest, fieldDiffList);
            CustomWidgetUtil.getInstance().recordUserAudit(apiRequest, "Rename File", oldFile.getName() + "->" + newFile.getName());
            er.setData(new JSONObject().put("status", "success").put("name", newFile.getName()));
            EntityMessages em = new EntityMessages();
            er.addMessages(em);
            return new APIResult(er);
        } else if (DELETE_FILE_FOLDER.equals(apiRequest.convenienceOperationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("custom_widgets", false);
            JSONObject inputData = apiRequest.inputData.getBeanObjectInInput();
            boolean isFile = inputData.getBoolean("isfile");
            String pathInput = inputData.getString("path");

            // Only the exact path "plugin-manifest.json" is refused here; a manifest inside a
            // subfolder does not match.
            if (isManifest(pathInput)) {
                throw new SDPAPIException(4001);
            }
            String existing_file = CustomWidgetUtil.getInstance().getCustomWidgetPath(bean);
            File widget = new File(existing_file);

            // normalize() collapses "." and ".." segments before the check: "css/../js/a.js"
            // resolves to root/js/a.js.
            Path normalizedPath = Paths.get(widget.getCanonicalPath(), pathInput).normalize();
            File target = normalizedPath.toFile();
            CustomWidgetUtil.checkCanonicalPath(widget, target);
            if (!target.exists()) {
                throw new SDPAPIException(filemissing, 4001);
            }
            // As in rename, the "isfile" flag must match the target's real type, or the request
            // fails as not found.
            if (isFile) {
                if (!target.isFile()) {
                    throw new SDPAPIException(filemissing, 4001);
                }

                if (!target.delete()) {
                    throw new SDPAPIException(SDResourceBundle.getI18nMsg("api.deleted.failure", new String[]{"sdp.common.file"}), 4004);
                }
            } else {
                if (!target.isDirectory()) {
                    throw new SDPAPIException(filemissing , 4001);
                }

                // Folders are removed with all their contents in one call.
                FileUtils.deleteDirectory(target);
            }

            List<FieldDiff> fieldDiffList = new ArrayList<>();
            fieldDiffList.add(new FieldDiff(target.getName(), null, SDPAPIUtil.getI18NString("common.deleted")));
            CustomWidgetUtil.getInstance().populateAdminAudit(apiRequest, fieldDiffList);
            CustomWidgetUtil.getInstance().recordUserAudit(apiRequest, "Delete File", target.getName());

            er.setData(new JSONObject().put("status", "success"));
            EntityMessages em = new EntityMessages();
            er.addMessages(em);
            return new APIResult(er);

        } else if (ADD_FILE_FOLDER.equals(apiRequest.convenienceOperationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("custom_widgets", false);

            JSONObject inputData = apiRequest.inputData.getBeanObjectInInput();
            boolean isFile = inputData.getBoolean("isfile");
            String pathInput = inputData.getString("path");

            String rootDir = CustomWidgetUtil.getInstance().getCustomWidgetPath(bean);
            File root = new File(rootDir);

            // The path is normalized and checked before getUniqueFile, so a clash yields a
            // suffixed name instead of an error.
            Path normalizedPath = Paths.get(root.getCanonicalPath(), pathInput).normalize();
            File target = normalizedPath.toFile();
            CustomWidgetUtil.checkCanonicalPath(root, target);
            // getUniqueFile inserts its suffix before the extension, so the extension tested below
            // is the one the caller asked for.
            target = getUniqueFile(target);

            if (isFile) {
                String extension = FilenameUtils.getExtension(target.getName());

                // Only text files and svg images may be created empty
                if (extension.isEmpty() || !PACKAGE_NAME_PATTERN.matcher(extension).matches()) {
                    throw new SDPAPIException("sdp.security.invalid.file.extension", 4001);
                } else if (EXTENSIONS.containsKey(extension) && !"svg".equals(extension)) {
                    throw new SDPAPIException("sdp.security.invalid.file.extension", 4001);
                }

                // createNewFile returns false if the file appeared meanwhile, which is reported as
                // an add failure with 4004.
                if (!target.createNewFile()) {
                    throw new SDPAPIException(SDResourceBundle.getI18nMsg("api.added.failure", new String[]{"sdp.common.file"}), 4004);
                }
            } else {
                // mkdirs also creates any missing intermediate folders; a false result means
                // nothing new was created.
                if (!target.mkdirs()) {
                    throw new SDPAPIException(SDResourceBundle.getI18nMsg("api.added.failure", new String[]{"sdp.report.folder"}), 4004);
                }
            }
            // This call passes five arguments, with both the new-file and manifest flags false,
            // unlike the six-argument call used by save.
            CustomWidgetUtil.getInstance().afterConvenience(apiRequest, bean, target.toPath(), false, false);
            List<FieldDiff> fieldDiffList = new ArrayList<>();
            fieldDiffList.add(new FieldDiff(target.getName(), null, SDPAPIUtil.getI18NString("sdp.history.added")));
            CustomWidgetUtil.getInstance().populateAdminAudit(apiRequest, fieldDiffList);
            CustomWidgetUtil.getInstance().recordUserAudit(apiRequest, isFile ? "New File" :"New Folder", target.getName());

            er.setData(new JSONObject().put("status", "success").put("name", target.getName()));
            EntityMessages em = new EntityMessages();
            er.addMessages(em);
            return new APIResult(er);

        } else if (DOWNLOAD.equals(apiRequest.convenienceOperationName)) {
            // The bean is loaded again here instead of reusing bean from above.
            EntityBeanObject entityBeanObject = CustomWidgetHandler.this.get(apiRequest.entityId);
            File zipFile = CustomWidgetUtil.getInstance().getZippedFile(entityBeanObject);
            FileResponse fileResponse = new FileResponse(entity.getName());
            fileResponse.setFileName(zipFile.getName());
            fileResponse.setFilePath(zipFile.getPath());
            // The zip is marked to be deleted, and authentication_id comes from the bean's "file"
            // object; org.json's optLong gives 0 when it is absent.
            fileResponse.setToDelete(true);
            fileResponse.setContentType("application/zip");
            fileResponse.setAuthenticationID(entityBeanObject.getJSONObject("file").optLong("authentication_id"));
            CustomWidgetUtil.getInstance().recordUserAudit(apiRequest, "Download", null);
            return new APIResult(fileResponse);
        } else if ("history".equals(apiRequest.convenienceOperationName)) {
            // Custom module names are fetched first, so that locations inside custom modules can
            // be shown by their display names.
            APIRequest req = SDPAPIUtil.invokeListAPICall("custom_module", null, "/custom_modules", APIContext.getLoggedInUserId(), false, false);
            JSONArray custom_modules_arr = req.result.getResultJSON(EntityOperation.GET).optJSONArray("custom_modules");
            Map<String, String> customModules = new HashMap<>();
            int len = custom_modules_arr.length();
            // Modules with a missing or empty name are skipped, so the map holds only name to
            // display_name pairs.
            if (!custom_modules_arr.isEmpty()) {
                for (int i = 0; i < len; i++) {
                    JSONObject module = custom_modules_arr.optJSONObject(i);
                    if (module != null) {
                        String moduleName = module.optString("name",null);
                        if (moduleName != null && !moduleName.isEmpty()) {
                            customModules.put(moduleName, module.optString("display_name"));
                        }
                    }
                }
            }

            // The parent handler produces the history, which this branch then edits in place
            // before returning it.
            APIResult res = super.handleOperation(apiRequest);
            JSONArray result = (JSONArray) res.getResultJSON(EntityOperation.GET).get("history");
            len = result.length();
            // Replace raw location keys in location history entries with readable labels
            for (int i = 0; i < len; i++) {
                JSONObject data = result.getJSONObject(i);
                // Only location add and delete entries are changed, and within them only diffs
                // whose field is "locations".
                if ("cw_location_add".equals(data.getString("operation")) || "cw_location_delete".equals(data.getString("operation"))) {
                    JSONArray diffArr = data.getJSONArray("diff");
                    diffArr.forEach(diff -> {
                        JSONObject diffObj = (JSONObject) diff;
                        if (diffObj.getJSONObject("field").getString("name").equals("locations")) {
                            String prevValue = diffObj.optString("previous_value");
                            String currentValue = diffObj.optString("current_value");
                            try {
                                diffObj.put("previous_value", getLabel(prevValue, customModules));
                                diffObj.put("current_value", getLabel(currentValue, customModules));
                            } catch(Exception e1) {
                                e1.printStackTrace();
                                // forEach takes a Consumer, which cannot throw checked exceptions,
                                // so label failures are wrapped in RuntimeException and abort the
                                // whole response.
                                throw new RuntimeException(e1);
                            }
                        }
                    });
                }
            }
            return res;
        }
        // Operations that match no branch, including plain GET, UPDATE and DELETE, get the
        // standard entity handling.
        return super.handleOperation(apiRequest);
    }

    /**
     * Exact, case-sensitive comparison with the manifest's file name; callers pass either a bare
     * name or a root-relative path.
     */
    private boolean isManifest(String name) {
        return name.equals("plugin-manifest.json");
    }

    // Appends _1, _2, ... to the base name until no file with that name exists
    private static File getUniqueFile(File file) {
        File folder = file.getParentFile();
        String fileName = file.getName();

        String name = fileName;
        String extension = "";

        // The split uses the last dot: "app.min.js" keeps ".js" and gets "app.min_1.js"; "README"
        // has no dot and becomes "README_1"; ".gitignore" has its dot at index 0 and becomes
        // "_1.gitignore".
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex != -1) {
            name = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        }

        File uniqueFile = new File(folder, fileName);
        int count = 1;

        // The original name is tried first and returned unchanged if free; count only goes up, so
        // each name is probed at most once.
        while (uniqueFile.exists()) {
            uniqueFile = new File(folder, name + "_" + count + extension);
            count++;
        }

        return uniqueFile;
    }

    /**
     * A request is authorized only if CustomWidgetUtil.isCustomWidgetsAuthorized passes. A GET
     * with a context parameter is then decided solely by whether the user may use the parent
     * custom app at that location, with no parent check. A GET without one also needs the SDAdmin
     * role, and every remaining case goes to the parent's role check.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {

        if (!CustomWidgetUtil.getInstance().isCustomWidgetsAuthorized(apiRequest)) {
            return false;
        } else if (apiRequest.operation.equals(EntityOperation.GET)) {
            if (apiRequest.inputData.getContextParam() != null) {
                // The parent id from the navigation info is the custom app id and the context
                // parameter is the location, so this path skips the parent's role check.
                long custom_app_id = apiRequest.navigationInfo.getParentId();
                String location = apiRequest.inputData.getContextParam();
                return CustomWidgetUtil.getInstance().isUserAllowed(CustomWidgetUtil.getInstance().getCustomApp(custom_app_id), location);
            }
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                return false;
            }
        }

        return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
    }

    /**
     * A GlobalVariable row under a CustomWidgetDefinition is joined through GROUPID; every other
     * table pair uses the parent's rule.
     */
    @Override
    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        if ("CustomWidgetDefinition".equals(parentTable) && "GlobalVariable".equals(childTable)) {
            return "GROUPID";
        } else {
            return super.getParentColumnName(identifierField, parentTable, childTable);
        }
    }

    /**
     * When the parent gives no log info the null is returned unchanged. Otherwise the message is
     * replaced, for example with "Name: Weather, ID: 5", and the sub-module is set to "Custom
     * Widget".
     */
    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {

        HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);

        if (sysLogInfo != null) {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("Name: ").append(resultJSON.optString("name")).append(", ");
            messageBuilder.append("ID: ").append(resultJSON.getId());

            String message = messageBuilder.toString();
            sysLogInfo.put("message", message);
            sysLogInfo.put("sub_module", "Custom Widget");
        }

        return sysLogInfo;
    }

    /**
     * Walks folder depth-first and appends one node per entry to jsonArray. id is the "/"-joined
     * path from the widget root, text is the name, folders get a children array and files get the
     * "jstree-file" icon. Order follows listFiles, which is not sorted.
     */
    private void processFolderToJson(JSONArray jsonArray, File folder, String parentPath) {
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing or cannot be read; that yields an
        // empty tree instead of an error.
        if (files == null) return;

        for (File file : files) {
            // Symbolic links are left out entirely, whether they point to files or folders.
            if (Files.isSymbolicLink(file.toPath())) continue;
            // Files without an allowed extension are hidden; folders are always listed, whatever
            // their names.
            if (!file.isDirectory()) {
                String extension = FilenameUtils.getExtension(file.getName());
                if (extension.isEmpty() || !PACKAGE_NAME_PATTERN.matcher(extension).matches()) {
                    continue;
                }
            }

            String relativePath = parentPath.isEmpty() ? file.getName() :
                    parentPath + "/" + file.getName();

            JSONObject node = new JSONObject();
            node.put("id", relativePath);
            node.put("text", file.getName());

            if (file.isDirectory()) {
                JSONArray children = new JSONArray();
                // Each folder's children start with a hidden placeholder, so even an empty folder
                // has a non-empty children array.
                children.put(new JSONObject().put("li_attr", new JSONObject().put("class", "hide")));
                processFolderToJson(children, file, relativePath);
                node.put("children", children);
            } else {
                node.put("icon", "jstree-file");
            }

            jsonArray.put(node);
        }
    }

    /**
     * Turns a stored location key into display text. null or empty gives "". A key starting with
     * "cm_" takes its module name from customModules by its first dot segment. A whole key listed
     * in TRANS, such as "dashboard", returns that label directly. Any other key builds
     * "customwidget.location.<second>.<third>" with the translated first segment as its argument.
     * For example, "request.a.b" looks up "customwidget.location.a.b" with the text for
     * "sdp.requests.common.requests".
     */
    public static String getLabel(String objName, Map<String, String> customModules) throws SDPAPIException, Exception {
        if (objName == null || objName.isEmpty()) {
            return "";
        }

        String[] locs = objName.split("\\.");
        String module = "";

        if (objName.startsWith("cm_")) {
            // Here the display name from the history branch's module map is passed as-is, and the
            // lookup is not wrapped in a MissingResourceException handler.
            module = customModules.get(locs[0]);
            return SDResourceBundle.getI18nMsg("customwidget.location." + locs[1] + "."+locs[2], new String[]{module});
        }

        module = TRANS.get(locs[0]);
        // A whole-key match wins over the segment form, so a key with no dots still resolves when
        // TRANS lists it.
        String i18nKey = TRANS.get(objName);

        if (i18nKey != null) {
            return SDResourceBundle.getI18nMsg(i18nKey);
        }

        try {
            return SDResourceBundle.getI18nMsg("customwidget.location." + locs[1] + "." +locs[2], new String[]{SDResourceBundle.getI18nMsg(module)});
        } catch (MissingResourceException ex) {
            return objName;
        }
    }

}
