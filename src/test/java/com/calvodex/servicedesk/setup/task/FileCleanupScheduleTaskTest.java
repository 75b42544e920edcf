package com.calvodex.servicedesk.setup.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** The file cleanup removes a deleted attachment's file and row, and keeps an attachment still in use. */
class FileCleanupScheduleTaskTest {

    private static Long attachment(Path file, boolean deleted) {
        return exec("INSERT INTO \"SDeskAttachment\" (\"ATTACHMENTNAME\", \"ATTACHMENTPATH\", \"ATTACHMENTSIZE\", \"ATTACHEDON\", \"ISDELETED\", \"IS_ENTITY_ASSOCIATED\", \"MODULE\")"
                + " VALUES (?, ?, 4, ?, ?, TRUE, 'request')", file.getFileName().toString(), file.toString(), System.currentTimeMillis(), deleted);
    }

    @Test
    void deletedAttachmentGoesWithItsFile() throws Exception {
        Path folder = Files.createTempDirectory("cleanup-attachments");
        Path deletedFile = Files.writeString(folder.resolve("old-report.txt"), "gone");
        Path keptFile = Files.writeString(folder.resolve("current-report.txt"), "kept");
        Long deletedId = attachment(deletedFile, true);
        Long keptId = attachment(keptFile, false);

        Scheduler.getInstance().runNow("FileCleanupScheduleTask");

        assertFalse(Files.exists(deletedFile));
        assertNull(value("SELECT \"ATTACHMENTID\" FROM \"SDeskAttachment\" WHERE \"ATTACHMENTID\" = ?", deletedId));
        assertTrue(Files.exists(keptFile));
        assertNotNull(value("SELECT \"ATTACHMENTID\" FROM \"SDeskAttachment\" WHERE \"ATTACHMENTID\" = ?", keptId));
    }
}
