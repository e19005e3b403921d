/*
 * Pairs a folder name with a cloud path as two string fields, set together by the constructor and
 * then read or replaced one at a time.
 */
package com.renrivex.services.cloud.model;

/**
 * Mutable holder for a folder name and its cloud path; neither value is checked.
 */
public class FolderToCloudUploading {

    private String folderName;
    private String folderCloudPath;

    /**
     * Stores both arguments as given, so null or empty strings come back unchanged from the
     * getters.
     */
    public FolderToCloudUploading(final String folderName, final String folderCloudPath) {
        this.folderName = folderName;
        this.folderCloudPath = folderCloudPath;
    }

    public String getFolderName() {
        return folderName;
    }

    /**
     * Changing the name leaves the cloud path as it was; nothing ties the two fields together.
     */
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderCloudPath() {
        return folderCloudPath;
    }

    public void setFolderCloudPath(String folderCloudPath) {
        this.folderCloudPath = folderCloudPath;
    }
}
