/* Stand-in for the device's MediaExtractor (Robolectric shadow): reads the tracks and samples of MP4 files. */
package com.renrivex.device;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractorMp4 {
    private Mp4Source source;
    private boolean[] selected;
    private int[] positions;

    private void open(Mp4Source source) {
        this.source = source;
        selected = new boolean[source.tracks.size()];
        positions = new int[source.tracks.size()];
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        open(Mp4Source.open(path));
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) throws IOException {
        open(Mp4Source.open(fd, 0, Long.MAX_VALUE));
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        open(Mp4Source.open(fd, offset, length));
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        open(Mp4Source.open(context, uri));
    }

    @Implementation
    protected int getTrackCount() {
        return source.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int track) {
        return source.format(track);
    }

    @Implementation
    protected void selectTrack(int track) {
        selected[track] = true;
    }

    @Implementation
    protected void unselectTrack(int track) {
        selected[track] = false;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        int current = -1;
        for (int t = 0; t < selected.length; t++)
            if (selected[t] && positions[t] < source.tracks.get(t).getSamples().size()
                    && (current < 0 || time(t) < time(current)))
                current = t;
        return current;
    }

    private long time(int track) {
        return source.timesUs[track][positions[track]];
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : time(t);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = getSampleTrackIndex();
        if (t < 0)
            return -1;
        ByteBuffer sample = source.sample(t, positions[t]);
        int size = sample.remaining();
        buffer.limit(buffer.capacity());
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + size);
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0)
            return false;
        positions[t]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Every sample counts as a sync sample, and all tracks move whether selected or not,
        // whereas MediaExtractor seeks the selected tracks to sync samples. With times 0, 23220
        // and 46440, SEEK_TO_CLOSEST_SYNC at 40000 stops at index 1 and then moves to index 2.
        for (int t = 0; t < selected.length; t++) {
            long[] times = source.timesUs[t];
            int i = 0;
            while (i + 2 < times.length && times[i + 1] <= timeUs)
                i++;
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC && times[i] < timeUs
                    || mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && timeUs - times[i] > times[i + 1] - timeUs)
                i++;
            positions[t] = i;
        }
    }

    @Implementation
    protected void release() {
        source = null;
    }
}
