/*
 * Resolves attachment files for the v3 API. Relative paths are joined to the server root, and
 * uploads are looked up in FileInfo by both id and owner. Old SDeskAttachment rows are copied into
 * new FileInfo rows, whose ids are then set on a record's field through an update API call. Static
 * helpers cover the temporary upload folder, checking for a zip, deletion and the expiry window of
 * unattached uploads. The only state is the shared instance and TMP_PATH, which is fixed when the
 * class loads.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Where attachments live: paths under the server's root, the upload area (TMP_PATH) and the
 * moving of old attachments (SDeskAttachment) onto a record's attachment field.
 */
public class AttachmentAPIUtil {

    private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

    /**
     * Read once at class load: the sdp.attachment.tmp property, or else a sdp-attachments folder
     * under java.io.tmpdir. Changing either property later has no effect.
     */
    public static final String TMP_PATH = System.getProperty("sdp.attachment.tmp", System.getProperty("java.io.tmpdir") + File.separator + "sdp-attachments");

    public static AttachmentAPIUtil getInstance() {
        return INSTANCE;
    }

    public String getAbsolutePath(String path) throws Exception {
        // Absolute paths pass through unchanged. Relative ones get the root prepended with exactly
        // one separator: where the separator is "/", root "/opt/sdp" and "files/a.txt" give
        // "/opt/sdp/files/a.txt".
        if (new File(path).isAbsolute()) {
            return path;
        }
        String root = SDDataManager.getInstance().getRootDir();
        return root + (root.endsWith(File.separator) ? "" : File.separator) + path;
    }

    /** Whether the password-protected zip of a file (the file's path plus ".zip") is there. */
    public static boolean isPasswordProtectedZipFileExist(String filePath) {
        return new File(filePath + ".zip").isFile();
    }

    public static void deleteTmpFile(File file) {
        // A null or missing file is ignored, and the boolean returned by delete is discarded.
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /** How long an uploaded file may stay unattached (setting sdp.attachment.unassociated.expiry.hours, default 24). */
    public static long getUnassociatedFileExpiryTimeInMilliSeconds() {
        // Converts hours to milliseconds: the default 24 gives 24 × 3600 × 1000 = 86,400,000. A
        // non-numeric setting throws NumberFormatException.
        return Long.parseLong(System.getProperty("sdp.attachment.unassociated.expiry.hours", "24")) * 3600L * 1000L;
    }

    /** The file the user uploaded under this id (FileInfo); another user's upload is not given. */
    public File getUploadedTmpFile(Long fileId, Long userId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("FileInfo"));
        sq.addSelectColumn(Column.getColumn("FileInfo", "*"));
        // Because both id and creator must match, another user's file id finds no row and leads to
        // the exception below instead of the file.
        sq.setCriteria(new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("FileInfo", "CREATEDBY"), userId, QueryConstants.EQUAL)));
        DataObject dobj = DataAccess.get(sq);
        if (dobj.isEmpty()) {
            throw new Exception("No uploaded file " + fileId + " of user " + userId);
        }
        // The stored PATH may be relative, so getAbsolutePath resolves it against the root;
        // whether the file exists is not checked here.
        return new File(getAbsolutePath((String) dobj.getFirstRow("FileInfo").get("PATH")));
    }

    /** Records each old attachment as a file of the module and sets them on the record's attachment field through the API. */
    public void handleAttachments(List<Long> attachmentIds, NavigationInfo navigationInfo, Entity entity, Long entityId, Long userId, String fieldName, String module) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("SDeskAttachment"));
        sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        // Ids with no matching row are skipped without error, so the field receives files only for
        // rows that were found; the list must not be null.
        sq.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(), QueryConstants.IN));
        DataObject attachments = DataAccess.get(sq);
        JSONArray files = new JSONArray();
        for (java.util.Iterator<?> it = attachments.getRows("SDeskAttachment"); it.hasNext();) {
            Row attachment = (Row) it.next();
            // Each FileInfo row is added in its own DataAccess.add, and its FILEID is read from
            // that same object right afterwards. An EXPIRYTIME of -1 marks no expiry, the same
            // convention FileAPIUtil uses.
            WritableDataObject dobj = new WritableDataObject();
            Row fileRow = new Row("FileInfo");
            fileRow.set("NAME", attachment.get("ATTACHMENTNAME"));
            fileRow.set("PATH", attachment.get("ATTACHMENTPATH"));
            fileRow.set("SIZE", attachment.get("ATTACHMENTSIZE"));
            fileRow.set("MODULE", module);
            fileRow.set("CREATEDBY", userId);
            fileRow.set("CREATEDTIME", System.currentTimeMillis());
            fileRow.set("EXPIRYTIME", -1L);
            dobj.addRow(fileRow);
            DataAccess.add(dobj);
            files.put(new JSONObject().put("id", dobj.getFirstRow("FileInfo").get("FILEID")));
        }
        // The update body has the form {entityName: {fieldName: [{id: ...}, ...]}}. If the call
        // fails, an exception is thrown, but the FileInfo rows already added remain.
        JSONObject input = new JSONObject().put(entity.getName(), new JSONObject().put(fieldName, files));
        APIRequest request = SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityId, null, input, userId, true, true, false, false, null, false, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            throw new Exception("Attachments could not be set on " + entity.getName() + " " + entityId);
        }
    }
}
