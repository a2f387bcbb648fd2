package com.calvodex.sdpod.v3api;

import java.io.File;

/**
 * A response that is a file (an export, a download): written to the client by SDPAPIUtil.writeFileInResponse.
 */
public class FileResponse extends EntityOrRelationshipResponse {

    private final File file;
    private final String fileName;
    private final String contentType;

    public FileResponse(File file, String fileName, String contentType) {
        super(fileName, false);
        this.file = file;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }
}
