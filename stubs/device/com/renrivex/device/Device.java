/* Stand-in for the device's microphone, AAC codecs, mounted storage and media store under Robolectric: call install(...) before each test. */
package com.renrivex.device;

import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

public final class Device {
    private static final String AAC = "audio/mp4a-latm";
    private static final int BUFFER_SIZE = 2048;
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private static Microphone microphone;

    private Device() {
    }

    /** The app's process ends: a thread reading the microphone stops where it is and never returns. */
    public static void endProcess() {
        microphone.process++;
    }

    /** Mounts external storage, registers the pass-through AAC encoder/decoder and a microphone that plays signal in a loop at the real rate. */
    public static void install(short[] signal) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaCodec.addEncoder(AAC, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        int profile = format.containsKey(MediaFormat.KEY_AAC_PROFILE)
                                ? format.getInteger(MediaFormat.KEY_AAC_PROFILE) : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                        int rate = 0;
                        while (RATES[rate] != format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                            rate++;
                        int config = profile << 11 | rate << 7 | format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) << 3;
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
                    }
                }));
        ShadowMediaCodec.addDecoder(AAC, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
        microphone = new Microphone(signal);
        ShadowAudioRecord.setSourceProvider(microphone);
        MediaStoreProvider.install(RuntimeEnvironment.getApplication());
    }

    private static final class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
        private final short[] signal;
        private long position;
        private long due;
        private volatile int process;

        Microphone(short[] signal) {
            this.signal = signal;
        }

        private synchronized short next() {
            return signal[(int) (position++ % signal.length)];
        }

        @Override
        public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
            int rate = record.getSampleRate() * record.getChannelCount();
            int opened = process;
            return new ShadowAudioRecord.AudioRecordSource() {
                // blocking is ignored: the read always fills all size samples and sleeps until
                // they fall due, while a real AudioRecord read in non-blocking mode returns at
                // once with only what is buffered.
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    while (opened != process)
                        LockSupport.park();
                    for (int i = 0; i < size; i++)
                        data[offset + i] = next();
                    return pace(size, rate);
                }

                // Here too blocking is ignored, and an odd size leaves its last byte unwritten and
                // uncounted.
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i + 1 < size; i += 2) {
                        short s = next();
                        data[offset + i] = (byte) s;
                        data[offset + i + 1] = (byte) (s >> 8);
                    }
                    pace(size / 2, rate);
                    return size / 2 * 2;
                }
            };
        }

        // samples fall due on a clock at the record's rate; a reader late by up to 100 ms catches up
        private int pace(int samples, int rate) {
            long now = System.nanoTime();
            if (due < now - 100000000L)
                due = now;
            due += samples * 1000000000L / rate;
            long nanos = due - now;
            try {
                if (nanos > 0)
                    Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return samples;
        }
    }
}
