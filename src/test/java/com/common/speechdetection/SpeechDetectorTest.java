/*
 * Writes 10 s of 8 kHz AAC that opens with a 300 Hz burst and is silent after it. SpeechDetector
 * then runs into a folder of its own, and the test checks how many files come back. A 2 s burst
 * gives none and a 3 s burst gives one.
 */
package com.common.speechdetection;

import com.common.codecs.AACFilePacker;
import com.renrivex.AppTestRunner;
import com.renrivex.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class SpeechDetectorTest {
    private File folder;

    @Before
    public void setUp() {
        Device.install(new short[1]);
        folder = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** 10 s of audio starting with a 300 Hz burst of the given length, then silence. */
    private List<File> detect(String name, double burstSeconds) throws Exception {
        short[] samples = new short[80000];
        // The burst fills burstSeconds × 8000 samples, for example 24000 for 3 s; the rest stays
        // 0.
        for (int i = 0; i < burstSeconds * 8000; i++)
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 8000));
        File input = new File(folder, name + ".m4a");
        AACFilePacker packer = new AACFilePacker(input, 8000);
        packer.writeSamples(samples);
        packer.release();
        // One output folder per name keeps the two calls' files apart, so the count check sees
        // only this run's output.
        File output = new File(folder, name);
        output.mkdir();
        List<File> result = SpeechDetector.newInstance(input, output).detectSpeech();
        // The returned list must match the files actually written.
        assertEquals(result.size(), output.listFiles().length);
        return result;
    }

    @Test
    public void burstBelowAQuarterOfTheWindowWritesNothing() throws Exception {
        // 2 s is 15 of the 80 packs of 128 ms (under 25 %); 3 s is 23
        assertEquals(0, detect("short", 2).size());
        assertEquals(1, detect("long", 3).size());
    }
}
