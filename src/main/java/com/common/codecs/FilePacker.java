package com.common.codecs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Кодирует переданные в методы {@link #writeSamples(short[])}, {@link #writeSamples(byte[])}
 * выборки с указанным в конструкторе интервалом дискретизации посредством {@link #mime()},
 * помещая заголовок в файл переданный в конструкторе.
 */

public abstract class FilePacker
{
    /**
     * Encoding is always mono at 32000 bits per second.
     */
    private static final int CHANNEL_COUNT 		= 1;
    private static final int BIT_RATE 			= 32000;

    private static final long DEQUEUE_TIMEOUT 	= 0L;

    @NonNull
    private MediaCodec encoder;
    @NonNull
    private ByteBuffer[] inputBuffers;
    @NonNull
    private ByteBuffer[] outputBuffers;

    private int sampleRate;
    private long currentPresentationTimeUs;
    private boolean released;
    private boolean outputEnded;

    @Nullable
    private MediaMuxer muxer;
    private Integer trackId;

    /**
     * @param dst - файл в который будет записан заголовок
     * @param sampleRate - интервал дискретизации, с которым согласно данным спецификации будут
     * переданы аудио выборки
     */
    FilePacker(@NonNull File dst, int sampleRate) throws IOException
    {
        // The muxer must exist before encoding, since the first output format change adds its
        // track.
        createMuxer(dst);

        this.sampleRate = sampleRate;

        MediaFormat format = MediaFormat.createAudioFormat(mime(), sampleRate, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        // Subclasses add codec-specific keys before configure.
        modifyFormat(format);

        encoder = MediaCodec.createEncoderByType(mime());
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        inputBuffers  = encoder.getInputBuffers();
        outputBuffers = encoder.getOutputBuffers();
    }

    /**
     * @param samples - массив аудио выборок, выполняет блокировку входного потока пока полностью
     * не передаст все выборки на кодирование
     */
    public void writeSamples(@NonNull short[] samples)
    {
        // Fills as many input buffers as the codec offers, drains output, and repeats until every
        // sample is queued.
        for (int lastCopiedIndex = 0; lastCopiedIndex != samples.length;)
        {
            loop:
            while (lastCopiedIndex != samples.length)
            {
                int inputBufferIndex = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT);
                switch (inputBufferIndex)
                {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break loop;
                    default:
                        ByteBuffer inputBuffer = getInputBuffer(inputBufferIndex);

                        // Limit is in bytes; half of it gives the number of 16-bit samples that
                        // fit.
                        int interval = Math.min(inputBuffer.limit() / 2, samples.length - lastCopiedIndex);
                        inputBuffer.asShortBuffer().put(samples, lastCopiedIndex, interval);

                        encoder.queueInputBuffer(inputBufferIndex, 0, interval * 2, currentPresentationTimeUs, 0);
                        // Timestamps grow by the duration of the queued samples: 800 samples at
                        // 8000 Hz add 100000 microseconds.
                        currentPresentationTimeUs += 1000000L * interval / sampleRate;
                        lastCopiedIndex += interval;
                }
            }

            processOutputQueue();
        }
    }

    /**
     * @param samples - массив аудио выборок, подобен предыдущему
     */
    public void writeSamples(@NonNull byte[] samples)
    {
        for (int lastCopiedIndex = 0; lastCopiedIndex != samples.length;)
        {
            loop:
            while (lastCopiedIndex != samples.length)
            {
                int inputBufferIndex = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT);
                switch (inputBufferIndex)
                {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break loop;
                    default:
                        ByteBuffer inputBuffer = getInputBuffer(inputBufferIndex);

                        int interval = Math.min(inputBuffer.limit(), samples.length - lastCopiedIndex);
                        inputBuffer.put(samples, lastCopiedIndex, interval);

                        encoder.queueInputBuffer(inputBufferIndex, 0, interval, currentPresentationTimeUs, 0);
                        // Bytes are taken as 16-bit mono samples, so 1600 bytes at 8000 Hz add
                        // 100000 microseconds.
                        currentPresentationTimeUs += 1000000L * interval / (sampleRate * 2);
                        lastCopiedIndex += interval;
                }
            }

            processOutputQueue();
        }
    }

    /**
     * Очищает указанный буфер возвращенный dequeueInputBuffer, возвращает его для дальнейшего
     * заполнения {@link #writeSamples(short[])} и подобными методами
     */
    @NonNull
    private ByteBuffer getInputBuffer(int inputBufferIndex)
    {
        ByteBuffer buffer = inputBuffers[inputBufferIndex];
        // Clearing resets position and limit so the whole buffer can be filled.
        buffer.clear();

        return buffer;
    }

    /**
     * Альтернативно перемещает указатель на аудио формат, либо
     * записывает аудио данные в поток
     */
    private void processOutputQueue()
    {
        loop:
        while (true)
        {
            MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
            int outputBufIndex = encoder.dequeueOutputBuffer(outputInfo, DEQUEUE_TIMEOUT);
            switch (outputBufIndex)
            {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // The track is added and the muxer started on this event, which must come
                    // before any data is muxed.
                    changeMuxerFormat(encoder.getOutputFormat());
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = encoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break loop;
                default:
                    ByteBuffer outputBuffer = outputBuffers[outputBufIndex];
                    int offset = outputInfo.offset;
                    int size = outputInfo.size;
                    int flags = outputInfo.flags;
                    outputBuffer.position(offset);
                    outputBuffer.limit(offset + size);

                    // Codec config data is carried by the track format, so it is not written as a
                    // sample; nor is the empty buffer that marks the end of stream.
                    if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && size > 0)
                    {
                        muxData(outputBuffer, outputInfo);
                    }

                    encoder.releaseOutputBuffer(outputBufIndex, false);
                    outputEnded |= (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
    }

    /**
     * Закрывает все ресурсы
     */
    public void release()
    {
        // Only the first call frees anything; later calls do nothing.
        if (!released)
        {
            // End of stream makes the encoder hand out the audio it still holds, which is written
            // before the release; with no samples queued it holds none.
            if (currentPresentationTimeUs > 0)
            {
                int inputBufferIndex;
                while ((inputBufferIndex = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT)) == MediaCodec.INFO_TRY_AGAIN_LATER)
                    processOutputQueue();
                encoder.queueInputBuffer(inputBufferIndex, 0, 0, currentPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                while (!outputEnded)
                    processOutputQueue();
            }

            encoder.release();
            releaseMuxer();

            released = true;
        }
    }

    /**
     * Создает медиа файл, не обязательно с записью в него сразу
     */
    protected void createMuxer(@NonNull File dst) throws IOException
    {
        muxer = new MediaMuxer(dst.getAbsolutePath(), outputFormat());
    }

    /**
     * Добавляет в muxer трек с переданным форматом и запускает его
     */
    protected void changeMuxerFormat(@NonNull MediaFormat format)
    {
        // Throws when muxer is null; changeMuxerFormat, muxData and releaseMuxer all depend on
        // createMuxer having run.
        if (muxer == null)
            throw new RuntimeException("muxer = null");
        trackId = muxer.addTrack(format);

        muxer.start();
    }

    /**
     * Записывает с помощью muxer переданные аудио данные в файл, переданный в
     * конструктор
     */
    protected void muxData(@NonNull ByteBuffer outputBuffer, @NonNull MediaCodec.BufferInfo outputInfo)
    {
        if (muxer == null)
            throw new RuntimeException("muxer = null");
        // Needs trackId from changeMuxerFormat; writing before the format change unboxes a null
        // trackId and throws.
        muxer.writeSampleData(trackId, outputBuffer, outputInfo);
    }

    /**
     * Освобождает ресурсы доступные через muxer
     */
    protected void releaseMuxer()
    {
        if (muxer == null)
            throw new RuntimeException("muxer = null");
        muxer.release();
    }

    /**
     * @return MIME дочернего аудио формата
     */
    @NonNull
    abstract String mime();

    /**
     * @return формат выходного файла, по умолчанию MUXER_OUTPUT_MPEG_4
     */
    protected int outputFormat()
    {
        return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
    }

    /**
     * Вносит изменения в формат,  если это нужно
     * @param format - целевой формат аудио
     */
    protected abstract void modifyFormat(@NonNull MediaFormat format);
}
