package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/**
 * The department attachment migration walks every helpdesk, moves the attachment of a department CI onto the department
 * the CI stands for, and records its run as Completed in the global settings and the system log.
 */
class DepartmentCMMigrationTaskTest {

    @Test
    void ciAttachmentMovesToDepartment() throws Exception {
        exec("INSERT INTO \"DepartmentDefinition\" (\"DEPTID\", \"DEPTNAME\", \"ISDELETED\") VALUES (9101, 'Finance', FALSE)");
        exec("INSERT INTO \"CI\" (\"CIID\", \"CINAME\", \"ENTITY_ID\") VALUES (9102, 'Finance', 32)");
        exec("INSERT INTO \"EntityInstanceAssociation\" (\"INSTANCE_ID\", \"ENTITY_ID\", \"ASSOCIATED_INSTANCE_ID\") VALUES (9102, 32, 9101)");
        exec("INSERT INTO \"SDeskAttachment\" (\"ATTACHMENTID\", \"ATTACHMENTNAME\", \"ATTACHMENTPATH\", \"ATTACHMENTSIZE\") VALUES (9103, 'budget.xlsx', 'ci/9102/budget.xlsx', 2048)");
        exec("INSERT INTO \"DocumentAttachments\" (\"ATTACHMENTID\", \"CIID\") VALUES (9103, 9102)");

        Scheduler.getInstance().runNow("DepartmentCMMigrationTask");

        assertEquals("budget.xlsx", value("SELECT f.\"NAME\" FROM \"DepartmentAttachments\" d JOIN \"FileInfo\" f ON f.\"FILEID\" = d.\"FILEID\" WHERE d.\"DEPTID\" = 9101"));
        assertEquals("Completed", value("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'DepartmentCMMigrationStatus' AND \"CATEGORY\" = 'ASSET'"));
        assertNotNull(value("SELECT \"ERRORLOGID\" FROM \"ErrorLog\" WHERE \"MESSAGE\" = 'DepartmentCMMigrationTask schedule is Completed'"));
    }
}
