package com.renrivex.activities.bit;

import android.app.Application;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.helpers.RecordHelper;
import com.common.helpers.StorageHelper;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.Records;
import com.renrivex.activities.bit.models.TrackList;
import com.renrivex.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        sounds = StorageHelper.getSoundFolder(app);
        for (File file : sounds.listFiles())
            file.delete();
    }

    /** A 20 s chunk ending at end. */
    private File chunk(String name, long end) throws Exception
    {
        File file = Records.pack(new File(sounds, name), 20);
        assertTrue(file.setLastModified(end));
        return file;
    }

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

    private static void awaitMessage(BITActivity activity, int text) throws InterruptedException
    {
        Records.await(() -> shows(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    /** Turns the ring one step back per move, then lets go. */
    private static void turnBack(View ring, int steps)
    {
        float cx = ring.getWidth() / 2f;
        float cy = ring.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, cx, cy - 100, 0));
        double angle = 0;
        for (int i = 0; i < steps; i++)
        {
            angle -= Math.toRadians(3.7);
            ring.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                    cx + (float) (100 * Math.sin(angle)), cy - (float) (100 * Math.cos(angle)), 0));
            angle = -Math.toRadians(3.6 * (i + 1));
        }
        ring.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, cx, cy - 100, 0));
    }

    @Test
    public void releasedRingPlaysFromPickedTimeThenSavesAndDeletes() throws Exception
    {
        long now = System.currentTimeMillis();
        File old = chunk("old.m4a", now - 3600000);
        File recent = chunk("recent.m4a", now - 1000);
        long recentStart = recent.lastModified() - RecordHelper.getDuration(recent.getAbsolutePath());
        BITActivity activity = Robolectric.buildActivity(BITActivity.class).setup().get();
        BITViewModel viewModel = ViewModelProviders.of(activity).get(BITViewModel.class);
        Records.await(() -> viewModel.trackListLiveData().getValue() != null);

        long firstPick = viewModel.timeLiveData().getValue().getTimeInMillis();
        turnBack(activity.findViewById(R.id.sw_ring), 3);
        long pick = viewModel.timeLiveData().getValue().getTimeInMillis();
        assertEquals(firstPick - 3000, pick);
        Records.await(() -> viewModel.trackListLiveData().getValue().offset == pick - recentStart);
        TrackList tracks = viewModel.trackListLiveData().getValue();
        assertEquals(1, tracks.files.size());
        assertEquals(recent, tracks.files.get(0));
        ImageView playerImage = activity.findViewById(R.id.iv_player_image);
        Records.await(() -> shadowOf(playerImage.getDrawable()).getCreatedFromResId() == R.drawable.pause);

        activity.findViewById(R.id.rl_left_button).performClick();
        awaitMessage(activity, R.string.record_was_saved);
        File saved = new File(StorageHelper.getRecordFolder(), new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date(pick - 120000)) + ".m4a");
        assertEquals(pick - recentStart, RecordHelper.getDuration(saved.getAbsolutePath()), 128);

        activity.findViewById(R.id.tv_mode_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.delete_mode),
                ((TextView) activity.findViewById(R.id.tv_header)).getText().toString());
        activity.findViewById(R.id.rl_middle_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitMessage(activity, R.string.there_is_no_record);
        assertFalse(recent.exists());
        assertTrue(old.exists());
        assertTrue(saved.exists());
    }

    @Test
    public void noChunksShowsNoRecord() throws Exception
    {
        BITActivity activity = Robolectric.buildActivity(BITActivity.class).setup().get();
        awaitMessage(activity, R.string.there_is_no_record);
        assertFalse(activity.findViewById(R.id.rl_player_button).isEnabled());
    }
}
