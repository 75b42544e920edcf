package com.calvodex.servicedesk.setup.task;

import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.startMail;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** A forgotten password is answered by a mail to the user with the reset link of the request's uuid. */
class PasswordResetNotificationTaskTest {

    @Test
    void forgotPasswordMailCarriesTheResetLink() throws Exception {
        startMail();
        JSONObject request = new JSONObject().put("from", "forgot_password").put("userId", 1L).put("username", "administrator").put("domain", "-")
                .put("email", "resetter@localhost").put("uuid", "reset-4711").put("PORTAL_ID", 1L);

        Scheduler.getInstance().runOnce("PasswordResetNotificationTask", request);

        assertTrue(mails().stream().anyMatch(m -> m.contains("X-Envelope-To: resetter@localhost") && m.contains("Subject: Reset your password")
                && m.contains("ResetPassword.do?uuid=reset-4711") && m.contains("Hello administrator")));
    }
}
