/*
 * Builds shareable media from a recording: buildAudio writes the audio with a bundled watermark
 * clip placed in front of it, and buildVideo turns that signed audio plus one preview bitmap into
 * an MP4. The video route runs appendWatermark, reads the signed audio's length, and encodes the
 * bitmap with jcodec as one frame lasting that long. It then uses mp4parser to add the audio track
 * to that silent video. Intermediate files are named by adding fixed suffixes to the source and
 * destination paths, and they are deleted on success and failure alike. Both public methods lock
 * the class, so builds run one at a time.
 */
package com.renrivex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

public final class SharingFilesGenerator {
    /**
     * Asset holding the watermark clip; it is extracted to the source path plus WATERMARK_SUFFIX
     * so mp4parser can open it as a file.
     */
    private static final String WATERMARK_ASSETS_PATH = "watermark.m4a";
    private static final String WATERMARK_SUFFIX = ".watermark.m4a";
    private static final String SILENT_VIDEO_SUFFIX = ".silent.mp4";
    private static final String SIGNED_SUFFIX = ".signed.m4a";

    private SharingFilesGenerator() {

    }

    /**
     * Returns true only if mix wrote destinationPath. For audio /x/a.m4a and destination /x/v.mp4,
     * the temporary files are /x/a.m4a.signed.m4a and /x/v.mp4.silent.mp4. Once the silent video
     * step is reached, both are removed on every path.
     */
    public synchronized static boolean buildVideo(final Context context, final String audioPath,
                                                  final Bitmap previewBitmap, final String destinationPath) {
        // Null sends the signed copy to the source path plus SIGNED_SUFFIX; audioPath itself comes
        // back when watermarking is skipped.
        final String signedFileName = appendWatermark(context, audioPath, null);
        // The duration in milliseconds sets the frame rate, so the single frame lasts as long as
        // the audio. Audio that can't be read, such as a record whose file is gone, builds nothing.
        final int duration;
        try {
            duration = getAudioDuration(context, signedFileName);
        } catch (final RuntimeException ex) {
            Log.e(SharingFilesGenerator.class.getName(), ex.getMessage(), ex);
            return false;
        }
        final String silentVideoPath = destinationPath + SILENT_VIDEO_SUFFIX;
        if (!createSilentVideo(previewBitmap, duration, silentVideoPath)) {
            final File f = new File(silentVideoPath);
            if (f.exists()) {
                f.delete();
            }
            // Equality means watermarking fell back and signedFileName is the caller's own source
            // file, which must not be deleted.
            if (!signedFileName.equals(audioPath)) {
                final File signedFile = new File(signedFileName);
                if (signedFile.exists()) {
                    signedFile.delete();
                }
            }
            return false;
        }
        final boolean isMixed = mix(silentVideoPath, signedFileName, destinationPath);
        final File f = new File(silentVideoPath);
        if (f.exists()) {
            f.delete();
        }
        if (!signedFileName.equals(audioPath)) {
            final File signedFile = new File(signedFileName);
            if (signedFile.exists()) {
                signedFile.delete();
            }
        }
        return isMixed;
    }

    /**
     * Writes the watermarked audio to destinationPath. If watermarking falls back to the source
     * path, the unsigned audio is copied there instead. Copy failures are logged and return false.
     */
    public synchronized static boolean buildAudio(final Context context, final String audioPath,
                                                  final String destinationPath) {
        try {
            final String signedFileName = appendWatermark(context, audioPath, destinationPath);
            // With a destination given, appendWatermark returns destinationPath on success and
            // audioPath on fallback, so a mismatch means nothing was written there.
            if (!signedFileName.equals(destinationPath)) {
                final File destinationFile = new File(destinationPath);
                copy(new File(audioPath), destinationFile);
            }
            return true;
        } catch (final IOException ex) {
            Log.e(SharingFilesGenerator.class.getName(), ex.getMessage(), ex);
            return false;
        }
    }

