package com.renrivex.models.records;

import android.content.Context;
import android.net.Uri;

import com.renrivex.util.FeedRecordInfoPreferences;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

/**
 * An audio file of the app's folders as the media store lists it. Per-record info is kept in
 * FeedRecordInfoPreferences under the file path; two records are equal when they are the same file.
 */
public class Record {

    /**
     * The kind of a record follows the folder its file lies in.
     */
    public enum RecordType {
        FEED("Feed"),
        CAll("Calls"),
        CALENDAR("Meetings"),
        WATCH("WearRecords"),
        RECORD("Records");

        private final String folderName;

        RecordType(String folderName) {
            this.folderName = folderName;
        }

        public static RecordType fromFilepath(String filepath) {
            String folder = new File(filepath).getParentFile().getName();
            for (RecordType type : values()) {
                if (type.folderName.equals(folder)) return type;
            }
            return RECORD;
        }
    }

    private final String filepath;
    private String title;
    private final String album;
    private final String artist;
    private final long duration;
    private final long size;
    private final long dateModified;
    private long date;
    private final Uri uri;
    private final RecordType type;
    private boolean deleted;

    public Record(int id, String filepath, String title, String album, String artist,
                  long duration, long size, long date, Uri uri) {
        this.filepath = filepath;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.duration = duration;
        this.size = size;
        this.dateModified = date;
        this.date = date;
        this.uri = uri;
        this.type = RecordType.fromFilepath(filepath);
    }

    /**
     * The first listed date is kept, so a rewrite of the file (a new title tag) does not make the
     * record look new.
     */
    public void loadInfo(Context context) {
        deleted = FeedRecordInfoPreferences.loadDeleted(context, filepath);
        date = FeedRecordInfoPreferences.loadDate(context, filepath, Long.MIN_VALUE);
        if (date == Long.MIN_VALUE) {
            date = dateModified;
            FeedRecordInfoPreferences.saveDate(context, filepath, date);
        }
    }

    public String getFilepath() {
        return filepath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRecordName() {
        return FilenameUtils.removeExtension(new File(filepath).getName());
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    /**
     * Seconds since the epoch, like getDateModified.
     */
    public long getDate() {
        return date;
    }

    public long getDateModified() {
        return dateModified;
    }

    public Uri getUri() {
        return uri;
    }

    public RecordType getType() {
        return type;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void saveDeleted(Context context, boolean deleted) {
        this.deleted = deleted;
        FeedRecordInfoPreferences.saveDeleted(context, filepath, deleted);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Record)) return false;
        return filepath.equals(((Record) o).filepath);
    }

    @Override
    public int hashCode() {
        return filepath.hashCode();
    }
}
