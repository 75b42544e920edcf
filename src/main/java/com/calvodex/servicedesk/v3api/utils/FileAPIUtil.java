/*
 * Stores files that belong to no record and checks keys for downloading them. uploadFile moves or
 * copies a file into a fresh random folder under the attachment root and writes its FileInfo and
 * MiscellaneousFiles rows with one shared expiry. It answers with a file response. isValidToken
 * reverses FileInfoUtil.getFileToken: it checks the signature first, then each field of the signed
 * text. getAllExpiredMiscellaneousFiles returns a bounded batch of files whose expiry has passed.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;

/**
 * Files that are not attachments of a record (exports, reports): stored under the attachment root,
 * kept in FileInfo with their expiry in MiscellaneousFiles, and reached with signed keys.
 */
public class FileAPIUtil {

    private static final FileAPIUtil INSTANCE = new FileAPIUtil();

    public static FileAPIUtil getInstance() {
        return INSTANCE;
    }

    /** Copies the file in, records it, and answers with its id, name and size; it expires after expiryInMillis (-1: never). */
    public APIResult uploadFile(File file, String module, Long userId, long expiryInMillis, boolean deleteSource) throws Exception {
        // The random UUID folder keeps two uploads with the same name in one module from
        // overwriting each other. The path stays relative, so FileInfo holds it without the root.
        String relativePath = "files" + File.separator + module + File.separator + UUID.randomUUID() + File.separator + file.getName();
        File target = new File(AttachmentAPIUtil.getInstance().getAbsolutePath(relativePath));
        target.getParentFile().mkdirs();
        // With deleteSource the source is moved away; otherwise it is copied and left in place.
        // Either way an existing target is replaced.
        if (deleteSource) {
            Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        long now = System.currentTimeMillis();
        // A negative expiryInMillis becomes -1, meaning never; any other value is added to now, so
        // 3,600,000 gives one hour from now.
        long expiry = expiryInMillis < 0 ? -1L : now + expiryInMillis;
        WritableDataObject dobj = new WritableDataObject();
        Row fileRow = new Row("FileInfo");
        fileRow.set("NAME", file.getName());
        fileRow.set("PATH", relativePath);
        fileRow.set("SIZE", target.length());
        fileRow.set("MODULE", module);
        // probeContentType can return null when the type cannot be determined, which leaves the
        // column null.
        fileRow.set("CONTENT_TYPE", Files.probeContentType(target.toPath()));
        fileRow.set("CREATEDBY", userId);
        fileRow.set("CREATEDTIME", now);
        fileRow.set("EXPIRYTIME", expiry);
        dobj.addRow(fileRow);
        // Both rows are saved by one DataAccess.add and carry the same expiry value.
        Row miscRow = new Row("MiscellaneousFiles");
        miscRow.set("FILEID", fileRow.get("FILEID"));
        miscRow.set("EXPIRYTIME", expiry);
        dobj.addRow(miscRow);
        DataAccess.add(dobj);
        Row saved = dobj.getFirstRow("FileInfo");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("file");
        // The answer reports the expiry computed above and the size of the stored copy.
        er.setData(new JSONObject().put("id", saved.get("FILEID")).put("name", file.getName()).put("size", target.length())
                .put("module", module).put("expiry_time", expiry));
        return new APIResult(er);
    }

    /** Checks a download key: signed here, for this module token and file, not expired, and for the signed-in user when it names one. */
    public boolean isValidToken(String key, String entityToken, Long fileId) throws Exception {
        // A key is base64url(payload), then ".", then the signature, as FileInfoUtil.getFileToken
        // builds it; a key with no dot is rejected.
        int dot = key.indexOf('.');
        if (dot < 0) {
            return false;
        }
        String payload;
        try {
            // Malformed base64 throws IllegalArgumentException, which is turned into a rejection
            // instead of an error.
            payload = new String(Base64.getUrlDecoder().decode(key.substring(0, dot)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The signature is recomputed over the decoded payload and compared with
        // MessageDigest.isEqual, whose comparison time does not depend on where the bytes differ.
        if (!MessageDigest.isEqual(FileInfoUtil.sign(payload).getBytes(StandardCharsets.UTF_8), key.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) {
            return false;
        }
        // The parts are module token, file id, user id (empty when none) and expiry. Limit -1
        // keeps trailing empty strings, so the count of four is exact.
        String[] parts = payload.split("\\|", -1);
        if (parts.length != 4 || !parts[0].equals(entityToken) || !parts[1].equals(String.valueOf(fileId))) {
            return false;
        }
        // An expiry of -1 never ends; any other value fails once its time has passed. The expiry
        // is part of the signed text, so an altered value already failed the signature check.
        long expiry = Long.parseLong(parts[3]);
        if (expiry != -1L && expiry < System.currentTimeMillis()) {
            return false;
        }
        // An empty user part lets anyone holding the key download the file; otherwise the part
        // must equal the signed-in user's id.
        return parts[2].isEmpty() || parts[2].equals(String.valueOf(ServiceDeskUtil.getInstance().getUserId()));
    }

    /** Up to batchCount expired files, with their MiscellaneousFiles and FileInfo rows. */
    public DataObject getAllExpiredMiscellaneousFiles(Integer batchCount) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("MiscellaneousFiles"));
        sq.addJoin(new Join("MiscellaneousFiles", "FileInfo", new String[]{"FILEID"}, new String[]{"FILEID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("MiscellaneousFiles", "*"));
        sq.addSelectColumn(Column.getColumn("FileInfo", "*"));
        // Rows with expiry -1 are excluded because -1 is less than any current time and would
        // otherwise match.
        sq.setCriteria(new Criteria(Column.getColumn("MiscellaneousFiles", "EXPIRYTIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN)
                .and(new Criteria(Column.getColumn("MiscellaneousFiles", "EXPIRYTIME"), -1L, QueryConstants.NOT_EQUAL)));
        // The range returns at most batchCount rows. No ordering is set, so which expired rows
        // come first is not fixed.
        sq.setRange(new Range(0, batchCount));
        return DataAccess.get(sq);
    }
}
