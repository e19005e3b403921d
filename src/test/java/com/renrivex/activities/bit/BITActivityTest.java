/*
 * Drives the back-in-time screen (BITActivity), its BITViewModel and BITPlayer through
 * Robolectric. setUp installs a device and empties the sound folder, so each test decides which
 * recorded chunks exist. chunk writes a 20 s recording and dates its end relative to now. Tests
 * move the picked time with synthetic touches on the ring, wheels and date picker, then read the
 * time, track list and messages from the view model's LiveData. Records.await polls for work done
 * off the main thread. Helpers find text anywhere in the view tree, build the file name a saved
 * record should get, and read the play/pause icon.
 */
package com.renrivex.activities.bit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.common.helpers.RecordHelper;
import com.aigestudio.wheelpicker.WheelPicker;
import com.common.helpers.StorageHelper;
import com.github.paolorotolo.appintro.AppIntro;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.Records;
import com.renrivex.activities.PurchaseActivity;
import com.renrivex.activities.SpecialOfferActivity;
import com.renrivex.activities.bit.models.TrackList;
import com.renrivex.activities.bit.views.DatePicker;
import com.renrivex.activities.tutorial.BITTutorialActivity;
import com.renrivex.device.Device;
import com.renrivex.receivers.SubscriptionReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class BITActivityTest
{
    private Application app;
    private File sounds;

    @Before
    public void setUp()
    {
        Device.install(new short[]{0, 1000, 0, -1000});
        app = RuntimeEnvironment.getApplication();
        sounds = StorageHelper.getSoundFolder(app);
        // Deleting leftovers keeps chunks from earlier tests out of the track list that the screen
        // loads.
        for (File file : sounds.listFiles())
            file.delete();
    }

    /** A 20 s chunk ending fromNow ms after it is packed (the screen first picks 5 s ago). */
    private File chunk(String name, long fromNow) throws Exception
    {
        // The file returned by Records.pack, not the path asked for, is the one dated and handed
        // back.
        File file = Records.pack(new File(sounds, name), 20);
        // The last-modified time marks the chunk's end. For example, fromNow 2000 with 20 s of
        // audio covers from about 18 s ago to 2 s ahead. assertTrue catches a file system that
        // refuses the timestamp.
        assertTrue(file.setLastModified(System.currentTimeMillis() + fromNow));
        return file;
    }

    /**
     * Depth-first over the tree, true at the first TextView whose whole text matches exactly.
     */
    private static boolean shows(View view, String text)
    {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static File saved(long start)
    {
        // The name is the record's start time to the millisecond in the default time zone, with
        // US-locale digits. For example, a start of 0 ms in UTC gives 1970-01-01T00:00:00.000.m4a
        // in the record folder.
        return new File(StorageHelper.getRecordFolder(), new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date(start)) + ".m4a");
    }

    private static int icon(BITActivity activity)
    {
        // getCreatedFromResId gives the drawable resource the image was made from, so callers can
        // compare it against R.drawable.play or pause.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_player_image)).getDrawable()).getCreatedFromResId();
    }

    private static void awaitMessage(BITActivity activity, int text) throws InterruptedException
    {
        // Polls the whole window, so the message must actually be on screen and not only set in
        // the view model.
        Records.await(() -> shows(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    /** Turns the ring one step back per move, then lets go. */
    private static void turnBack(View ring, int steps)
    {
        float cx = ring.getWidth() / 2f;
        float cy = ring.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // The touch starts 100 px straight above the centre, at the top of a circle of radius 100.
        ring.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, cx, cy - 100, 0));
        double angle = 0;
        for (int i = 0; i < steps; i++)
        {
            // Each move goes 0.1° past the next multiple of 3.6°, counterclockwise. The first
            // three moves land at -3.7°, -7.3° and -10.9°, so every move crosses exactly one more
            // 3.6° mark. The first test expects each step to move the time back 1 s.
            angle -= Math.toRadians(3.7);
            ring.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                    cx + (float) (100 * Math.sin(angle)), cy - (float) (100 * Math.cos(angle)), 0));
            angle = -Math.toRadians(3.6 * (i + 1));
        }
        // The finger lifts at the start point; the first test expects the release to start loading
        // and playing the picked time.
        ring.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, cx, cy - 100, 0));
    }

    @Test
    public void releasedRingPlaysFromPickedTimeThenSavesAndDeletes() throws Exception
    {
        File old = chunk("old.m4a", -3600000);
        File recent = chunk("recent.m4a", 2000);
        // The chunk start is its end minus its measured length, about 18 s before now for the
        // chunk above.
        long recentStart = recent.lastModified() - RecordHelper.getDuration(recent.getAbsolutePath());
        BITActivity activity = Robolectric.buildActivity(BITActivity.class).setup().get();
        BITViewModel viewModel = ViewModelProviders.of(activity).get(BITViewModel.class);
        // The first track list must be in before the picked time is read.
        Records.await(() -> viewModel.trackListLiveData().getValue() != null);

        long firstPick = viewModel.timeLiveData().getValue().getTimeInMillis();
        turnBack(activity.findViewById(R.id.sw_ring), 10);
        long pick = viewModel.timeLiveData().getValue().getTimeInMillis();
        // Ten ring steps move the pick back by exactly 10 000 ms.
        assertEquals(firstPick - 10000, pick);
        // The offset into the chunk is the pick minus the chunk start. With a first pick 5 s ago,
        // the pick is about 15 s ago and the offset about 3000 ms.
        Records.await(() -> viewModel.trackListLiveData().getValue().offset == pick - recentStart);
        TrackList tracks = viewModel.trackListLiveData().getValue();
        // Only the recent chunk covers the pick; the old one ended an hour earlier.
        assertEquals(1, tracks.files.size());
        assertEquals(recent, tracks.files.get(0));
        // Playback starts on its own, which shows the pause icon. The player button then toggles
        // between play and pause.
        Records.await(() -> icon(activity) == R.drawable.pause);
        activity.findViewById(R.id.rl_player_button).performClick();
        Records.await(() -> icon(activity) == R.drawable.play);
        activity.findViewById(R.id.rl_player_button).performClick();
        Records.await(() -> icon(activity) == R.drawable.pause);

        activity.findViewById(R.id.rl_left_button).performClick();
        awaitMessage(activity, R.string.record_was_saved);
        // The left button saves a record named for two minutes before the pick. The only audio
        // starts at recentStart, so its length is pick - recentStart (about 3 s in the trace
        // above), within 128 ms.
        File saved = saved(pick - 120000);
        assertEquals(pick - recentStart, RecordHelper.getDuration(saved.getAbsolutePath()), 128);

        View middle = activity.findViewById(R.id.rl_middle_button);
        middle.performLongClick();
        AlertDialog minutes = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) minutes.findViewById(R.id.dialog_set_custom_time_seek_bar)).setProgress(1);
        minutes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_middle_button_text)).getText().toString());
        // Clearing the message first means the wait below sees a new save message, not the one
        // from the left button.
        viewModel.messageLiveData().setValue(null);
        middle.performClick();
        Records.await(() -> activity.getString(R.string.record_was_saved).equals(viewModel.messageLiveData().getValue()));
        // The middle button's record is named for its one minute before the pick, and it holds the
        // same audio span.
        File savedN = saved(pick - 60000);
        assertEquals(pick - recentStart, RecordHelper.getDuration(savedN.getAbsolutePath()), 128);

        activity.findViewById(R.id.tv_mode_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.delete_mode),
                ((TextView) activity.findViewById(R.id.tv_header)).getText().toString());
        // In delete mode, the middle button asks for confirmation. Afterwards only the chunk
        // around the pick is gone, while the old chunk and both saved records stay.
        middle.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitMessage(activity, R.string.there_is_no_record);
        assertFalse(recent.exists());
        assertTrue(old.exists());
        assertTrue(saved.exists() && savedN.exists());
        activity.findViewById(R.id.tv_mode_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching again restores the back-in-time header.
        assertEquals(activity.getString(R.string.back_in_time),
                ((TextView) activity.findViewById(R.id.tv_header)).getText().toString());
    }

    @Test
    public void playRightAfterLoadStartsBeforeAnyStateAndWhileBuffering() throws Exception
    {
        TrackList tracks = new TrackList(Collections.singletonList(chunk("recent.m4a", 0)), 0);
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The player runs on a bare FragmentActivity and its lifecycle, without BITActivity.
        BITPlayer player = new BITPlayer(screen, screen.getLifecycle());
        player.load(tracks);
        // play() comes straight after load(), before the player has reported any state, and must
        // still end RESUMED.
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BITPlayer.State.RESUMED, player.stateLiveData().getValue());

        player.pause();
        shadowOf(Looper.getMainLooper()).idle();
        player.load(tracks);
        // the player reports buffering, with no play asked for yet
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Play is asked for while the buffering report has been handled but the rest of the queued
        // work has not.
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BITPlayer.State.RESUMED, player.stateLiveData().getValue());
    }

    @Test
    public void noChunksShowsNoRecordWhilePickersShareOneTime() throws Exception
    {
        BITActivity activity = Robolectric.buildActivity(BITActivity.class).setup().get();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        // The first start of the screen opens its tutorial.
        assertEquals(BITTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        awaitMessage(activity, R.string.there_is_no_record);
        // With no chunks, the player button is disabled.
        assertFalse(activity.findViewById(R.id.rl_player_button).isEnabled());

        BITViewModel viewModel = ViewModelProviders.of(activity).get(BITViewModel.class);
        turnBack(activity.findViewById(R.id.sw_ring), 3);
        Calendar time = viewModel.timeLiveData().getValue();
        WheelPicker seconds = activity.findViewById(R.id.wp_second_wheel);
        // After the ring moves, all three wheels show the same second, minute and hour as the view
        // model's time.
        assertEquals(time.get(Calendar.SECOND), seconds.getCurrentItemPosition());
        assertEquals(time.get(Calendar.MINUTE), ((WheelPicker) activity.findViewById(R.id.wp_minute_wheel)).getCurrentItemPosition());
        assertEquals(time.get(Calendar.HOUR_OF_DAY), ((WheelPicker) activity.findViewById(R.id.wp_hour_wheel)).getCurrentItemPosition());

        // The direction is chosen so the seconds wheel does not wrap. For example, position 45
        // gives -1 and moves to 44.
        int step = seconds.getCurrentItemPosition() < 30 ? 1 : -1;
        long before = time.getTimeInMillis();
        // Dragging 40 sp against the step moves the wheel one item, so a step of +1 drags up.
        float dy = -step * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, app.getResources().getDisplayMetrics());
        long t = SystemClock.uptimeMillis();
        seconds.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        seconds.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
        seconds.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
        // The shared time moves by exactly one second in the step's direction.
        assertEquals(before + step * 1000, viewModel.timeLiveData().getValue().getTimeInMillis());

        DatePicker days = activity.findViewById(R.id.dp_date_picker);
        int day = days.getSelectedItem();
        // The expected time is one day earlier with the milliseconds zeroed.
        Calendar dayBefore = (Calendar) viewModel.timeLiveData().getValue().clone();
        dayBefore.add(Calendar.DAY_OF_MONTH, -1);
        dayBefore.set(Calendar.MILLISECOND, 0);
        // DPAD_LEFT selects the previous day.
        days.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        Records.await(() -> {
            // computeScroll is called on each poll to move the scroll forward, since nothing draws
            // the view in the test.
            days.computeScroll();
            return viewModel.timeLiveData().getValue().getTimeInMillis() == dayBefore.getTimeInMillis();
        });
        assertEquals(day - 1, days.getSelectedItem());
        // The seconds wheel keeps its second across the day change.
        assertEquals(dayBefore.get(Calendar.SECOND), seconds.getCurrentItemPosition());

        // a missing sound folder is no record either
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(sounds.delete());
        // Clearing the message lets the wait below see a new "no record" message.
        viewModel.messageLiveData().setValue(null);
        turnBack(activity.findViewById(R.id.sw_ring), 1);
        Records.await(() -> app.getString(R.string.there_is_no_record).equals(viewModel.messageLiveData().getValue()));

        Activity intro = Robolectric.buildActivity(BITTutorialActivity.class, tutorial).setup().get();
        // The tutorial is built from the intent the screen started and left through AppIntro's
        // skip button.
        intro.findViewById(AppIntro.SKIP_BUTTON_ID).performClick();
        Robolectric.buildActivity(BITActivity.class).setup();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pastFreeLoadsUnpaidGetsBuyDialogThenSpecialOffer() throws Exception
    {
        chunk("recent.m4a", 2000);
        // The view model blocks once the week's play counter is past 20: this load plays, the next does not.
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        prefs.edit().putInt("subscriptionCounter", 20).apply();
        BITActivity activity = Robolectric.buildActivity(BITActivity.class).setup().get();
        // This throws away the tutorial intent, so the next started screen seen is the purchase
        // screen.
        shadowOf(activity).getNextStartedActivity();
        BITViewModel viewModel = ViewModelProviders.of(activity).get(BITViewModel.class);
        Records.await(() -> viewModel.trackListLiveData().getValue() != null);

        turnBack(activity.findViewById(R.id.sw_ring), 1);
        Records.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_buy_message_1),
                ((TextView) buy.findViewById(android.R.id.message)).getText().toString());
        // The blocked load shows the first buy message and leaves no track list.
        assertNull(viewModel.trackListLiveData().getValue());
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After three buy-button clicks, the next blocked load opens the special offer instead of
        // the dialog.
        prefs.edit().putInt(BITActivity.KEY_BUY_BUTTON_CLICK_COUNT, 3).apply();
        turnBack(activity.findViewById(R.id.sw_ring), 1);
        // peekNextStartedActivity waits without consuming, so the intent can still be read just
        // below.
        Records.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SpecialOfferActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the hourly alarm renews the week's plays
        prefs.edit().putString("playLimitEndDate", "2020-01-01T10:00:00.000").apply();
        // The receiver is called directly with an empty intent. The next ring move loads a track
        // list again.
        new SubscriptionReceiver().onReceive(app, new Intent());
        turnBack(activity.findViewById(R.id.sw_ring), 1);
        Records.await(() -> viewModel.trackListLiveData().getValue() != null);
    }
}
