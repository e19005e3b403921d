/*
 * Background task that turns a recording into an audio file for sharing and hands the caller a
 * content Uri for it. The work runs through SharingFilesGenerator.buildAudio into one fixed output
 * path, so each run overwrites the previous result. An optional loading dialog, set through
 * setLoadingDialog before execution, is shown before the build and dismissed after the callback
 * runs.
 */
package com.renrivex.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.renrivex.models.records.Record;
import com.renrivex.providers.VideoProvider;
import com.common.helpers.StorageHelper;

import java.io.File;

public class BuildAudioForShareTask extends AsyncTask<Object, Object, Object> {

    /**
     * Computed once when the class loads, from the videos folder as it is at that moment.
     */
    private static final String OUTPUT_AUDIO_PATH = StorageHelper.getVideosFolder().getAbsolutePath() + "/latest_shared_audio.m4a";

    public interface Callback {
        void onAudioCreated(Uri uri);
    }

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private String filepath;
    private Dialog dialog;
    private Callback callback;

    public BuildAudioForShareTask(final Context context, final Record record, final Callback callback) {
        this(context, record.getFilepath(), callback);
    }

    public BuildAudioForShareTask(final Context context, final String filepath, final Callback callback) {
        this.context = context;
        this.filepath = filepath;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Returns Boolean even though the task's result type is Object. onPostExecute casts the result
     * back and unboxes it, so this method must keep returning a non-null Boolean.
     */
    @Override
    protected Boolean doInBackground(final Object... params) {
        return SharingFilesGenerator.buildAudio(context, filepath, OUTPUT_AUDIO_PATH);
    }

    @Override
    protected void onPostExecute(final Object result) {
        // The authority here must match the FileProvider declared under this class name, or
        // getUriForFile throws. A failed build passes null to the callback instead of a Uri.
        callback.onAudioCreated((Boolean) result ? FileProvider.getUriForFile(context, VideoProvider.class.getName(), new File(OUTPUT_AUDIO_PATH)) : null);
        // Cleared after use so the finished task no longer holds the Context.
        context = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPostExecute(result);
    }

    public BuildAudioForShareTask setLoadingDialog(final Dialog dialog) {
        this.dialog = dialog;
        return this;
    }

}
