package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Attachment files on disk: the attachment folder (ServiceDeskUtil.getAttachmentPath), the upload
 * area (AttachmentAPIUtil.TMP_PATH) and the stored attachments ("SDeskAttachment").
 */
public class AttachmentUtil {

    private static AttachmentUtil instance;

    public static synchronized AttachmentUtil getInstance() {
        if (instance == null) {
            instance = new AttachmentUtil();
        }
        return instance;
    }

    public String getAbsolutePath(String path) throws Exception {
        return AttachmentAPIUtil.getInstance().getAbsolutePath(path);
    }

    /** The name of a file's password-protected copy. */
    public static String getPasswordProtectedFileName(String path) {
        return path + ".zip";
    }

    public static void deleteTmpFile(File file) {
        AttachmentAPIUtil.deleteTmpFile(file);
    }

    /** The file the user uploaded under the id (the module and flag do not change where it is). */
    public File getUploadedTmpFile(Long fileId, Long userId, String module, boolean isPasswordProtected) throws Exception {
        return AttachmentAPIUtil.getInstance().getUploadedTmpFile(fileId, userId);
    }

    /** A new, empty folder in the upload area. */
    public String getUniqueAttachmentTempDirectory() {
        File dir = new File(AttachmentAPIUtil.TMP_PATH, UUID.randomUUID().toString());
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A new file of the name in a new folder of the upload area (the prefix goes before the name). */
    public File createTempFile(String prefix, String name) throws IOException {
        File file = new File(getUniqueAttachmentTempDirectory(), prefix + name);
        file.createNewFile();
        return file;
    }

    /** The name, or name_1, name_2 … when a file of that name is already in the folder. */
    public String checkAndUpdateFileName(String folder, String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = dot < 0 ? fileName : fileName.substring(0, dot);
        String extension = dot < 0 ? "" : fileName.substring(dot);
        String candidate = fileName;
        for (int i = 1; new File(folder, candidate).exists(); i++) {
            candidate = base + "_" + i + extension;
        }
        return candidate;
    }

    /** Copies the folder's contents into the destination; false when the source is not a folder. */
    public boolean copyAttachmentDirectory(File source, File destination) throws IOException {
        if (!source.isDirectory()) {
            return false;
        }
        FileUtils.copyDirectory(source, destination);
        return true;
    }

    /** Deletes the files in the folder (and its sub-folders) last changed before the time. */
    public void deleteDirectoryContents(File folder, long before) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectoryContents(file, before);
                String[] left = file.list();
                if (left != null && left.length == 0 && file.lastModified() < before) {
                    file.delete();
                }
            } else if (file.lastModified() < before) {
                file.delete();
            }
        }
    }

    public void deleteAttachmentFile(String path) throws IOException {
        File file = new File(path);
        if (file.isDirectory()) {
            FileUtils.deleteDirectory(file);
        } else {
            file.delete();
        }
    }

    /** Deletes the stored attachment's file and, when asked, its row. */
    public void deleteAttachments(Long attachmentId, boolean deleteRow) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL);
        DataObject dataObject = DataAccessUtil.getInstance().get("SDeskAttachment", criteria);
        if (dataObject.isEmpty()) {
            return;
        }
        String path = dataObject.getFirstRow("SDeskAttachment").getString("ATTACHMENTPATH");
        if (path != null) {
            String fullPath = getAbsolutePath(path);
            new File(fullPath).delete();
            new File(getPasswordProtectedFileName(fullPath)).delete();
        }
        if (deleteRow) {
            DataAccessUtil.getInstance().delete(criteria);
        }
    }

    /**
     * Whether the attachment folder can be written; the answer is kept as the global setting
     * IS_ATTACHMENT_PATH_AVAILABLE of FileAttachment.
     */
    public boolean checkAndUpdateStorageFlag() throws Exception {
        File folder = new File(ServiceDeskUtil.getInstance().getAttachmentPath());
        boolean available = (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_ATTACHMENT_PATH_AVAILABLE", "FileAttachment", String.valueOf(available));
        return available;
    }

    /** The portals' password protection of attachments ("ESMSecureAttachmentConfig"). */
    public DataObject getSecureAttachmentConfigCacheDO() throws Exception {
        return DataAccessUtil.getInstance().get("ESMSecureAttachmentConfig", (Criteria) null);
    }

    /** The size in bytes with its display value (bytes, KB, MB or GB). */
    public JSONObject getAttachmentSizeJSON(Long size) {
        String[] units = {"bytes", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String display = unit == 0 ? size + " " + units[0] : String.format("%.2f %s", value, units[unit]);
        return new JSONObject().put("value", size).put("display_value", display);
    }

    /** The message of an upload error code. */
    public String getErrorMessage(String errorCode) {
        return SDResourceBundle.getI18nMsg("sdp.attachment.upload.error." + errorCode);
    }
}
