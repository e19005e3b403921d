/*
 * Walks StartTutorialActivity through its gates, its language choice and its completion. next
 * presses Next and returns the pager's slide, so a slide that stays the same shows a gate holding.
 * Storage permission, a notification listener entry and accepted terms each let paging go on. Done
 * then opens a language dialog; cancelling it changes nothing, while OK stores the language,
 * schedules three jobs and finishes. The final step checks that MainActivity starts no other
 * activity once the tutorial has been completed.
 */
package com.renrivex.activities.tutorial;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;

import com.renrivex.AppTestRunner;
import com.renrivex.activities.MainActivity;
import com.renrivex.device.Device;
import com.renrivex.jobs.CleaningUpJob;
import com.renrivex.jobs.FeedGenerationJob;
import com.renrivex.jobs.SpeechConversionJob;
import com.common.speechtotext.SpeechToTextConverter;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.github.paolorotolo.appintro.AppIntro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class StartTutorialActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private StartTutorialActivity activity;

    @Before
    public void setUp()
    {
        Device.install(new short[]{0});
    }

    /**
     * The idle lets the click's posted paging finish before the slide is read.
     */
    private int next()
    {
        activity.findViewById(AppIntro.NEXT_BUTTON_ID).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewPager) activity.findViewById(AppIntro.PAGER_ID)).getCurrentItem();
    }

    /**
     * Returns null when no dialog has been shown or the latest one is closed, so a stale dialog is
     * not mistaken for a new one.
     */
    private static Dialog shownDialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void gatesThenLanguageThenJobsAndShownMark()
    {
        activity = Robolectric.buildActivity(StartTutorialActivity.class).setup().get();
        // The first Next stays on slide 0 and asks only for storage permission; after it is
        // granted, Next moves on.
        assertEquals(0, next());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, next());

        // Naming this package in the enabled notification listeners setting lets the next gate
        // pass; the part after the slash is a component name.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x");
        assertEquals(2, next());
        // Slide 2 shows a dialog. Dismissing it leaves paging on slide 2, and paging goes on only
        // after the terms dialog is accepted.
        shownDialog().dismiss();
        assertEquals(2, next());
        android.app.AlertDialog terms = (android.app.AlertDialog) shownDialog();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, next());

        // leaving the language dialog without OK stores nothing
        activity.findViewById(AppIntro.DONE_BUTTON_ID).performClick();
        shownDialog().cancel();
        assertFalse(activity.isFinishing() || StartTutorialActivity.wasShown(app));
        activity.findViewById(AppIntro.DONE_BUTTON_ID).performClick();
        AlertDialog language = (AlertDialog) shownDialog();
        ((RadioButton) language.findViewById(1)).setChecked(true);
        language.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SpeechToTextConverter.Language.values()[1].name,
                PreferenceManager.getDefaultSharedPreferences(app).getString("speech_language", null));
        Set<String> tags = new HashSet<>();
        for (JobRequest request : JobManager.instance().getAllJobRequests())
            tags.add(request.getTag());
        // All three jobs must be scheduled once the language is confirmed.
        assertTrue(tags.contains(SpeechConversionJob.TAG) && tags.contains(CleaningUpJob.TAG)
                && tags.contains(FeedGenerationJob.TAG));
        assertTrue(activity.isFinishing());

        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Once the tutorial is marked as shown, MainActivity opens without starting any other
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
