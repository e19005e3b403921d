/*
 * Trims a record made by Records.pack through EditActivity: the seek bars choose 2000 to 6000 ms,
 * and the save button writes that part as a new file in the same record folder.
 */
package com.renrivex.activities;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.common.helpers.RecordHelper;
import com.common.helpers.StorageHelper;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.Records;
import com.renrivex.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class EditActivityTest {
    @Before
    public void setUp() throws Exception {
        Device.install(new short[]{0});
    }

    @Test
    public void trimSavesTheChosenPart() throws Exception {
        File record = Records.pack(new File(StorageHelper.getRecordFolder(), "Talk.m4a"), 10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("filename", record.getPath()).putExtra("uri", "content://media/external/audio/media/1");
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ((SeekBar) activity.findViewById(R.id.activity_edit_start_seek_bar)).setProgress(2000);
        ((SeekBar) activity.findViewById(R.id.activity_edit_end_seek_bar)).setProgress(6000);
        activity.findViewById(R.id.activity_edit_save_button).performClick();
        // Idling the main looper runs the work the save click posted, so the cut file exists
        // before it is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected name appends start and end in milliseconds to the base name, and its
        // duration must be 6000 - 2000 = 4000 ms, within 130 ms.
        File cut = new File(StorageHelper.getRecordFolder(), "Talk_2000-6000.m4a");
        assertEquals(4000, RecordHelper.getDuration(cut.getPath()), 130);
    }
}
