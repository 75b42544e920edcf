/*
 * Runs a background job that exports audit log rows into files, zips them and gives the requesting
 * user a download link. execute reads its settings from the job input, splits the stored SQL query
 * into batches, renders each batch through ReportUtil, zips the parts, writes the zip to a temp
 * file and uploads it. After an upload that returns data, it maps the file to the user, may mail a
 * link, posts an in-app notification and stamps the AuditLogExport row with the file id and
 * expiry. Errors in the export path, an upload without data, and the scheduler's timeout and
 * failure callbacks all go through markExportAsFailed.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.reports.utils.AuditLogExportRenderer;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.FileAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuditLogExportJobExecutor extends BaseJobExecutorImpl {
    private static final Logger AUDIT_EXPORT_LOGGER = Logger.getLogger(AuditLogExportJobExecutor.class.getName());

    public AuditLogExportJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    /**
     * Each part holds at most batchSize rows, so the part count is the total divided by the batch
     * size, rounded up: 2500 rows with a batch of 1000 give 3 parts starting at rows 0, 1000 and
     * 2000. The keys read before the try block (TOTAL_ROWS_COUNT, SQL_QUERY, FILE_TYPE, FILE_NAME,
     * USER_ID) are required, and a missing one throws out of this method uncaught. Errors inside
     * the try are logged and mark the export failed instead of propagating.
     */
    public void execute() throws Exception {
        long startTime = System.currentTimeMillis();
        JobInput jobInput = jobInfoObject.getJobInput();
        AUDIT_EXPORT_LOGGER.log(Level.FINE, "Started processing job: " + jobInfoObject.getJobId() + "; jobInfoObject: " + jobInfoObject);
        JSONObject jobInputJSONObject = jobInput.toJSONObject();
        int totalRowsCount = jobInputJSONObject.getInt("TOTAL_ROWS_COUNT");
        String sqlQuery = jobInputJSONObject.getString("SQL_QUERY");
        AUDIT_EXPORT_LOGGER.log(Level.INFO, ":::AUDIT LOG EXPORT INFO ::: \nJobId: " + jobInfoObject.getJobId() + ";\n Total rows to export: " + totalRowsCount + "; \nExport SQL Query: " + sqlQuery);
        String fileType = jobInputJSONObject.getString("FILE_TYPE");
        String fileName = jobInputJSONObject.getString("FILE_NAME");
        // The name is used both for the part titles and for the zip written under the temp
        // directory, so directory traversal characters are stripped first.
        fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        // USER_EMAIL and EXPORT_ID are optional. Without an email no mail is sent, and without an
        // export id no AuditLogExport row is touched, here or in markExportAsFailed.
        String userEmail = jobInputJSONObject.has("USER_EMAIL") ? jobInputJSONObject.getString("USER_EMAIL") : null;
        Long userId = jobInputJSONObject.getLong("USER_ID");
        Long exportId = jobInputJSONObject.has("EXPORT_ID") ? jobInputJSONObject.getLong("EXPORT_ID") : null;
        int batchSize = ReportStabilityUtil.getInstance().getMaxRowsToBeExported();
        // The cast to double keeps the division fractional so ceil rounds up. With zero total rows
        // the loop runs no times and the zip is built from empty lists.
        int numberOfFiles = (int) Math.ceil((double) totalRowsCount / batchSize);
        ArrayList<String> reportTitles = new ArrayList<>();
        ArrayList<ByteArrayOutputStream> generatedReports = new ArrayList<>();
        File tempFile = null;
        try {
            for(int i = 0; i < numberOfFiles; i++) {
                int startRow = i * batchSize;
                String tempFileName = fileName + "_part" + (i + 1);
                // Each pass starts from a fresh copy of the base query, so only one paging clause
                // is ever appended to it.
                StringBuilder paginatedQuery = new StringBuilder(sqlQuery);
                String databaseServerType = ConnectionUtil.getActiveDBServer();
                // MSSQL needs "OFFSET ... ROWS FETCH NEXT ... ROWS ONLY" appended at the end; other databases use LIMIT/OFFSET.
                if ("mssql".equalsIgnoreCase(databaseServerType)) {
                    paginatedQuery.append(" OFFSET ").append(startRow).append(" ROWS FETCH NEXT ").append(batchSize).append(" ROWS ONLY");
                }else{
                    paginatedQuery.append(" LIMIT ").append(batchSize);
                    paginatedQuery.append(" OFFSET ").append(startRow);
                }
                // Each batch is rendered in full into memory, and every part stays held in
                // generatedReports until the zip step.
                ByteArrayOutputStream exportFile = ReportUtil.getInstance().export(paginatedQuery.toString(), fileType, tempFileName, new AuditLogExportRenderer(), true, true);
                // Titles and streams are added in the same order, so the two lists stay parallel
                // by index. Titles are numbered from 1, e.g. name_part1, name_part2.
                reportTitles.add(tempFileName);
                generatedReports.add(exportFile);
            }
            ByteArrayOutputStream zippedReport = null;
            // The flag is compared as the string "true". When it is set, the zip is built with the
            // password looked up for USER_ID; otherwise no password is passed.
            String isFileProtected = ReportUtil.getInstance().isFileProtectionRequired();
            if (isFileProtected.equals("true")) {
                zippedReport = ReportUtil.getInstance().zipMultipleReports(reportTitles, generatedReports, ReportUtil.getInstance().getPasswordForUserId(userId), fileType);
            } else {
                zippedReport = ReportUtil.getInstance().zipMultipleReports(reportTitles, generatedReports, null, fileType, true);
            }
            // Store the zipped file in a unique temporary attachment directory
            Long attachmentId = null;
            // tempFile first names the unique directory and is then reassigned to the zip file
            // inside it. The finally block deletes whichever of the two it names at that point.
            tempFile = new File(AttachmentUtil.getInstance().getUniqueAttachmentTempDirectory());
            if (!tempFile.exists()) {
                tempFile.mkdirs();
            }
            String zipFileName = fileName + ".zip";
            tempFile = new File(tempFile.getAbsolutePath() + File.separator + zipFileName);
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                zippedReport.writeTo(fileOutputStream);
            }
            int linkExipryInDays = ReportStabilityUtil.getInstance().getReportLinkExpiry();
            // The 24L forces long arithmetic so large day counts cannot overflow an int; for
            // example, 7 days give 604,800,000 ms. The upload takes this relative duration, while
            // expiryTime is the absolute now-plus-days value used in the mail and in the
            // AuditLogExport row.
            long linkExpiryInMillis = (linkExipryInDays * 24L * 60L * 60L * 1000L);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, linkExipryInDays);
            long expiryTime = calendar.getTimeInMillis();
            APIResult fileApiResult = FileAPIUtil.getInstance().uploadFile(tempFile, "report", userId, linkExpiryInMillis, false);
            // Without upload data, the rest of this block is skipped: no access mapping, no mail,
            // no notification, and the export is marked failed.
            if (fileApiResult != null && fileApiResult.er != null && fileApiResult.er.getData() != null) {
                JSONObject resultJson = (JSONObject) fileApiResult.er.getData();
                // This id becomes the attachment id used for the access mapping, the link URL, the
                // notification and the FILEID column.
                attachmentId = resultJson.getLong("id");
                // Update USERID in ReportsMiscFile for file access
                long currentHelpDeskId = jobInputJSONObject.getLong("CURRENT_HELPDESKID");
                // A helpdesk id of -1 makes the access row be written under the default helpdesk.
                // The thread-local is set back to -1 in finally. A failure here is logged and, as
                // in the other branch, reaches the outer catch and marks the export
                // failed.
                if(currentHelpDeskId == -1L) {
                    try {
                        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                        updateUserIdForFileAccess(attachmentId, userId);
                    } catch (Exception e) {
                        AUDIT_EXPORT_LOGGER.log(Level.SEVERE, "Failed to set access permission for File ", e);
                        throw e;
                    } finally {
                        MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
                    }
                }else{
                    updateUserIdForFileAccess(attachmentId, userId);
                }
                // Mail is attempted only when an address was supplied and outgoing mail is
                // configured. Any failure while building or sending it is logged and written to
                // the system log, but it does not fail the export.
                if(userEmail != null && !userEmail.isEmpty()) {
                    if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                        try {
                            // The expiry is formatted in the requesting user's time zone for the
                            // mail body.
                            String formattedExpiryDate = TimeZoneUtil.getDatePersonalized(expiryTime, "MMM d, yyyy HH:mm:ss Z", userId);
                            StringBuilder fileURL = new StringBuilder(ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol());
                            fileURL.append("/servlet/ReportLinkServlet?fileID=");
                            fileURL.append(attachmentId);
                            String emailContent = NotificationFactory.getInstance().getNotificationConfigEntry("auditexportnotification", "CONTENT");
                            String subject = NotificationFactory.getInstance().getNotificationConfigEntry("auditexportnotification", "SUBJECT");
                            // The template's placeholders are filled with the user, the
                            // ReportLinkServlet URL and the formatted expiry before the HTML mail
                            // is built.
                            emailContent = UserAuditUtil.getInstance().replaceWithDollarVars(emailContent, userId, fileURL.toString(), formattedExpiryDate);
                            OutgoingMail outgoingMail = new OutgoingMailBuilder().setToAddress(userEmail).setTitle(subject).setDescription(emailContent).setContentType("text/html").setHasBase64InlineImage(true).build();
                            NotificationFactory.getInstance().sendMail(outgoingMail);
                            AUDIT_EXPORT_LOGGER.log(Level.INFO, "Sent download link email to user: " + userId + " for file ID: " + attachmentId);
                        }catch (Exception ex) {
                            AUDIT_EXPORT_LOGGER.log(Level.SEVERE, "Failed to send email with download link", ex);
                            // Log to system log
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Audit Log", "Failed to send email notification for audit log export with attachment ID: " + attachmentId + " to user: " + userEmail, ex.getMessage(), 1, 7);
                        }
                    }
                }
                ArrayList<Long> usersList = new ArrayList<>();
                usersList.add(userId);
                // The in-app notification goes only to the requesting user. Unlike the mail, an
                // exception here is not caught locally, so it reaches the outer catch and marks
                // the export failed.
                TechnicianSpaceUtil.getInstance().addUsersNotification("audit-log", attachmentId, "audit-log-export", ServiceDeskUtil.getInstance().getSystemUser(), usersList, null);
                AUDIT_EXPORT_LOGGER.log(Level.INFO, "Uploaded zipped report with attachment ID: " + attachmentId);
                // Update the AuditLogExport table with FILEID (completed status)
                if (exportId != null && attachmentId != null) {
                    try {
                        Criteria criteria = new Criteria(Column.getColumn("AuditLogExport", "ID"), exportId, QueryConstants.EQUAL);
                        DataObject auditLogExportDO = DataAccessUtil.getInstance().get("AuditLogExport", criteria);
                        if (auditLogExportDO != null && !auditLogExportDO.isEmpty()) {
                            Row exportRow = auditLogExportDO.getFirstRow("AuditLogExport");
                            exportRow.set("FILEID", attachmentId);
                            // markExportAsFailed writes 2 into the same column. Only the first
                            // matching row is changed.
                            exportRow.set("STATUSID", 1);
                            exportRow.set("EXPIRYTIME", expiryTime);
                            auditLogExportDO.updateRow(exportRow);
                            DataAccessUtil.getInstance().update(auditLogExportDO);
                            AUDIT_EXPORT_LOGGER.log(Level.INFO, "Updated AuditLogExport table with EXPORT_ID: " + exportId + ", FILEID: " + attachmentId);
                        }
                    } catch (Exception e) {
                        AUDIT_EXPORT_LOGGER.log(Level.SEVERE, "Failed to update AuditLogExport table", e);
                    }
                }
            } else {
                markExportAsFailed();
            }
        } catch (Exception e) {
            AUDIT_EXPORT_LOGGER.log(Level.SEVERE, "Exception occurred while writing zipped report to file", e);
            markExportAsFailed();
        } finally {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
        long endTime = System.currentTimeMillis();
        // The summary is logged whether or not the export succeeded, because the catch above does
        // not rethrow.
        AUDIT_EXPORT_LOGGER.log(Level.INFO, ":::AUDIT LOG EXPORT INFO ::: \nFinished processing job: " + jobInfoObject.getJobId() + ";\n Total time taken (ms): " + (endTime - startTime) + "; \nTotal rows: " + totalRowsCount + "; \nTotal files generated: " + numberOfFiles + "; \nExported file type: " + fileType + "; \nDBServerType: " + ConnectionUtil.getActiveDBServer());
    }

    /**
     * Marks the export failed before the base class handles the timeout, so the AuditLogExport row
     * and notification are updated even if the base handler throws.
     */
    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        AUDIT_EXPORT_LOGGER.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: {0}", jobInfoObject.getJobId());

        markExportAsFailed();

        super.onJobExecutionTimeOut(toe);
    }

    /**
     * Follows the same order as the timeout handler: the row is marked failed first, then the base
     * failure handling runs.
     */
    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        AUDIT_EXPORT_LOGGER.log(Level.SEVERE, "onJobExecutionFailure for JobId: {0}", jobInfoObject.getJobId());

        markExportAsFailed();

        super.onJobExecutionFailure(e);
    }

    /**
     * Reads EXPORT_ID again from the job input instead of taking parameters, so it works the same
     * from execute and from the scheduler callbacks. It changes only STATUSID on the first
     * matching row, then notifies the user returned by ServiceDeskUtil.getUserId, passing
     * attachment id 0 since no file exists. Every exception is logged and swallowed, so callers in
     * catch paths never see a second failure.
     */
    private void markExportAsFailed() {
        try {
            JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
            Long exportId = jobInputJSONObject.has("EXPORT_ID") ? jobInputJSONObject.getLong("EXPORT_ID") : null;
            if (exportId != null) {
                Criteria criteria = new Criteria(Column.getColumn("AuditLogExport", "ID"), exportId, QueryConstants.EQUAL);
                DataObject auditLogExportDO = DataAccessUtil.getInstance().get("AuditLogExport", criteria);
                if (auditLogExportDO != null && !auditLogExportDO.isEmpty()) {
                    Row exportRow = auditLogExportDO.getFirstRow("AuditLogExport");
                    exportRow.set("STATUSID", 2);
                    auditLogExportDO.updateRow(exportRow);
                    DataAccessUtil.getInstance().update(auditLogExportDO);
                    AUDIT_EXPORT_LOGGER.log(Level.INFO, "Updated AuditLogExport STATUSID=2 (failed) for EXPORT_ID: {0}", exportId);
                }
                // Push technicianSpace notification
                ArrayList<Long> usersList = new ArrayList<>();
                usersList.add(ServiceDeskUtil.getInstance().getUserId());
                TechnicianSpaceUtil.getInstance().addUsersNotification("audit-log", 0L, "audit-export-failure", ServiceDeskUtil.getInstance().getSystemUser(), usersList, null);
            }
        } catch (Exception ex) {
            AUDIT_EXPORT_LOGGER.log(Level.SEVERE, "Failed to mark AuditLogExport as failed", ex);
        }
    }

    /**
     * Inserts one ReportsMiscFile row linking the uploaded file to the user. Any exception is
     * wrapped in a RuntimeException, so it propagates through execute's try and ends in
     * markExportAsFailed.
     */
    private void updateUserIdForFileAccess(Long fileId, Long userId) {
        try {
            DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("ReportsMiscFile");
            row.set("FILEID", fileId);
            row.set("USERID", userId);
            dataObject.addRow(row);
            ResourcesUtil.getInstance().add(dataObject);
            AUDIT_EXPORT_LOGGER.log(Level.FINE, "File mapped to userid");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
