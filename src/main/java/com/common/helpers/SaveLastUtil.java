package com.common.helpers;

import android.content.Context;
import android.util.Log;

import com.common.recoders.MobileAudioRecorder;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the recorded chunks of a time window and joins the window's audio into one file. Times
 * are epoch milliseconds; a file starts at its last-modified time minus its duration.
 */
public class SaveLastUtil {
    private static final String TAG = "SaveLastUtil";

    /**
     * Chunks overlapping [start, finish], oldest first, without the one being written.
     * Unreadable files are left out.
     */
    public static File[] findFiles(Context context, MobileAudioRecorder recorder, long start,
                                   long finish) {
        File[] files = StorageHelper.getSoundFolder(context).listFiles(file ->
                file.getName().endsWith(".m4a") && file.lastModified() > start &&
                        !(recorder.isRecording() && file.getAbsolutePath()
                                .equals(recorder.getOutputFile().getAbsolutePath())));
        List<File> found = new ArrayList<>();

        // listFiles gives null when the folder is missing or unreadable: nothing is found.
        for (File file : files == null ? new File[0] : files) {
            try {
                if (RecordHelper.getRecordStart(file).getTimeInMillis() < finish)
                    found.add(file);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        Collections.sort(found, (lhs, rhs) -> Long.compare(lhs.lastModified(), rhs.lastModified()));

        return found.toArray(new File[0]);
    }

    /**
     * Cuts each file to [start, finish] at sample boundaries and writes the parts, in the order
     * given, into output. Returns false when no audio fell in the window or writing failed.
     */
    public static boolean mergeFiles(List<File> files, long start, long finish, File output) {
        List<Track> opened = new ArrayList<>();
        List<Track> parts = new ArrayList<>();

        try {
            for (File file : files) {
                long fileStart;
                Track track;
                try {
                    fileStart = RecordHelper.getRecordStart(file).getTimeInMillis();
                    Movie movie = MovieCreator.build(file.getAbsolutePath());
                    opened.addAll(movie.getTracks());
                    track = movie.getTracks().get(0);
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, e.getMessage(), e);
                    continue;
                }

                long timescale = track.getTrackMetaData().getTimescale();
                // Window edges in track ticks from the file's start.
                long from = (start - fileStart) * timescale / 1000;
                long to = (finish - fileStart) * timescale / 1000;
                long[] durations = track.getSampleDurations();

                // A sample belongs to the window when it begins inside it.
                int first = durations.length;
                int last = durations.length;
                long time = 0;
                for (int i = 0; i < durations.length; i++) {
                    if (first == durations.length && time >= from)
                        first = i;
                    if (time >= to) {
                        last = i;
                        break;
                    }
                    time += durations[i];
                }

                if (first < last)
                    parts.add(new CroppedTrack(track, first, last));
            }

            if (parts.isEmpty())
                return false;

            Movie result = new Movie();
            result.addTrack(parts.size() == 1 ? parts.get(0)
                    : new AppendTrack(parts.toArray(new Track[0])));
            Container container = new DefaultMp4Builder().build(result);

            FileOutputStream outputStream = new FileOutputStream(output);
            try {
                container.writeContainer(outputStream.getChannel());
            } finally {
                outputStream.close();
            }

            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            output.delete();

            return false;
        } finally {
            for (Track track : opened) {
                try {
                    track.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
