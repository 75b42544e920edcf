/*
 * Manages custom widget apps. It builds one cached snapshot of every custom app, with its enabled
 * display locations, the roles per location and the connections per widget. It then filters that
 * snapshot per location and per current user by module availability, active and enabled flags,
 * requester visibility, roles and record criteria. It also keeps a widget's folder on disk in
 * line: it zips the folder to enforce a 5 MB limit after file edits, rewrites
 * plugin-manifest.json, and removes locations and apps when a custom module is deleted. doAjax
 * sends a widget's outbound HTTP call only after checks on the app, the URL, the domain whitelist
 * and the connection. Shared state is the static modules map, which the singleton's constructor
 * fills, and the "CUSTOM_WIDGET" cache entry that getCustomAppDetails rebuilds when it is missing.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CWLocationHandler;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.zoho.dre.onpremise.connection.action.InvokeAction;
import com.zoho.dre.onpremise.util.DREFile;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomWidgetUtil {

  private static final Logger logger = Logger.getLogger(CustomWidgetUtil.class.getName());
  /**
   * Maps a "<module>.detail" location prefix to the module name that isUserAllowed passes to
   * isModuleEnabled. It is static but filled by the constructor, so the field must stay declared
   * above util; otherwise the constructor would run while this map is still null.
   */
  private static final HashMap<String, String> modules = new HashMap<>();
  /**
   * First location segments whose matching location criteria are returned to clients as a
   * "conditions" object in getFilterBasedOnProperyJSON; "cm_" custom modules get the same
   * treatment by prefix.
   */
  private static final List<String> DYN_CRIT_MODULES = Arrays.asList("asset", "change", "release", "space_campus");
  /**
   * First location segments for which isRequesterVisibilityUnsupported answers true.
   */
  private static final List<String> REQUESTER_VISIBILITY_UNSUPPORTED_MODULES = Arrays.asList("asset", "space_campus");

  /**
   * Built during class initialisation, after the fields above, so addModules runs exactly once for
   * the shared instance.
   */
  private static final CustomWidgetUtil util = new CustomWidgetUtil();
  public static CustomWidgetUtil getInstance() throws Exception {
    return util;
  }

  /**
   * Each new instance re-runs addModules and rewrites the shared static map with the same entries.
   */
  CustomWidgetUtil() {
    addModules();
  }

  private void addModules() {
    modules.put("request.detail", "Requests");
    modules.put("change.detail", "ChangeModule");
    modules.put("release.detail", ServiceDeskUtil.RELEASE_MODULE);
    // When isMSPLicense holds, this put replaces the release entry made above, so release
    // locations are gated by the change module instead.
    if(MDHLicense.isMSPLicense()) {
      modules.put("release.detail", "ChangeModule");
    }
    modules.put("asset.detail", "Assets");
    modules.put("space_campus.detail", "Space");
  }

  public JSONObject getCustomAppDetails() {
    return getCustomAppDetails(null);
  }

  /**
   * Runs after a successful DELETE whose request carries a "module" transient value. It removes
   * the module's rightpanel and tab locations, and any app left with no location elsewhere. When
   * such an app is the last app of its widget, the whole widget is deleted through the API.
   * Example: widget W has apps A1 and A2, and A1 sits only on a location of the deleted module.
   * W's count is 2, so only A1's row goes. If A2 is orphaned too, the count has dropped to 1, and
   * the second pass deletes W.
   */
  public void handleCustomModuleDeletion(EntityEvent event) throws Exception {
    APIRequest request = event.request;
    HashSet<String> module_locs = new HashSet<>();
    if (request.operation.equals(EntityOperation.DELETE) && request.er.getFinalStatus().equals(MessageType.SUCCESS)) {
      String name = (String) request.getTransientValue("module");
      if (name == null) {
        return;
      }
      // Only these two suffixes are treated as the module's own locations; crt ORs them, for
      // example "cm_x.detail.rightpanel" or "cm_x.detail.tab".
      String[] custom_loc = new String[] {"rightpanel", "tab"};
      Criteria crt = null;
      // No criteria is set on this query, so it loads every location joined to its app; that is
      // needed to tell whether an app also appears outside the deleted module.
      SelectQuery sql = new SelectQueryImpl(Table.getTable("CW_LOCATION"));
      sql.addSelectColumn(new Column("CW_LOCATION", "*"));
      for (int i = 0, n = custom_loc.length; i < n; i++) {
        String loc = name + ".detail." + custom_loc[i];
        module_locs.add(loc);
        Criteria subcrt = new Criteria(Column.getColumn("CW_LOCATION", "LOCATION"), loc, QueryConstants.EQUAL);
        if (crt == null) {
          crt = subcrt;
        } else {
          crt = crt.or(subcrt);
        }
      }
      String[] locCols = {"ENTITYID"};
      Join baseTableToRefTableJoin = new Join(Table.getTable("CW_LOCATION"), Table.getTable("CWCustomApp"), locCols,
          new String[] {"ID"}, Join.INNER_JOIN);
      sql.addJoin(baseTableToRefTableJoin);
      sql.addSelectColumn(Column.getColumn("CWCustomApp", "*"));
      DataObject locMenu = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
      Iterator rowItr = locMenu.getRows("CW_LOCATION");
      JSONObject loc_map = new JSONObject();
      HashSet<String> customwdg_ids = new HashSet<>();
      while (rowItr.hasNext()) {
        Row row = (Row) rowItr.next();
        String loc = row.getString("LOCATION");
        // CW_LOCATION.ENTITYID is joined to CWCustomApp.ID below, so this value is an app id
        // despite the variable name.
        String widget_id = row.getLong("ENTITYID").toString();
        // loc_map collects each app's locations outside the module, and customwdg_ids collects
        // apps that have at least one location inside it.
        if (!module_locs.contains(loc)) {
          if (loc_map.has(widget_id)) {
            loc_map.getJSONArray(widget_id).put(row.getString("LOCATION"));
          } else {
            loc_map.put(widget_id, new JSONArray().put(loc));
          }
        } else {
          customwdg_ids.add(widget_id);
        }
      }
      JSONArray appIds = new JSONArray();
      Iterator it = customwdg_ids.iterator();
      while (it.hasNext()) {
        String widget_id = (String) it.next();
        // An app is orphaned only if it has no location outside the module; those ids go into
        // appIds.
        if (loc_map.optJSONArray(widget_id) == null) {
          appIds.put(widget_id);
        }
      }
      JSONObject cwdgcount = new JSONObject();
      JSONObject cwdgtocustomapp = new JSONObject();
      JSONArray customwidgetids = new JSONArray();
      if (appIds.length() != 0) {
        // cwdgcount counts loaded app rows per owning widget (CWCustomApp.ENTITYID), and
        // cwdgtocustomapp maps each app id to that widget id.
        Iterator customapp_it = locMenu.getRows("CWCustomApp");
        while (customapp_it.hasNext()) {
          Row row = (Row) customapp_it.next();
          String custom_widgetid = row.getLong("ENTITYID").toString();
          if (cwdgcount.has(custom_widgetid)) {
            cwdgcount.put(custom_widgetid, cwdgcount.getInt(custom_widgetid) + 1);
          } else {
            cwdgcount.put(custom_widgetid, 1);
          }
          cwdgtocustomapp.put(row.getLong("ID").toString(), custom_widgetid);
        }

        for (int i = 0, n = appIds.length(); i < n; i++) {
          String widget_id = cwdgtocustomapp.getString(appIds.getString(i));
          // With one remaining app, deleting the widget through the delete API removes the app
          // with it. Otherwise only the app row is deleted and the count drops, so that a later
          // orphan of the same widget can trigger the widget delete.
          if (cwdgcount.getInt(widget_id) == 1) {
            customwidgetids.put(widget_id);
            SDPAPIUtil.invokeDeleteAPI("custom_widget", Long.parseLong(widget_id), null, null, false, false,
                false, null);
          } else {
            ResourcesUtil.getInstance()
                .delete(new Criteria(Column.getColumn("CWCustomApp", "ID"), appIds.getString(i), QueryConstants.EQUAL));
            cwdgcount.put(widget_id, cwdgcount.getInt(widget_id) - 1);
          }
        }
      }
      // crt always holds the two OR-ed location conditions, so this removes the module's own
      // location rows even when no app was orphaned.
      ResourcesUtil.getInstance().delete(crt);
    }
  }

  public void afterConvenience(APIRequest request, EntityBeanObject beanObject, Path toDelete, boolean isNew, boolean isManifest) throws Exception {
    afterConvenience(request, beanObject, toDelete, isNew, isManifest, null);
  }

  /**
   * Acts only for the add_file_content and add_file_folder convenience operations. It zips the
   * widget folder to measure it against 5 MB (5 * 1024 * 1024 = 5,242,880 bytes). toDelete is a
   * backup of the edited file's earlier contents, and it is copied back when a manifest update
   * fails. Every exception is rethrown as SDPAPIException code 4001 with its message, and the
   * temporary zip is always removed.
   */
  public void afterConvenience(APIRequest request, EntityBeanObject beanObject, Path toDelete, boolean isNew, boolean isManifest, Path reqFile) throws Exception {
    boolean isSave = request.convenienceOperationName.equals("add_file_content");
    boolean isFileFolder = request.convenienceOperationName.equals("add_file_folder");
    if (isSave || isFileFolder) {
      File zipFile = null;
      try {
        zipFile = CustomWidgetUtil.getInstance().getZippedFile(beanObject);
        long sizeInBytes = Files.size(zipFile.toPath());
        long maxSizeInBytes = 5 * 1024L * 1024L;
        // Takes the accept path only for an edit of an existing file within the limit. New files
        // and folder additions under the limit fall through and change nothing here.
        boolean confirmDelete = (sizeInBytes <= maxSizeInBytes) && !isFileFolder && !isNew;
        boolean deleteTemp = isSave && !isNew;
        if (confirmDelete) {
          // After a manifest edit the new file is pushed to the custom_widget update API, so
          // stored widget data follows the file. module, groupid and id are stripped from each
          // variable before the update is sent.
          if (isManifest) {
            String existing_file = CustomWidgetUtil.getInstance().getCustomWidgetPath(beanObject) + File.separator + "plugin-manifest.json";
            java.nio.file.Path originalFile = Paths.get(existing_file);
            try {
              String manifestOut = CustomWidgetUtil.getInstance().getTextFromFile(originalFile.toFile());
              JSONObject responseObj = new JSONObject(manifestOut);
              JSONArray variables = responseObj.optJSONArray("variables");
              if(variables != null) {
                int varLen = variables.length();
                for(int i = 0; i < varLen; i++) {
                  JSONObject var = variables.getJSONObject(i);
                  if(var.has("module")) {
                    var.remove("module");
                  }
                  if(var.has("groupid")) {
                    var.remove("groupid");
                  }
                  if(var.has("id")) {
                    var.remove("id");
                  }
                }
              }
              APIRequest req = SDPAPIUtil.invokeUpdateAPI("custom_widget", request.entityId, null, responseObj, request.userId, false, false, true, false, null, false, true);
              if(!req.er.getFinalStatus().equals(MessageType.SUCCESS)){
                // Surfaces the first message text of the failed update response as the error.
                throw new SDPAPIException(req.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message"), 4001);
              }
            }
            catch(Exception e) {
              e.printStackTrace();
              // Copies the backup over plugin-manifest.json, so a rejected manifest does not stay
              // on disk.
              FileUtils.copyFile(toDelete.toFile(), originalFile.toFile());
              throw new SDPAPIException(e.getMessage(), 4001);
            }
            finally {
              java.nio.file.Files.deleteIfExists(toDelete);
            }
          }
          Files.deleteIfExists(toDelete);
          return;
        }
        // Reached by an existing-file save only when the zip exceeds the limit. If reqFile is
        // given it is overwritten with the backup before the backup is removed.
        if (deleteTemp) {
          if (reqFile != null) {
            FileUtils.copyFile(toDelete.toFile(), reqFile.toFile());
          }
          Files.deleteIfExists(toDelete);
        }
        // Example: a 5,242,881-byte zip fails here with the "cw.maxsize" message, and because of
        // the outer catch the caller sees it as code 4001.
        if (sizeInBytes > maxSizeInBytes) {
          Files.deleteIfExists(toDelete);
          throw new SDPAPIException(SDPAPIUtil.getI18NString("cw.maxsize"), 4001);
        }
      } catch (Exception e) {
        e.printStackTrace();
        throw new SDPAPIException(e.getMessage(), 4001);
      } finally {
        if (zipFile != null) {
          Files.deleteIfExists(zipFile.toPath());
        }
      }
    }
  }

  /**
   * Records one user-audit entry for the request's entity and entityId; name is added only when it
   * is non-null.
   */
  public void recordUserAudit(APIRequest apiRequest, String action, String name) throws Exception {
    JSONObject userAudit = new JSONObject();
    userAudit.put("action", action);
    userAudit.put("module", apiRequest.entity.getName());
    userAudit.put("module_id", apiRequest.entityId);
    if (name != null) {
      userAudit.put("name", name);
    }
    UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
  }

  /**
   * Sends the field differences to the admin audit history as an "edit" of the request's entity
   * and entityId.
   */
  public void populateAdminAudit(APIRequest apiRequest, List<FieldDiff> fieldDiffList) throws Exception {
    HashMap paramsMap = new HashMap();
    paramsMap.put("module", apiRequest.entity.getName());
    paramsMap.put("operation", "edit");
    paramsMap.put("entityId", apiRequest.entityId);
    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paramsMap);
  }

  /**
   * Root dir, then custom/custom_widget/<id>/<unique_key>, joined with no separator after the
   * root. Example: id 12 and key abc give "<root>custom" + "/custom_widget/12/abc" on a Unix-style
   * system.
   */
  public String getCustomWidgetPath(EntityBeanObject bean) throws Exception{
    return SDDataManager.getInstance().getRootDir() +
        "custom" + File.separator + "custom_widget" + File.separator
        + bean.getString("id") + File.separator + bean.getString("unique_key");
  }

  /**
   * Zips the widget folder into a file named after the bean's file.name, with traversal characters
   * removed. The zip goes into the parent of a new unique temp directory. Only that temp directory
   * is removed in finally, so the caller must delete the returned zip, as afterConvenience does.
   * Any failure becomes SDPAPIException code 4004.
   */
  public File getZippedFile(EntityBeanObject entityBeanObject) throws Exception {
    String zipName = entityBeanObject.getJSONObject("file").getString("name");
    zipName = SecurityUtil.getInstance().removeDirectoryTraversalChars(zipName);
    String tempFolderPath = AttachmentUtil.getInstance().getUniqueAttachmentTempDirectory();
    File tempFolder = new File(tempFolderPath);
    String pathToZip = getCustomWidgetPath(entityBeanObject);
    try {
      return getZippedFile(tempFolder.getParentFile(), zipName, new File(pathToZip), false, true, null, null);
    } catch (Exception e) {
      e.printStackTrace();
      throw new SDPAPIException("Zip creation failed", 4004);
    } finally {
      AttachmentUtil.getInstance().deleteAttachmentFile(tempFolderPath);
    }
  }
  /**
   * Zips every regular file under contentDirectory into zipFolder/zipFileName, creating the folder
   * if needed. Entry names are relative to contentDirectory, or to its parent when
   * includeContentDirectoryToo is set. Example: file abc/js/app.js under contentDirectory abc
   * becomes "js/app.js", or "abc/js/app.js" with the flag set.
   */
  public static File getZippedFile(File zipFolder, String zipFileName, File contentDirectory,
                                   boolean includeContentDirectoryToo, boolean includeFilesInContentDirectory,
                                   List<String> includeFileList, List<String> ignoreFileList)
          throws Exception, IOException {
    File zipFile = new File(zipFolder, zipFileName);
    // An existing non-empty zip is deleted first; an empty one is simply truncated by the
    // FileOutputStream below.
    if (zipFile.exists() && zipFile.length() > 0) {
      zipFile.delete();
    }
    if (!zipFolder.exists())
      zipFolder.mkdirs();

    try (FileOutputStream fos = new FileOutputStream(zipFile);
         BufferedOutputStream bos = new BufferedOutputStream(fos);
         ZipOutputStream zos = new ZipOutputStream(bos)) {

      Path basePath = includeContentDirectoryToo
              ? contentDirectory.getParentFile().toPath()
              : contentDirectory.toPath();

      // An exception inside the walk leaves the try-with-resources as a RuntimeException, which
      // still closes the three streams.
      Files.walk(contentDirectory.toPath())
              .filter(Files::isRegularFile)
              .forEach(path -> {
                try {
                  addZipEntry(zos, basePath, path, includeFileList, ignoreFileList);
                } catch (Exception e) {
                  throw new RuntimeException(e); // lambda doesn't support checked "throws"
                }
              });
    }

    return zipFile;
  }

  /**
   * Adds one file under its '/'-separated relative name, filtered by substring matches. With a
   * non-empty include list, at least one entry must occur in the name; any ignore entry found in
   * the name skips the file. Every failure, including the canonical path check's 4001, is rethrown
   * as code 4004.
   */
  private static void addZipEntry(ZipOutputStream zos, Path basePath, Path filePath, List<String> includeFileList, List<String> ignoreFileList) throws Exception {
    try {
      Path relativePath = basePath.relativize(filePath);
      // Canonical paths resolve symbolic links, so a file under the walked tree that resolves
      // outside basePath aborts the whole zip.
      checkCanonicalPath(basePath.toFile(), filePath.toFile());
      String entryName = relativePath.toString().replace(File.separatorChar, '/');
      // Include check
      if (includeFileList != null && !includeFileList.isEmpty()) {
        boolean allowed = includeFileList.stream().anyMatch(entryName::contains);
        if (!allowed) return;
      }
      // Ignore check
      if (ignoreFileList != null) {
        for (String ignore : ignoreFileList) {
          if (entryName.contains(ignore)) return;
        }
      }
      ZipEntry entry = new ZipEntry(entryName);
      entry.setTime(Files.getLastModifiedTime(filePath).toMillis());
      zos.putNextEntry(entry);
      Files.copy(filePath, zos);
      zos.closeEntry();
    } catch(Exception e) {
      throw new SDPAPIException("Zip creation failed", 4004);
    }
  }

  /**
   * Returns false unless the request comes from the web client, is a sub-request or is an internal
   * call, and custom modules are enabled. On a demo build, a non-GET request without a convenience
   * operation throws "sdp.demo.errormsg" instead of returning false.
   */
  public boolean isCustomWidgetsAuthorized(APIRequest apiRequest) throws Exception {
    boolean authorized = (apiRequest.isFromWebClient() || apiRequest.isSubRequest() || apiRequest.isInternalCall()) && CustomModuleUtil.isCustomModuleEnabled();
    if(!authorized){
      return false;
    }
    boolean isNotGet = apiRequest.operation != EntityOperation.GET;
    boolean isDemoBuild = SDDataManager.getInstance().isDemoBuild();
    boolean hasCovienceOperation = apiRequest.convenienceOperationName!= null;
    if (isNotGet && isDemoBuild && !hasCovienceOperation) {
      throw new SDPAPIException("sdp.demo.errormsg", 4001);
    }
    return authorized;
  }

  public boolean isCustomWidgetEnabled() {return CustomModuleUtil.isCustomModuleEnabled();}


  public JSONObject getCustomAppDetails(String location) {
    return getCustomAppDetails(location, false);
  }

  /**
   * Reads the "CUSTOM_WIDGET" entry, passing the four table names to the cache. On a miss it
   * rebuilds the entry from up to 100 custom apps and the location, role and connection tables.
   * The result holds custom_app, locationMapping (app id to location objects), and
   * connectionMapping (widget id to connection ids). If a rebuild step throws, for example because
   * the list call failed and responseObj is still null at the merge, an empty object of the same
   * shape is returned and nothing is cached.
   */
  public JSONObject getCustomAppDetails(String location, boolean forceRequesterCheck) {
    ArrayList<String> tableNames = new ArrayList<>();
    tableNames.add("CWCustomApp");
    tableNames.add("CW_LOCATION");
    tableNames.add("CW_ROLES");
    tableNames.add("CustomWidgetDefinition");
    JSONObject responseObj = (JSONObject) CacheManager.getCacheRepository().getFromCache("CUSTOM_WIDGET", tableNames, false);
    if (responseObj == null) {
      try {
        HashMap listParams = new HashMap();
        listParams.put("for_loc", true);
        // row_count 100 bounds the list, so apps beyond the first 100 are absent from the
        // snapshot.
        APIRequest subRequest = SDPAPIUtil.invokeListAPICall("custom_app",
                new JSONObject().put("list_info",
                        new JSONObject().put("row_count", 100).put("fields_required", new JSONArray()
                                .put("custom_widget.is_active").put("custom_widget.id").put("custom_widget.name")
                                .put("custom_widget.unique_key").put("name").put("id").put("property_json").put("url").put("is_enabled")
                        )
                ), null, null, null, null, true, false, null, null, listParams, true);
        if (subRequest != null && subRequest.er.getFinalStatus() == MessageType.SUCCESS) {
          responseObj = subRequest.er.getResultJSON((EntityOperation.GET));
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CW_ROLES"));
        sql.addSelectColumn(new Column("CW_ROLES", "*"));
        DataObject appMenuDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        Iterator rowItr = appMenuDO.getRows("CW_ROLES");
        // roleMapping keys are CW_ROLES.LOCATIONID, and each value is an array of {"id": roleId}
        // objects consumed by isUserAllowed.
        JSONObject roleMapping = new JSONObject();
        while (rowItr.hasNext()) {
          Row row = (Row) rowItr.next();
          long roleid = row.getLong("ROLEID");
          String locationid = row.getLong("LOCATIONID").toString();
          if (!roleMapping.has(locationid)) {
            roleMapping.put(locationid, new JSONArray());
          }
          roleMapping.getJSONArray(locationid).put(new JSONObject().put("id", roleid));
        }
        Entity.getByName("custom_app").getTransformer();
        sql = new SelectQueryImpl(Table.getTable("CW_LOCATION"));
        sql.addSelectColumn(new Column("CW_LOCATION", "*"));
        appMenuDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        rowItr = appMenuDO.getRows("CW_LOCATION");
        JSONObject locationMapping = new JSONObject();
        while (rowItr.hasNext()) {
          Row row = (Row) rowItr.next();
          Boolean isEnabled = row.getBoolean("IS_ENABLED");
          // Disabled locations never enter locationMapping, so isUserAllowed treats them as if the
          // app were not placed there.
          if (!isEnabled) {
            continue;
          }
          String app_id = row.getLong("ENTITYID").toString();
          if (!locationMapping.has(app_id)) {
            locationMapping.put(app_id, new JSONArray());
          }
          JSONObject locationCrit = new JSONObject();

          locationCrit.put("location", row.getString("LOCATION"));
          // The location is kept twice because updateManifest strips "location" from its copies,
          // while the criteria code reads "name" to build a cw_location bean.
          locationCrit.put("name", row.getString("LOCATION"));
          locationCrit.put("criteria", row.getString("CRITERIA"));
          locationCrit.put("is_all_roles", row.getBoolean("IS_ALL_ROLES"));
          locationCrit.put("show_to_requester", row.getBoolean("SHOW_TO_REQUESTER"));
          // When no roles exist for this location, opt gives null and org.json put removes the
          // key. isUserAllowed then sees no "roles" key and skips the role check; a null CRITERIA
          // likewise leaves no "criteria" key.
          locationCrit.put("roles", roleMapping.opt(row.getLong("LOCATION_ID").toString()));
          locationCrit.put("is_enabled", row.getBoolean("IS_ENABLED"));

          locationMapping.getJSONArray(app_id).put(locationCrit);
        }
        sql = new SelectQueryImpl(Table.getTable("CWConnectionMapping"));
        sql.addSelectColumn(new Column("CWConnectionMapping", "*"));
        appMenuDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        rowItr = appMenuDO.getRows("CWConnectionMapping");
        JSONObject connectioMapping = new JSONObject();
        while (rowItr.hasNext()) {
          Row row = (Row) rowItr.next();
          String widget_id = row.getLong("CWID").toString();
          if (!connectioMapping.has(widget_id)) {
            connectioMapping.put(widget_id, new JSONArray());
          }
          connectioMapping.getJSONArray(widget_id).put(row.getLong("ConnectionID"));
        }

        // Only the custom_app array of the list response is kept, merged with the two mappings
        // into the cached shape.
        responseObj = new JSONObject().put("locationMapping", locationMapping).put("custom_app", responseObj.getJSONArray("custom_app")).put("connectionMapping", connectioMapping);
        CacheManager.getCacheRepository().addToCache("CUSTOM_WIDGET", responseObj, tableNames);
      } catch (Exception e) {
        e.printStackTrace();
        responseObj = new JSONObject().put("locationMapping", new JSONObject()).put("custom_app", new JSONArray()).put("connectionMapping", new JSONObject());
      }
    }
    // The unfiltered snapshot is returned when location is null; otherwise only apps visible at
    // that location for the current user come back.
    if (location != null) {
      responseObj = getFilterBasedOnProperyJSON(location, responseObj, forceRequesterCheck);
    }
    return responseObj;
  }

  /**
   * Returns the first app whose own name and whose widget's name both match exactly, or an empty
   * object. The search covers all apps, without any user or location filtering.
   */
  public JSONObject getCustomAppByName(String widget_name, String custom_widget_name) {
    JSONObject result = new JSONObject();
    JSONArray apps = getCustomAppDetails().getJSONArray("custom_app");
    for (int i = 0, n = apps.length(); i < n; i++) {
      JSONObject curr_app = apps.getJSONObject(i);
      if (curr_app.getString("name").equals(widget_name) && curr_app.getJSONObject("custom_widget").getString("name").equals(custom_widget_name))
        return curr_app;
    }
    return result;
  }

  /**
   * Looks the id up in the unfiltered snapshot; a null id or no match gives an empty object, which
   * doAjax treats as unauthorized.
   */
  public JSONObject getCustomApp(Long entity_id) {
    JSONObject result = new JSONObject();
    if (entity_id == null) {
      return result;
    }
    JSONArray apps = getCustomAppDetails().getJSONArray("custom_app");
    for (int i = 0, n = apps.length(); i < n; i++) {
      if (apps.getJSONObject(i).getLong("id") == entity_id)
        return apps.getJSONObject(i);
    }
    return result;
  }
  /**
   * optJSONArray gives null when the widget has no connection mapping, so callers can receive null
   * as well as an array.
   */
  private JSONArray getConnectionDetails(String widgtid) {
    JSONArray res = new JSONArray();
    JSONObject customApp = getCustomAppDetails();
    if (customApp.has("connectionMapping")) {
      res = customApp.getJSONObject("connectionMapping").optJSONArray(widgtid);
    }
    return res;
  }

  /**
   * Rewrites plugin-manifest.json from the bean, stripping module, groupid and id from the bean's
   * variables in place. For each widget it copies its enabled locations, with "location" removed,
   * plus is_enabled and property_json. It then sets name, description and variables and writes the
   * file indented by 5.
   */
  public void updateManifest(EntityBeanObject parentBean) throws Exception {
    String rootPath = getCustomWidgetPath(parentBean);
    String manifestPath = rootPath + File.separator + "plugin-manifest.json";
    File manifest = new File(manifestPath);
    try {
      String manifestOut = getTextFromFile(manifest);
      JSONObject responseObj = new JSONObject(manifestOut);
      JSONArray variables = parentBean.optJSONArray("variables");
      if(variables != null) {
        int varLen = variables.length();
        for(int i = 0; i< varLen; i++) {
          JSONObject var = variables.getJSONObject(i);
          if(var.has("module")) {
            var.remove("module");
          }
          if(var.has("groupid")) {
            var.remove("groupid");
          }
          if(var.has("id")) {
            var.remove("id");
          }
        }
      }
      JSONArray manifestWidgets = responseObj.getJSONArray("widgets");
      JSONArray widgets = parentBean.getJSONArray("widgets");
      // apps added after the upload (custom_app add) have no entry of their own in the manifest
      int len = Math.min(widgets.length(), manifestWidgets.length());
      JSONObject locationMap = CustomWidgetUtil.getInstance().getCustomAppDetails(null).getJSONObject("locationMapping");
      for(int i = 0; i<len; i++){
        JSONObject wid = widgets.getJSONObject(i);
        long id = wid.getLong("id");
        JSONArray loc = locationMap.has(id+"") ? locationMap.getJSONArray(id+"") : new JSONArray();
        // Round-tripping through text gives a separate array, so removing "location" below does
        // not alter the cached locationMapping.
        loc = new JSONArray(loc.toString());
        IntStream.range(0, loc.length())
                .mapToObj(loc::getJSONObject)
                .forEach(obj -> obj.remove("location"));
        manifestWidgets.getJSONObject(i).put("locations", loc);
        manifestWidgets.getJSONObject(i).put("is_enabled", wid.get("is_enabled"));
        manifestWidgets.getJSONObject(i).put("property_json", wid.opt("property_json"));
      }
      responseObj.put("name", parentBean.getString("name"));
      responseObj.put("description", parentBean.optString("description"));
      responseObj.put("variables", variables);
      com.calvodex.servicedesk.utils.CommonUtil.getInstance().writeFile(manifestPath, responseObj.toString(5), rootPath);
    }catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }



  public static void checkCanonicalPath(File root, File target) throws Exception {

    // Defend against directory traversal attack.
    String rootPath = root.getCanonicalPath();
    // The trailing separator stops a sibling with a shared prefix from passing; example: root /a/b
    // must not accept /a/bc/x. A target equal to root itself also fails, because "/a/b" does not
    // start with "/a/b/".
    if (!rootPath.endsWith(File.separator)) {
      rootPath = rootPath + File.separator;
    }
    if (!target.getCanonicalPath().startsWith(rootPath)) {
      throw new SDPAPIException(4001);
    }
  }



  public String getTextFromFile(File file) throws Exception {
    return com.calvodex.servicedesk.utils.CommonUtil.getInstance().readFile(file.getPath());
  }

  /**
   * Joins all lines with no line breaks between them. An IOException is only printed, so the text
   * read up to that point is returned.
   */
  public StringBuilder getTextFromFile(InputStream in) {
    StringBuilder out = new StringBuilder();
    BufferedReader reader = new BufferedReader(
            new InputStreamReader(in));
    String line;
    try {
      while ((line = reader.readLine()) != null) {
        out.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return out;
  }

  protected JSONObject getFilterBasedOnProperyJSON(String location, JSONObject meta) {
    return getFilterBasedOnProperyJSON(location, meta, false);
  }

  /**
   * Builds {"custom_app": [...]} from deep copies of the apps that isUserAllowed admits at this
   * location. The copy also carries that location's show_to_requester flag. For the modules listed
   * above and for "cm_" modules, it also carries "conditions": the matching location object with
   * its criteria parsed and formatted. An exception while handling one app only drops that app.
   */
  protected JSONObject getFilterBasedOnProperyJSON(String location, JSONObject meta, boolean forceRequesterCheck) {
    JSONArray result = new JSONArray();
    JSONArray parent_result = meta.getJSONArray("custom_app");
    JSONObject locationMapping = meta.getJSONObject("locationMapping");
    for (int i = 0, n = parent_result.length(); i < n; i++) {
      JSONObject custom_app = parent_result.getJSONObject(i);
      String id = custom_app.get("id").toString();
      JSONArray locationList = locationMapping.has(id) ? locationMapping.getJSONArray(id) : new JSONArray();
      try {
        JSONObject custom_app_copy = new JSONObject(custom_app.toString());
        Boolean isUserAllowed = isUserAllowed(custom_app_copy, location, locationList, forceRequesterCheck);
        if (isUserAllowed) {
          // toList turns the location objects into plain Maps, so locObj below is a standalone
          // HashMap whose changes do not touch the cache.
          Optional<Object> locationCond = locationList.toList().stream().filter(obj -> (obj instanceof Map && ((Map) obj).get("location").equals(location))).findFirst();
          if (locationCond.isPresent()) {
            Object showToReq = ((Map) locationCond.get()).get("show_to_requester");
            if (showToReq != null) {
              custom_app_copy.put("show_to_requester", (Boolean) showToReq);
            }
          }
          // Example: "asset.detail.rightpanel" gives module "asset", which is in DYN_CRIT_MODULES.
          String module = location.split("\\.")[0];
          if (DYN_CRIT_MODULES.contains(module) || module.startsWith("cm_")) {
            if (locationCond.isPresent()) {
              HashMap locObj = (HashMap) locationCond.get();
              String critString = (String) locObj.getOrDefault("criteria", null);
              if (critString != null) {
                JSONArray crit = new JSONArray(critString);
                try {
                  String locName = (String) locObj.get("name");
                  Entity cwLocEntity = Entity.getByName("cw_location");
                  DefaultEntityTransformer tranf = (DefaultEntityTransformer) cwLocEntity.getTransformer();
                  CWLocationHandler handle = (CWLocationHandler) cwLocEntity.getHandlerInstance();
                  EntityBeanObject obj = (EntityBeanObject) cwLocEntity.getNewBeanObject().put("name", locName);
                  Entity refEntity = handle.getRefferedEntity(obj);
                  // Each criterion goes to the cw_location transformer with the entity that the
                  // location name refers to. A failure is only logged, and formatting still runs
                  // on the criteria as they stand.
                  for (int k = 0, critLen = crit.length(); k < critLen; k++) {
                    JSONObject criObj = crit.getJSONObject(k);
                    tranf.getTransformedCriteriaValue(criObj.getString("field"), criObj, refEntity);
                  }
                } catch (Exception e) {
                  logger.log(Level.WARNING, "Error transforming criteria for response", e);
                }
                crit = formatCriteria(crit);
                locObj.put("criteria", crit);
              }
              custom_app_copy.put("conditions", locObj);
            } else {
              // org.json put with a null value removes the key, so the copy ends up with no
              // "conditions" at all.
              custom_app_copy.put("conditions", (JSONObject) null);
            }
          }
          result.put(custom_app_copy);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return new JSONObject().put("custom_app", result);
  }

  /**
   * Example: "asset.detail.tab" gives true, "request.detail.tab" gives false, and null gives
   * false.
   */
  public boolean isRequesterVisibilityUnsupported(String location) {
    if (location == null) {
      return false;
    }
    return REQUESTER_VISIBILITY_UNSUPPORTED_MODULES.contains(location.split("\\.")[0]);
  }


  public Boolean isUserAllowed(JSONObject custom_app, String location) throws Exception {
    return isUserAllowed(custom_app, location, null);
  }

  public Boolean isUserAllowed(JSONObject custom_app, String location, JSONArray locationList) throws Exception {
    return isUserAllowed(custom_app, location, locationList, false);
  }

  /**
   * The app must first pass the module gate of the location's first two segments: a custom-module
   * GET permission for "cm_" locations, or the mapped module being enabled. Then the widget must
   * be active, the app enabled, and the location present in locationList. show_to_requester false
   * hides the app from requesters, and from technicians too when forceRequesterCheck is set. A
   * non-empty role list requires a matching role name. Criteria are then checked by listing
   * records.
   */
  public Boolean isUserAllowed(JSONObject custom_app, String location, JSONArray locationList, boolean forceRequesterCheck) throws Exception {
    ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
    String id = custom_app.get("id").toString();
    Boolean is_user_allowed = true;
    Boolean is_technician = ServiceDeskUtil.getInstance().isTechnician();
    List userRoleList = ServiceDeskUtil.getInstance().getRolesForUser(ServiceDeskUtil.getInstance().getUserId());
    String[] loc = location.split("\\.");
    if (loc.length != 1) {
      String module = loc[0] + "." + loc[1];
      // module is "<first>.<second>", for example "request.detail", which is the key form of the
      // modules map; a one-segment location skips this gate.
      if (module.startsWith("cm_")) {
        if (!CustomPermissionUtil.isUserAllowed(loc[0], EntityOperation.GET, null, ServiceDeskUtil.getInstance().getUserId())) {
          return false;
        }
      } else if (modules.containsKey(module)) {
        if (!sdUtil.isModuleEnabled(modules.get(module))) {
          return false;
        }
      }
    }
    if (locationList == null) {
      JSONObject app_detail = getCustomAppDetails();
      JSONObject locationMapping = app_detail.getJSONObject("locationMapping");
      locationList = locationMapping.has(id) ? locationMapping.getJSONArray(id) : new JSONArray();
    }
    if (custom_app.getJSONObject("custom_widget").optBoolean("is_active") && custom_app.getBoolean("is_enabled")) {
      Optional<Object> object = locationList.toList().stream().filter(obj -> (obj instanceof Map && ((Map) obj).get("location").equals(location))).findFirst();
      is_user_allowed = object.isPresent();
      if (!is_user_allowed) {
        return false;
      }
      HashMap locationObj = (HashMap) object.get();
              boolean isRoles = locationObj.containsKey("roles");
      Object allRoles = locationObj.get("is_all_roles");
      // A missing is_all_roles counts as all roles, so only an explicit false lets the role list
      // restrict access.
      boolean isAllRoles = allRoles == null ? true : (Boolean)allRoles;
      Object showToReq = locationObj.get("show_to_requester");
      if (showToReq != null && !(Boolean)showToReq) {
        if (!forceRequesterCheck && is_technician) {
          // logged in as admin/technician; requester-only toggle does not apply
        } else {
          return false;
        }
      }
      if (isRoles && !isAllRoles) {
        ArrayList roles = (ArrayList) locationObj.get("roles");
        boolean is_allowed = false;
        for (int i = 0, size = roles.size(); i < size; i++) {
          long roleId = (Long) (((HashMap) roles.get(i)).get("id"));
          String name = UserAPIUtil.getInstance().getRoleName(roleId);
          if (userRoleList.contains(name)) {
            is_allowed = true;
            break;
          }
        }
        // An empty role list with is_all_roles false still admits everyone.
        is_user_allowed = is_allowed || roles.isEmpty();
      }
      boolean is_dynamic_module = false;
      // The criteria are run as a list call with the current user's id, so a match means that user
      // can see at least one record fitting the location's conditions.
      if (is_user_allowed && locationObj.containsKey("criteria")) {
        String module = loc[0];
        String moduleName = module.startsWith("cm_") ? "custom" : module;
        String path = "";
        String apiPlural = "";
        switch (moduleName) {
          case "change":
          case "asset":
          case "release":
            is_dynamic_module = true;
            // fallthrough
          case "request":
            // Example: "change" gives "changes" and "/changes", while "space_campus" gives
            // "space_campuses". Any first segment not named in the switch is checked against the
            // user list at /users.
            apiPlural = module + "s";
            path = "/" + module + "s";
            break;
          case "space_campus":
            apiPlural = module + "es";
            path = "/" + module + "es";
            is_dynamic_module = true;
            break;
          case "custom":
            apiPlural = Entity.getByName(module).getPluralName();
            path = Entity.getByName(module).getPath();
            is_dynamic_module = true;
            break;
          default:
            apiPlural = "users";
            module = "user";
            path = "/users";
            break;
        }
        JSONArray crit = new JSONArray((String) locationObj.get("criteria"));
        locationObj.put("criteria", crit);
        if (module.equals("user")) {
        } else {
          // entity_id comes from the current API request's input. When it is present, an "id is"
          // condition is appended, so the check concerns that record; 0 means absent, and the
          // criteria then match against all records.
          long entityId = APIContext.getAPIRequest().inputData.getInputJSON().optLong("entity_id");
          if (entityId != 0) {
            JSONObject idCrit = new JSONObject().put("field", "id").put("value", entityId)
                    .put("condition", "is").put("logical_operator", "and");
            crit = crit.put(idCrit);
          }
        }
        JSONObject result = SDPAPIUtil.invokeListAPICall(module,new JSONObject().put("search_criteria", crit), path, ServiceDeskUtil.getInstance().getUserId(), false, false).er.getResultJSON(EntityOperation.GET);
        JSONArray request = result.isEmpty() ? new JSONArray() : result.optJSONArray(apiPlural);
        if (request.isEmpty()) {
          is_user_allowed = false;
          // The result is also written onto the passed app object, letting callers tell a hidden
          // app from one that is listed but not applicable to this record.
          custom_app.put("is_enabled_for_entity", false);
        } else {
          is_user_allowed = true;
          custom_app.put("is_enabled_for_entity", true);
        }
      }
      // For change, asset, release, space_campus and "cm_" locations, a criteria miss still
      // returns true, with is_enabled_for_entity false. Example: an asset location whose criteria
      // match nothing returns true, while a request location returns false. Role failures happen
      // before this flag is set, so they still return false.
      return is_user_allowed || is_dynamic_module;
    } else {
      return false;
    }
  }

  /**
   * Runs one outbound HTTP call for an app. Placeholders in input_data are first replaced for the
   * app's widget. Before anything is sent, the URL must pass checkIPBasedURL, the user must be
   * allowed at the "for" location, the host must appear in white_list when property_json has one,
   * and any named connection must be mapped to the widget. Invocation errors do not throw; they
   * come back as "error" with code 214.
   */
  public JSONObject doAjax(JSONObject metadata, Long entityid) throws Exception {
    JSONObject customApp = getCustomApp(entityid);
    String widgetid = "";
    if (customApp.has("custom_widget")) {
      widgetid = customApp.getJSONObject("custom_widget").getString("id");
    } else {
      throw new SDPAPIException("sdp.api.unauthorized", 4002);
    }
    JSONObject data = metadata.getJSONObject("input_data");
    data = new JSONObject(IntegrationUtil.getInstance().replacedString(data.toString(), null, "custom_widget", Long.parseLong(widgetid), true));
    JSONObject resultJson = new JSONObject();
    String url = data.getString("url");
    try {
      com.calvodex.servicedesk.utils.CommonUtil.getInstance();
      com.calvodex.servicedesk.utils.CommonUtil.checkIPBasedURL(url);
    } catch (Exception e) {
      throw new SDPAPIException("api.common.invalid_url", 4001);
    }
    if (!isUserAllowed(customApp, data.getString("for"))) {
      throw new SDPAPIException("sdp.api.unauthorized", 4002);
    }
    data.remove("for");
    JSONObject propertyjson = customApp.optJSONObject("property_json");
    JSONArray connections = null;
    URI uri = new URI(url);
    String domain = uri.getHost();
    domain = domain.startsWith("www.") ? domain.substring(4) : domain;
    if (propertyjson != null && propertyjson.optJSONArray("white_list") != null) {
      JSONArray whitelist = propertyjson.optJSONArray("white_list");
      if (!whitelist.toList().contains(domain)) {
        throw new SDPAPIException(SDPAPIUtil.getI18NString("customwidget.invalid.access"), 4002);
      }
    }
    if (data.has("connection")) {
      try {
        connections = getConnectionDetails(widgetid);
        JSONObject con_info = ConnectionOnpremiseUtil.getConnectionInfo(data.getString("connection"));
        Long con_id = con_info.getJSONObject("connection").getLong("id");
        // A widget with no mapped connections gets a null list, and the resulting exception is
        // caught below, so the call is refused in the same way as an unmapped connection.
        if (!connections.toList().contains(con_id)) {
          throw new SDPAPIException(SDPAPIUtil.getI18NString("customwidget.invalid.access"), 4002);
        }
      }
      catch(Exception e) {
        throw new SDPAPIException(SDPAPIUtil.getI18NString("customwidget.invalid.access"), 4002);
      }
    }
    String method = data.optString("method", "GET").toUpperCase();
    // Header and parameter values all become strings via jsonToMap, and the "for" key was removed
    // earlier, since it is only a visibility input.
    HashMap<String, String> header = jsonToMap(data.optJSONObject("headers"));
    HashMap<Object, Object> urlParam = new HashMap<>();
    urlParam.putAll(jsonToMap(data.optJSONObject("params")));
    String payload = data.optString("data");
    // The check is exact and case-sensitive, so only a key spelled "Content-Type" stops the
    // form-urlencoded default.
    if (!header.containsKey("Content-Type")) {
      header.put("Content-Type", "application/x-www-form-urlencoded");
    }
    // The literal "file_upload" payload switches to sending the first uploaded file as a multipart
    // "file" field, replacing any Content-Type.
    boolean isFileInput = payload.equals("file_upload");
    DREFile dreFile = null;
    if(isFileInput){
      List<UploadedFileItem> files = APIContext.getAPIRequest().inputData.getFileList();
      if(files == null || files.isEmpty()){
        throw new SDPAPIException("File is required", 4001);
      }
      UploadedFileItem uploadedFileItem = files.get(0);
      File uploadedFile = uploadedFileItem.getUploadedFile();
      dreFile = new DREFile(uploadedFileItem.getFileName(), Files.readAllBytes(uploadedFile.toPath()));
    }

    try {
      Object requestBody = payload;
      if(isFileInput) {
        Map<String, Object> body = new HashMap<>();
        body.put("file", dreFile);
        requestBody = body;
        header.put("Content-Type", "multipart/form-data");
      }
      Map<String, Object> response = InvokeAction.executeInvokeURL(data.optString("connection"), url, method, header, urlParam, requestBody, false, false, null);
      resultJson.put("response_header", response.get("responseHeader"));
      // A file response also exposes its content as "file_response", next to the raw "response"
      // value.
      if (response.get("responseText") instanceof com.zoho.deluge.file.File) {
        resultJson.put("file_response", ((com.zoho.deluge.file.File) response.get("responseText")).getContent());
      }
      resultJson.put("response", response.get("responseText"));
      resultJson.put("code", response.get("responseCode"));
    } catch (Exception e) {
      e.printStackTrace();
      resultJson.put("error", e.getMessage());
      resultJson.put("code", 214);
    }

    return new JSONObject().put("result", resultJson);
  }


  /**
   * Copies top-level keys with optString, so numbers and nested objects arrive as their text form;
   * null input gives an empty map, and a JSONException gives null.
   */
  public static HashMap<String, String> jsonToMap(JSONObject json) throws JSONException {
    if (json == null) {
      return new HashMap<>();
    }
    HashMap<String, String> map = new HashMap<>();
    try {
      Iterator<String> iterator = json.keys();
      while (iterator.hasNext()) {
        String key = iterator.next();
        String value = json.optString(key);
        map.put(key, value);
      }
      return map;
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Converts values in place via modifyValtoJSON, then copies each top-level rule into a new
   * array. Each rule needs a string "field", since getString throws otherwise.
   */
  public JSONArray formatCriteria(JSONArray criteriaArray) {
    modifyValtoJSON(criteriaArray);
    JSONArray criteria = new JSONArray();
    for (int i = 0, critArrLen = criteriaArray.length(); i < critArrLen; i++) {
      JSONObject ruleObj = new JSONObject();
      ruleObj = criteriaArray.getJSONObject(i);
      String ffr_key = ruleObj.getString("field");
      String apiKey = ffr_key;
      if (apiKey != null) {
        criteria.put(ruleObj);
      }
    }
    return criteria;
  }

  /**
   * Uses the criterion's "value" array if that key exists, else "values". A string starting with
   * "$(" becomes {id, name}, where name is the localised label of the placeholder. A string
   * starting with "{" is parsed as JSON. Otherwise, when an entity is named after the field, the
   * string is replaced with that entity's cached partial data for the id. Children are processed
   * recursively. Any exception stops the rest of the pass and is logged at INFO, keeping the
   * changes already made.
   */
  public void modifyValtoJSON(JSONArray criteriaArray) {
    try {
      for (int i = 0, critLen = criteriaArray.length(); i < critLen; i++) {
        JSONObject critObj = criteriaArray.getJSONObject(i);
        JSONArray critValArr = critObj.has("value") ? critObj.optJSONArray("value") : critObj.optJSONArray("values");
        if (critValArr != null) {
          String field = critObj.optString("field");
          for (int j = 0, critValArrLen = critValArr.length(); j < critValArrLen; j++) {
            String critVal = critValArr.getString(j);
            if (critVal.startsWith("$(")) {
              JSONObject modCritObj = new JSONObject();
              modCritObj.put("id", critVal);
              modCritObj.put("name", SDPAPIUtil.getI18NString(PlaceHolderUtil.getI18NValueForPlaceHolders(removeParenthesis(critVal))));
              critValArr.put(j, modCritObj);
            } else if (critVal.startsWith("{")) {
              JSONObject modCritObj = new JSONObject(critVal);
              critValArr.put(j, modCritObj);
            } else if (Entity.getByName(field) != null){
                critValArr.put(j, ((CachedEntityHandler) Entity.getByName(field).getHandlerInstance()).getPartialData(critVal, "id"));
            }
          }
          if (critObj.has("value")) {
            critObj.put("value", critValArr);
          } else if (critObj.has("values")) {
            critObj.put("values", critValArr);
          }
        }
        if (critObj.has("children") && critObj.get("children") instanceof JSONArray) {
          JSONArray childCritArr = critObj.getJSONArray("children");
          modifyValtoJSON(childCritArr);
          critObj.put("children", childCritArr);
        }
        criteriaArray.put(i, critObj);
      }
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception while modifying criteria values in JSON", e);
    }
  }

  /**
   * Drops the two-character prefix and the last character; example: "$(abc)" or "${abc}" becomes
   * "abc". Other strings are returned unchanged.
   */
  public static String removeParenthesis(String vname) {
    // support both $() and ${} syntax
    if (vname.startsWith("$(")) {
      vname = vname.substring(vname.indexOf("$(") + 2, vname.length()-1);
    } else if (vname.startsWith("${")) {
      vname = vname.substring(vname.indexOf("${") + 2, vname.length()-1);
    }
    return vname;
  }
}