    private static void copy(final File src, final File dst) throws IOException {
        try (final InputStream in = new FileInputStream(src)) {
            try (final OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                final byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file; with this non-empty buffer it never returns 0.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Gives the duration metadata in milliseconds; when none is found, parseInt throws
     * NumberFormatException, which buildVideo catches.
     */
    private static int getAudioDuration(final Context context, final String path) {
        final Uri audioUri = Uri.fromFile(new File(path));
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, audioUri);
        final String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (final IOException ex) {
            Log.e(SharingFilesGenerator.class.getName(), ex.getMessage(), ex);
        }
        return Integer.parseInt(time);
    }

    /**
     * Writes an audio file whose one track is the watermark's first track followed by the source's
     * first track, and returns that file's path. The output goes to destinationPath or, when that
     * is null, to the source path plus SIGNED_SUFFIX. If the asset can't be extracted or mp4parser
     * throws IOException, audioPath is returned, which callers compare against.
     */
    private static String appendWatermark(final Context context, final String audioPath,
                                          final String destinationPath) {
        final File watermarkFile = AssetsExtractor.copyFromAssets(context,
                WATERMARK_ASSETS_PATH, audioPath + WATERMARK_SUFFIX);
        if (watermarkFile == null) {
            return audioPath;
        } else {
            try {
                final Movie watermarkMovie = MovieCreator.build(new FileDataSourceImpl(watermarkFile));
                final Movie audioMovie = MovieCreator.build(audioPath);
                final Movie result = new Movie();
                // AppendTrack keeps argument order, so the watermark is heard before the
                // recording.
                result.addTrack(new AppendTrack(watermarkMovie.getTracks().get(0),
                        audioMovie.getTracks().get(0)));
                final Container out = new DefaultMp4Builder().build(result);
                String newFileName = destinationPath;
                if (newFileName == null) {
                    newFileName = audioPath + SIGNED_SUFFIX;
                }
                try (final FileOutputStream fos = new FileOutputStream(newFileName)) {
                    out.writeContainer(fos.getChannel());
                }
                if (watermarkFile.exists()) {
                    watermarkFile.delete();
                }
                return newFileName;
            } catch (final IOException ex) {
                Log.e(SharingFilesGenerator.class.getName(), ex.getMessage(), ex);
                if (watermarkFile.exists()) {
                    watermarkFile.delete();
                }
                // A signed copy left half written is removed, since the source path comes back.
                final File signedFile = new File(audioPath + SIGNED_SUFFIX);
                if (signedFile.exists()) {
                    signedFile.delete();
                }
                return audioPath;
            }
        }
    }

    /**
     * The rate of 1000/duration frames per second makes the single frame last duration
     * milliseconds: for 4000 ms the rate is a quarter frame per second, so the frame covers 4
     * seconds.
     */
    private static boolean createSilentVideo(final Bitmap previewBitmap, final int duration,
                                             final String silentVideoPath) {
        FileChannelWrapper out = null;
        try {
            out = NIOUtils.writableFileChannel(silentVideoPath);
            final Rational fps = Rational.R(1000, duration);
            final AndroidSequenceEncoder encoder = new AndroidSequenceEncoder(out, fps);
            encoder.encodeImage(previewBitmap);
            encoder.finish();

            NIOUtils.closeQuietly(out);
            return true;
        } catch (final IOException ex) {
            Log.e(SharingFilesGenerator.class.getName(), ex.getMessage(), ex);
            NIOUtils.closeQuietly(out);
            return false;
        }
    }

    /**
     * Adds the audio's first track to the silent video's tracks and writes the result to
     * destinationPath; on IOException it closes what was opened and returns false.
     */
    private static boolean mix(final String silentVideoPath, final String audioPath,
                               final String destinationPath) {
        OutputStreamByteChannel channel = null;
        FileOutputStream fos = null;
        try {
            final Movie video = MovieCreator.build(silentVideoPath);
            final Movie audio = MovieCreator.build(audioPath);
            final Track audioTrack = audio.getTracks().get(0);
            video.addTrack(audioTrack);
            final Container out = new DefaultMp4Builder().build(video);
            fos = new FileOutputStream(destinationPath);
            channel = new OutputStreamByteChannel(fos);
            out.writeContainer(channel);
            // This close only marks the adapter closed; closing fos releases the file.
            channel.close();
            fos.close();
            return true;
        } catch (final IOException ex) {
            Log.e(SharingFilesGenerator.class.getName(), ex.getMessage(), ex);
            if (channel != null && channel.isOpen()) {
                try {
                    channel.close();
                } catch (final IOException e) {
                    Log.e(SharingFilesGenerator.class.getName(), ex.getMessage(), ex);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (final IOException e) {
                    Log.e(SharingFilesGenerator.class.getName(), ex.getMessage(), ex);
                }
            }
            return false;
        }
    }

    /**
     * Lets writeContainer write into a plain OutputStream. close only clears isOpen and leaves the
     * stream for its owner to close.
     */
    private static class OutputStreamByteChannel implements WritableByteChannel {
        private final OutputStream outputStream;
        private boolean isOpen = true;

        private OutputStreamByteChannel(final OutputStream outputStream) {
            this.outputStream = outputStream;
        }

        @Override
        public int write(final ByteBuffer src) throws IOException {
            // Drains every remaining byte of src, moving its position to the limit, and reports
            // that count as written.
            int result = src.remaining();
            byte[] bytes = new byte[result];
            src.get(bytes);
            outputStream.write(bytes);
            return result;
        }

        @Override
        public boolean isOpen() {
            return isOpen;
        }

        @Override
        public void close() throws IOException {
            isOpen = false;
        }
    }
}
