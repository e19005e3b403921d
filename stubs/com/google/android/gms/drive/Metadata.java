/* Stand-in for Play Services Drive (not served): title and kind of an item. */
package com.google.android.gms.drive;

public final class Metadata {

    private final String title;
    private final boolean folder;

    Metadata(String title, boolean folder) {
        this.title = title;
        this.folder = folder;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        return folder;
    }
}
