/*
 * Names a file on disk and the multipart part it is sent as. NetworkManager.writeMultipart puts
 * name, fileName and fileType into the part headers and streams the bytes from filePath.
 */
package com.instabug.library.networkv2.request;

/**
 * A file sent as the part {@code name} of a multipart request.
 */
public class FileToUpload {

    private final String name;
    private final String fileName;
    private final String filePath;
    private final String fileType;

    public FileToUpload(String name, String fileName, String filePath, String fileType) {
        this.name = name;
        this.fileName = fileName;
        // Opened with FileInputStream when the request is sent, so it must still exist at that
        // point.
        this.filePath = filePath;
        // Sent as the part's Content-Type.
        this.fileType = fileType;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileType() {
        return fileType;
    }
}
