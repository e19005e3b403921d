/*
 * Daily job that groups recordings into back-to-back runs and passes each run to the speech
 * detector, then announces the output files to the media scanner. Raw .m4a files in the sound
 * folder are sorted oldest first. Names of finished or unreadable files are stored in a private
 * preferences file, so later runs skip them. A notification under one id shows start, progress and
 * finish.
 */
package com.renrivex.jobs;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.renrivex.R;
import com.renrivex.helpers.NotificationHelper;
import com.common.helpers.RecordHelper;
import com.common.helpers.StorageHelper;
import com.common.recoders.MobileAudioRecorder;
import com.common.speechdetection.SpeechDetector;
import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FeedGenerationJob extends DailyJob {

    public static final String TAG = "feed_generation_job";

    /**
     * Largest gap, in milliseconds as measured from file timestamps, between the end of one file
     * and the start of the next for both to join one group.
     */
    private static final long MAX_TRACK_DISTANCE = 5000;
    private static final String PREFERENCE_FILENAME = "files_processed_by_speech_detector";

    public static void schedule() {
        DailyJob.schedule(
                new JobRequest.Builder(TAG)
                        .setRequiresCharging(true)
                        .setRequirementsEnforced(true),
                TimeUnit.HOURS.toMillis(22), TimeUnit.HOURS.toMillis(8)
        );
    }

    /**
     * Runs the job once right away; this request sets no charging requirement.
     */
    public static void run() {
        DailyJob.startNowOnce(new JobRequest.Builder(TAG));
    }

    @NonNull
    @Override
    protected DailyJobResult onRunDailyJob(@NonNull final Params params) {
        // The class lock stops a scheduled run and a run() request in the same process from
        // working on the same files at the same time.
        synchronized (FeedGenerationJob.class) {
            final Context context = getContext().getApplicationContext();
            final FeedGenerationNotificationManager notificationManager
                    = new FeedGenerationNotificationManager(context);
            notificationManager.notifyStart(context);

            final MobileAudioRecorder recorder = MobileAudioRecorder.getInstance();
            // Leaves out the file the recorder is writing right now and any file that is not .m4a.
            File[] soundFiles = StorageHelper.getSoundFolder(context).listFiles(file -> {
                final boolean notCurrentFile = !recorder.isRecording()
                                               || !file.getAbsolutePath().equals(
                        recorder.getOutputFile().getAbsolutePath()
                );
                final boolean isRecordFile = file.getAbsolutePath().endsWith(".m4a");

                return notCurrentFile && isRecordFile;
            });

            final SharedPreferences preferences
                    = context.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
            List<File> allFiles = new ArrayList<>();
            for (File file : soundFiles) {
                // Files already marked in the preferences, keyed by their bare name, are left out.
                if (!preferences.getBoolean(file.getName(), false)) {
                    allFiles.add(file);
                }
            }

            if (!allFiles.isEmpty()) {
                final File outputFolder = StorageHelper.getRecordFolder();
                final int size = allFiles.size();
                // Oldest first, so each file's successor in the list is the next one recorded.
                Collections.sort(
                        allFiles,
                        (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified())
                );
                List<File> tracksToProcess = new ArrayList<>();
                // Index of the current group's first file; it offsets the detector's progress into
                // the overall count.
                int preliminaryStart = 0;
                for (int i = 0; i < size; i++) {
                    File file = allFiles.get(i);
                    try {
                        // The call only checks that the file can be read; an unreadable file is
                        // marked as processed, so it is skipped now and on later runs.
                        RecordHelper.getDuration(file.getAbsolutePath());
                    } catch (IOException e) {
                        preferences.edit().putBoolean(file.getName(), true).apply();
                        continue;
                    }
                    // An empty group means this file starts a new one; a file already added as the
                    // previous file's successor arrives here with a non-empty group and is not
                    // added twice.
                    if (tracksToProcess.isEmpty()) {
                        tracksToProcess.add(file);
                        preliminaryStart = i;
                    }
                    final File nextFile = i + 1 != size ? allFiles.get(i + 1) : null;
                    long distance = Long.MAX_VALUE;
                    if (nextFile != null) {
                        try {
                            long nextDuration = RecordHelper.getDuration(nextFile.getAbsolutePath());
                            // The next file started at its modification time minus its duration.
                            // For example, if the current file ends at 100000 and the next was
                            // modified at 160000 with a duration of 57000, the next one started at
                            // 103000, a gap of 3000, so it joins. With no next file, or a duration
                            // that can't be read, the gap stays Long.MAX_VALUE and the group
                            // closes.
                            distance = nextFile.lastModified() - nextDuration - file.lastModified();
                        } catch (IOException ignore) {
                        }
                    }
                    if (distance <= MAX_TRACK_DISTANCE) {
                        //it should be nextFile not null
                        tracksToProcess.add(nextFile);
                        continue;
                    }
                    // Copied into an effectively final local for the lambda; for a group that
                    // starts at index 4, detector progress 2 shows as 6 of size.
                    final int groupStart = preliminaryStart;
                    //noinspection ConstantConditions
                    List<File> resultFiles = SpeechDetector.newInstance(tracksToProcess, outputFolder, progress -> {
                        notificationManager.notifyProgress(context, groupStart + progress, size);
                    }).detectSpeech();

                    // Files are marked only after detection returns, so a group is tried again on
                    // a later run if this run ends before this point.
                    for (File preliminaryFile : tracksToProcess) {
                        preferences.edit().putBoolean(preliminaryFile.getName(), true).apply();
                    }
                    // Emptying the list makes the next readable file start a new group.
                    tracksToProcess.clear();

                    for (File resultFile : resultFiles) {
                        // Asks the media scanner to index each output file so other apps can see
                        // it.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(resultFile)));
                    }
                }
            }

            notificationManager.notifyFinish(context);
            return DailyJobResult.SUCCESS;
        }
    }

    /**
     * One builder is reused for all three updates, each posted under FEED_GENERATION_ID, so every
     * update replaces the one before it.
     */
    private static class FeedGenerationNotificationManager {

        @NonNull
        private final String startText;
        @NonNull
        private final String progressText;
        @NonNull
        private final String finishText;
        @NonNull
        private final NotificationCompat.Builder builder;

        FeedGenerationNotificationManager(@NonNull final Context context) {
            startText = context.getString(R.string.notification_feed_generation_start_text);
            progressText = context.getString(R.string.notification_feed_generation_progress_text);
            finishText = context.getString(R.string.notification_feed_generation_finish_text);
            builder = NotificationHelper.getDefaultBuilder(context);
        }

        void notifyStart(@NonNull final Context context) {
            getNotificationManager(context).notify(
                    NotificationHelper.FEED_GENERATION_ID,
                    builder.setContentText(startText)
                           .setProgress(0, 0, false)
                           .build()
            );
        }

        /**
         * progressText is a format string that takes the current count and then the total (for
         * example 6 and 20), and the progress bar uses the same two numbers.
         */
        void notifyProgress(@NonNull final Context context, final int progress, final int max) {
            getNotificationManager(context).notify(
                    NotificationHelper.FEED_GENERATION_ID,
                    builder.setContentText(String.format(progressText, progress, max))
                           .setProgress(max, progress, false)
                           .build()
            );
        }

        void notifyFinish(@NonNull final Context context) {
            getNotificationManager(context).notify(
                    NotificationHelper.FEED_GENERATION_ID,
                    builder.setContentText(finishText)
                           .setProgress(0, 0, false)
                           .build()
            );
        }

        @NonNull
        private NotificationManager getNotificationManager(@NonNull final Context context) {
            final NotificationManager notificationManager
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                throw new RuntimeException("notificationManager = null");
            }

            return notificationManager;
        }

    }

}
