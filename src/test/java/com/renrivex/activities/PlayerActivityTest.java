package com.renrivex.activities;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.common.helpers.RecordHelper;
import com.common.helpers.StorageHelper;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.Records;
import com.renrivex.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PlayerActivityTest {
    @Before
    public void setUp() throws Exception {
        Device.install(new short[]{0});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void playerShowsTitleAndDurationAndPlays() throws Exception {
        File record = Records.pack(new File(StorageHelper.getRecordFolder(), "Walk.m4a"), 90);
        RecordHelper.writeTitle(record.getPath(), "Morning walk");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("filename", record.getPath()).putExtra("uri", "content://media/external/audio/media/1");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning walk", ((TextView) activity.findViewById(R.id.activity_player_track_name)).getText().toString());
        assertEquals("2 minutes", ((TextView) activity.findViewById(R.id.activity_player_track_duration)).getText().toString());

        ImageButton play = (ImageButton) ((PlaybackControlView) activity.findViewById(R.id.activity_player_exo_control)).getChildAt(0);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}
