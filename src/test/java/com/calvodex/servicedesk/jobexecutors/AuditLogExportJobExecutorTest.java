package com.calvodex.servicedesk.jobexecutors;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.startMail;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;

/** An audit log export job zips the query's rows, keeps the file for the user, marks the export done and mails the link. */
class AuditLogExportJobExecutorTest {

    @Test
    void exportIsStoredMarkedDoneAndMailed() throws Exception {
        startMail();
        JobScheduler.start();
        Long exportId = exec("INSERT INTO \"AuditLogExport\" (\"STATUSID\") VALUES (0)");
        JSONObject input = new JSONObject().put("SQL_QUERY", "SELECT \"USER_ID\", \"FIRST_NAME\" FROM \"AaaUser\" ORDER BY \"USER_ID\"").put("TOTAL_ROWS_COUNT", 2)
                .put("FILE_TYPE", "csv").put("FILE_NAME", "audit-export").put("USER_ID", 1L).put("USER_EMAIL", "auditor@localhost")
                .put("EXPORT_ID", exportId).put("CURRENT_HELPDESKID", 1L);

        JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.AUDIT_LOG_EXPORT_JOB);

        assertTrue(await(() -> value("SELECT \"FILEID\" FROM \"AuditLogExport\" WHERE \"ID\" = ?", exportId) != null));
        Object fileId = value("SELECT \"FILEID\" FROM \"AuditLogExport\" WHERE \"ID\" = ?", exportId);
        assertEquals(1L, value("SELECT \"STATUSID\" FROM \"AuditLogExport\" WHERE \"ID\" = ?", exportId));
        assertEquals(1L, value("SELECT \"USERID\" FROM \"ReportsMiscFile\" WHERE \"FILEID\" = ?", fileId));
        assertTrue(await(() -> {
            try {
                return mails().stream().anyMatch(m -> m.contains("X-Envelope-To: auditor@localhost"));
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
