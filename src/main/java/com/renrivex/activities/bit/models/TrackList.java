/*
 * Pairs a non-null list of files with a long offset, the playing position within those files; both
 * fields are public and mutable.
 */
package com.renrivex.activities.bit.models;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.List;

/**
 * Holder for files and playing position in these files
 */
public class TrackList
{

    @NonNull
    public List<File> files;
    public long offset;

    public TrackList(@NonNull List<File> files, long offset)
    {
        this.files = files;
        this.offset = offset;
    }
}
