package com.calvodex.servicedesk.setup.task;

import static com.calvodex.servicedesk.TestDb.awaitMail;
import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.mails;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** A password reset of a user hands PasswordResetNotificationTask the request: the user gets a mail with the reset link. */
class PasswordResetNotificationTaskTest {

    @Test
    void resetPasswordMailsTheResetLink() throws Exception {
        int since = mails().size();
        assertEquals("200", Http.call("PUT", "/api/v3/users/1/reset_password")[0]);

        assertTrue(awaitMail(since, "administrator@localhost", "Subject: Reset your password", "/ResetPassword.do?uuid=", "Hello administrator"));
    }

    @Test
    void domainUserIsGreetedWithTheLoginTheySignInWith() throws Exception {
        exec("INSERT INTO \"AaaUser\" (\"USER_ID\", \"FIRST_NAME\") VALUES (97301, 'Dana')");
        exec("INSERT INTO \"AaaLogin\" (\"LOGIN_ID\", \"NAME\", \"DOMAINNAME\", \"USER_ID\") VALUES (97301, 'dana', 'CORP', 97301)");
        exec("INSERT INTO \"AaaContactInfo\" (\"CONTACTINFO_ID\", \"EMAILID\") VALUES (97301, 'dana@localhost')");
        exec("INSERT INTO \"AaaUserContactInfo\" (\"USER_ID\", \"CONTACTINFO_ID\") VALUES (97301, 97301)");
        int since = mails().size();
        assertEquals("200", Http.call("PUT", "/api/v3/users/97301/reset_password")[0]);

        assertTrue(awaitMail(since, "dana@localhost", "Hello CORP\\dana,"));
    }
}
