/*
 * Builds the app's notifications on a shared base builder whose tap opens the main screen. Each of
 * the two recording notifications adds one media-style action that sends a pause or play intent to
 * the recorder service. On Android O and later the base builder needs a channel, which is created
 * once per process and kept in a static field.
 */
package com.renrivex.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;

import com.renrivex.R;
import com.renrivex.activities.MainActivity;
import com.renrivex.services.MediaRecorderService;

public class NotificationHelper {

    /**
     * Fixed notification ids; posting again with the same id replaces the earlier notification
     * instead of adding a second one.
     */
    public static final int RECORDING_ID = 10;
    public static final int NOT_RECORDING_ID = 15;
    public static final int FEED_GENERATION_ID = 845;

    /**
     * Created lazily by the first getDefaultBuilder call on O or later, then reused for as long as
     * the process lives.
     */
    @Nullable
    private static NotificationChannel channel;

    @NonNull
    public static NotificationCompat.Builder getDefaultBuilder(@NonNull final Context context) {
        final Intent activityIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                activityIntent,
                0
        );
        // Notification channels exist only from API 26 (O), so a real channel id is filled in only
        // on those versions.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                createNotificationChannel(context);
            }
            // createNotificationChannel assigns the static field even when the notification
            // service is missing, so channel is set by the time this line runs.
            channelId = channel.getId();
        }

        return new NotificationCompat.Builder(
                context,
                channelId
        )
                .setContentTitle(context.getText(R.string.notification_bar_title))
                .setSmallIcon(R.mipmap.fav_icon)
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_MAX);
    }

    public static Notification getRecordingNotification(Context context) {
        final Intent pauseIntent = new Intent(context, MediaRecorderService.class);
        // The pause and play pending intents share request code 0, but they stay distinct because
        // intents with different actions do not match.
        pauseIntent.setAction("android.media.intent.action.PAUSE");
        final PendingIntent pauseServiceIntent = PendingIntent.getService(
                context,
                0,
                pauseIntent,
                0
        );

        // Compact-view index 0 points at the single action added just above, so the button stays
        // visible when the notification is collapsed.
        return getDefaultBuilder(context)
                .setContentText(context.getText(R.string.recording))
                .setTicker(context.getText(R.string.recording))
                .addAction(R.drawable.pause_black, context.getText(R.string.recording_paused), pauseServiceIntent)
                .setStyle(new MediaStyle().setShowActionsInCompactView(0))
                .build();
    }

    public static Notification getRecordingStoppedNotification(Context context) {
        final Intent playIntent = new Intent(context, MediaRecorderService.class);
        playIntent.setAction("android.media.intent.action.PLAY");
        final PendingIntent playServiceIntent = PendingIntent.getService(
                context,
                0,
                playIntent,
                0
        );

        return getDefaultBuilder(context)
                .setContentText(context.getText(R.string.recording_stopped))
                .setTicker(context.getText(R.string.recording_stopped))
                .addAction(R.drawable.play_arrow, context.getText(R.string.recording_resume), playServiceIntent)
                .setStyle(new MediaStyle().setShowActionsInCompactView(0))
                .build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context) {
        // Channel default_channel at low importance, with a blue light and private content on the
        // lock screen.
        channel = new NotificationChannel(
                "default_channel",
                "RYL Notifications",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

}
