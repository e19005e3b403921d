/* Stand-in for the device's MediaMuxer (Robolectric shadow): writes an MP4 with mp4a audio tracks on stop. */
package com.renrivex.device;

import android.media.MediaMuxer;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.SLConfigDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import dalvik.system.CloseGuard;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxerMp4 {
    private static final Map<Long, Movie> movies = new ConcurrentHashMap<>();
    private static final Map<Long, String> paths = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    @RealObject
    private MediaMuxer realMuxer;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // format is ignored and every output is MP4, whereas MediaMuxer also writes WebM and
        // rejects an unknown format. The file stays empty until nativeStop writes the whole movie,
        // while the device's muxer writes samples as they arrive.
        new FileOutputStream(path).close();
        long id = ids.incrementAndGet();
        movies.put(id, new Movie());
        paths.put(id, path);
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mCloseGuard", CloseGuard.get());
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mLastTrackIndex", -1);
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mNativeObject", id);
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mState", 0);
    }

    @Implementation
    protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
        Map<String, Object> format = new HashMap<>();
        for (int i = 0; i < keys.length; i++)
            format.put(keys[i], values[i]);
        Movie movie = movies.get(id);
        // Every track is built as an AAC audio track, so a video format, which has no sample-rate,
        // fails here, while MediaMuxer also takes video tracks.
        movie.addTrack(new AudioTrack(format));
        return movie.getTracks().size() - 1;
    }

    @Implementation
    protected static void nativeWriteSampleData(long id, int track, ByteBuffer buf, int offset, int size, long timeUs, int flags) {
        // flags is ignored, so no sample is marked as a key frame or as codec config, unlike
        // MediaMuxer.
        byte[] data = new byte[size];
        ByteBuffer src = buf.duplicate();
        src.position(offset);
        src.get(data);
        ((AudioTrack) movies.get(id).getTracks().get(track)).add(data, timeUs);
    }

    @Implementation
    protected static void nativeStop(long id) {
        try (FileOutputStream out = new FileOutputStream(paths.remove(id))) {
            new DefaultMp4Builder().build(movies.remove(id)).writeContainer(out.getChannel());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class AudioTrack extends AbstractTrack {
        private final TrackMetaData meta = new TrackMetaData();
        private final SampleDescriptionBox stsd = new SampleDescriptionBox();
        private final List<Sample> samples = new ArrayList<>();
        private final List<Long> times = new ArrayList<>();
        private final int channels;

        AudioTrack(Map<String, Object> format) {
            super("audio");
            int rate = (Integer) format.get("sample-rate");
            channels = (Integer) format.get("channel-count");
            meta.setTimescale(rate);
            meta.setLanguage("eng");

            AudioSampleEntry entry = new AudioSampleEntry("mp4a");
            entry.setDataReferenceIndex(1);
            entry.setChannelCount(channels);
            entry.setSampleRate(rate);
            entry.setSampleSize(16);

            AudioSpecificConfig config = new AudioSpecificConfig();
            try {
                ByteBuffer csd = ((ByteBuffer) format.get("csd-0")).duplicate();
                config.parse(5, ByteBuffer.allocate(1 + csd.remaining()).put((byte) csd.remaining()).put(csd).flip());
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            DecoderConfigDescriptor decoder = new DecoderConfigDescriptor();
            decoder.setObjectTypeIndication(0x40);
            decoder.setStreamType(5);
            decoder.setBufferSizeDB(1536);
            decoder.setMaxBitRate(rate * channels * 16L);
            decoder.setAvgBitRate(rate * channels * 16L);
            decoder.setAudioSpecificInfo(config);
            SLConfigDescriptor sl = new SLConfigDescriptor();
            sl.setPredefined(2);
            ESDescriptor es = new ESDescriptor();
            es.setDecoderConfigDescriptor(decoder);
            es.setSlConfigDescriptor(sl);
            ESDescriptorBox esds = new ESDescriptorBox();
            esds.setEsDescriptor(es);
            entry.addBox(esds);
            stsd.addBox(entry);
        }

        void add(byte[] data, long timeUs) {
            samples.add(new SampleImpl(ByteBuffer.wrap(data)));
            times.add(timeUs);
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return stsd;
        }

        @Override
        public long[] getSampleDurations() {
            long[] durations = new long[times.size()];
            long scale = meta.getTimescale();
            for (int i = 0; i + 1 < durations.length; i++)
                durations[i] = Math.round((times.get(i + 1) - times.get(i)) * scale / 1e6);
            // the pass-through encoder's frames are 16-bit PCM, so the last one lasts its sample count
            if (durations.length > 0)
                durations[durations.length - 1] = samples.get(durations.length - 1).getSize() / (2 * channels);
            return durations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return meta;
        }

        @Override
        public String getHandler() {
            return "soun";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }
}
