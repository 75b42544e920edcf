package com.calvodex.servicedesk.jobexecutors;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.awaitMail;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** A note of an asset (added from just behind the licence check) that mentions a user queues the mention job: the user gets the note by mail and a notice in the technicians' space. */
class CommonMailNotificationJobExecutorTest {

    @Test
    void mentionIsMailedAndNotified() throws Exception {
        int since = mails().size();
        Http.behind("POST", "assets/1/notes", new JSONObject().put("note", new JSONObject().put("description", "Battery swollen, see @[1]")), 200);

        assertTrue(await(() -> "notes_mention_asset".equals(value("SELECT \"NOTIFYTYPE\" FROM \"TechSpaceNotification\" WHERE \"ENTITYID\" = 1 AND \"USERID\" = 1"
                + " AND \"DETAILS\" LIKE '%Battery swollen%'"))));
        assertTrue(awaitMail(since, "administrator@localhost", "Battery swollen, see @[1]"));
    }
}
