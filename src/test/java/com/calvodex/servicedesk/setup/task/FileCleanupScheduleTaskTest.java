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

/** The file cleanup removes a deleted attachment's or media's file and row, and keeps an attachment still in use and a file that kept media use. */
class FileCleanupScheduleTaskTest {

    private static Long attachment(Path file, boolean deleted) {
        return exec("INSERT INTO \"SDeskAttachment\" (\"ATTACHMENTNAME\", \"ATTACHMENTPATH\", \"ATTACHMENTSIZE\", \"ATTACHEDON\", \"ISDELETED\", \"IS_ENTITY_ASSOCIATED\", \"MODULE\")"
                + " VALUES (?, ?, 4, ?, ?, TRUE, 'request')", file.getFileName().toString(), file.toString(), System.currentTimeMillis(), deleted);
    }

    private static Long media(Long fileId, boolean deleted) {
        return exec("INSERT INTO \"MediaDetails\" (\"FILEID\", \"ADDEDON\", \"ISDELETED\", \"IS_ENTITY_ASSOCIATED\", \"MODULE\") VALUES (?, ?, ?, TRUE, 'user')",
                fileId, System.currentTimeMillis(), deleted);
    }

    /** The media files still used by a kept media row are found with the query's values bound (SDQueryExecutor). */
    @Test
    void deletedAttachmentsAndMediaGoWithTheirFilesUnlessAnotherStillUsesThem() throws Exception {
        Path folder = Files.createTempDirectory("cleanup");
        Path deletedFile = Files.writeString(folder.resolve("old-report.txt"), "gone");
        Path keptFile = Files.writeString(folder.resolve("current-report.txt"), "kept");
        Long deletedId = attachment(deletedFile, true);
        Long keptId = attachment(keptFile, false);
        Path sharedFile = Files.writeString(folder.resolve("logo.png"), "shared");
        Path ownFile = Files.writeString(folder.resolve("banner.png"), "own");
        Long sharedId = exec("INSERT INTO \"FileInfo\" (\"NAME\", \"PATH\", \"MODULE\", \"EXPIRYTIME\") VALUES ('logo.png', ?, 'user', -1)", sharedFile.toString());
        Long ownId = exec("INSERT INTO \"FileInfo\" (\"NAME\", \"PATH\", \"MODULE\", \"EXPIRYTIME\") VALUES ('banner.png', ?, 'user', -1)", ownFile.toString());
        Long deletedShared = media(sharedId, true);
        Long kept = media(sharedId, false);
        media(ownId, true);

        Scheduler.getInstance().runNow("FileCleanupScheduleTask");

        assertFalse(Files.exists(deletedFile));
        assertNull(value("SELECT \"ATTACHMENTID\" FROM \"SDeskAttachment\" WHERE \"ATTACHMENTID\" = ?", deletedId));
        assertTrue(Files.exists(keptFile));
        assertNotNull(value("SELECT \"ATTACHMENTID\" FROM \"SDeskAttachment\" WHERE \"ATTACHMENTID\" = ?", keptId));
        assertTrue(Files.exists(sharedFile));
        assertFalse(Files.exists(ownFile));
        assertNull(value("SELECT \"MEDIAID\" FROM \"MediaDetails\" WHERE \"MEDIAID\" = ?", deletedShared));
        assertNotNull(value("SELECT \"MEDIAID\" FROM \"MediaDetails\" WHERE \"MEDIAID\" = ?", kept));
        assertNull(value("SELECT \"FILEID\" FROM \"FileInfo\" WHERE \"FILEID\" = ?", ownId));
    }

    /** A help desk's attachment goes too, though no secure-attachment setting names the help desk. */
    @Test
    void deletedAttachmentOfAHelpDeskGoesWithItsFile() throws Exception {
        Path file = Files.writeString(Files.createTempDirectory("cleanup").resolve("minutes.txt"), "gone");
        Long id = attachment(file, true);
        exec("UPDATE \"SDeskAttachment\" SET \"HELPDESKID\" = 1 WHERE \"ATTACHMENTID\" = ?", id);

        Scheduler.getInstance().runNow("FileCleanupScheduleTask");

        assertFalse(Files.exists(file));
        assertNull(value("SELECT \"ATTACHMENTID\" FROM \"SDeskAttachment\" WHERE \"ATTACHMENTID\" = ?", id));
    }

    /** An expired file that is already gone from the disk leaves no rows behind. */
    @Test
    void expiredFileAlreadyGoneLeavesNoRows() throws Exception {
        long past = System.currentTimeMillis() - 60000;
        Long fileId = exec("INSERT INTO \"FileInfo\" (\"NAME\", \"PATH\", \"MODULE\", \"EXPIRYTIME\") VALUES ('export.zip', ?, 'report', ?)",
                Files.createTempDirectory("cleanup").resolve("export.zip").toString(), past);
        Long miscId = exec("INSERT INTO \"MiscellaneousFiles\" (\"FILEID\", \"EXPIRYTIME\") VALUES (?, ?)", fileId, past);

        Scheduler.getInstance().runNow("FileCleanupScheduleTask");

        assertNull(value("SELECT \"ID\" FROM \"MiscellaneousFiles\" WHERE \"ID\" = ?", miscId));
        assertNull(value("SELECT \"FILEID\" FROM \"FileInfo\" WHERE \"FILEID\" = ?", fileId));
    }
}
