/*
 * Seeds an SQL script for SccmStandIn and starts that server on a free port. It then registers two
 * SCCM connectors in the service desk tables, one signing in with the granted password and one
 * with a wrong password, each with its own Task_Input schedule bound to SccmTask. One runNow of
 * SccmTask is expected to scan both connectors. scanEnd then polls ConnectorScanAudit for each
 * connector's finished row: the good connector must report its counts and machine names, and the
 * refused one must report a failed status and send an administrator mail. The server is shared by
 * the class and stopped once all tests are done.
 */
package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

import standin.SccmStandIn;

/**
 * An SCCM connector's scan, run as the task's schedule runs it (once for each SCCM_* schedule), against the SCCM stand-in
 * (its database and scanner); when the database refuses the sign-in, the scan ends failed and the administrators get a
 * mail (mail stand-in). The task waits a minute for the scanner it launches: the class runs beside the others.
 */
@Execution(ExecutionMode.CONCURRENT)
class SccmTaskTest {

    /**
     * Port 0 makes the OS choose an unused port; try-with-resources closes the socket, so the port
     * is released before SccmStandIn is started on it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Set once in start and stopped in stop; connector reads its port into each SCCMConfigInfo
     * row.
     */
    private static SccmStandIn sccm;

    @BeforeAll
    static void start() throws Exception {
        // The script creates the SCCMREADER login, a v_R_System table of three machines, and a
        // SELECT grant on that table to that login only; the wrong-password connector is refused
        // at this login.
        Path data = Files.createTempFile("sccm", ".sql");
        Files.writeString(data, "CREATE USER \"SCCMREADER\" PASSWORD 'Read0nly';\n"
                + "CREATE TABLE \"v_R_System\" (\"ResourceID\" INT PRIMARY KEY, \"Name0\" VARCHAR(100));\n"
                + "INSERT INTO \"v_R_System\" VALUES (1, 'WKS-ALPHA'), (2, 'WKS-BRAVO'), (3, 'SRV-CHARLIE');\n"
                + "GRANT SELECT ON \"v_R_System\" TO \"SCCMREADER\";\n");
        // The script path and the database name are handed over through system properties before
        // the server starts; CM_T01 must match the DBNAME that connector stores.
        System.setProperty("sdp.standin.sccm.data", data.toString());
        System.setProperty("sdp.standin.sccm.db", "CM_T01");
        // Called for its effect only; the address it returns is not used here.
        Http.base();
        sccm = SccmStandIn.start(freePort());
    }

    @AfterAll
    static void stop() throws Exception {
        sccm.stop();
    }

    /** An SCCM connector signing in as sccmreader with that password, scanned on schedule id. */
    private static void connector(long id, String password) throws Exception {
        // One connector spreads over five rows keyed by the same id: the user name, SQL
        // authentication with domain '-', the password stored Base64-encoded from its UTF-8 bytes,
        // the site's host, port, database, credential and schedule, and a Task_Input row.
        TestDb.exec("INSERT INTO \"Credentials\" (\"CREDENTIALID\", \"USERNAME\") VALUES (?, ?)", id, "sccmreader");
        TestDb.exec("INSERT INTO \"SCCMCredentials\" (\"CREDENTIALID\", \"AUTHMODE\", \"DOMAIN\") VALUES (?, ?, ?)", id, "SQL", "-");
        TestDb.exec("INSERT INTO \"PasswordInfo\" (\"CREDENTIALID\", \"DOMAINPASSWORD\") VALUES (?, ?)", id, Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
        // NAME 'Site ' + id is what the failure template's $ServerName shows, e.g. 'Site 9202';
        // the port is widened to long for the column.
        TestDb.exec("INSERT INTO \"SCCMConfigInfo\" (\"SCCMID\", \"NAME\", \"HOSTNAME\", \"PORT\", \"DBNAME\", \"CREDENTIALID\", \"SCHEDULE_ID\") VALUES (?, ?, ?, ?, ?, ?, ?)",
                id, "Site " + id, "localhost", (long) sccm.getPort(), "CM_T01", id, id);
        // SCHEDULE_NAME SCCM_<id>, e.g. SCCM_9201, ties the schedule to SccmTask for this
        // connector.
        TestDb.exec("INSERT INTO \"Task_Input\" (\"SCHEDULE_ID\", \"SCHEDULE_NAME\", \"TASK_CLASS\") VALUES (?, ?, ?)", id, "SCCM_" + id, SccmTask.class.getName());
    }

    /** The end of the connector's scan (SCANSTATUS, TOTALSCANNED, ADDEDCOUNT, DETAILS) once it is recorded. */
    private static String[] scanEnd(long id, long timeout) throws Exception {
        // ENDTIME IS NOT NULL makes the poll wait for a finished scan, not for any audit row of
        // the connector.
        String audit = "SELECT \"SCANSTATUS\", \"TOTALSCANNED\", \"ADDEDCOUNT\", \"DETAILS\" FROM \"ConnectorScanAudit\" WHERE \"CONNECTOR\" = 'SCCM' AND \"CONNECTORID\" = ? AND \"ENDTIME\" IS NOT NULL";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(audit)) {
            ps.setLong(1, id);
            // The deadline is fixed once; each empty result sleeps 500 ms and queries again, and
            // the first empty result past the deadline fails the test. With 20000 ms this makes
            // about forty queries.
            for (long end = System.currentTimeMillis() + timeout; ; Thread.sleep(500)) {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // All four columns are read as strings, so the status arrives as text, and
                        // the caller upper-cases it before comparing.
                        return new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)};
                    }
                }
                assertTrue(System.currentTimeMillis() < end, "no end of the SCCM scan recorded");
            }
        }
    }

    @Test
    void scheduledScanRecordsTheMachinesAndMailsARefusedSignIn() throws Exception {
        // MERGE with KEY inserts or updates, so the SCCM failure notification is switched on
        // whatever GlobalConfig already held.
        TestDb.exec("MERGE INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") KEY (\"CATEGORY\", \"PARAMETER\") VALUES (?, ?, ?)", "AssetNotification", "Notify_Sccm_Failure", "true");
        // Receives the HTTP status of the template call, which is not checked.
        int[] status = new int[1];
        Http.v3("POST", "notification_templates", new JSONObject().put("notification_template", new JSONObject().put("notification_type", "SccmScheduleFailureNotification")
                .put("subject", "SCCM scan failed").put("content", "The scan of $ServerName failed.")), status);
        connector(9201L, "Read0nly");
        connector(9202L, "wrong-password");

        // Mails captured before this point are skipped by awaitMail, so only a mail caused by this
        // run counts.
        int since = TestDb.mails().size();
        Scheduler.getInstance().runNow("SccmTask");

        // The good connector gets 150 s, more than the minute the task waits for its scanner; the
        // refused connector, scanned by the same run, then gets 20 s more.
        String[] end = scanEnd(9201L, 150000);
        assertEquals("TRUE", end[0].toUpperCase());
        // TOTALSCANNED and ADDEDCOUNT are both 3, the three rows of the script. DETAILS lists the
        // machines in name order, which differs from the order they were inserted.
        assertEquals("3", end[1]);
        assertEquals("3", end[2]);
        assertTrue(end[3].contains("SRV-CHARLIE,WKS-ALPHA,WKS-BRAVO"), end[3]);
        assertEquals("FALSE", scanEnd(9202L, 20000)[0].toUpperCase());
        // $ServerName is filled with the connector's NAME, which gives this text in the mail to
        // the administrator.
        assertTrue(TestDb.awaitMail(since, "administrator@localhost", "The scan of Site 9202 failed."));
    }
}
