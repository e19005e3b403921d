/*
 * Drives feed generation end to end. setUp feeds a fake microphone through Device, and record()
 * makes MobileAudioRecorder write one sound chunk per given duration. generateFeed() clicks the
 * generate button in BITActivity, runs the queued job with JobRunner, checks the finish
 * notification and counts the files in the record folder. The tests check that speech gives one
 * output file that a second run does not duplicate, and that silent input gives none.
 */
package com.renrivex.jobs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.common.helpers.StorageHelper;
import com.common.recoders.MobileAudioRecorder;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.activities.bit.BITActivity;
import com.renrivex.device.Device;
import com.renrivex.device.JobRunner;
import com.renrivex.helpers.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class FeedGenerationJobTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // 3 s of a 300 Hz voice-band tone, then 1 s of silence
        short[] mic = new short[32000];
        // At 8000 samples per second, the 24000 tone samples last 3 s and the 8000 remaining zeros
        // 1 s. Amplitude 8000 is about a quarter of the short range.
        for (int i = 0; i < 24000; i++)
            mic[i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 8000));
        Device.install(mic);
        app = RuntimeEnvironment.getApplication();
    }

    private void record(long... chunkMillis) throws Exception {
        MobileAudioRecorder recorder = MobileAudioRecorder.getInstance();
        recorder.start(app);
        for (int i = 0; i < chunkMillis.length; i++) {
            // Each sleep sets how long a chunk records, and restartMicRecording between durations
            // starts the next chunk, so record(3000, 3000) gives the two chunks the test then
            // counts.
            Thread.sleep(chunkMillis[i]);
            if (i + 1 < chunkMillis.length)
                recorder.restartMicRecording(app);
        }
        recorder.stop(app);
    }

    private int generateFeed() throws Exception {
        BITActivity activity = Robolectric.buildActivity(BITActivity.class).setup().get();
        activity.findViewById(R.id.tv_generate_feed).performClick();
        JobRunner.runPending(app);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHelper.FEED_GENERATION_ID);
        // Matching the finish text shows the job ran to its end before the record folder is
        // counted.
        assertEquals(app.getString(R.string.notification_feed_generation_finish_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return StorageHelper.getRecordFolder().list().length;
    }

    @Test
    public void generateFeedWritesTheSpeechOfNewChunksOnce() throws Exception {
        record(3000, 3000);
        assertEquals(2, StorageHelper.getSoundFolder(app).list().length);

        assertEquals(1, generateFeed());
        // A second run with no new recording must keep the count at 1, so chunks already processed
        // are not written again.
        assertEquals(1, generateFeed());
    }

    @Test
    public void silentChunkGivesNoOutput() throws Exception {
        // Replaces the tone installed by setUp with 1 s of zero samples, so the recorded chunk
        // holds only silence.
        Device.install(new short[8000]);
        record(1500);

        assertEquals(0, generateFeed());
    }
}
