/*
 * A password reset of user 1 through the API writes this month's audit table. A one-time
 * AUDIT_LOG_EXPORT_JOB is then queued whose JSON input names the query, row count, file type,
 * recipient and the AuditLogExport row to update. The job runs apart from the test thread, so
 * await waits until that row gets a FILEID. The test then checks STATUSID 1, the ReportsMiscFile
 * owner, and a mail to the recipient holding the file's ReportLinkServlet link.
 */
package com.calvodex.servicedesk.jobexecutors;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.awaitMail;
import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.server.Http;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

/**
 * An audit log export job, queued on the job scheduler with this month's audit log (written by a password reset through the API),
 * zips the rows, keeps the file for the user, marks the export done and mails the link.
 */
class AuditLogExportJobExecutorTest {

    @Test
    void exportIsStoredMarkedDoneAndMailed() throws Exception {
        // Mails captured earlier are skipped, so only the export's mail can satisfy awaitMail.
        int since = mails().size();
        assertEquals("200", Http.call("PUT", "/api/v3/users/1/reset_password")[0]);
        String table = UserAuditUtil.getInstance().getUserAuditTableName();
        // COUNT(*) is passed on as TOTAL_ROWS_COUNT with whatever type the query returns.
        Object rows = value("SELECT COUNT(*) FROM \"" + table + "\"");
        // exec returns the new row's id as a Long, used as EXPORT_ID so the job updates this row;
        // it starts at STATUSID 0.
        Long exportId = exec("INSERT INTO \"AuditLogExport\" (\"STATUSID\") VALUES (0)");
        JSONObject input = new JSONObject().put("SQL_QUERY", "SELECT ACTION, MODULE, USERID, AUDITTIME FROM \"" + table + "\" ORDER BY ID").put("TOTAL_ROWS_COUNT", rows)
                .put("FILE_TYPE", "csv").put("FILE_NAME", "audit-export").put("USER_ID", 1L).put("USER_EMAIL", "auditor@localhost")
                .put("EXPORT_ID", exportId).put("CURRENT_HELPDESKID", 1L);

        JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.AUDIT_LOG_EXPORT_JOB);

        // FILEID is what the test waits on; it is read again afterwards, and only then is the
        // status checked, once.
        assertTrue(await(() -> value("SELECT \"FILEID\" FROM \"AuditLogExport\" WHERE \"ID\" = ?", exportId) != null));
        Object fileId = value("SELECT \"FILEID\" FROM \"AuditLogExport\" WHERE \"ID\" = ?", exportId);
        assertEquals(1L, value("SELECT \"STATUSID\" FROM \"AuditLogExport\" WHERE \"ID\" = ?", exportId));
        assertEquals(1L, value("SELECT \"USERID\" FROM \"ReportsMiscFile\" WHERE \"FILEID\" = ?", fileId));
        assertTrue(awaitMail(since, "auditor@localhost", "ReportLinkServlet?fileID=" + fileId));
    }
}
