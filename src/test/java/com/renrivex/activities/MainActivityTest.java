/*
 * Checks MainActivity's first-launch screen, the rate prompt's launch and day thresholds, the
 * custom-minutes long press and the share button. launch builds the activity, then empties the
 * queues of started activities and services, so each test sees only what its own clicks start.
 */
package com.renrivex.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.activities.tutorial.StartTutorialActivity;
import com.renrivex.device.Device;
import com.common.services.RecordService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        Device.install(new short[]{0});
    }

    private MainActivity launch()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        while (shadowOf(app).getNextStartedService() != null);
        return activity;
    }

    private static String text(MainActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean dialogShown()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog is null when no dialog was made, and a dialog already dismissed does not
        // count as shown.
        return dialog != null && dialog.isShowing();
    }

    // the rate prompt's stand-in is instrumented so that it reads the device clock
    @Test
    @Config(instrumentedPackages = "com.kila.apprater_dialog")
    public void firstLaunchOpensTutorialOverMainScreenAndRatePromptWaits()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The tutorial starts over the main screen, which still shows its defaults: not recording,
        // zero time recorded and 15 custom minutes.
        assertEquals(StartTutorialActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Not recording", text(activity, R.id.activity_main_text_recording));
        assertEquals(app.getString(R.string.time_recorded_text_pattern_zero), text(activity, R.id.activity_main_time_recorded));
        assertEquals("15", text(activity, R.id.tv_custom_time));
        controller.destroy();

        // five launches on the first day: the count is reached, the days are not
        for (int i = 2; i <= 5; i++)
            Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertFalse(dialogShown());
        // idleFor moves the main looper clock three days ahead, so the sixth launch meets the day
        // condition as well as the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(3));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(dialogShown());
    }

    @Test
    public void customMinutesAreChosenOnLongPressAndAskedFor()
    {
        MainActivity activity = launch();
        activity.findViewById(R.id.activity_main_button_bit_2).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.dialog_set_custom_time_seek_bar)).setProgress(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30", text(activity, R.id.tv_custom_time));

        activity.findViewById(R.id.activity_main_button_bit_2).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), service.getComponent().getClassName());
        // A plain click then uses the custom value: 30 * 60 * 1000 = 1800000 ms between start and
        // finish.
        assertEquals(30 * 60 * 1000, service.getLongExtra("finish", 0) - service.getLongExtra("start", 0));
    }

    @Test
    public void shareOffersTheSpreadTheWordText()
    {
        launch().findViewById(R.id.activity_main_share_button).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT, and its text must be the
        // spread_word_message string.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.spread_word_message), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
