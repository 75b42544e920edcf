// Stands in for the platform's script-engine file type: a file that an outgoing request got back.
package com.zoho.deluge.file;

import java.util.Base64;

public class File {

    private final String name;
    private final byte[] bytes;

    public File(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    /** The file's bytes, Base64-encoded. */
    public String getContent() {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
