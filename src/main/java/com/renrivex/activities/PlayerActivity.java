/*
 * Plays one recorded audio file whose path and media-store URI arrive as intent extras, and lets
 * the user retitle it, open it for editing or share it. onCreate wires the views and the share
 * flow. onResume builds a fresh ExoPlayer for the file and attaches it to an always-visible
 * control bar, and onPause stops and releases it, so a player exists only while the screen is
 * resumed. The track label and duration are refreshed from RecordHelper on each player state
 * change. Sharing chains dialogs into an audio or video build task; the photo-backed video path
 * goes out to an image picker and resumes in onActivityResult through the stored
 * pickPhotoCallback.
 */
package com.renrivex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivex.R;
import com.renrivex.RecordYourLifeApplication;
import com.renrivex.activities.record.RecordDialogsFactory;
import com.renrivex.util.BuildAudioForShareTask;
import com.renrivex.util.BuildVideoForShareTask;
import com.common.helpers.RecordHelper;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class PlayerActivity extends AppCompatActivity {

    private FirebaseAnalytics firebaseAnalytics;
    private Tracker tracker;

    /**
     * Replaced by a new instance on each onResume and released in onPause, so it is only usable
     * between those two calls.
     */
    private SimpleExoPlayer player;
    private Handler mainHandler;
    private DataSource.Factory mediaDataSourceFactory;
    private String userAgent;
    private LoadControl loadControl;

    private PlaybackControlView controlView;

    private DefaultBandwidthMeter bandwidthMeter;

    private TrackSelector trackSelector;

    private TextView headerText;
    private ImageButton edit;
    /**
     * Media-store URI of the recording; it is passed on to EditActivity and deleted from the
     * content resolver when a new title is saved.
     */
    private Uri uri;
    private View textLayout;
    private TextView trackLabel;
    private TextView trackDuration;

    /**
     * Path of the recording from the "filename" extra; it feeds the player source, the title and
     * duration lookups, and both share tasks.
     */
    private String filepath;

    private ImageButton shareButton;

    /**
     * Request code that ties the image picker's result back to this screen in onActivityResult.
     */
    private static final int PICK_PHOTO = 896;

    /**
     * Set just before the image picker is launched and cleared after one use in onActivityResult,
     * so a picked image only reaches the callback of the most recent video-with-photo request.
     */
    private PickPhotoCallback pickPhotoCallback;

    private interface PickPhotoCallback {
        void onPhotoPicked(Uri uri);
    }

    /**
     * Only onPlayerStateChanged does any work; the other callbacks are left empty.
     */
    private ExoPlayer.EventListener eventListener = new ExoPlayer.EventListener() {
        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {

        }

        // The label and duration are rebuilt on every state change from the file itself; a title
        // saved in the dialog is also shown at once.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String path = filepath;
            String title = RecordHelper.getTitle(path);
            // With no saved title, the label falls back to the file name without its extension;
            // for example, a path ending in "rec 1.m4a" shows "rec 1".
            if (title == null || title.isEmpty()) {
                File file = new File(filepath);
                trackLabel.setText(FilenameUtils.removeExtension(file.getName()));
            } else {
                trackLabel.setText(title);
            }
            // The duration text is also taken from RecordHelper for the same path, not from the
            // player's own timeline.
            trackDuration.setText(RecordHelper.getTextDuration(path));
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        tracker = ((RecordYourLifeApplication) getApplication()).getDefaultTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Bold.ttf");
        headerText = (TextView) findViewById(R.id.activity_player_header_text);
        headerText.setTypeface(font);

        edit = (ImageButton) findViewById(R.id.edit_button);
        edit.setOnClickListener(editListener);

        trackLabel = (TextView) findViewById(R.id.activity_player_track_name);
        trackLabel.setTypeface(font);
        trackDuration = (TextView) findViewById(R.id.activity_player_track_duration);
        trackDuration.setTypeface(font);

        textLayout = findViewById(R.id.activity_player_layout_text);
        textLayout.setOnClickListener(textLayoutListener);

        controlView = (PlaybackControlView) findViewById(R.id.activity_player_exo_control);
        // A timeout of 0 keeps the controls from auto-hiding, and show() makes them visible even
        // before onResume attaches a player.
        controlView.setShowTimeoutMs(0);
        controlView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        controlView.show();

        // Read here, before any click can occur and before onResume builds the player that needs
        // it.
        filepath = getIntent().getStringExtra("filename");
        shareButton = (ImageButton) findViewById(R.id.activity_player_share_button);
        // Used by the nested lambdas and callbacks below to reach the activity's fields and
        // methods.
        final PlayerActivity activity = this;
        shareButton.setOnClickListener(v -> {
            activity.logButtonClick(v);

            BuildVideoForShareTask.Callback sendVideoCallback = resultUri -> {
                // A null result means no video was built, so no chooser is opened.
                if (resultUri == null) return;

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, resultUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_intent_chooser_title)));
            };

            BuildAudioForShareTask.Callback sendAudioCallback = resultUri -> {
                // Likewise a null result means no audio was built.
                if (resultUri == null) return;

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, resultUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_intent_chooser_title)));
            };

            // One indeterminate progress dialog is shared by whichever build task the user picks;
            // each task receives it through setLoadingDialog.
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(null);
            progressDialog.setMessage(activity.getString(R.string.build_video_for_share_dialog_message));
            progressDialog.setIndeterminate(true);

            // The first dialog takes an audio action and a video action. The video action opens a
            // second dialog whose first action picks a photo and whose second builds the video
            // without one.
            RecordDialogsFactory.getShareDialog(activity, () -> {
                new BuildAudioForShareTask(activity, activity.filepath, sendAudioCallback).setLoadingDialog(progressDialog).execute();
            }, () -> RecordDialogsFactory.getShareVideoDialog(activity, () -> {
                // Runs later from onActivityResult with the picked image's file URI. The bitmap is
                // decoded before the task starts, so closing the stream at the end of the try
                // block does not affect the task.
                PickPhotoCallback callback = uri -> {
                    try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                        Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream);
                        BuildVideoForShareTask task = new BuildVideoForShareTask(activity, activity.filepath, sendVideoCallback, selectedBitmap);
                        task.setLoadingDialog(progressDialog).execute();
                    } catch (IOException e) {
                        BuildVideoForShareTask task = new BuildVideoForShareTask(activity, activity.filepath, sendVideoCallback);
                        task.setLoadingDialog(progressDialog).execute();
                    }
                };
                // Stored on the activity because the picker's result comes back through
                // onActivityResult, not through this lambda.
                activity.pickPhotoCallback = callback;
                Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoIntent.setType("image/*");
                activity.startActivityForResult(photoIntent, PICK_PHOTO);
            }, () -> {
                BuildVideoForShareTask task = new BuildVideoForShareTask(activity, activity.filepath, sendVideoCallback);
                task.setLoadingDialog(progressDialog).execute();
            }).show()).show();

        });

        // Read through getExtras(), so the intent must carry extras; the value is used by the edit
        // button and by the title dialog.
        uri = Uri.parse(getIntent().getExtras().getString("uri"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player must exist before it is handed to the control view, since setPlayer receives
        // the instance just created.
        createPlayer();
        controlView.setPlayer(player);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with createPlayer in onResume, so each resume and pause cycle builds and frees
        // exactly one player.
        player.stop();
        player.release();
    }


    private void logButtonClick(View button) {
        // Views without an id are not logged. The resource name, in package:type/entry form, is
        // sent as both the item id and the item name of a SELECT_CONTENT event.
        int buttonId = button.getId();
        if (buttonId != View.NO_ID) {
            String buttonName = button.getResources().getResourceName(buttonId);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(buttonName));
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(buttonName));
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
    }



    private void createPlayer() {
        // Every object built here is new on each call, including a Handler bound to the looper of
        // the calling thread.
        userAgent = Util.getUserAgent(this, "RenriVexUserAgent");
        mainHandler = new Handler();
        bandwidthMeter = new DefaultBandwidthMeter();
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, userAgent, bandwidthMeter);

        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        loadControl = new DefaultLoadControl();

        // Create the player
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
        // The listener is registered before prepare, so the first state change already fills in
        // the label and duration.
        player.addListener(eventListener);

        // Create media source
        List<MediaSource> mediaSources = new ArrayList<>();
        MediaSource mediaSource = new ExtractorMediaSource(Uri.parse("file:///" + filepath),
                mediaDataSourceFactory, new DefaultExtractorsFactory(), mainHandler, null);
        mediaSources.add(mediaSource);

        // The single file source is wrapped in a one-element ConcatenatingMediaSource, so the list
        // holds just this recording.
        MediaSource concatenatedSource = new ConcatenatingMediaSource(mediaSources.toArray(new MediaSource[mediaSources.size()]));

        player.prepare(concatenatedSource);
    }

    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands EditActivity the same path and URI extras this screen received.
            Intent intent = new Intent(PlayerActivity.this, EditActivity.class);
            intent.putExtra("filename", filepath);
            intent.putExtra("uri", uri.toString());
            startActivity(intent);
        }
    };

    private View.OnClickListener textLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the current uri and filepath fields at the time of the click.
            showChangeTitleDialog(uri, filepath);
        }
    };

    private void showChangeTitleDialog(final Uri uri, final String path) {
        // The File is used only to build the scan broadcast after a title is saved.
        final File file = new File(path);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.edit_title, null);
        builder.setView(dialogView);
        final EditText editText = (EditText)dialogView.findViewById(R.id.edit_text);
        // Prefills the field with the title RecordHelper currently holds for the path.
        editText.setText(RecordHelper.getTitle(path));
        builder.setTitle(getString(R.string.enter_title));
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newTitle = editText.getText().toString();
                // On Done the title is stored and shown at once. The media-store row for uri is
                // then deleted, and a scan of the file is requested so that the media store
                // indexes it again.
                RecordHelper.setTitle(path, newTitle);
                trackLabel.setText(newTitle);
                getContentResolver().delete(uri, null, null);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored and leave pickPhotoCallback in
        // place; a later pick replaces it.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
            if (data == null) {
                Toast.makeText(this, getString(R.string.feed_pick_photo_error), Toast.LENGTH_SHORT).show();
            } else {
                if (pickPhotoCallback != null) {
                    // The callback receives a file URI resolved from the media store rather than
                    // the picker's content URI. It is then cleared, so it runs at most once.
                    pickPhotoCallback.onPhotoPicked(getRealPathUri(this, data.getData()));
                    pickPhotoCallback = null;
                }
            }
        }
    }

    private static Uri getRealPathUri(Context context, Uri imageUri) {
        // The image id is the last path segment after any "type:" prefix: a documents-provider
        // URI's "image:42" and a media-store URI's "42" both give "42".
        String id = imageUri.getLastPathSegment().replaceAll(".*:", "");
        // Queries the DATA column of the external-storage image row whose _ID equals the extracted
        // id.
        String[] column = { MediaStore.Images.Media.DATA };
        String sel = MediaStore.Images.Media._ID + "=?";
        Cursor cursor = context.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);
        String filePath = "";
        int columnIndex = cursor.getColumnIndex(column[0]);
        // If no row matches, filePath keeps its initial value.
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        // The result is always a file URI built from the column value.
        return Uri.fromFile(new File(filePath));
    }
}
