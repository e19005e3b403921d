/* Stand-in for Play Services Drive (not served): id of an item, its path in the local Drive folder. */
package com.google.android.gms.drive;

public final class DriveId {

    private static final String PREFIX = "DriveId:";

    final String path;

    DriveId(String path) {
        this.path = path;
    }

    public static DriveId decodeFromString(String encoded) {
        if (!encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + path;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }
}
