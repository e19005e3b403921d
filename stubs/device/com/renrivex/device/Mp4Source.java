/* Stand-in for the device's MP4 parser behind MediaExtractor and MediaMetadataRetriever (reads with mp4parser). */
package com.renrivex.device;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.boxes.apple.Utf8AppleDataBox;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.util.Path;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

final class Mp4Source {
    final List<Track> tracks;
    final long[][] timesUs;
    private final IsoFile iso;

    private Mp4Source(byte[] data) throws IOException {
        try {
            iso = new IsoFile(new MemoryDataSourceImpl(data));
            tracks = MovieCreator.build(new MemoryDataSourceImpl(data)).getTracks();
        } catch (RuntimeException e) {
            throw new IOException("not an MP4 file", e);
        }
        if (tracks.isEmpty())
            throw new IOException("no tracks");
        timesUs = new long[tracks.size()][];
        for (int t = 0; t < tracks.size(); t++) {
            long[] durations = tracks.get(t).getSampleDurations();
            long scale = tracks.get(t).getTrackMetaData().getTimescale();
            long[] times = timesUs[t] = new long[durations.length + 1];
            long sum = 0;
            // Sample times here are decode times summed from the durations, with no composition
            // offsets applied. The device's extractor reports presentation times.
            for (int i = 0; i < durations.length; i++) {
                times[i] = sum * 1000000 / scale;
                sum += durations[i];
            }
            times[durations.length] = sum * 1000000 / scale;
        }
    }

    static Mp4Source open(String path) throws IOException {
        return new Mp4Source(Files.readAllBytes(Paths.get(path)));
    }

    static Mp4Source open(FileDescriptor fd, long offset, long length) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer data = ByteBuffer.allocate((int) Math.min(length, channel.size() - offset));
        while (data.hasRemaining() && channel.read(data, offset + data.position()) > 0) {
        }
        return new Mp4Source(data.array());
    }

    static Mp4Source open(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()))
            return open(uri.getPath());
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            return open(pfd.getFileDescriptor(), 0, Long.MAX_VALUE);
        }
    }

    long durationUs(int track) {
        return timesUs[track][timesUs[track].length - 1];
    }

    long durationUs() {
        long max = 0;
        for (int t = 0; t < tracks.size(); t++)
            max = Math.max(max, durationUs(t));
        return max;
    }

    String tag(String type) {
        Utf8AppleDataBox box = Path.getPath(iso, "/moov[0]/udta[0]/meta[0]/ilst/" + type);
        return box == null ? null : box.getValue();
    }

    ByteBuffer sample(int track, int index) {
        Sample sample = tracks.get(track).getSamples().get(index);
        return sample.asByteBuffer();
    }

    MediaFormat format(int track) {
        // Only audio and visual sample entries set KEY_MIME, and AVC tracks get no csd buffers.
        // MediaExtractor gives every track a mime type, and gives AVC tracks csd-0 and csd-1.
        MediaFormat format = new MediaFormat();
        SampleEntry entry = tracks.get(track).getSampleDescriptionBox().getSampleEntry();
        if (entry instanceof AudioSampleEntry) {
            AudioSampleEntry audio = (AudioSampleEntry) entry;
            format.setString(MediaFormat.KEY_MIME, "mp4a".equals(audio.getType()) ? "audio/mp4a-latm" : "audio/" + audio.getType());
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, (int) audio.getSampleRate());
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audio.getChannelCount());
            List<ESDescriptorBox> esds = audio.getBoxes(ESDescriptorBox.class);
            if (!esds.isEmpty())
                format.setByteBuffer("csd-0", ByteBuffer.wrap(esds.get(0).getEsDescriptor()
                        .getDecoderConfigDescriptor().getAudioSpecificInfo().getConfigBytes()));
        } else if (entry instanceof VisualSampleEntry) {
            VisualSampleEntry video = (VisualSampleEntry) entry;
            format.setString(MediaFormat.KEY_MIME, "avc1".equals(video.getType()) ? "video/avc" : "video/" + video.getType());
            format.setInteger(MediaFormat.KEY_WIDTH, video.getWidth());
            format.setInteger(MediaFormat.KEY_HEIGHT, video.getHeight());
        }
        format.setLong(MediaFormat.KEY_DURATION, durationUs(track));
        int max = 0;
        for (Sample sample : tracks.get(track).getSamples())
            max = (int) Math.max(max, sample.getSize());
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max);
        return format;
    }
}
