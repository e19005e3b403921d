/*
 * Background task that builds a shareable video from a recording and a still frame, then hands the
 * caller a content Uri for it, or null on failure. The frame is prepared in the constructor, on
 * the calling thread. It is passed with the recording path to SharingFilesGenerator.buildVideo,
 * which writes to one fixed path that each run overwrites. An optional loading dialog, set through
 * setLoadingDialog before execution, is shown while the build runs.
 */
package com.renrivex.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.renrivex.R;
import com.renrivex.models.records.Record;
import com.renrivex.providers.VideoProvider;
import com.common.helpers.StorageHelper;

import java.io.File;

public class BuildVideoForShareTask extends AsyncTask<Object, Object, Boolean> {

    private static final String OUTPUT_VIDEO_PATH = StorageHelper.getVideosFolder().getAbsolutePath() + "/latest_shared_video.mp4";

    public interface Callback {
        void onVideoCreated(Uri uri);
    }

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private String filepath;
    private Bitmap bitmap;
    private Dialog dialog;
    private Callback callback;

    public BuildVideoForShareTask(final Context context, final Record record, final Callback callback) {
        this(context, record, callback, null);
    }

    public BuildVideoForShareTask(final Context context, final Record record, final Callback callback, final Bitmap bitmap) {
        this(context, record.getFilepath(), callback, bitmap);
    }

    public BuildVideoForShareTask(final Context context, final String filepath, final Callback callback) {
        this(context, filepath, callback, null);
    }

    /**
     * With no bitmap given, the bundled video_frame drawable is decoded. Either way the frame is
     * resized to 640 by 360 without filtering, and only the result of that scaling is kept in the
     * field.
     */
    public BuildVideoForShareTask(final Context context, final String filepath, final Callback callback, final Bitmap bitmap) {
        this.context = context;
        this.filepath = filepath;
        Bitmap bmp = bitmap == null ? BitmapFactory.decodeResource(context.getResources(), R.drawable.video_frame) : bitmap;
        this.bitmap = Bitmap.createScaledBitmap(bmp, 640, 360, false);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(final Object... params) {
        boolean result = SharingFilesGenerator.buildVideo(context, filepath, bitmap, OUTPUT_VIDEO_PATH);
        // The frame is released as soon as the build returns, whatever its result, so the bitmap
        // field must not be used after this line.
        bitmap.recycle();
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        callback.onVideoCreated(!result ? null : FileProvider.getUriForFile(context, VideoProvider.class.getName(), new File(OUTPUT_VIDEO_PATH)));
        // Cleared so the finished task no longer holds the Context.
        context = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPostExecute(result);
    }

    public BuildVideoForShareTask setLoadingDialog(final Dialog dialog) {
        this.dialog = dialog;
        return this;
    }

}
