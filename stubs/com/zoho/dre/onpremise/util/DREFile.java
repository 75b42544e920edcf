// Stands in for the platform's data-request engine (DRE): a file sent in an outgoing request.
package com.zoho.dre.onpremise.util;

public class DREFile {

    private final String fileName;
    private final byte[] content;

    public DREFile(String fileName, byte[] content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContent() {
        return content;
    }
}
