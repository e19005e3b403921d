/*
 * Opens an audio file, checks that it holds exactly one mono 8000 Hz AAC track, and decodes that
 * track into 16-bit PCM samples on request. The constructor validates the track and starts a
 * decoder. Each readNextSamples call then alternates between feeding compressed samples from the
 * extractor into the decoder and draining decoded buffers into a list, until enough samples are
 * gathered or the decoder reports end of stream. The end-of-stream flags persist between calls, so
 * once output has ended every further call returns an empty list. release frees the decoder and
 * the extractor together, once.
 */
package com.common.codecs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Подготавливает экстрактор к чтению аудио выборок из переданного файла
 */

public class FileExtractor
{
    /**
     * Заранее известные атрибуты входного аудио
     */
    private static final String EXPECTED_MIME = "audio/mp4a-latm";

    private static final int EXPECTED_SAMPLE_RATE = 8000;

    private static final int EXPECTED_CHANNEL_COUNT = 1;

    /**
     * Так как заранее известно, что с входного файла будет считан mono трек,
     * то к конкретному треку обращаемся через его индекс, равный 0
     */
    private static final int DEFAULT_TRACK_INDEX = 0;

    /**
     * Так как заранее известно, что входной файл не имеет других треков,
     * кроме упомянутого выше, то данную спецификацию можно считать достаточной
     * для лаконичности.
     */
    private static final int EXPECTED_TRACK_COUNT = 1;

    /**
     * A zero timeout makes dequeue calls return INFO_TRY_AGAIN_LATER at once instead of waiting,
     * so the read loop can switch from feeding to draining.
     */
    private static final long DEQUEUE_TIMEOUT 	= 0L;

    @NonNull
    private MediaExtractor extractor = new MediaExtractor();

    @NonNull
    private MediaCodec decoder;

    /**
     * Set after the empty end-of-stream buffer has been queued; from then on no more input is fed
     * to the decoder.
     */
    private boolean eosWasReached;
    /**
     * Set when the decoder emits its last buffer; later reads then return an empty list at once.
     */
    private boolean outputEosWasReached;
    private boolean released;

    public FileExtractor(@NonNull File src) throws IOException
    {
        extractor.setDataSource(src.getAbsolutePath());

        // A mismatch in track count, channel count, sample rate or MIME throws before any codec is
        // created.
        int trackCount = extractor.getTrackCount();
        if (trackCount != EXPECTED_TRACK_COUNT)
            throw new RuntimeException("trackCount = " + trackCount);

        MediaFormat mediaFormat = extractor.getTrackFormat(DEFAULT_TRACK_INDEX);

        int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (channelCount != EXPECTED_CHANNEL_COUNT)
            throw new RuntimeException("channelCount = " + channelCount);

        int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (sampleRate != EXPECTED_SAMPLE_RATE)
            throw new RuntimeException("sampleRate = " + sampleRate);

        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        if (!EXPECTED_MIME.equals(mime))
            throw new RuntimeException("mime = " + mime);

        // Selecting the track is what makes readSampleData and getSampleTime refer to it.
        extractor.selectTrack(DEFAULT_TRACK_INDEX);
        decoder = MediaCodec.createDecoderByType(mime);
        decoder.configure(mediaFormat, null, null, 0);
        decoder.start();
    }

    /**
     * @param expectedSamplesCount - ожидаемое количество
     * @return список из следующих по порядку аудио выборок переданного размера из переданного в
     * конструктор файла
     */
    @NonNull
    public List<Short> readNextSamples(@IntRange(from = 0) int expectedSamplesCount)
    {
        List<Short> samples = new ArrayList<>();
        if (outputEosWasReached)
            return samples;

        // Presentation times queued in this call are offsets from the sample time at the start of
        // the call.
        long initialTime = extractor.getSampleTime();

        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();

        // Whole decoded buffers are appended, so the list can end up longer than requested; a
        // count of 0 returns an empty list.
        while (samples.size() < expectedSamplesCount)
        {
            loop:
            while (!eosWasReached)
            {
                int inputBufIndex = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT);
                switch (inputBufIndex)
                {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break loop;
                    default:
                        ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                        inputBuffer.clear();
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        if (sampleSize < 0)
                        {
                            // An empty buffer flagged END_OF_STREAM tells the decoder to flush the
                            // audio it still holds.
                            decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            eosWasReached = true;
                        }
                        else
                        {
                            long presentationTime = extractor.getSampleTime() - initialTime;
                            decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTime, 0);
                            extractor.advance();
                        }
                }
            }

            loop:
            while (true)
            {
                MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
                int outputBufIndex = decoder.dequeueOutputBuffer(outputInfo, DEQUEUE_TIMEOUT);
                switch (outputBufIndex)
                {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        // After this signal the old array is stale, so later indexes must be
                        // looked up in the new one.
                        outputBuffers = decoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break loop;
                    default:
                        ByteBuffer buffer = outputBuffers[outputBufIndex];
                        int offset = outputInfo.offset;
                        int size = outputInfo.size;
                        int flags = outputInfo.flags;
                        buffer.position(offset);
                        buffer.limit(offset + size);

                        // Config buffers hold codec setup data rather than PCM, so they are only
                        // handed back.
                        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                        {
                            short[] array = new short[size / 2];
                            buffer.asShortBuffer().get(array);
                            // The buffer is returned only after the copy, because the codec may
                            // refill it once it is released.
                            decoder.releaseOutputBuffer(outputBufIndex, false);

                            for (short sample : array)
                                samples.add(sample);
                        }
                        else
                            decoder.releaseOutputBuffer(outputBufIndex, false);

                        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        {
                            outputEosWasReached = true;
                            return samples;
                        }
                }
            }
        }

        return samples;
    }

    public void release()
    {
        // This guard makes a second call do nothing.
        if (!released)
        {
            decoder.release();
            extractor.release();

            released = true;
        }
    }
}
