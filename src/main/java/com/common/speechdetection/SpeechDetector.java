/*
 * Splits decoded audio from one or more input files into 1024-sample packs at 8 kHz and scores
 * each pack with RYLFFT's ratio of 100–500 Hz energy to total energy. Stretches judged to contain
 * speech are copied into new .m4a files named by timestamp. detectSpeech drives the work: it pulls
 * samples file by file through readSamplesFromTheNextFile and pushes scored packs into a sliding
 * queue of 80. Whenever the queue overflows or the input ends, updateWritingConfig judges the
 * window and opens a writer if needed, and processPackFromQueue removes the head pack and writes
 * it while packsToWriteCount is positive. The queue, that counter and the current writer carry
 * state between loop iterations.
 */
package com.common.speechdetection;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import by.cyberex.rylfft.RYLFFT;

import com.common.codecs.AACFilePacker;
import com.common.codecs.FileExtractor;
import com.common.helpers.RecordHelper;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SpeechDetector {

    private static final String LOG_TAG = SpeechDetector.class.getName();

    /**
     * For processing and writing to file.
     */
    private static final int SAMPLE_COUNT_FOR_FFT = 1024;

    /**
     * Sample rate in Hz.
     */
    private static final int SAMPLE_RATE = 8000;

    /**
     * Consecutive audio chunks of this number will be read, processed and eventually written (if speech found) to file together.
     */
    private static final int QUEUE_MAX_SIZE = 80;

    /**
     * It is a first adjustable parameter.
     * Represents the boundary of speech ratio in audio chunk samples.
     */
    private static final double SPEECH_PACK_ENERGY_COEFFICIENT_THRESHOLD = 0.4;

    /**
     * It is a second adjustable parameter. It will be recalculating after upper buffer will reach {@link #QUEUE_MAX_SIZE} length.
     * Represents the boundary of speech ratio in total buffer samples.
     */
    private static final double SPEECH_PACK_PERCENT_THRESHOLD = 0.25;

    /**
     * Band passed to RYLFFT as the speech range. The resulting coefficient of each pack is
     * compared against SPEECH_PACK_ENERGY_COEFFICIENT_THRESHOLD.
     */
    private static final double MIN_SPEECH_FREQUENCY_HZ = 100;
    private static final double MAX_SPEECH_FREQUENCY_HZ = 500;

    private static final String EXTENSION_POSTFIX = ".m4a";

    public interface ProgressListener {
        /**
         * Receives the position of each input file as it is opened. indexOf returns the first
         * match, so a file listed twice reports its first index both times.
         */
        void onFileProcessingStart(int index);
    }

    /**
     * Result of opening the next readable file: its start time, its open extractor and its first
     * batch of samples. All are null, with an empty list, once the files run out.
     */
    private static class SourceData {

        @Nullable
        Long timestamp;

        @Nullable
        FileExtractor fileExtractor;

        @NonNull
        List<Short> samples;

        SourceData(@Nullable Long timestamp,
                   @Nullable FileExtractor fileExtractor,
                   @NonNull List<Short> samples) {
            this.timestamp = timestamp;
            this.fileExtractor = fileExtractor;
            this.samples = samples;
        }
    }

    /**
     * Output file names use this local-time pattern with milliseconds, taken from the first queued
     * pack when a writer is opened.
     */
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    @NonNull
    private List<File> inputFiles;
    @NonNull
    private File outputDirectory;

    /**
     * Sliding window of scored packs waiting for a write decision. It grows past QUEUE_MAX_SIZE by
     * one read batch and is then drained back to 80.
     */
    @NonNull
    private Queue<SamplePack> queue;

    private static final List<Short> EMPTY_SAMPLES_LIST = new ArrayList<>();

    /**
     * Packs left to write for the current speech run. It is set to 80 when the window holds speech
     * and decremented on every dequeue. It may go negative, so its depth below zero counts
     * dequeues since the last speech window.
     */
    private int packsToWriteCount;

    @Nullable
    private ProgressListener progressListener;

    public static SpeechDetector newInstance(@NonNull File inputFile,
                                             @NonNull File outputDirectory) {

        final List<File> inputFiles = new ArrayList<>();
        inputFiles.add(inputFile);
        return newInstance(inputFiles, outputDirectory, null);
    }

    public static SpeechDetector newInstance(@NonNull List<File> inputFiles,
                                             @NonNull File outputDirectory,
                                             @Nullable ProgressListener progressListener) {

        return new SpeechDetector(inputFiles, outputDirectory, progressListener);
    }

    /**
     * For internal use only. Instance must be created via {@link #newInstance(File, File)} factory method.
     */
    private SpeechDetector(@NonNull List<File> inputFiles,
                           @NonNull File outputDirectory,
                           @Nullable ProgressListener progressListener) {

        this.inputFiles = inputFiles;
        this.outputDirectory = outputDirectory;
        this.progressListener = progressListener;
        queue = new LinkedList<>();
    }

    /**
     * If a source audio file contains speech then a new audio file content same speech parts as a source will be created.
     * @return list of created output files.
     */
    @NonNull
    public List<File> detectSpeech() {

        final List<File> outputFiles = new ArrayList<>();

        FileExtractor fileExtractor = null;
        AACFilePacker writer = null;
        try {
            List<Short> samples;

            Long startTime = null;

            final Iterator<File> iterator = inputFiles.iterator();

            // Each pass switches to the next non-empty file on the first pass or when the current
            // extractor is exhausted. It then scores the samples and either flushes everything
            // (when no input is left) or trims the queue back to 80. The loop ends once a flush
            // has emptied the queue.
            do {
                if (fileExtractor != null) {
                    samples = fileExtractor.readNextSamples(SAMPLE_COUNT_FOR_FFT);
                } else {
                    samples = EMPTY_SAMPLES_LIST;
                }

                if (samples.isEmpty()) {
                    if (fileExtractor != null) {
                        fileExtractor.release();
                    }

                    SourceData sourceData = readSamplesFromTheNextFile(iterator);
                    startTime = sourceData.timestamp;
                    fileExtractor = sourceData.fileExtractor;
                    samples = sourceData.samples;
                }

                final int samplesCount = samples.size();

                for (int offset = 0; offset < samplesCount; offset += SAMPLE_COUNT_FOR_FFT) {

                    // startTime is null only when no file was opened, and then samples is empty
                    // and this body never runs.
                    if (startTime == null) {
                        throw new RuntimeException("currentTimestamp = null");
                    }

                    // read SAMPLE_COUNT_FOR_FFT samples (or the rest) starting at offset
                    final List<Short> pack = samples.subList(offset, Math.min(offset + SAMPLE_COUNT_FOR_FFT, samplesCount));

                    // Each pack is stamped with the batch start plus its own offset; for example,
                    // offset 1024 at 8000 Hz adds 128 ms.
                    final long offsetMilliseconds = (long) (offset * 1000.0 / SAMPLE_RATE);
                    final SamplePack samplePack = new SamplePack(pack, startTime + offsetMilliseconds);
                    samplePack.spectrumEnergyCoefficient = RYLFFT.getSpeechSpectrumEnergyCoefficient(samplePack.samples, samplePack.samples.length, SAMPLE_RATE, MIN_SPEECH_FREQUENCY_HZ, MAX_SPEECH_FREQUENCY_HZ);
                    queue.offer(samplePack);
                }

                // An empty list here means no further file exists. One speech decision over the
                // current head window then covers the whole remaining queue.
                if (samples.isEmpty()) {
                    // no more input: flush the rest of the queue
                    writer = updateWritingConfig(writer, outputFiles);

                    while (!queue.isEmpty()) {
                        processPackFromQueue(writer);
                    }
                } else {
                    // Advances the clock by the batch length so the next batch from the same file
                    // follows on. For example, 1024 samples add 128 ms; a new file resets
                    // startTime from its own start.
                    final long cumulativeOffsetMillis = (long) (samplesCount * 1000.0 / SAMPLE_RATE);
                    startTime += cumulativeOffsetMillis;

                    // The window is re-judged before every dequeue, so one window with speech
                    // keeps packs being written for the next 80 dequeues.
                    while (queue.size() > QUEUE_MAX_SIZE) {

                        writer = updateWritingConfig(writer, outputFiles);

                        processPackFromQueue(writer);
                    }
                }
            } while (!queue.isEmpty());

            return outputFiles;
        } catch (IOException e) {

            // A read or write failure stops processing, and the files created so far are still
            // returned. The finally block releases both codec objects on every path.
            Log.e(LOG_TAG, e.getMessage(), e);
        } finally {

            if (writer != null) {
                writer.release();
            }
            if (fileExtractor != null) {
                fileExtractor.release();
            }
        }
        return outputFiles;
    }

    /**
     * Files that yield no samples are skipped by recursing to the next one. The extractor returned
     * here stays open and becomes the caller's to release.
     */
    @NonNull
    private SourceData readSamplesFromTheNextFile(@NonNull Iterator<File> iterator) throws IOException {

        FileExtractor fileExtractor = null;

        try {
            File inputFile = getNextFile(iterator);
            if (inputFile == null) {
                return new SourceData(null, null, EMPTY_SAMPLES_LIST);
            }

            if (progressListener != null) {
                progressListener.onFileProcessingStart(inputFiles.indexOf(inputFile));
            }

            fileExtractor = new FileExtractor(inputFile);
            final List<Short> samples = fileExtractor.readNextSamples(SAMPLE_COUNT_FOR_FFT);
            if (samples.isEmpty()) {
                fileExtractor.release();
                return readSamplesFromTheNextFile(iterator);
            } else {
                return new SourceData(getFileStart(inputFile), fileExtractor, samples);
            }
        } catch (IOException e) {
            // The caller never receives this extractor on failure, so it is released here before
            // rethrowing.
            if (fileExtractor != null) {
                fileExtractor.release();
            }
            throw e;
        }
    }

    @Nullable
    private File getNextFile(@NonNull Iterator<File> iterator) {

        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }

    /**
     * The modification time is taken as the end of the recording, and the duration in milliseconds
     * is subtracted from it. For example, a lastModified of 1000000 with a 30000 ms duration gives
     * a start of 970000.
     */
    private long getFileStart(@NonNull File file) throws IOException {

        long lastModified = file.lastModified();
        long fileDuration = RecordHelper.getDuration(file.getAbsolutePath());
        return lastModified - fileDuration;
    }

    @Nullable
    private AACFilePacker updateWritingConfig(@Nullable AACFilePacker writer,
                                              @NonNull List<File> outputFiles) throws IOException {

        // Without speech in the window, nothing changes: the same writer is returned and the
        // counter keeps falling.
        if (isSpeechInQueue()) {
            // A new file starts when none is open or when the counter has fallen to this bound
            // through dequeues without a speech window. Shorter gaps continue in the same file.
            if (writer == null || packsToWriteCount <= -1406.25) {
                if (writer != null) {
                    writer.release();
                }

                final SamplePack firstPackInQueue = queue.peek();
                if (firstPackInQueue == null) {
                    throw new RuntimeException("pack = null");
                }

                // The name comes from the head pack's timestamp, so it marks where the judged
                // window begins.
                final String formattedDate = FORMATTER.format(new Date(firstPackInQueue.timestamp));

                final File file = new File(outputDirectory, formattedDate + EXTENSION_POSTFIX);
                writer = new AACFilePacker(file, SAMPLE_RATE);
                outputFiles.add(file);
            }
            // Refreshing the counter here means the next 80 dequeued packs are written.
            packsToWriteCount = QUEUE_MAX_SIZE;
        }
        return writer;
    }

    /**
     * Counts packs scoring at least 0.4 among the first 80. The count is divided by 80 even when
     * fewer remain, so at least 20 such packs are always needed; for example, 30 of 80 gives
     * 0.375, which returns true.
     */
    private boolean isSpeechInQueue() {

        final Iterator<SamplePack> queueIterator = queue.iterator();
        int counter = 0;
        int samplePackWithSpeechCount = 0;
        while (counter < QUEUE_MAX_SIZE && queueIterator.hasNext()) {
            final SamplePack samplePack = queueIterator.next();
            if (samplePack.spectrumEnergyCoefficient >= SPEECH_PACK_ENERGY_COEFFICIENT_THRESHOLD) {
                samplePackWithSpeechCount++;
            }
            counter++;
        }
        final double samplesWithSpeechPercents = samplePackWithSpeechCount / (double) QUEUE_MAX_SIZE;
        return samplesWithSpeechPercents >= SPEECH_PACK_PERCENT_THRESHOLD;
    }

    /**
     * Also decrements counter of packs needed to write.
     */
    private void processPackFromQueue(@Nullable AACFilePacker writer) {

        // Every call removes one pack, whether or not it is written.
        final SamplePack samplePack = queue.poll();
        if (samplePack == null) {
            throw new RuntimeException("pack = null");
        }
        // Post-decrement means a pack is written only if the counter was positive before this
        // call. From 80, exactly the next 80 packs are written.
        if (packsToWriteCount-- > 0) {
            if (writer == null) {
                // A positive counter means updateWritingConfig has already opened a writer, since
                // it only sets the counter after ensuring one exists.
                throw new RuntimeException("packer = null");
            }
            writer.writeSamples(samplePack.samples);
        }
    }
}
