package com.renrivex;

import android.os.Looper;

import com.common.codecs.AACFilePacker;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test data and waits shared by the record screens' tests. */
public final class Records {
    private Records() {
    }

    /** Packs seconds of a 440 Hz tone as the recorder would, 8 kHz mono. */
    public static File pack(File file, int seconds) throws IOException {
        short[] samples = new short[8000 * seconds];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
        AACFilePacker packer = new AACFilePacker(file, 8000);
        packer.writeSamples(samples);
        packer.release();
        return file;
    }

    /** Runs the main looper on until done holds, letting loader threads deliver. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
