// Stands in for the platform's archive toolkit: extracts zip archives with java.util.zip, refusing entries
// that would land outside the destination.
package com.zoho.toolkit.commons.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchiver {

    private final Path baseDir;

    ZipArchiver(Path baseDir) {
        this.baseDir = baseDir;
    }

    public void extract(ZipExtract request) throws IOException {
        Path archive = baseDir.resolve(request.getArchiveFile());
        Path destination = baseDir.resolve(request.getDestination()).normalize();
        Files.createDirectories(destination);
        try (InputStream in = Files.newInputStream(archive); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path target = destination.resolve(entry.getName()).normalize();
                if (!target.startsWith(destination)) {
                    throw new IOException("Archive entry outside the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
