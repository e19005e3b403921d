/*
 * Checks that the scheduled cleanup job deletes sound chunks older than the savedDays preference.
 * setUp installs a one-sample microphone input through Device. The test writes the preference and
 * two back-dated chunk files, then schedules the job. JobRunner.runPending runs it, and afterwards
 * the 4-day-old file must be gone while the 2-day-old one stays.
 */
package com.renrivex.jobs;

import android.app.Application;
import android.preference.PreferenceManager;

import com.common.helpers.StorageHelper;
import com.renrivex.AppTestRunner;
import com.renrivex.device.Device;
import com.renrivex.device.JobRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class CleaningUpJobTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Device.install(new short[1]);
        app = RuntimeEnvironment.getApplication();
    }

    private File chunk(int daysAgo) throws Exception {
        File file = new File(StorageHelper.getSoundFolder(app), daysAgo + ".m4a");
        assertTrue(file.createNewFile());
        // The extra 60000 ms puts each file a minute past its whole-day age, so neither age falls
        // exactly on a day boundary.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo) - 60000);
        return file;
    }

    @Test
    public void dailyRunDeletesChunksOlderThanSavedDays() throws Exception {
        // The limit is stored as the string "3". With it, chunk(4) is past the limit and chunk(2)
        // within it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("savedDays", "3").apply();
        File old = chunk(4);
        File kept = chunk(2);
        CleaningUpJob.schedule();

        JobRunner.runPending(app);
        assertTrue(!old.exists() && kept.exists());
    }
}
