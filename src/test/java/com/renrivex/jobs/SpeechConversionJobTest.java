/*
 * Tests the nightly speech-to-text job against a local SpeechServer created with the US language
 * token. setUp gives the app a connected Wi-Fi network through the Robolectric connectivity
 * shadow. record() writes an AAC file of tone plus silence into the record folder with a chosen
 * modified time, and FeedRecordInfoPreferences holds each file's note and resulting text. One test
 * checks that each run converts one file, newest first, with its note put before the words. The
 * other checks that a language token the server refuses gives empty text.
 */
package com.renrivex.jobs;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.codecs.AACFilePacker;
import com.common.helpers.StorageHelper;
import com.common.speechtotext.SpeechToTextConverter;
import com.renrivex.AppTestRunner;
import com.renrivex.device.Device;
import com.renrivex.device.JobRunner;
import com.renrivex.device.SpeechServer;
import com.renrivex.util.FeedRecordInfoPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SpeechConversionJobTest {
    private Application app;
    private SpeechServer server;

    @Before
    public void setUp() throws Exception {
        Device.install(new short[1]);
        app = RuntimeEnvironment.getApplication();
        // Reports an active, connected Wi-Fi network so the conversion runs see the device as
        // online.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        server = new SpeechServer(SpeechToTextConverter.Language.US.token);
    }

    @After
    public void tearDown() {
        // Stopped after every test, so each test starts with a fresh server from setUp.
        server.stop();
    }

    /** Two seconds of a loud tone, then one of silence. */
    private File record(String name, long modified) throws Exception {
        // At the 8000 Hz rate passed to the packer, 24000 samples are 3 s: 16000 tone samples (2
        // s) followed by 8000 zeros (1 s).
        short[] samples = new short[24000];
        for (int i = 0; i < 16000; i++)
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 8000));
        File file = new File(StorageHelper.getRecordFolder(), name);
        AACFilePacker packer = new AACFilePacker(file, 8000);
        packer.writeSamples(samples);
        packer.release();
        // Set after release(), once the packer is done writing, so the chosen time is what orders
        // older and newer.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void nightlyRunConvertsOneRecordForAnUnpaidUserAfterItsNote() throws Exception {
        File older = record("older.m4a", System.currentTimeMillis() - 120000);
        File newer = record("newer.m4a", System.currentTimeMillis() - 60000);
        FeedRecordInfoPreferences.saveNote(app, newer.getAbsolutePath(), "Call Bob");
        SpeechConversionJob.schedule();

        // The first run converts only newer, the more recently modified file, and puts its note
        // before the recognized words. older is left without text.
        JobRunner.runPending(app);
        assertEquals("Call Bob voice voice quiet", FeedRecordInfoPreferences.loadText(app, newer.getAbsolutePath()));
        assertNull(FeedRecordInfoPreferences.loadText(app, older.getAbsolutePath()));

        // The second run takes the remaining file. It has no note, so its text is the recognized
        // words alone.
        JobRunner.runPending(app);
        assertEquals("voice voice quiet", FeedRecordInfoPreferences.loadText(app, older.getAbsolutePath()));
    }

    @Test
    public void refusedAuthorizationGivesNoText() throws Exception {
        File file = record("refused.m4a", System.currentTimeMillis());

        // TR is not the token the server was created with, so authorization is refused and convert
        // must return an empty string instead of throwing.
        assertEquals("", SpeechToTextConverter.convert(file, SpeechToTextConverter.Language.TR));
    }
}
