package com.renrivex;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.common.codecs.AACFilePacker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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

    /** Saves a one-colour 640x360 PNG (a shared video's frame size) and adds it to the media store's images, as a picker would find it. */
    public static Uri picture(Context context, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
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

    /** Runs the main looper on until none of the screen's loaders has a load running or waiting to deliver, as their dump tells. */
    public static void awaitLoads(FragmentActivity screen) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> {
            StringWriter dump = new StringWriter();
            screen.getSupportLoaderManager().dump("", null, new PrintWriter(dump), null);
            String text = dump.toString();
            return !text.contains("mTask=") && !text.contains("mCancellingTask=");
        });
    }
}
