/* Stand-in for Play Services Drive (not served): a created file (nothing of it is read). */
package com.google.android.gms.drive;

public final class DriveFile {

    DriveFile() {
    }
}
