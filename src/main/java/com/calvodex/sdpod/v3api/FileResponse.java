package com.calvodex.sdpod.v3api;

/**
 * A response that is a file: the dispatcher streams the file at the path with its content type
 * and name, and deletes it afterwards when asked to.
 */
public class FileResponse extends EntityOrRelationshipResponse {

    private String filePath;
    private String fileName;
    private String contentType = "application/octet-stream";
    private boolean toDelete;
    private Long authenticationID;

    public FileResponse(String name) {
        super(name);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isToDelete() {
        return toDelete;
    }

    public void setToDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }

    public void setAuthenticationID(Long authenticationID) {
        this.authenticationID = authenticationID;
    }
}
