/*
 * Mutable holder for one file to upload: where it lies locally, the path it should take in the
 * cloud, the name of the folder that holds it and its own file name. The constructor sets all four
 * values, and each has a plain getter and setter, so a caller can change any of them after
 * building the object.
 */
package com.renrivex.services.cloud.model;

public class FileToCloudUploading {

    private String cloudFilePath;
    private String localFilePath;
    private String parentFolderName;
    private String fileName;

    public FileToCloudUploading(final String cloudFilePath, final String localFilePath,
                                final String parentFolderName, final String fileName) {
        this.cloudFilePath = cloudFilePath;
        this.localFilePath = localFilePath;
        this.parentFolderName = parentFolderName;
        this.fileName = fileName;
    }

    public String getCloudFilePath() {
        return cloudFilePath;
    }

    public void setCloudFilePath(String cloudFilePath) {
        this.cloudFilePath = cloudFilePath;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getParentFolderName() {
        return parentFolderName;
    }

    public void setParentFolderName(String parentFolderName) {
        this.parentFolderName = parentFolderName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
