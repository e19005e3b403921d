/*
 * Drives real recording through MainActivity and MediaRecorderService with a known sample pattern
 * given to Device, then decodes the written files and compares them sample by sample. Robolectric
 * only records service start intents, so each test takes the intent with nextService and runs it
 * through a ServiceController. setUp empties the sound folder and tearDown stops the recorder
 * singleton, so no chunk or running recording carries over between tests. The timing checks rely
 * on real sleeps, with tolerances for how long the recorder actually ran.
 */
package com.renrivex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.common.codecs.FileExtractor;
import com.common.helpers.RecordHelper;
import com.common.helpers.StorageHelper;
import com.common.recoders.MobileAudioRecorder;
import com.common.services.RecordService;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.device.Device;
import com.renrivex.services.MediaRecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainActivityRecordingTest
{
    /**
     * A ramp of 1000 samples with value i*31 - 15000, running from -15000 at i=0 to 15969 at
     * i=999, all within short range; signal repeats it to predict what was recorded.
     */
    static final short[] SIGNAL = new short[1000];

    static
    {
        for (int i = 0; i < SIGNAL.length; i++)
            SIGNAL[i] = (short) (i * 31 - 15000);
    }

    private Application app;

    @Before
    public void setUp()
    {
        Device.install(SIGNAL);
        app = RuntimeEnvironment.getApplication();
        for (File file : StorageHelper.getSoundFolder(app).listFiles())
            file.delete();
    }

    @After
    public void tearDown()
    {
        MobileAudioRecorder.getInstance().stop(app);
    }

    /** The next started intent for the given service, skipping the others. */
    static Intent nextService(Application app, Class<?> service)
    {
        Intent intent;
        do
        {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        // Skipped intents are consumed from the shadow queue, and null comes back once the queue
        // is empty, which the permission test uses to show that nothing was started.
        return intent;
    }

    static short[] decode(File file)
    {
        FileExtractor extractor;
        try
        {
            extractor = new FileExtractor(file);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        // Asks for Integer.MAX_VALUE samples so one call covers the whole file, and releases the
        // extractor before copying the boxed values.
        List<Short> list = extractor.readNextSamples(Integer.MAX_VALUE);
        extractor.release();
        short[] samples = new short[list.size()];
        for (int i = 0; i < samples.length; i++)
            samples[i] = list.get(i);
        return samples;
    }

    static short[] signal(int count)
    {
        short[] samples = new short[count];
        // The index wraps modulo 1000, e.g. sample 1003 equals SIGNAL[3], which matches a
        // recording that begins at the start of the pattern.
        for (int i = 0; i < count; i++)
            samples[i] = SIGNAL[i % SIGNAL.length];
        return samples;
    }

    private String recordingText(MainActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.activity_main_text_recording)).getText().toString();
    }

    @Test
    public void switchRecordsAndStops() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long recordedBefore = MobileAudioRecorder.getRecordedTime(app);

        activity.findViewById(R.id.activity_main_switcher).performClick();
        ServiceController<MediaRecorderService> service = Robolectric.buildService(
                MediaRecorderService.class, nextService(app, MediaRecorderService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recording", recordingText(activity));
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        // The ongoing notification's first action must carry the pause intent.
        assertEquals("android.media.intent.action.PAUSE",
                shadowOf(ongoing.actions[0].actionIntent).getSavedIntent().getAction());

        // Real time passes so the recorder captures about 1.5 s; the output file is read while
        // recording is still on.
        Thread.sleep(1500);
        File chunk = MobileAudioRecorder.getInstance().getOutputFile();
        activity.findViewById(R.id.activity_main_switcher).performClick();
        Intent stop = nextService(app, MediaRecorderService.class);
        assertEquals("android.media.intent.action.STOP", stop.getAction());
        // The STOP intent goes to the same service instance with start id 2, as a second command
        // would on a device.
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Not recording", recordingText(activity));
        assertEquals(StorageHelper.getSoundFolder(app), chunk.getParentFile());
        long recorded = MobileAudioRecorder.getRecordedTime(app) - recordedBefore;
        // At least 1400 ms, rather than 1500, allows for the recorder starting a little after the
        // sleep began.
        assertTrue(recorded >= 1400);
        // The file's duration must agree with the recorder's own recorded time to within 1 ms.
        assertEquals(recorded, RecordHelper.getDuration(chunk.getAbsolutePath()), 1);
        short[] samples = decode(chunk);
        assertArrayEquals(signal(samples.length), samples);
        // Eight samples per millisecond are expected, e.g. 1500 ms gives 12000 samples, within 8.
        assertEquals(recorded * 8, samples.length, 8);
    }

    @Test
    public void switchWithoutPermissionAsksForIt()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.activity_main_switcher).performClick();
        // Without RECORD_AUDIO the switcher only shows a dialog; its positive button leads to the
        // runtime request.
        assertNull(nextService(app, MediaRecorderService.class));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);

        // The results pass request code 100 directly; a denial starts nothing, and a later grant
        // with the same code starts the service with PLAY.
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextService(app, MediaRecorderService.class));
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("android.media.intent.action.PLAY", nextService(app, MediaRecorderService.class).getAction());
    }

    @Test
    public void launchResumesRecordingLeftOn()
    {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // commit writes synchronously, so the flag is stored before setup runs the activity's
        // creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("recordingEnabled", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("android.media.intent.action.PLAY", nextService(app, MediaRecorderService.class).getAction());
    }

    @Test
    public void twoMinuteButtonSavesRecentPast() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.activity_main_switcher).performClick();
        Robolectric.buildService(MediaRecorderService.class, nextService(app, MediaRecorderService.class))
                .create().startCommand(0, 1);
        Thread.sleep(2000);

        long recorded = MobileAudioRecorder.getRecordedTime(app);
        // Pressing bit_1 asks RecordService to save a time window; finish minus start must be
        // 120000 ms, two minutes.
        activity.findViewById(R.id.activity_main_button_bit_1).performClick();
        Intent save = nextService(app, RecordService.class);
        long start = save.getLongExtra("start", 0);
        assertEquals(120000, save.getLongExtra("finish", 0) - start);
        Robolectric.buildService(RecordService.class, save).create().startCommand(0, 1);
        // Polls up to 200 times at 20 ms, about four seconds, idling the main looper each time so
        // the service's toast can be posted.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The saved file is named from the window start, formatted with Locale.US so the digits do
        // not depend on the default locale.
        File saved = new File(StorageHelper.getRecordFolder(),
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date(start)) + ".m4a");
        long duration = RecordHelper.getDuration(saved.getAbsolutePath());
        // Only about 2 s had been recorded, so the saved file holds what exists rather than the
        // full two minutes, and must match the recorded time within 300 ms.
        assertEquals(recorded, duration, 300);
        short[] samples = decode(saved);
        assertArrayEquals(signal(samples.length), samples);
        // The expected text pads the seconds with one zero, e.g. 2040 ms gives Saved 0:02 of
        // recording, so it holds only for durations under ten seconds.
        assertEquals("Saved 0:0" + duration / 1000 + " of recording", ShadowToast.getTextOfLatestToast());
    }
}
