// Stands in for the platform's security layer: one file of a multipart request, saved to a temporary file.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

    private final String fileName;
    private final File uploadedFile;
    private final UploadException exception;

    public UploadedFileItem(String fileName, File uploadedFile, UploadException exception) {
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.exception = exception;
    }

    public String getFileName() {
        return fileName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    /** The extension of the file name without the dot; null when the name has none. */
    public String getExtension() {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 || dot == fileName.length() - 1 ? null : fileName.substring(dot + 1);
    }

    /** Why the upload was refused; null when it was taken. */
    public UploadException getException() {
        return exception;
    }

    /** A refused upload and its error code. */
    public static class UploadException extends Exception {

        private final String errorCode;

        public UploadException(String errorCode) {
            super(errorCode);
            this.errorCode = errorCode;
        }

        public String getErrorCode() {
            return errorCode;
        }
    }
}
