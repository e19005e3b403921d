package com.common.recoders;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.common.codecs.AACFilePacker;
import com.common.helpers.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Records the microphone on its own thread into AAC chunks in the Sounds folder. A chunk is named
 * after its start and closed at its end, so its last-modified time is the end of its audio.
 */
public class MobileAudioRecorder
{
    private static final String TAG = "MobileAudioRecorder";

    private static final String KEY_RECORDED_TIME = "recordedTime";
    private static final String KEY_RECORDING_ENABLED = "recordingEnabled";

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * 100 ms of samples per read.
     */
    private static final int READ_SIZE = SAMPLE_RATE / 10;

    private static final long CHUNK_LENGTH_MS = TimeUnit.MINUTES.toMillis(5);
    private static final long CHUNK_SAMPLES = CHUNK_LENGTH_MS * SAMPLE_RATE / 1000;

    private static MobileAudioRecorder instance;

    private volatile boolean recording;
    private Context context;
    private AudioRecord audioRecord;
    private Thread thread;

    @Nullable
    private AACFilePacker packer;
    private File outputFile;
    private long chunkSamples;

    private MobileAudioRecorder()
    {
    }

    public static synchronized MobileAudioRecorder getInstance()
    {
        if (instance == null)
            instance = new MobileAudioRecorder();

        return instance;
    }

    public boolean isRecording()
    {
        return recording;
    }

    /**
     * The chunk being written; after a stop it still names the last chunk.
     */
    public synchronized File getOutputFile()
    {
        return outputFile;
    }

    /**
     * Starts the microphone and the first chunk, and remembers that the user left recording on.
     */
    public synchronized void start(@NonNull Context context) throws IOException
    {
        setRecordingEnabled(context, true);
        if (recording)
            return;

        this.context = context.getApplicationContext();
        openChunk(this.context);
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING),
                SAMPLE_RATE * 2);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL,
                ENCODING, bufferSize);
        audioRecord.startRecording();

        recording = true;
        thread = new Thread(this::readMic, TAG);
        thread.start();
    }

    /**
     * Returns once the last chunk is closed and the microphone released.
     */
    public void stop(@NonNull Context context)
    {
        setRecordingEnabled(context, false);
        Thread recordingThread;
        synchronized (this)
        {
            recording = false;
            recordingThread = thread;
            thread = null;
        }
        if (recordingThread != null)
        {
            try
            {
                recordingThread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Closes the current chunk so it can be read and goes on in a new one.
     */
    public synchronized void restartMicRecording(@NonNull Context context)
    {
        if (packer == null)
            return;

        closeChunk(context);
        try
        {
            openChunk(context);
        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage(), e);
            recording = false;
        }
    }

    /**
     * Milliseconds recorded so far, the current chunk included.
     */
    public static long getRecordedTime(@NonNull Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_RECORDED_TIME, 0)
                + getInstance().unsavedTime();
    }

    public static boolean isRecordingEnabled(@NonNull Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_RECORDING_ENABLED, false);
    }

    private static void setRecordingEnabled(@NonNull Context context, boolean enabled)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_RECORDING_ENABLED, enabled).apply();
    }

    private synchronized long unsavedTime()
    {
        return chunkSamples * 1000 / SAMPLE_RATE;
    }

    /**
     * Runs on the recording thread; a read blocks until the samples arrive, so chunks follow the
     * clock.
     */
    private void readMic()
    {
        short[] buffer = new short[READ_SIZE];
        try
        {
            while (recording)
            {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0)
                    break;

                synchronized (this)
                {
                    if (packer == null)
                        break;

                    packer.writeSamples(read == buffer.length ? buffer : Arrays.copyOf(buffer, read));
                    chunkSamples += read;
                    if (chunkSamples >= CHUNK_SAMPLES)
                    {
                        closeChunk(context);
                        openChunk(context);
                    }
                }
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        finally
        {
            audioRecord.stop();
            audioRecord.release();
            synchronized (this)
            {
                recording = false;
                if (packer != null)
                    closeChunk(context);
            }
        }
    }

    private void openChunk(@NonNull Context context) throws IOException
    {
        outputFile = StorageHelper.getEmptySoundFile(context, new Date());
        packer = new AACFilePacker(outputFile, SAMPLE_RATE);
    }

    /**
     * Releases the packer, which writes the file; an empty chunk is deleted. Its time is added to
     * the recorded total.
     */
    private void closeChunk(@NonNull Context context)
    {
        packer.release();
        packer = null;
        if (chunkSamples == 0)
        {
            outputFile.delete();
        }
        else
        {
            outputFile.setLastModified(System.currentTimeMillis());
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(KEY_RECORDED_TIME, getRecordedTime(context)).apply();
        }
        chunkSamples = 0;
    }
}
