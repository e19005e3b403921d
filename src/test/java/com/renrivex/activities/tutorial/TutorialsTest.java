/*
 * Pages through three tutorial screens built on AppIntro: the full tutorial, the feed tutorial and
 * the back-in-time one. press clicks a button by id and idles the main looper, slide reads the
 * pager's position, and pageThrough combines them to reach the last slide. The test checks that
 * Done and Skip finish the tutorial and that the feed and back-in-time tutorials record that they
 * were shown. A back press only moves back a slide.
 */
package com.renrivex.activities.tutorial;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renrivex.AppTestRunner;
import com.renrivex.device.Device;
import com.github.paolorotolo.appintro.AppIntro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class TutorialsTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        Device.install(new short[]{0});
    }

    private static void press(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int slide(Activity activity)
    {
        return ((ViewPager) activity.findViewById(AppIntro.PAGER_ID)).getCurrentItem();
    }

    /** Pages with Next to the last slide, where only Done is offered. */
    private static void pageThrough(Activity activity, int slides)
    {
        // A tutorial of n slides needs n - 1 presses of Next to reach its last slide.
        for (int i = 1; i < slides; i++)
            press(activity, AppIntro.NEXT_BUTTON_ID);
        assertEquals(slides - 1, slide(activity));
        // On the last slide the Next button is GONE, so Done is the only way forward.
        assertEquals(View.GONE, activity.findViewById(AppIntro.NEXT_BUTTON_ID).getVisibility());
    }

    @Test
    public void tutorialsPageThroughAndCloseMarkingFeedAndBackInTime()
    {
        Activity full = Robolectric.buildActivity(FullTutorialActivity.class).setup().get();
        // The full tutorial has ten slides, so nine presses of Next reach the last one.
        pageThrough(full, 10);
        press(full, AppIntro.DONE_BUTTON_ID);
        assertTrue(full.isFinishing());

        // a rotation recreates the slides from their saved state
        Activity feed = Robolectric.buildActivity(FeedTutorialActivity.class).setup().recreate().get();
        pageThrough(feed, 3);
        press(feed, AppIntro.DONE_BUTTON_ID);
        assertTrue(feed.isFinishing() && FeedTutorialActivity.wasShown(app));

        Activity bit = Robolectric.buildActivity(BITTutorialActivity.class).setup().get();
        press(bit, AppIntro.NEXT_BUTTON_ID);
        // A back press from slide 1 returns to slide 0; it neither finishes the tutorial nor marks
        // it as shown. Skip then does both.
        bit.onBackPressed();
        assertEquals(0, slide(bit));
        assertFalse(bit.isFinishing() || BITTutorialActivity.wasShown(app));
        press(bit, AppIntro.SKIP_BUTTON_ID);
        assertTrue(bit.isFinishing() && BITTutorialActivity.wasShown(app));
    }
}
