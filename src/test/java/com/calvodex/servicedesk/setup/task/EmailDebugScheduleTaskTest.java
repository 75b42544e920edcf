package com.calvodex.servicedesk.setup.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** The mail debug schedule of the default helpdesk (seeded EmailDebugSchedule_1) turns its mail debugging off and records its run. */
class EmailDebugScheduleTaskTest {

    @Test
    void turnsMailDebugOffForTheSchedulesHelpdesk() throws Exception {
        exec("MERGE INTO \"CommonMailProperties\" (\"HELPDESKID\", \"MAILDEBUG\") VALUES (1, TRUE)");

        Scheduler.getInstance().runNow("EmailDebugScheduleTask");

        assertEquals(Boolean.FALSE, value("SELECT \"MAILDEBUG\" FROM \"CommonMailProperties\" WHERE \"HELPDESKID\" = 1"));
        assertEquals("COMPLETED", value("SELECT \"EXECUTION_STATUS\" FROM \"Task_Input\" WHERE \"SCHEDULE_NAME\" = 'EmailDebugSchedule_1'"));
    }
}
