package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/**
 * The department attachment migration walks every helpdesk and records its run as Completed in the global settings and the
 * system log. (Moving a department CI's attachments needs an attachments field on the department entity, which the entity
 * registry does not hold yet.)
 */
class DepartmentCMMigrationTaskTest {

    @Test
    void runIsRecordedCompleted() throws Exception {
        Scheduler.getInstance().runOnce("DepartmentCMMigrationTask", null);

        assertEquals("Completed", value("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'DepartmentCMMigrationStatus' AND \"CATEGORY\" = 'ASSET'"));
        assertNotNull(value("SELECT \"ERRORLOGID\" FROM \"ErrorLog\" WHERE \"MESSAGE\" = 'DepartmentCMMigrationTask schedule is Completed'"));
    }
}
