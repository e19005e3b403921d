package com.renrivex.activities;

import android.widget.TextView;

import com.renrivex.AppTestRunner;
import com.renrivex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launchShowsMainScreen()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Not recording",
                ((TextView) activity.findViewById(R.id.activity_main_text_recording)).getText().toString());
        assertEquals("15", ((TextView) activity.findViewById(R.id.tv_custom_time)).getText().toString());
    }
}
