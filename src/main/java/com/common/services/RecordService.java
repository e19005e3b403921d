/*
 * Saves a span of recent microphone audio as one file in the background. The intent carries start
 * and finish times in epoch milliseconds. Matching recordings are found and merged into a new file
 * named from the start time, the media scanner is told about it, and a toast reports the saved
 * length. The work runs on the IntentService worker thread, while the Handler created in onCreate
 * posts the toast back to the main thread.
 */
package com.common.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.common.R;
import com.common.helpers.RecordHelper;
import com.common.helpers.SaveLastUtil;
import com.common.helpers.StorageHelper;
import com.common.recoders.MobileAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecordService extends IntentService {

    /**
     * Intent extra keys for epoch milliseconds. A missing or zero value leaves that calendar at
     * the current time, but 0 is still passed to the file search and merge.
     */
    public static final String KEY_INTERVAL_START = "start";
    public static final String KEY_INTERVAL_FINISH = "finish";

    private Handler handler;

    public RecordService() {
        super("RecordService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this handler posts there rather than to the
        // onHandleIntent worker thread.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long start = intent.getLongExtra(KEY_INTERVAL_START, 0);
        long finish = intent.getLongExtra(KEY_INTERVAL_FINISH, 0);
        Calendar startCalendar = GregorianCalendar.getInstance();
        Calendar finishCalendar = GregorianCalendar.getInstance();
        if (start != 0) {
            startCalendar.setTimeInMillis(start);
        }
        if (finish != 0) {
            finishCalendar.setTimeInMillis(finish);
        }

        // If a recording is in progress, it is restarted before the stored files are searched.
        MobileAudioRecorder recorder = MobileAudioRecorder.getInstance();
        if (recorder.isRecording()) {
            recorder.restartMicRecording(this);
        }

        // find files with matching audio recordings
        File[] files = SaveLastUtil.findFiles(this, recorder, start, finish);

        // merge files into single file
        File outputFile = StorageHelper.getEmptyRecordFile(startCalendar.getTime());
        List<File> fileList = Arrays.asList(files);
        SaveLastUtil.mergeFiles(fileList, start, finish, outputFile);
        // Broadcasting a scan request lets the media store index the merged file.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(outputFile));
        sendBroadcast(scanIntent);

        showMessage(outputFile);
    }

    /**
     * The duration in milliseconds is split into whole minutes and leftover seconds. For example,
     * 125000 ms gives 125 s and 2 min; 2 min is 120 s, which leaves 5 s, shown as "2:05".
     */
    private void showMessage(@NonNull File file) {
        final DecimalFormat df = new DecimalFormat("00");
        Long duration = null;

        long totalSeconds = 0;
        long minutes = 0;
        long seconds = 0;
        try {
            duration = RecordHelper.getDuration(file.getAbsolutePath());
            totalSeconds = TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS);
            minutes = TimeUnit.MINUTES.convert(totalSeconds, TimeUnit.SECONDS);
            seconds = TimeUnit.SECONDS.convert(minutes, TimeUnit.MINUTES);
            seconds = totalSeconds - seconds;
        } catch (IOException e) {
            // do nothing
        }

        final String text;
        // If reading the duration threw, duration is still null and the message without a length
        // is used.
        if (duration == null) {
            text = getString(R.string.successfully_saved_toast);
        } else {
            text = getString(R.string.successfully_saved_minutes_toast,
                    String.valueOf(minutes) + ':' + df.format(seconds));
        }
        // Toasts must be shown from the main thread, so the message is posted through the handler
        // created in onCreate.
        handler.post(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }
}
