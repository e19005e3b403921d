/*
 * Runs the home screen: it shows total recorded hours, toggles background recording through
 * MediaRecorderService, and asks RecordService for a clip of the last 2, custom or 60 minutes.
 * Buttons and horizontal flings open the BIT screen on one side and the record screen on the
 * other. A receiver registered in onCreate and removed in onDestroy refreshes the switcher image
 * and status label whenever the recorder reports a change. Each click handled by onClick is logged
 * to both analytics services before it is acted on.
 */
package com.renrivex.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrivex.R;
import com.renrivex.RecordYourLifeApplication;
import com.renrivex.activities.bit.BITActivity;
import com.renrivex.activities.record.RecordActivity;
import com.renrivex.activities.tutorial.StartTutorialActivity;
import com.renrivex.services.MediaRecorderService;
import com.renrivex.util.WelcomeRecordingsLoader;
import com.common.recoders.MobileAudioRecorder;
import com.common.services.RecordService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kila.apprater_dialog.lars.AppRater;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Preference key for the custom button's length in minutes; every read falls back to 15.
     */
    private static final String KEY_CUSTOM_TIME_MAIN = "custom_time";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the microphone request.
     */
    private static final int REQUEST_PERMISSIONS = 100;

    private ImageView switcher;
    private GestureDetectorCompat gestureDetector;
    Animation buttonAnimation;
    Animation recordingFadeLoop;

    private View toLeft;
    private View toRight;
    private RecorderResponseReceiver receiver;
    private MobileAudioRecorder audioRecorder;
    private TextView recordingTextView;
    /**
     * Reused for every clip request; the start and finish extras are overwritten on each button
     * press.
     */
    Intent serviceIntent;
    private Tracker tracker;
    private FirebaseAnalytics firebaseAnalytics;
    private View button2;
    private View button60;
    private View customButton;
    private SharedPreferences preferences;
    private TextView customButtonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tracker = ((RecordYourLifeApplication) getApplication()).getDefaultTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        preferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        serviceIntent = new Intent(this, RecordService.class);
        buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
        recordingFadeLoop = AnimationUtils.loadAnimation(this, R.anim.fade_loop);

        TextView timeRecordedTextView = (TextView) findViewById(R.id.activity_main_time_recorded);
        // Whole hours truncate down: 5,400,000 ms gives 1 hour, and anything under 3,600,000 ms
        // gives 0, which picks the zero-hours text instead of the plural form.
        int hours = (int) TimeUnit.HOURS.convert(MobileAudioRecorder.getRecordedTime(this), TimeUnit.MILLISECONDS);
        String timeRecordedText  = hours == 0 ?
                getString(R.string.time_recorded_text_pattern_zero)  :
                getResources().getQuantityString(R.plurals.time_recorded_text_pattern_not_zero,
                        hours, hours);
        timeRecordedTextView.setText(timeRecordedText);

        recordingTextView = (TextView) findViewById(R.id.activity_main_text_recording);


        button2 = findViewById(R.id.activity_main_button_bit_1);
        button2.setOnClickListener(this);

        customButton = findViewById(R.id.activity_main_button_bit_2);
        customButtonText = (TextView) findViewById(R.id.tv_custom_time);
        // Shows the saved custom length, 15 minutes when nothing has been saved yet.
        customButtonText.setText(String.valueOf(preferences.getInt(KEY_CUSTOM_TIME_MAIN, 15)));
        customButton.setOnClickListener(this);
        customButton.setOnLongClickListener(this);

        button60 = findViewById(R.id.activity_main_button_bit_3);
        button60.setOnClickListener(this);

        findViewById(R.id.activity_main_share_button).setOnClickListener(this);

        findViewById(R.id.activity_main_button_mic).setOnClickListener(this);

        switcher = (ImageView) findViewById(R.id.activity_main_switcher);
        switcher.setOnClickListener(this);

        findViewById(R.id.activity_main_button_back_in_time).setOnClickListener(this);
        gestureDetector = new GestureDetectorCompat(this, new FlingGestureListener());
        toLeft = findViewById(R.id.activity_main_button_to_left);
        toRight = findViewById(R.id.activity_main_button_to_right);
        toLeft.setOnClickListener(this);
        toRight.setOnClickListener(this);

        audioRecorder = MobileAudioRecorder.getInstance();

        findViewById(R.id.activity_main_button_settings).setOnClickListener(this);

        // Sets the initial state from the recorder before subscribing, so the screen is correct
        // even if no broadcast arrives.
        updateUi(audioRecorder.isRecording());
        subscribeToRecordingService();

        callNotificationService();

        startTutorialIfNeeded();

        new AppRater.StarBuilder(this, getPackageName())
                .showDefault()
                .minimumNumberOfStars(4)
                .email(getResources().getString(R.string.email))
                .neverButton(null)
                .notNowButton(getString(R.string.rate_dialog_later_button_text))
                .rateButton(getString(R.string.rate_dialog_rate_button_text))
                .daysToWait(3)
                .timesToLaunch(5)
                .timesToLaunchInterval(10)
                .appLaunched();

        // If recording is enabled in settings but the recorder is idle, the simulated tap runs the
        // same permission check and, because nothing is recording, sends PLAY.
        if(MobileAudioRecorder.isRecordingEnabled(this) && !audioRecorder.isRecording()){
            switcher.performClick();
        }
    }

    private void showPermissionDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Permissions");
        alertDialog.setMessage("\nMic Access:\nTo enable recording");
        // Allow triggers the system request; the outcome is handled in onRequestPermissionsResult,
        // and dismissing the dialog does nothing.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Allow",
                (dialog, which) -> ActivityCompat.requestPermissions(this, new String[]
                        {"android.permission.RECORD_AUDIO"}, REQUEST_PERMISSIONS));
        alertDialog.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeds the gesture detector first so flings are seen, but still returns the default touch
        // result.
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private void updateSwitcher(boolean isRecording) {
        switcher.setImageResource(isRecording ? R.drawable.switcher_on : R.drawable.switcher_off);
    }

    /**
     * Sends a button-press hit labelled with the full resource name; views without an id are
     * skipped because getResourceName needs a real resource id.
     */
    public void sendButtonPressEvent(View view){
        int id = view.getId();
        if(id != View.NO_ID) {
                String viewInfo = view.getResources().getResourceName(id);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel(viewInfo)
                        .build());
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View view) {
        logButtonClick(view);
        sendButtonPressEvent(view);
        switch (view.getId()) {
            // The back-in-time button and the left arrow share this case; a rightward fling also
            // lands here through toLeft.performClick.
            case R.id.activity_main_button_back_in_time:
            case R.id.activity_main_button_to_left:
                startRenriVexActivity();
                break;

            case R.id.activity_main_button_bit_1:
                button2.startAnimation(buttonAnimation);
                // 2 minutes is 2 * 1000 * 60 = 120,000 ms.
                renriVexButtonClicked(2 * 1000 * 60);
                break;
            case R.id.activity_main_button_bit_2:
                customButton.startAnimation(buttonAnimation);
                // The saved minutes convert the same way, so the default 15 gives 900,000 ms.
                renriVexButtonClicked(preferences.getInt(KEY_CUSTOM_TIME_MAIN, 15) * 1000 * 60);
                break;
            case R.id.activity_main_button_bit_3:
                button60.startAnimation(buttonAnimation);
                // 60 minutes gives 3,600,000 ms.
                renriVexButtonClicked(60 * 1000 * 60);
                break;
            case R.id.activity_main_button_mic:
            case R.id.activity_main_button_to_right:
                // Welcome recordings are loaded once; until then the record screen opens only from
                // the loader's completion callback.
                if (WelcomeRecordingsLoader.isRecordsLoaded(this)) {
                    startRecordActivity();
                } else {
                    WelcomeRecordingsLoader.loadRecordings(this, this::startRecordActivity);
                }
                break;
            case R.id.activity_main_button_settings:
                startSettingSliderActivity();
                break;
            case R.id.activity_main_share_button:
                shareApp();
                break;
            case R.id.activity_main_switcher:
                // Toggles recording: without the microphone permission the dialog is shown
                // instead; otherwise STOP is sent when recording and PLAY when idle.
                if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog();
                } else {
                    Intent i = new Intent(getApplicationContext(), MediaRecorderService.class);
                    i.setAction(audioRecorder.isRecording() ? "android.media.intent.action.STOP" : "android.media.intent.action.PLAY");
                    startService(i);
                }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the custom button registers this listener, so the clicked view is not checked.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_set_custom_time, null);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.dialog_set_custom_time_seek_bar);
        TextView minutesText = (TextView) view.findViewById(R.id.dialog_set_custom_time_value);
        final int savedCustomTime = preferences.getInt(KEY_CUSTOM_TIME_MAIN, 15);
        // Progress is set before the listener is attached, so the label is filled in by hand
        // further down.
        seekBar.setProgress(savedCustomTime);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                minutesText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        minutesText.setText(String.valueOf(savedCustomTime));
        // The value is saved and shown on the button only when OK is pressed; closing the dialog
        // any other way keeps the old length.
        new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.dialog_set_custom_time_title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    preferences.edit().putInt(KEY_CUSTOM_TIME_MAIN, seekBar.getProgress()).apply();
                    customButtonText.setText(String.valueOf(seekBar.getProgress()));
                })
                .create()
                .show();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }


    private void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "RecordYour.Life Project");
        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.spread_word_message));
        startActivity(Intent.createChooser(share, "Share via"));
    }

    private void startTutorialIfNeeded() {
        if (!StartTutorialActivity.wasShown(this)) {
            Intent intent = new Intent(this, StartTutorialActivity.class);
            startActivity(intent);
        }
    }

    private void logButtonClick(View view) {
        int id = view.getId();
        if(id != View.NO_ID) {
                String viewInfo = view.getResources().getResourceName(id);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(viewInfo));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(viewInfo));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }


    /**
     * Builds a window ending now and starting millis earlier: with 120,000 the start is two
     * minutes before the finish, both sent as epoch milliseconds.
     */
    private void renriVexButtonClicked(int millis) {
        Calendar now = GregorianCalendar.getInstance();

        Calendar start = (Calendar) now.clone();
        start.add(Calendar.MILLISECOND, -millis);

        serviceIntent.putExtra("start", start.getTimeInMillis());
        serviceIntent.putExtra("finish", now.getTimeInMillis());
        startService(serviceIntent);
    }

    private void startRecordActivity() {
        Intent i = new Intent(this, RecordActivity.class);
        startActivity(i);
        // The record screen slides in with the left animations and the BIT screen with the right
        // ones, matching the fling directions.
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void startRenriVexActivity() {
        Intent i = new Intent(this, BITActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    private void startSettingSliderActivity() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    private void subscribeToRecordingService() {
        // Matches the action the recorder sends; adding the default category lets broadcasts that
        // carry it still match.
        IntentFilter filter = new IntentFilter(RecorderResponseReceiver.RECORDER_STATUS_UPDATE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new RecorderResponseReceiver();
        registerReceiver(receiver, filter);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // An empty result means the request was cancelled and counts as refused; any
                // denied entry also refuses, so recording starts only on a full grant.
                boolean allAccepted = true;
                if (grantResults.length == 0)
                    allAccepted = false;
                else {
                    for (int grantResult : grantResults)
                        if (grantResult == PackageManager.PERMISSION_DENIED)
                            allAccepted = false;
                }
                if (allAccepted) {
                    Intent i = new Intent(getApplicationContext(), MediaRecorderService.class);
                    i.setAction("android.media.intent.action.PLAY");
                    startService(i);
                }
        }
    }

    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum horizontal speed, in pixels per second, for a fling to count as navigation.
         */
        private int horizontalFling = 3000;

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Log.d("DEBUG_TAG", "onFling: " + event1.toString() + event2.toString());
            // The fling must be fast and mostly horizontal: velocityX -4000 with velocityY 500
            // moves left and opens the record screen, while +4000 opens the BIT screen.
            if (Math.abs(velocityX) > horizontalFling && Math.abs(velocityY) < Math.abs(velocityX)) {
                if (velocityX < 0) {
                    toRight.performClick();
                } else {
                    toLeft.performClick();
                }
            }
            // Reports every fling as handled, even ones below the threshold.
            return true;
        }
    }

    public class RecorderResponseReceiver extends BroadcastReceiver {
        public static final String RECORDER_STATUS_UPDATE = "renrivex.intent.action.RECORDER_STATUS_UPDATE";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the broadcast's contents and reads the recorder's state directly.
            updateUi(audioRecorder.isRecording());
        }
    }

    private void callNotificationService() {
        Intent service = new Intent(this, NotificationListenerService.class);
        startService(service);
    }

    /**
     * Keeps the switcher image and the status label in step for the given recording state.
     */
    public void updateUi(boolean isRecord) {
        updateSwitcher(isRecord);
        updateText(isRecord);
    }

    @SuppressLint("SetTextI18n")
    private void updateText(boolean isRecord) {
        // The label pulses with the fade loop while recording, and clearing the animation stops it
        // when recording ends.
        if (isRecord) {
            recordingTextView.setText("Recording");
            recordingTextView.startAnimation(recordingFadeLoop);
        } else {
            recordingTextView.setText("Not recording");
            recordingTextView.clearAnimation();
        }
    }
}
