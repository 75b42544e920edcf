package com.calvodex.servicedesk.jobexecutors;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.startMail;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;

/** A note's mention job mails the mentioned addresses and puts a tech space notification for each mentioned user. */
class CommonMailNotificationJobExecutorTest {

    @Test
    void mentionIsMailedAndNotified() throws Exception {
        startMail();
        JobScheduler.start();
        JSONObject input = new JSONObject().put("ENTITY_NAME", "NOTES").put("MENTION_EMAILS", "mentioned@localhost").put("PARENT_ENTITY", "asset")
                .put("PARENT_ENTITY_ID", 7301L).put("NOTIFY_TEMPLATE", "NotesMention").put("BASE_TABLE", "Notes").put("NOTE_ENTITY", "note")
                .put("MENTION_USERS", new JSONArray().put(1L));

        JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.COMMON_MAIL_NOTIFICATION_JOB);

        assertTrue(await(() -> "notes_mention_asset".equals(value("SELECT \"NOTIFYTYPE\" FROM \"TechSpaceNotification\" WHERE \"ENTITYID\" = 7301 AND \"USERID\" = 1"))));
        assertTrue(mails().stream().anyMatch(m -> m.contains("X-Envelope-To: mentioned@localhost")));
    }
}
