/*
 * Builds two AAC chunks on one timeline and checks how SaveLastUtil.findFiles picks chunks for a
 * time window and how mergeFiles cuts them into one file. A window over the gap returns both
 * chunks and merges a's last second with b's first. A window wholly inside the gap finds nothing,
 * and merging writes no file.
 */
package com.common.helpers;

import android.app.Application;

import com.common.codecs.AACFilePacker;
import com.common.codecs.FileExtractor;
import com.common.recoders.MobileAudioRecorder;
import com.renrivex.AppTestRunner;
import com.renrivex.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class SaveLastUtilTest
{
    private static final long T0 = 1500000000000L;

    private Application app;
    private File a;
    private File b;

    @Before
    public void setUp() throws Exception
    {
        Device.install(new short[1]);
        app = RuntimeEnvironment.getApplication();
        File sounds = StorageHelper.getSoundFolder(app);
        // two 2 s chunks, [T0, T0+2s] and [T0+5s, T0+7s], with values telling them apart
        a = chunk(new File(sounds, "a.m4a"), 0, T0 + 2000);
        // Bases 0 and -20000 give a the values 0 to 15999 and b the values -20000 to -4001, so
        // every decoded sample shows which chunk it came from.
        b = chunk(new File(sounds, "b.m4a"), -20000, T0 + 7000);
    }

    private static File chunk(File file, int base, long end) throws Exception
    {
        // 16000 samples at 8000 Hz make 2 s; the chunk's end time goes in as the file's
        // modification time.
        AACFilePacker packer = new AACFilePacker(file, 8000);
        packer.writeSamples(samples(base, 0, 16000));
        packer.release();
        assertTrue(file.setLastModified(end));
        return file;
    }

    private static short[] samples(int base, int from, int to)
    {
        // Sample i holds base + i; for example, samples(0, 8192, 16000) gives 8192 to 15999, which
        // is 7808 values.
        short[] samples = new short[to - from];
        for (int i = from; i < to; i++)
            samples[i - from] = (short) (base + i);
        return samples;
    }

    @Test
    public void windowAcrossGapJoinsBothCuts() throws Exception
    {
        File[] found = SaveLastUtil.findFiles(app, MobileAudioRecorder.getInstance(), T0 + 1000, T0 + 6000);
        assertArrayEquals(new File[]{a, b}, found);

        File out = new File(app.getCacheDir(), "out.m4a");
        assertTrue(SaveLastUtil.mergeFiles(Arrays.asList(found), T0 + 1000, T0 + 6000, out));
        assertEquals(2000, RecordHelper.getDuration(out.getAbsolutePath()));
        // frames of 1024 samples: a from its frame at 1.024 s, b up to its frame ending at 1.024 s
        FileExtractor extractor = new FileExtractor(out);
        List<Short> decoded = extractor.readNextSamples(Integer.MAX_VALUE);
        extractor.release();
        short[] expected = new short[16000];
        // a's part starts at sample 8192, the start of frame 8, and runs to its end for 7808
        // samples. b's part is its first 8192 samples, so together they make 16000.
        System.arraycopy(samples(0, 8192, 16000), 0, expected, 0, 7808);
        System.arraycopy(samples(-20000, 0, 8192), 0, expected, 7808, 8192);
        assertEquals(expected.length, decoded.size());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], (short) decoded.get(i));
    }

    @Test
    public void windowTouchingNoChunkWritesNothing()
    {
        // T0+2.5 s to T0+4.5 s lies after a's end at T0+2 s and before b's start at T0+5 s.
        assertEquals(0, SaveLastUtil.findFiles(app, MobileAudioRecorder.getInstance(), T0 + 2500, T0 + 4500).length);

        File out = new File(app.getCacheDir(), "none.m4a");
        // Even when given both chunks, mergeFiles returns false and creates no file if neither
        // overlaps the window.
        assertFalse(SaveLastUtil.mergeFiles(Arrays.asList(a, b), T0 + 2500, T0 + 4500, out));
        assertFalse(out.exists());
    }
}
