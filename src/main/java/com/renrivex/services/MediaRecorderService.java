/*
 * Maps each start command's action onto the shared recorder and the two notifications. PLAY starts
 * recording and swaps the not-recording notice for the foreground recording one. STOP and PAUSE
 * both stop recording, leave the foreground, post the not-recording notice and stop this start.
 * Every command, including one with no action or an unknown one, ends with a
 * RECORDER_STATUS_UPDATE broadcast.
 */
package com.renrivex.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.common.recoders.MobileAudioRecorder;
import com.renrivex.activities.MainActivity;
import com.renrivex.helpers.NotificationHelper;

import java.io.IOException;

/**
 * Starts the recorder on PLAY and stops it on STOP or PAUSE, keeping the matching notification,
 * then tells the main screen that the state changed.
 */
public class MediaRecorderService extends Service {

    private static final String ACTION_PLAY = "android.media.intent.action.PLAY";
    private static final String ACTION_STOP = "android.media.intent.action.STOP";
    private static final String ACTION_PAUSE = "android.media.intent.action.PAUSE";

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so only the broadcast goes
        // out.
        final String action = intent == null ? null : intent.getAction();
        final MobileAudioRecorder recorder = MobileAudioRecorder.getInstance();
        final NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (ACTION_PLAY.equals(action)) {
            try {
                recorder.start(this);
                notificationManager.cancel(NotificationHelper.NOT_RECORDING_ID);
                startForeground(NotificationHelper.RECORDING_ID,
                        NotificationHelper.getRecordingNotification(this));
            } catch (IOException e) {
                // If the recorder fails to start, the notifications and foreground state stay as
                // they were and the error is only logged.
                Log.e(MediaRecorderService.class.getName(), e.getMessage(), e);
            }
        } else if (ACTION_STOP.equals(action) || ACTION_PAUSE.equals(action)) {
            recorder.stop(this);
            stopForeground(true);
            notificationManager.notify(NotificationHelper.NOT_RECORDING_ID,
                    NotificationHelper.getRecordingStoppedNotification(this));
            // Stops the service only if startId is the latest start, so a PLAY that arrived
            // meanwhile keeps it running.
            stopSelf(startId);
        }

        final Intent update = new Intent(MainActivity.RecorderResponseReceiver.RECORDER_STATUS_UPDATE);
        update.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(update);
        // If the process is killed while this runs, the system doesn't recreate the service until
        // another start comes.
        return START_NOT_STICKY;
    }
}
