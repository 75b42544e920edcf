package com.calvodex.servicedesk.setup.task;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** The mail debug schedule of a helpdesk (Schedule "..._<helpdesk id>") turns that helpdesk's mail debugging off. */
class EmailDebugScheduleTaskTest {

    @Test
    void turnsMailDebugOffForTheSchedulesHelpdesk() throws Exception {
        exec("MERGE INTO \"CommonMailProperties\" (\"HELPDESKID\", \"MAILDEBUG\") VALUES (1, TRUE)");
        Long scheduleId = exec("INSERT INTO \"Schedule\" (\"SCHEDULE_NAME\", \"IS_ENABLED\") VALUES ('EmailDebugSchedule_1', TRUE)");
        Scheduler scheduler = Scheduler.getInstance();
        scheduler.forceExecuteTask(scheduler.getTaskClassName("EmailDebugScheduleTask"), 0L, scheduleId, null, 0, null, "EmailDebug");
        assertTrue(await(() -> Boolean.FALSE.equals(value("SELECT \"MAILDEBUG\" FROM \"CommonMailProperties\" WHERE \"HELPDESKID\" = 1"))));
    }
}
