// Stands in for the platform's archive toolkit: makes archivers and extract requests (java.util.zip underneath).
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class Zip {

    /** An archiver whose relative paths resolve against the base directory. */
    public static ZipArchiver archiverBaseDir(Path baseDir) {
        return new ZipArchiver(baseDir);
    }

    public static ZipExtract.Builder extractBuilder() {
        return new ZipExtract.Builder();
    }
}
