// Stands in for the platform's archive toolkit: one request to extract an archive into a directory.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class ZipExtract {

    private final Path archiveFile;
    private final Path destination;

    private ZipExtract(Path archiveFile, Path destination) {
        this.archiveFile = archiveFile;
        this.destination = destination;
    }

    public Path getArchiveFile() {
        return archiveFile;
    }

    public Path getDestination() {
        return destination;
    }

    public static class Builder {

        private Path archiveFile;
        private Path destination;

        public Builder archiveFile(Path archiveFile) {
            this.archiveFile = archiveFile;
            return this;
        }

        public Builder destination(Path destination) {
            this.destination = destination;
            return this;
        }

        public ZipExtract build() {
            if (archiveFile == null || destination == null) {
                throw new IllegalStateException("An extract needs an archive file and a destination");
            }
            return new ZipExtract(archiveFile, destination);
        }
    }
}
