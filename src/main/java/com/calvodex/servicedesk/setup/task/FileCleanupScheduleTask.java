/*
 * Runs as a scheduled task that frees disk space and removes the matching database rows.
 * executeTask first purges old files from two temporary directories and, when the configured
 * attachment path differs from the server home, copies the default fileAttachments and mediaFiles
 * folders there. It then calls cleanupFiles once per helpdesk, and once more with no helpdesk,
 * setting the id in MDHThreadLocal so queries run in that scope. cleanupFiles handles one batch
 * each of expired or deleted attachments, media and miscellaneous files, in that order. Rows left
 * over after a batch are picked up by later runs.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.FileAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

/**
 * Deletes temporary files older than the configured retention time, removes unassociated or deleted attachments, media and miscellaneous files,
 * and moves attachment and media files from the default path to the configured attachment path when they differ.
 */

public class FileCleanupScheduleTask implements Task {
    /**
     * Shared by all methods; each stage logs through it and then carries on instead of stopping
     * the task.
     */
    Logger logger = Logger.getLogger(FileCleanupScheduleTask.class.getName());
    /**
     * Runs three independent stages: temporary-file purge and attachment-path migration,
     * per-helpdesk cleanup, then cleanup with no helpdesk. Each stage has its own try block, so a
     * failure in one does not stop the next.
     */
    public void executeTask(TaskContext context) {

        logger.log(Level.INFO, "Thread name is : {0}", new Object[] {Thread.currentThread().getName()});

        logger.log(Level.INFO, "FileCleanupSchedule start...");
        try {
            String attachmentDirectory = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments";
            Long time = Long.parseLong(ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("RETAINING_TIME_FOR_TEMPORARY_FILES"));//Retention time for temporary files, in minutes
            // The config value is in minutes, so a value of 60 gives a cutoff of now minus
            // 3,600,000 ms, and files older than that cutoff are passed for deletion.
            Long timeInMilliSeconds = System.currentTimeMillis() - (time * 60 * 1000L);//Calculating the time which was beyond the threshold time
            logger.log(Level.INFO, "Deleting files that are added before - {0} ", new Object[] {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timeInMilliSeconds)});
            AttachmentUtil.getInstance().deleteDirectoryContents(new File(attachmentDirectory), timeInMilliSeconds);

            // The API temporary folder uses a fixed one-hour cutoff, 3600 * 1000 = 3,600,000 ms,
            // and ignores the configured retention time.
            AttachmentUtil.getInstance().deleteDirectoryContents(new File(AttachmentAPIUtil.TMP_PATH),(System.currentTimeMillis() - (3600L * 1000L)));

            // Both paths are made canonical so equal directories written differently compare as
            // equal. The storage path is made canonical only if it exists; otherwise the raw
            // string is compared and the branch below runs.
            String homeDir = new File(ServiceDeskUtil.getInstance().getServerHomeDir()).getCanonicalPath();
            String attachmentStoragePath = ServiceDeskUtil.getInstance().getAttachmentPath();
            if (new File(attachmentStoragePath).exists()) {
                attachmentStoragePath = new File(attachmentStoragePath).getCanonicalPath();
            }
            if (!homeDir.equals(attachmentStoragePath)) {
                // Checks that the separate attachment storage can be reached before anything is
                // copied to it.
                boolean attachment_path_available = AttachmentUtil.getInstance().checkAndUpdateStorageFlag();
                if (attachment_path_available) {
                    File defaultAttachmentPath = new File(homeDir+File.separator+"fileAttachments");
                    File defaultMediaPath = new File(homeDir+File.separator+"mediaFiles");
                    boolean attachmentsMoved = true, mediaMoved = true;
                    // listFiles returns null when the folder is missing, so a missing or empty
                    // default folder skips the copy.
                    if((defaultAttachmentPath.listFiles()!=null && defaultAttachmentPath.listFiles().length != 0)) {
                        logger.log(Level.INFO,"Moving Attachment Files from DefaultPath to AttachmentPath");
                        attachmentsMoved = AttachmentUtil.getInstance().copyAttachmentDirectory(defaultAttachmentPath,new File(attachmentStoragePath+File.separator+"fileAttachments"));
                        logger.log(Level.INFO, "Attachment movement status - {0}", new Object[] {attachmentsMoved});
                    }

                    if((defaultMediaPath.listFiles()!=null && defaultMediaPath.listFiles().length != 0)) {
                        logger.log(Level.INFO, "Moving media Files from DefaultPath to AttachmentPath");
                        mediaMoved = AttachmentUtil.getInstance().copyAttachmentDirectory(defaultMediaPath,new File(attachmentStoragePath+File.separator+"mediaFiles"));
                        logger.log(Level.INFO, "Media movement status - {0}", new Object[] {mediaMoved});
                    }

                    // Both flags start true, so a folder that had nothing to copy counts as moved.
                    // The load-balancer attachment-path status is cleared only when both copies
                    // succeeded.
                    if(attachmentsMoved && mediaMoved){
                        if(AELoadbalancerUtil.getInstance().isEnabled()){
                            AELoadbalancerUtil.getInstance().setAttachmentPathStatus(false);
                        }
                    }else{
                        logger.log(Level.SEVERE,"Moving  Files from DefaultPath to AttachmentPath getting failed");
                    }
                } else if(AELoadbalancerUtil.getInstance().isPrimary() && !AELoadbalancerUtil.getInstance().isAttachmentPathDown()){
                    AELoadbalancerUtil.getInstance().changeToStandaloneIfAttachPathDown();
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Unexpected error occurred in FileCleanupSchedule",e);
        }

        // Each helpdesk is cleaned in its own scope; an exception for one is logged and the loop
        // moves on to the next.
        Map<Long, String> helpdeskIds =  MDHSettings.getInstance().getAllHelpdeskNames();
        for (Long helpdeskId : helpdeskIds.keySet()) {
            try {
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                cleanupFiles();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unexpected error occurred in FileCleanupSchedule", e);
            } finally {
                // Clears the helpdesk id in finally, so the next iteration or the final null-scope
                // pass does not inherit it.
                MDHThreadLocal.removeHelpdesk();
            }
        }
        //Files that don't belong to any helpdesk
        try{
            // A null helpdesk id makes the same cleanup queries pick up files not tied to any
            // helpdesk.
            MDHThreadLocal.setHelpdeskId(null);
            cleanupFiles();
        } catch(Exception e){
            logger.log(Level.SEVERE, "Unexpected error occurred in FileCleanupSchedule for non-helpdesk files", e);
        }
        logger.log(Level.INFO, "FileCleanupSchedule end...");
    }

    private void cleanupFiles() throws Exception {

        // Checked again on every call, so cleanup is skipped for a scope while storage is
        // unreachable and no rows are deleted for files that could not be reached.
        boolean attachment_path_available = AttachmentUtil.getInstance().checkAndUpdateStorageFlag();

        if(attachment_path_available) {
            // Read outside the inner try, so a non-numeric config value makes parseInt throw up to
            // the caller's catch. An exception from one of the three removals skips the rest for
            // this scope and is written to the system log.
            Integer batchCount = getFileCleanUpBatchCount();
            try {
                removeAttachments(batchCount);
                removeMedia(batchCount);
                removeMiscellaneousFiles(batchCount);
            }
            catch(Exception e) {
                logger.log(Level.SEVERE,"Unexpected error occurred in FileCleanupSchedule",e);
                ServiceDeskUtil.getInstance().populateSystemLog("FileCleanupSchedule", "FileCleanupSchedule", "FileCleanupScheduleTask failed", e.getMessage(), 1, 3);

            }
        }
    }

    /**
     * Deletes one batch of attachment files whose rows are deleted, or are unassociated and older
     * than the expiry time, and then deletes their SDeskAttachment rows.
     */
    private void removeAttachments(Integer batchCount) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "HELPDESKID"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "MODULE"));

        // Built as (not associated AND attached before now minus expiry) OR deleted, so rows
        // flagged deleted are chosen whatever their age.
        Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"), false, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHEDON"), System.currentTimeMillis()-AttachmentAPIUtil.getUnassociatedFileExpiryTimeInMilliSeconds(), QueryConstants.LESS_THAN));
        crit = crit.or(new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), true, QueryConstants.EQUAL));
        sql.setCriteria(crit);
        // Starts at offset 0 and takes at most batchCount rows ordered on ATTACHMENTID; rows past
        // the batch wait for a later run.
        DataAccessUtil.setRangeWithSort(sql, new Range(0, batchCount), new SortColumn[]{new SortColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), false)});

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // Maps helpdesk id to its password-protection flag, so the right file variant is picked
        // for each row below.
        Map<Long, Boolean> passwordProtectedPortalWise = getIsPasswordProtectedPortalWise();
        if(dObj !=null && !dObj.isEmpty()){
            List<Long> ids = new ArrayList<>();
            ArrayList<String> attachmentsUnableToDelete = new ArrayList<>();

            Iterator iter = dObj.getRows("SDeskAttachment");
            while(iter.hasNext()){
                Row row= (Row) iter.next();
                String path = (String) row.get("ATTACHMENTPATH");

                try{
                    String fullPath = AttachmentUtil.getInstance().getAbsolutePath(path);
                    String zipFullPath = AttachmentUtil.getPasswordProtectedFileName(fullPath);

                    // For an asset build, or a row whose helpdesk is not marked password
                    // protected, the plain path is preferred with the zip name as fallback.
                    // Otherwise, including rows with a null HELPDESKID, the zip name is preferred
                    // with the plain path as fallback.
                    if(MDHSettings.getInstance().isAssetBuild() ||(row.get("HELPDESKID") != null && !Boolean.TRUE.equals(passwordProtectedPortalWise.get(row.getLong("HELPDESKID"))))){
                        fullPath = new File(fullPath).exists()? fullPath : zipFullPath;
                    }else {
                        fullPath = new File(zipFullPath).exists()? zipFullPath : fullPath;
                    }

                    File file = new File(fullPath);
                    // A file that is already gone still has its id queued, so its row is removed
                    // too. A failed delete keeps the row and records its id for the system log.
                    if(file.exists()){
                        boolean isDeleted = file.delete();
                        if (isDeleted) {
                            ids.add(row.getLong("ATTACHMENTID"));
                            SDPAPIUtil.logFileDelete(row.getString("ATTACHMENTNAME"), row.getLong("ATTACHMENTSIZE"), row.getString("ATTACHMENTPATH"), row.getString("MODULE"), "FileCleanupScheduleTask");
                            // After a successful delete the file's folder is removed as well if
                            // nothing else is left in it.
                            file = file.getParentFile(); //delete the parent folder if it is empty
                            if (file.isDirectory() && file.list().length == 0) {
                                file.delete();
                            }
                        } else {
                            attachmentsUnableToDelete.add(row.getLong("ATTACHMENTID").toString());
                        }
                    }
                    else{
                        ids.add(row.getLong("ATTACHMENTID"));
                    }

                }catch (Exception e){
                    logger.log(Level.SEVERE,"Unexpected error occurred in deleting the unassociated attachment files",e);
                    ServiceDeskUtil.getInstance().populateSystemLog("Attachment", "FileCleanupSchedule", "Attachment delete failure.\n Path is " + path, e.getMessage(), 1, 3);
                }

            }

            // Only ids whose file was deleted or missing are removed, all in one IN query.
            Criteria criteria=new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),ids.toArray(),QueryConstants.IN);
            DataAccessUtil.getInstance().delete(criteria);
            // Failed ids are reported together in one system-log entry that points to folder
            // permissions.
            if(!attachmentsUnableToDelete.isEmpty()) {
                ServiceDeskUtil.getInstance().populateSystemLog("Attachment", "FileCleanupSchedule", "Unable to Delete Attachments" + "\t\n\nAttachment IDs : "+String.join(", " , attachmentsUnableToDelete), "Unable to delete files; kindly check the permissions for the fileAttachments folder. ", 1, 3);
            }
        }
    }

    /**
     * Deletes one batch of expired or deleted media rows. A file and its scaled copies are deleted
     * only when no associated, non-deleted media row still uses the file.
     */
    private void removeMedia(Integer batchCount) throws Exception {
        SelectQueryImpl sqImage = new SelectQueryImpl(Table.getTable("MediaDetails"));
        sqImage.addSelectColumn(Column.getColumn("MediaDetails", "*"));
        sqImage.addSelectColumn(Column.getColumn("FileInfo", "*"));
        Criteria criteria = new Criteria(Column.getColumn("MediaDetails", "IS_ENTITY_ASSOCIATED"), false, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("MediaDetails", "ADDEDON"), System.currentTimeMillis() - AttachmentAPIUtil.getUnassociatedFileExpiryTimeInMilliSeconds(), QueryConstants.LESS_THAN));
        criteria = criteria.or(new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), true, QueryConstants.EQUAL));
        sqImage.setCriteria(criteria);

        // Left join brings each media row's FileInfo row into the same DataObject, where
        // getFileRow later reads its PATH.
        Join join = new Join("MediaDetails", "FileInfo", new String[]{"FILEID"}, new String[]{"FILEID"}, Join.LEFT_JOIN);
        sqImage.addJoin(join);
        DataAccessUtil.setRangeWithSort(sqImage, new Range(0, batchCount), new SortColumn[]{new SortColumn(Column.getColumn("MediaDetails", "MEDIAID"), false)});

        DataObject imgDobj = DataAccessUtil.getInstance().get(sqImage);

        if (imgDobj != null && (!imgDobj.isEmpty())) {
            Set<Long> mediaIds = new HashSet<>();
            Set<Long> fileIdTmp = new HashSet<>();
            Set<Long> fileIds = new HashSet<>();
            HashMap<String, List> entityFields = new HashMap<String, List>();

            // First pass only gathers the batch's file ids, so getUsedFiles can check them in one
            // query.
            Iterator iter = imgDobj.getRows("MediaDetails");
            while(iter.hasNext()){
                Row row = (Row)iter.next();
                fileIdTmp.add(row.getLong("FILEID"));
            }
            Set<Long> usedFiles = getUsedFiles(fileIdTmp);

            // Second pass over the same rows, now that the set of still-used files is known.
            iter = imgDobj.getRows("MediaDetails");
            while (iter.hasNext()) {//remove equivalent scaled files
                Row row = (Row) iter.next();
                Row fileRow=InlineImageUtil.getFileRow(imgDobj,row.getLong("FILEID"));
                Long fileId = row.getLong("FILEID");

                // files still used by other media rows, or already removed, are kept; only the media row is deleted
                if(!usedFiles.contains(fileId) && !fileIds.contains(fileId)){

                    String path = fileRow.getString("PATH");
                    String entity = row.getString("MODULE");
                    String fullPath = InlineImageUtil.getAbsolutePath(path);
                    List imageFields ;

                    // Caches image-type fields per module name, so getImageTypeFields runs once
                    // per module in each batch.
                    if(entityFields.containsKey(entity)){
                        imageFields = entityFields.get(entity);
                    }
                    else {
                        imageFields = InlineImageUtil.getInstance().getImageTypeFields(Entity.getByName(entity));
                        entityFields.put(entity, imageFields);
                    }

                    for(Object f : imageFields){
                        // The upload entity is looked up by module and field name joined with an
                        // underscore; fields with no match have no scaled copies to remove.
                        ImageUtil.UploadEntity uploadEntity = ImageUtil.UploadEntity.getModule(entity + "_" + ((Field) f).getName());
                        if (uploadEntity != null) {
                            // Splits off the extension to build each scaled name. For example
                            // "/a/img.png" gives {"/a/img", ".png"}, and a 100x50 dimension gives
                            // "/a/img_100x50.png".
                            String base = FilenameUtils.removeExtension(fullPath);
                            String[] strings = {base, fullPath.substring(base.length())};
                            for (int d = 0; uploadEntity.dimensions != null && d < uploadEntity.dimensions.length; d++) {
                                int width = uploadEntity.dimensions[d].width;
                                int height = uploadEntity.dimensions[d].height;
                                String resFilePath = strings[0] + "_" + width + "x" + height + strings[1];
                                File resFile = new File(resFilePath);
                                if (resFile.exists()) {
                                    resFile.delete();
                                }
                            }
                        }
                    }

                    File file = new File(fullPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    // Marks the file as handled so a later row in this batch with the same FILEID
                    // skips the file work.
                    fileIds.add(row.getLong("FILEID"));
                }
                // Each media row in the batch is queued for deletion, including rows whose file
                // was kept because it is still in use.
                mediaIds.add(row.getLong("MEDIAID"));
            }

            if(!mediaIds.isEmpty()){
                Criteria criteria1 = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaIds.toArray(), QueryConstants.IN);
                DataAccessUtil.getInstance().delete(criteria1);
            }
            // FileInfo rows are removed only for files that went through the delete step above;
            // files still in use keep their row.
            if(!fileIds.isEmpty()){
                Criteria criteria1 = new Criteria(Column.getColumn("FileInfo", "FILEID"), fileIds.toArray(), QueryConstants.IN);
                DataAccessUtil.getInstance().delete(criteria1);
            }
        }
    }

    /**
     * Deletes one batch of expired miscellaneous files and their MiscellaneousFiles and FileInfo
     * rows. The batch is fetched by FileAPIUtil using batchCount.
     */
    private void removeMiscellaneousFiles(Integer batchCount) throws Exception{
        DataObject miscellaneousFilesDobj = FileAPIUtil.getInstance().getAllExpiredMiscellaneousFiles(batchCount);
        if (!miscellaneousFilesDobj.isEmpty()) {
            Set<Long> fileIds = new HashSet<Long>();
            Set<Long> miscellaneousFileIds = new HashSet<Long>();

            Iterator<Row> iter = miscellaneousFilesDobj.getRows("MiscellaneousFiles");
            while (iter.hasNext()) {
                Row row = iter.next();
                Row fileRow=InlineImageUtil.getFileRow(miscellaneousFilesDobj,row.getLong("FILEID"));
                String path = fileRow.getString("PATH");
                // Made canonical before the zip name is derived, so both candidate paths share the
                // same directory form.
                String fullPath= new File(AttachmentAPIUtil.getInstance().getAbsolutePath(path)).getCanonicalPath();
                String zipFullPath = AttachmentUtil.getPasswordProtectedFileName(fullPath);
                // Unlike attachments, the zip variant is preferred here whenever it exists,
                // without checking any helpdesk setting.
                fullPath = new File(zipFullPath).exists()? zipFullPath : fullPath;

                File file = new File(fullPath);
                if (file.exists()) {
                    boolean isFileDeleted = file.delete();
                    // Rows are removed when the file was deleted or is already gone. A row whose
                    // delete failed is left in place.
                    if (isFileDeleted) {
                        fileIds.add(fileRow.getLong("FILEID"));
                        miscellaneousFileIds.add(row.getLong("ID"));
                    }
                } else {
                    fileIds.add(fileRow.getLong("FILEID"));
                    miscellaneousFileIds.add(row.getLong("ID"));
                }
            }

            // Both tables are cleared only for ids that were deleted or already missing.
            if (!miscellaneousFileIds.isEmpty()) {
                Criteria criteria1 = new Criteria(Column.getColumn("MiscellaneousFiles", "ID"), miscellaneousFileIds.toArray(), QueryConstants.IN);
                DataAccessUtil.getInstance().delete(criteria1);
            }
            if (!fileIds.isEmpty()) {
                Criteria criteria1 = new Criteria(Column.getColumn("FileInfo", "FILEID"), fileIds.toArray(), QueryConstants.IN);
                DataAccessUtil.getInstance().delete(criteria1);
            }
        }
    }
    /**
     * Nothing to stop; each run finishes its batches within executeTask.
     */
    public void stopTask() {}

    /**
     * Reads the configured batch size and caps it at 750. For example, a setting of 1000 becomes
     * 750, while 200 stays 200.
     */
    private Integer getFileCleanUpBatchCount() throws Exception {
        Integer batchCount = Integer.parseInt(ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("File_Cleanup_Batch_Count"));
        batchCount=Math.min(batchCount,750);
        return batchCount;
    }

    /**
     * Returns those of the given file ids that a media row still uses with ISDELETED false and
     * IS_ENTITY_ASSOCIATED true. DISTINCT lists each shared file once, and files not in the result
     * are free to delete.
     */
    private Set<Long> getUsedFiles(Set<Long> fileIds) throws Exception{
        SelectQuery sq=new SelectQueryImpl(new Table("MediaDetails"));
        sq.addSelectColumn(Column.getColumn("MediaDetails","FILEID"));
        sq.setDistinct(true);

        Criteria c=new Criteria(Column.getColumn("MediaDetails","ISDELETED"),false,QueryConstants.EQUAL);
        c=c.and(new Criteria(Column.getColumn("MediaDetails","IS_ENTITY_ASSOCIATED"),true,QueryConstants.EQUAL));
        c=c.and(new Criteria(Column.getColumn("MediaDetails","FILEID"),fileIds.toArray(),QueryConstants.IN));

        sq.setCriteria(c);
        // The transformer reads the DataSet row by row into a set, so only the FILEID column is
        // kept.
        Set<Long> usedFiles = (Set<Long>) SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<Set<Long>>() {
            @Override
            public Set transform(DataSet ds) throws SQLException {
                Set<Long> usedFiles = new HashSet<Long>();
                while (ds.next()) {
                    usedFiles.add(ds.getLong("FILEID"));
                }
                return usedFiles ;
            }
        });
        return usedFiles;
    }
    /**
     * Builds the helpdesk-to-password-protection map from the cached secure-attachment config;
     * when a helpdesk has more than one row, the last row read wins.
     */
    private Map<Long, Boolean> getIsPasswordProtectedPortalWise() throws Exception{
        DataObject dob = AttachmentUtil.getInstance().getSecureAttachmentConfigCacheDO();
        Map<Long, Boolean> passwordProtectedPortalWise = new HashMap<Long, Boolean>();
        Iterator i = dob.getRows("ESMSecureAttachmentConfig");
        while(i.hasNext()){
            Row row = (Row) i.next();
            passwordProtectedPortalWise.put(row.getLong("HELPDESKID"), row.getBoolean("ISPASSWORDPROTECTED"));
        }
        return passwordProtectedPortalWise;
    }
}
