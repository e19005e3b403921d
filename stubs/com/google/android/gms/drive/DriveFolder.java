/* Stand-in for Play Services Drive (not served): a folder of the local Drive folder. */
package com.google.android.gms.drive;

public final class DriveFolder {

    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
